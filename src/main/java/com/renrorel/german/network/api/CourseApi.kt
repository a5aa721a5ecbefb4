/*
 * Declares the Retrofit endpoints for courses and lessons: comments and replies, star ratings,
 * playback progress and play URLs, joining free courses, buying courses, and course and lesson
 * lists. getCourseRatingScore is the only GET, sending identifier and courseId as query
 * parameters. addComment and replyComment send a LessonCommentBody serialized by the converter.
 * Every other POST takes a caller-built RequestBody whose encoding the caller chooses. Each result
 * is wrapped in Response on an Observable, so HTTP error statuses arrive as unsuccessful
 * responses, and Void results never carry a parsed body.
 */
package com.renrorel.german.network.api

import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.model.CourseScoreResponse
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.course.model.LessonCommentBody
import com.renrorel.german.ui.course.model.LessonCommentListResponse
import com.renrorel.german.ui.course.model.LessonDetailResponse
import com.renrorel.german.ui.course.model.LessonVideoResponse
import com.renrorel.german.ui.course.model.MemberRatingResponse
import com.renrorel.german.ui.course.model.RatingInfo
import com.renrorel.german.ui.course.viewModel.CourseAliPayResponse
import io.reactivex.Observable
import okhttp3.RequestBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Several calls share result types: getCommentList and getReplyCommentPage both return
 * LessonCommentListResponse, and selectLessonList and getCourseInfo both return
 * CourseDetailResponse. Paged lists come wrapped in ListResponse of the item type, as in
 * getCourseRatingCommentList, getAppCourseList and getMyCourseList. Nothing is sent until the
 * Observable is subscribed, and each subscription repeats the request.
 */
interface CourseApi {

    /**
     * 获取当前课程当前课时的评论、点赞
     */
    @POST("v4/course/getCommentList")
    fun getCommentList(@Body body: RequestBody): Observable<Response<LessonCommentListResponse>>

    /**
     * 获取评星详情
     */
    @POST("v4/course/getCourseRatingCommentList")
    fun getCourseRatingCommentList(@Body body: RequestBody): Observable<Response<ListResponse<MemberRatingResponse>>>

    /**
     * 评论回复列表查询
     */
    @POST("v4/course/getReplyCommentPage")
    fun getReplyCommentPage(@Body body: RequestBody): Observable<Response<LessonCommentListResponse>>

    /**
     * 课时评论查询
     */
    @POST("v4/course/getSingleComment")
    fun getSingleComment(@Body body: RequestBody): Observable<Response<LessonComment>>

    /**
     * 发布评论
     */
    @POST("v4/course/addComment")
    fun addComment(@Body body: LessonCommentBody): Observable<Response<LessonComment>>

    /**
     * 删除评论
     */
    @POST("v4/course/delLessonsComment")
    fun deleteLessonComment(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 回复评论、点赞
     */
    @POST("v4/course/replyComment")
    fun replyComment(@Body body: LessonCommentBody): Observable<Response<LessonComment>>

    /**
     * 播放课程学习进度
     */
    @POST("v4/course/recordProgress")
    fun recordProgress(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 课时详情
     */
    @POST("v4/course/lessonDetail")
    fun getLessonDetail(@Body body: RequestBody): Observable<Response<LessonDetailResponse>>

    /**
     * 课程播放地址
     */
    @POST("v4/course/coursePlay")
    fun getCoursePlay(@Body body: RequestBody): Observable<Response<LessonVideoResponse>>

    /**
     * 章节列表
     */
    @POST("v4/course/selectLessonList")
    fun selectLessonList(@Body body: RequestBody): Observable<Response<CourseDetailResponse>>

    /**
     * 加入课程
     */
    @POST("v4/course/free/joinCourse")
    fun joinFreeCourse(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 购买课程
     */
    @POST("v4/course/thirdParty/buyCourse")
    fun buyCourse(@Body body: RequestBody): Observable<Response<CourseAliPayResponse>>

    /**
     * 获取课程信息
     */
    @POST("v4/course/getCourseInfo")
    fun getCourseInfo(@Body body: RequestBody): Observable<Response<CourseDetailResponse>>

    /**
     * 删除评分
     */
    @POST("v4/course/delRating")
    fun deleteRating(@Body body: RequestBody): Observable<Response<Void>>

    /**
     * 获取APP课程列表
     */
    @POST("v4/course/getAPPCourseList")
    fun getAppCourseList(@Body body: RequestBody): Observable<Response<ListResponse<CourseDetailResponse>>>

    /**
     * 获取我的课程列表
     */
    @POST("v4/course/getMyCourseList")
    fun getMyCourseList(@Body body: RequestBody): Observable<Response<ListResponse<CourseDetailResponse>>>

    /**
     * 打分
     */
    @POST("v4/course/rating")
    fun rateCourse(@Body body: RequestBody): Observable<Response<ListResponse<Void>>>

    /**
     * 获取自己的打分信息
     */
    @POST("v4/course/getOwnRatingInfo")
    fun getOwnRatingInfo(@Body body: RequestBody): Observable<Response<RatingInfo>>

    /**
     * 课程评分
     */
    @GET("v4/course/getCourseRatingScore")
    fun getCourseRatingScore(@Query("identifier") identifier: String, @Query("courseId") courseId: String): Observable<Response<CourseScoreResponse>>
}
