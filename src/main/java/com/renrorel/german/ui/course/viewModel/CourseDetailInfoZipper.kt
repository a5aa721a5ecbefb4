/*
 * Combines one item from each of three request streams into a CourseDetailInfo.
 */
package com.renrorel.german.ui.course.viewModel

import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.model.CourseScoreResponse
import com.renrorel.german.ui.course.model.MemberRatingResponse
import io.reactivex.functions.Function3

internal object CourseDetailInfoZipper : Function3<CourseDetailResponse, CourseScoreResponse, ListResponse<MemberRatingResponse>, CourseDetailInfo> {
    /**
     * t1, t2 and t3 arrive in the order the sources are passed to Observable.zip, so that order
     * must match the constructor's parameter order.
     */
    override fun apply(t1: CourseDetailResponse, t2: CourseScoreResponse, t3: ListResponse<MemberRatingResponse>): CourseDetailInfo {
        return CourseDetailInfo(t1, t2, t3)
    }
}
