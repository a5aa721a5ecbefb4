/*
 * Loads pages of the course list for an identifier and gathers them in courseListLiveData. Each
 * course is stamped with the identifier, and later pages are placed after the items already
 * loaded. loadingLiveData gets true on success and false on failure.
 */
package com.renrorel.german.ui.course.viewModel

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.BaseViewModel
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.CourseDetailResponse
import io.reactivex.functions.Consumer

class CourseListViewModel : BaseViewModel() {
    private val repository = CourseViewModel()
    val courseListLiveData = MutableLiveData<ListResponse<CourseDetailResponse>>()

    val loadingLiveData = MutableLiveData<Boolean>()

    fun loadCourseList(identifier: String, page: Int) {
        val disposable = repository.getCourseList(identifier, page)
                .subscribe(Consumer {
                    it.data.forEach { course->
                        course.identifier = identifier
                    }
                    // later pages keep the items already loaded in front of the new ones
                    if (page != 1 && courseListLiveData.value != null) {
                        // Mutates the new page's list in place: with 10 items loaded, a page 2 of
                        // 10 posts 20 items, old ones first.
                        it.data.addAll(0, courseListLiveData.value?.data ?: arrayListOf())
                        courseListLiveData.postValue(it)
                    } else {
                        courseListLiveData.postValue(it)
                    }
                    loadingLiveData.postValue(true)

                }) {
                    // This trailing lambda is the error consumer, so a failure only posts false to
                    // loadingLiveData.
                    loadingLiveData.postValue(false)
                }
        autoDispose(disposable)
    }
}
