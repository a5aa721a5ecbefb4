/*
 * Wraps the course, lesson, rating, comment and progress calls of CourseApi as RxJava Observables.
 * Most methods build a JSON request body with buildJsonRequestBody, call one api method, switch
 * threads with applyNetSchedulers and pass the result through liftHandleResult; some pass
 * dealErrorWithSelf = true. postComment and replyComment differ: they subscribe themselves, upload
 * an attached image through OssFileRepository first when it is not yet a remote url, then send the
 * comment. They report the outcome through submitResult and an EventBus event, and return the
 * Disposable to the caller.
 */
package com.renrorel.german.ui.course.viewModel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.normalizeText as formatContent
import com.renrorel.german.extension.string
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.Meta
import com.renrorel.german.network.api.CourseApi
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.liftHandleResult
import com.renrorel.german.ui.base.ListResponse
import com.renrorel.german.ui.course.model.AddCommendSuccessEvent
import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.renrorel.german.ui.course.model.CourseScoreResponse
import com.renrorel.german.ui.course.model.LessonComment
import com.renrorel.german.ui.course.model.LessonCommentBody
import com.renrorel.german.ui.course.model.LessonCommentListResponse
import com.renrorel.german.ui.course.model.LessonCommentRequest
import com.renrorel.german.ui.course.model.LessonDetailResponse
import com.renrorel.german.ui.course.model.LessonVideoResponse
import com.renrorel.german.ui.course.model.MemberRatingResponse
import com.renrorel.german.ui.course.model.RatingInfo
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.feed.viewmodel.repository.OssFileRepository
import com.renrorel.german.utils.AppConfig.CoterieUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.json2RequestBody as buildJsonRequestBody
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance
import retrofit2.Response

class CourseViewModel : KodeinAware {
    /**
     * The Kodein container comes from the application instance, and api is resolved from it
     * through the instance() delegate rather than being constructed here.
     */
    override val kodein: Kodein by closestKodein(MyApp.instance)
    private val api: CourseApi by instance()

    /**
     * Created directly rather than injected; its only use is the image upload inside
     * submitComment.
     */
    private val imageUploadRepository: OssFileRepository = OssFileRepository()

    /**
     * identifier 号码
     * courseId 课程id
     */
    fun getCourseDetail(identifier: String, courseId: String): Observable<CourseDetailResponse> {
        // The request body carries only courseId.
        return api.getCourseDetail(
            JsonObject().buildJsonRequestBody {
                addProperty("courseId", courseId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())
    }

    /**
     * courseId 课程id
     */
    fun loadCourseDetail(courseId: String): Observable<CourseDetailResponse> {
        // Sends courseId to selectLessonList, but the result is still typed as
        // CourseDetailResponse.
        return api.selectLessonList(
            JsonObject().buildJsonRequestBody {
                addProperty("courseId", courseId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())
    }

    /**
     * identifier 号码
     * @param page 页码
     * */
    fun getCourseList(identifier: String, page: Int): Observable<ListResponse<CourseDetailResponse>> {
        return api.getCourseList(
            JsonObject().buildJsonRequestBody {
                addProperty("startPage", page)
                addProperty("identifier", identifier)
                // Page size is fixed at 25, and page is sent as startPage exactly as the caller
                // gives it. This call passes dealErrorWithSelf = true, unlike getMyCourseList.
                addProperty("pageSize", 25)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult(dealErrorWithSelf = true))
    }

    /**
     * identifier 号码
     * @param page 页码
     * */
    fun getMyCourseList(identifier: String, page: Int): Observable<ListResponse<CourseDetailResponse>> {
        return api.myCourseList(
            JsonObject().buildJsonRequestBody {
                addProperty("startPage", page)
                addProperty("pageSize", 25)
                // Same body fields and page size of 25 as getCourseList, but it goes to
                // myCourseList and uses the default liftHandleResult settings.
                addProperty("identifier", identifier)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())
    }

    /**
     * @param identifier 号码
     * @param courseId 课程inId
     */
    fun joinFreeCourse(identifier: String, courseId: String): Observable<Void> =
        api.courseFreeJoinIn(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                // Errors pass through liftHandleResult with dealErrorWithSelf = true, so the
                // caller's error handler takes part in handling failures here.
                addProperty("courseId", courseId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult(dealErrorWithSelf = true))

    /**
     * 购买课程
     * identifier 电话号码
     * courseId 课程id
     * @param identifier 号码
     * @param courseId 课程inId
     */
    fun getCoursePayInfo(identifier: String, courseId: String): Observable<CourseAliPayResponse> =
        api.getCoursePayInfo(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("courseId", courseId)
                // buyType is always sent as 2, whatever the caller passes.
                addProperty("buyType", 2)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())


    /**
     *
     * identifier 购买人
     * courseId 课程id
     */

    fun rateCourse(identifier: String, courseId: String, score: Int, comment: String): Observable<ListResponse<Void>> =
        api.courseRating(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("courseId", courseId)
                addProperty("score", score)
                // score and comment are forwarded unchecked, so any range or emptiness rules are
                // left to the caller and the server.
                addProperty("comment", comment)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult(dealErrorWithSelf = true))


    /**
     *
     * identifier 评论人
     * courseId 课程id
     *
     */
    fun getCourseRatingInfo(identifier: String, courseId: String): Observable<RatingInfo> =
        api.courseRatingInfo(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("courseId", courseId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())


    /**
     *
     * memberRatingId 评论id
     */

    fun deleteCourseRating(memberRatingId: String): Observable<Void> =
        api.deleteCourseRating(
            JsonObject().buildJsonRequestBody {
                // The only field sent is the rating id. Neither the member nor the course is
                // included.
                addProperty("memberRatingId", memberRatingId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult(dealErrorWithSelf = true))

    /**
     *
     * courseId 课程id
     * lastId 上一页的最后一个id
     *
     */
    fun getMemberRatingList(identifier: String, courseId: String, lastId: String): Observable<ListResponse<MemberRatingResponse>> =
        api.getScoreList(
            JsonObject().buildJsonRequestBody {
                addProperty("courseId", courseId)
                addProperty("identifier", identifier)
                // meta is built by serializing Meta(lastId = lastId) with the CoterieUtils Gson
                // instance and nesting the resulting tree under the "meta" key, instead of adding
                // fields by hand.
                add("meta", CoterieUtils.gson().toJsonTree(Meta(lastId = lastId)))
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())


    /**
     *
     * identifier 当前登录的
     * courseId 课程id
     *
     */
    fun getCourseTotalScore(identifier: String, courseId: String): Observable<CourseScoreResponse> =
        api.getCourseTotalScore(
            identifier,
            courseId
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())


    /**
     * identifier 当前登录的用户
     * courseId 课程id
     */

    fun getCoursePlay(identifier: String, courseId: String, videoId: String, lessonId: String): Observable<LessonVideoResponse> =
        api.getCoursePlay(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("courseId", courseId)
                addProperty("videoId", videoId)
                // All four ids are sent together. The method does not check that videoId belongs
                // to lessonId.
                addProperty("lessonId", lessonId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * identifier 当前登录的用户
     * lessonId 当前课id
     */
    fun getLessonDetail(identifier: String, lessonId: String): Observable<LessonDetailResponse> =
        api.getLessonDetail(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                // Sends the user and the lesson, so the result can depend on who is asking.
                addProperty("lessonId", lessonId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * 获取课程评论
     */
    fun getLessonCommentList(lessonId: String, lastCommentId: String?, pageSize: Int = 10): Observable<LessonCommentListResponse> =
        api.getLessonCommentList(
            JsonObject().buildJsonRequestBody {
                addProperty("lessonId", lessonId)
                add("meta", JsonObject().apply {
                    // Gson stores a null lastCommentId as JSON null, so the first page is
                    // requested with "lastId": null and pageSize defaults to 10.
                    addProperty("lastId", lastCommentId)
                    addProperty("pageSize", pageSize)
                })
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * 添加课程评论
     * identifier 用户登陆号码
     */
    fun postComment(identifier: String, lessonId: String, comment: String, fileData: FileData?): Disposable {
        // Only a url that starts with "http" counts as already uploaded. For example, a local path
        // such as "/storage/a.jpg" gives true. A null fileData also gives true, because the url
        // becomes "", but submitComment ignores the flag when there is no file.
        val needUpload = !fileData?.fileUrl.orEmpty().startsWith("http")
        // The comment text goes through formatContent before it is stored in the body.
        val requestBody = LessonCommentBody(identifier, lessonId, comment.formatContent())
        // Wrapping the flag in Observable.just puts the upload and the post inside one chain, so
        // both run under applyNetSchedulers and share one error path.
        return Observable.just(needUpload)
            .flatMap { submitComment(fileData, it, identifier, requestBody) }
            .applyNetSchedulers()
            .lift(liftHandleResult(dealErrorWithSelf = true))
            .subscribe(
                {
                    // On success this shows a toast, posts AddCommendSuccessEvent with the
                    // returned value and sets submitResult to true. MutableLiveData.value may only
                    // be set on the main thread, so this callback must run there.
                    ToastUtils.show(com.renrorel.german.extension.string(R.string.reply_succeed))
                    EventBus.getDefault().post(AddCommendSuccessEvent(it))
                    this.submitResult.value = true
                },
                {
                    // Any failure, including a failed upload, only sets submitResult to false. No
                    // toast is shown here.
                    this.submitResult.value = false
                }
            )
    }

    // Uploads the attached image first when it is not yet a remote url, then sends the comment or reply
    private fun submitComment(fileData: FileData?, needUpload: Boolean, identifier: String, body: LessonCommentBody, isReply: Boolean = false): Observable<Response<LessonComment>> {
        // A null fileData skips this block entirely and falls through to a plain post without an
        // attachment.
        fileData?.let {
            return if (needUpload) {
                Log.d("TAG", "uploadCommentImg: " + "needUpload:$needUpload " + "${body} }")
                // Uploads first, then checks the returned fileUrl. The comment is sent only if the
                // upload produced a url that starts with "http".
                imageUploadRepository.uploadFileData(identifier, fileData)
                    .flatMap { uploaded ->
                        if (uploaded.fileUrl?.startsWith("http") == true) {
                            // Mutates the caller's FileData, copying title into fileName. The
                            // attachment itself holds the uploaded object, not fileData.
                            fileData.fileName = fileData.title
                            body.attachment = Att().also {
                                it.images = mutableMapOf("0" to AttachmentImage(0, uploaded))
                            }
                            if (isReply) api.replyComment(body) else api.addComment(body)
                        } else {
                            // This error reaches the subscriber's error callback in postComment or
                            // replyComment, which sets submitResult to false.
                            Observable.error<Response<LessonComment>>(Throwable(com.renrorel.german.extension.string(R.string.comment_upload_error)))
                        }
                    }
            } else {
                // The file already has a remote url, so fileData itself becomes image "0" at index
                // 0, with no upload.
                fileData.fileName = fileData.title
                body.attachment = Att().also {
                    it.images = mutableMapOf("0" to AttachmentImage(0, fileData))
                }
                if (isReply) api.replyComment(body) else api.addComment(body)
            }
        }

        // Reached only when fileData is null, so the body is sent without an attachment.
        return if (isReply) api.replyComment(body) else api.addComment(body)
    }

    /**
     * 添加评论回复
     * identifier 回复人id
     */
    fun replyComment(identifier: String, lessonId: String, parentComment: String, comment: String, replyMember: String?, fileData: FileData?): Disposable {
        // Same rule as postComment: only a url starting with "http" skips the upload.
        val needUpload = !fileData?.fileUrl.orEmpty().startsWith("http")
        // The body also carries parentComment and the nullable replyMember, which the plain
        // comment body leaves out.
        val requestBody = LessonCommentBody(identifier, lessonId, comment.formatContent(), parentComment, replyMember)
        // isReply is true only when parentComment is non-empty. An empty parentComment routes the
        // body through addComment instead of replyComment.
        return Observable.just(needUpload)
            .flatMap { submitComment(fileData, it, identifier, requestBody, parentComment.isNotEmpty()) }
            .applyNetSchedulers()
            .lift(liftHandleResult(dealErrorWithSelf = true))
            .subscribe(
                {
                    ToastUtils.show(com.renrorel.german.extension.string(R.string.reply_succeed))
                    // Posts LessonCommentRequest rather than AddCommendSuccessEvent, so listeners
                    // for new comments and for replies are separate.
                    EventBus.getDefault().post(LessonCommentRequest(it))
                    this.submitResult.value = true
                },
                {
                    // Same failure handling as postComment: only submitResult changes.
                    this.submitResult.value = false
                }
            )
    }

    /**
     * Simple alias that forwards to deleteComment with the same arguments.
     */
    fun deleteLessonComment(identifier: String, commentId: String) = deleteComment(identifier, commentId)

    /**
     * Uses the default liftHandleResult settings, unlike deleteCourseRating, which passes
     * dealErrorWithSelf = true.
     */
    fun deleteComment(identifier: String, commentId: String): Observable<Void> =
        api.deleteLessonComment(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("commentId", commentId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * Fetches one comment by id for the given user.
     */
    fun getLessonComment(identifier: String, commentId: String): Observable<LessonComment> =
        api.getSingleComment(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("commentId", commentId)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * Paged the same way as getLessonCommentList. A null lastId is sent as JSON null for the first
     * page, and pageSize defaults to 10.
     */
    fun getLessonReplies(identifier: String, commentId: String, lastId: String?, pageSize: Int = 10): Observable<LessonCommentListResponse> =
        api.getReplyCommentPage(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("commentId", commentId)
                add("meta", JsonObject().apply {
                    addProperty("lastId", lastId)
                    addProperty("pageSize", pageSize)
                })
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * timestamp is an Int and is forwarded unchanged with the lesson and user.
     */
    fun recordProgress(identifier: String, lessonId: String, timestamp: Int): Observable<Void> =
        api.recordProgress(
            JsonObject().buildJsonRequestBody {
                addProperty("identifier", identifier)
                addProperty("lessonId", lessonId)
                addProperty("timestamp", timestamp)
            }
        )
            .applyNetSchedulers()
            .lift(liftHandleResult())

    /**
     * Holds null until the first submission. Only postComment and replyComment set it: true on
     * success, false on any error.
     */
    val submitResult = MutableLiveData<Boolean>()
}
