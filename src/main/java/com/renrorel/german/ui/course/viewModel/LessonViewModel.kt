/*
 * Exposes the lesson screen's data calls by forwarding each one to a privately held
 * CourseViewModel instance, mostly returning that instance's results for the caller to subscribe
 * to. Deleting a comment and recording progress are the exceptions, because they subscribe here.
 * Only the delete subscription is tied to this view model's lifetime, through autoDispose. The
 * loading field is the same submitResult object the inner instance holds, so observers of loading
 * watch whatever that instance publishes there.
 */
package com.renrorel.german.ui.course.viewModel

import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.network.DisposableViewModel
import com.renrorel.network.autoDispose

class LessonViewModel : DisposableViewModel() {
    /**
     * Every public method below delegates to this single instance. The fetch and delete aliases
     * reach it through the methods they wrap.
     */
    private val repo = CourseViewModel()
    val loading = repo.submitResult

    fun getLessonComments(
        lessonId: String,
        cursor: String? = null
    ) = repo.getLessonCommentList(lessonId, cursor)

    fun getCommentReply(identifier: String, commentId: String, cursor: String?) =
        repo.getLessonReplies(identifier, commentId, cursor)
    fun loadLessonDetail(identifier: String, lessonId: String) = repo.getLessonDetail(identifier, lessonId)
    fun loadCourseDetail(courseId: String) = repo.loadCourseDetail(courseId)

    fun postLessonComment(
        identifier: String,
        lessonId: String,
        comment: String,
        data: FileData?
    ) = repo.postComment(identifier, lessonId, comment, data)

    /**
     * The first two callbacks are empty, so errors are swallowed. block runs only from the third
     * callback, which is completion, so a failed delete never invokes it.
     */
    fun deleteComment(identifier: String, commentId: String, block: () -> Unit) {
        repo.deleteLessonComment(identifier, commentId)
            .subscribe({ }, {
            }, { block.invoke() })
            .autoDispose(this)
    }


    fun replyToComment(
        identifier: String,
        lessonId: String,
        parentComment: String,
        comment: String,
        reply: String?,
        data: FileData?
    ) =
        repo.replyComment(identifier, lessonId, parentComment, comment, reply, data)

    fun getCoursePlay(
        identifier: String,
        courseId: String,
        videoId: String,
        lessonId: String
    ) = repo.getCoursePlay(identifier, courseId, videoId, lessonId)

    /**
     * This call fires the request itself and ignores both results and errors. Callers get back
     * only what subscribe returns and have nothing to observe.
     */
    fun recordProgress(
        identifier: String,
        lessonId: String,
        progress: Int
    ) = repo.recordProgress(identifier, lessonId, progress)
        .subscribe({ }, {  })
    fun getComment(identifier: String, commentId: String) =
        repo.getLessonComment(identifier, commentId)

    // The comment detail screen's names for the calls above.
    fun fetchComment(identifier: String, commentId: String) = getComment(identifier, commentId)

    fun fetchCommentReplies(identifier: String, commentId: String, cursor: String?) =
        getCommentReply(identifier, commentId, cursor)

    fun deleteLessonComment(identifier: String, commentId: String, block: () -> Unit) =
        deleteComment(identifier, commentId, block)
}
