/*
 * Loads a course's detail screen and pages through its member ratings, publishing results through
 * LiveData. The first load zips detail, total score and a rating page into one CourseDetailInfo,
 * and later rating pages go to scoreListPageLiveData. Each subscription made here is handed to
 * autoDispose.
 */
package com.renrorel.german.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.MemberRatingResponse
import com.renrorel.german.ui.course.model.RatingInfo
import io.reactivex.Observable
import io.reactivex.functions.Consumer

class CourseDetailViewModel : BaseViewModel() {

    private val repository = CourseViewModel()

    val detailInfoLiveData = MutableLiveData<CourseDetailInfo>()
    val scoreListLiveData = MutableLiveData<ListResponse<MemberRatingResponse>>()
    val scoreListPageLiveData = MutableLiveData<ListResponse<MemberRatingResponse>>()

    fun loadCourseDetail(identifier: String, courseId: String) {
        // zip waits until all three requests have produced an item, and an error from any one of
        // them sends the whole load to CourseDetailErrorConsumer.
        val disposable = Observable.zip(
            repository.getCourseDetail(identifier, courseId),
            repository.getCourseTotalScore(identifier, courseId),
            repository.getMemberRatingList(identifier, courseId, ""),
            CourseDetailInfoZipper
        )
            .compose(RxTransformers.defaultTransformer())
            .subscribe(Consumer { detailInfoLiveData.postValue(it) },
                CourseDetailErrorConsumer
            )
        autoDispose(disposable)
    }

    /**
     * Errors go to SilentErrorConsumer, so scoreListPageLiveData changes only on success.
     */
    fun loadScoreList(identifier: String, courseId: String, lastId: String) {
        val disposable = repository.getMemberRatingList(identifier, courseId, lastId)
            .subscribe(Consumer { scoreListPageLiveData.postValue(it) },
                SilentErrorConsumer
            )
        autoDispose(disposable)
    }

    /**
     * success runs only when the delete completes; on error it is never called.
     */
    fun deleteRating(memberRatingId: String, success: Function0<Unit>) {
        val disposable = repository.deleteCourseRating(memberRatingId)
                .subscribe(VoidNoOpConsumer,
                        DeleteRatingErrorConsumer,
                        Function0Action(success))
        autoDispose(disposable)
    }

    /**
     * Returns the request unsubscribed, so the caller must subscribe and manage its disposable.
     */
    fun submitCourseRating(identifier: String, courseId: String, score: Int, comment: String) : Observable<ListResponse<Void>> {
        return repository.rateCourse(identifier, courseId, score, comment)
    }

    fun fetchRatingInfo(identifier: String, courseId: String) : Observable<RatingInfo> {
        return repository.getCourseRatingInfo(identifier, courseId)
    }
}
