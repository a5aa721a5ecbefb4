/*
 * Sends a new comment on a topic, or a reply to an existing comment, with at most one file
 * attachment, and reports the outcome through LiveData, toasts and EventBus events. Each submit
 * method builds one Rx chain. The chain first decides whether the attachment still has to be
 * uploaded, uploads it through OssFileRepository if so, and then calls TopicRequest with a
 * CommentBody built from the rich-text form of the input. On success the local Topic or
 * CommentReply object is changed in place and posted on EventBus; on failure the error message is
 * shown as a toast and loadingState is set to false. The caller receives the subscription as a
 * Disposable.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import com.renrorel.german.getTopActivity
import android.text.SpannableString
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.showExpAndLevelDialog
import com.renrorel.german.extension.toRichText
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.CommentAtt
import com.renrorel.german.model.CommentBody
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Topic
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.CommentReplyEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.SpanUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.NewToast
import com.renrorel.german.widget.punch2.PunchToast
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.ui.home.coterie.feed.receiveScoreNotice
import com.renrorel.german.ui.home.coterie.feed.repliesCount
import com.renrorel.german.ui.home.coterie.feed.repliedMemberId

class CommentRepository {
    private val remoteSource = OssFileRepository()

    /**
     * Both submit methods write this flag: success sets it to true and failure sets it to false.
     */
    val loadingState = MutableLiveData<Boolean>()
    val uploadedFile = MutableLiveData<FileData>()
    val highlightedText = MutableLiveData<SpannableString>()

    /**
     * A file whose fileUrl already starts with "http" is attached as it is; any other non-null
     * file is uploaded first. For example, a fileUrl of "/sdcard/a.jpg" gives needUpload = true.
     * needUpload is also true when fileData is null, but in that case the chain takes the
     * plain-text path without reading the flag.
     */
    fun submitTopicComment(identifier: String, topic: Topic, commentText: String, fileData: FileData?): Disposable {
        val needUpload = fileData?.fileUrl?.let {
            !it.startsWith("http")
        } ?: true

        // Wrapping the flag in Observable.just moves body building and request selection inside
        // the chain, so an exception from any of those steps reaches the single error consumer
        // below.
        return Observable.just(needUpload)
            .flatMap { needUpload ->
                val contentItems = commentText.toRichText()
                val commentBody = CommentBody(contentItems)

                // With no file, let returns null and the elvis operator sends the text-only
                // comment.
                fileData?.let { notNullFileData ->
                    if (needUpload) {
                        remoteSource.uploadFileData(identifier, notNullFileData)
                            .flatMap { uploadedFile ->
                                when {
                                    // An upload result counts as done only if its fileUrl now
                                    // starts with "http". A null or local URL becomes an error
                                    // with the comment_upload_error text, which the error consumer
                                    // shows as a toast, and no comment is sent.
                                    uploadedFile.fileUrl?.let { it.startsWith("http") } == true -> {
                                        notNullFileData.fileName = notNullFileData.title
                                        // The comment carries a single attachment built from the
                                        // uploaded result, not from the original local file.
                                        commentBody.attachments =
                                            CommentAtt(arrayListOf(AttachmentImage(0, uploadedFile)))
                                        TopicRequest.createTopicComment(identifier, topic.id, commentBody)
                                            .compose(handleResponse(identifier))
                                    }

                                    else -> {
                                        Observable.error<CommentReply>(Throwable(string(R.string.comment_upload_error)))
                                    }
                                }
                            }
                    } else {
                        // The file is already remote, so it is attached directly with no upload
                        // step.
                        notNullFileData.fileName = notNullFileData.title
                        commentBody.attachments = CommentAtt(arrayListOf(AttachmentImage(0, notNullFileData)))
                        TopicRequest.createTopicComment(identifier, topic.id, commentBody)
                            .compose(handleResponse(identifier))
                    }
                } ?: TopicRequest.createTopicComment(identifier, topic.id, commentBody)
                    .compose(handleResponse(identifier))
            }
            .compose(defaultTransformer())
            .subscribe(
                CommentSuccessConsumer(
                    this,
                    fileData,
                    commentText,
                    identifier,
                    topic
                ),
                Consumer<Throwable> { error ->
                    ToastUtils.showToast(MyApp.instance, error.message)
                    // This handler only sets the flag to false on failure. Success handling lives
                    // in CommentSuccessConsumer, which sets it to true.
                    loadingState.value = false
                }
            )
    }

    /**
     * Follows the same upload-then-send flow as submitTopicComment. The difference is that it
     * sends the body through updateTopicComment against comment.id, can name a replied member, and
     * handles success inline.
     */
    fun submitReplyComment(
        identifier: String,
        comment: CommentReply,
        commentText: String,
        fileData: FileData?,
        repliedMemberId: String?
    ): Disposable {
        val needUpload = fileData?.fileUrl?.let {
            !it.startsWith("http")
        } ?: true

        return Observable.just(needUpload)
            .flatMap { needUpload ->
                val richTextItems = commentText.toRichText()
                val commentBody = CommentBody(richTextItems)

                // The field is only set when an id is given; with null, the body keeps whatever
                // CommentBody starts with.
                repliedMemberId?.let {
                    commentBody.repliedMemberId = it
                }

                fileData?.let { notNullFileData ->
                    if (needUpload) {
                        remoteSource.uploadFileData(identifier, notNullFileData)
                            .flatMap { fileData ->
                                when {
                                    fileData.fileUrl?.let { it.startsWith("http") } == true -> {
                                        notNullFileData.fileName = notNullFileData.title
                                        commentBody.attachments =
                                            CommentAtt(arrayListOf(AttachmentImage(0, fileData)))
                                        TopicRequest.updateTopicComment(identifier, comment.id, commentBody)
                                            .compose(handleResponse(identifier))
                                    }

                                    else -> {
                                        Observable.error<CommentReply>(Throwable(string(R.string.comment_upload_error)))
                                    }
                                }
                            }
                    } else {
                        notNullFileData.fileName = notNullFileData.title
                        commentBody.attachments = CommentAtt(arrayListOf(AttachmentImage(0, notNullFileData)))
                        TopicRequest.updateTopicComment(identifier, comment.id, commentBody)
                            .compose(handleResponse(identifier))
                    }
                } ?: TopicRequest.updateTopicComment(identifier, comment.id, commentBody)
                    .compose(handleResponse(identifier))
            }
            .compose(defaultTransformer())
            .subscribe(Consumer<CommentReply> { reply ->
                loadingState.value = true
                // Any non-null notice, even an empty one, shows the punch toast. The toast text is
                // punch_comment_succeed formatted with the notice, and the notice's length is
                // passed to SpanUtils.highlight; for example, "+5" passes a length of 2. A blank
                // but non-null notice therefore shows both this toast and the success toast below.
                val scoreNotice: String? = reply.receiveScoreNotice
                if (scoreNotice != null) {
                    val punchResultText = string(MyApp.instance, R.string.punch_comment_succeed)
                    val punchComment = String.format(punchResultText, scoreNotice)
                    PunchToast.show(
                        SpanUtils.highlight(
                            identifier,
                            punchComment,
                            scoreNotice.length
                        )
                    )
                }
                if (reply.receiveScoreNotice.isNullOrBlank()) {
                    ToastUtils.showSuccessToast(
                        MyApp.instance,
                        string(R.string.topic_comment_success)
                    )
                }
                // The parent comment is changed in place before it is posted: the reply is
                // appended and repliesCount grows by one, so 3 becomes 4. Any holder of the same
                // object sees the change even without handling the event.
                EventBus.getDefault().post(
                    CommentReplyEvent(
                        comment.apply {
                            replies.add(reply)
                            repliesCount += 1
                        },
                        ReplyAndCommentOperation.ADD_REPLY,
                        reply
                    )
                )
            },
                Consumer<Throwable> { error ->
                    ToastUtils.showToast(MyApp.instance, error.message)
                    loadingState.value = false
                }
            )
    }

    /**
     * Success callback for submitTopicComment. It is generic over T but casts to CommentReply, so
     * subscribing it to a stream of another type throws ClassCastException in accept.
     */
    private class CommentSuccessConsumer<T>(
        private val repository: CommentRepository,
        private val fileData: FileData?,
        private val commentText: String,
        private val identifier: String,
        private val topic: Topic
    ) : Consumer<T> {

        override fun accept(t: T) {
            handleCommentSuccess(t as CommentReply)
        }

        private fun handleCommentSuccess(commentReply: CommentReply) {
            // The same notice rules as the reply path apply: non-null shows the punch toast, and
            // null or blank shows the plain success toast, so a blank notice shows both.
            val scoreNotice: String? = commentReply.receiveScoreNotice
            if (scoreNotice != null) {
                val punchResultText = string(MyApp.instance, R.string.punch_comment_succeed)
                val punchComment = String.format(punchResultText, scoreNotice)
                PunchToast.show(
                    SpanUtils.highlight(
                        identifier,
                        punchComment,
                        scoreNotice.length
                    )
                )
            }

            repository.loadingState.value = true
            // The shared topic is changed in place before TopicAction ADD_COMMENT is posted with
            // that same object. For example, comments_count 7 with latest_comments [a, b] becomes
            // 8 with [new, a, b].
            topic.apply {
                comments_count += 1
                latest_comments = listOf(commentReply) + latest_comments
            }
            EventBus.getDefault().post(TopicAction(topic, TopicOperation.ADD_COMMENT))
            if (commentReply.receiveScoreNotice.isNullOrBlank()) {
                ToastUtils.showSuccessToast(
                    MyApp.instance,
                    string(R.string.topic_comment_success)
                )
            }

            // 等待 toast 显示结束后再弹出经验与等级对话框
            GlobalScope.launch(Dispatchers.Main) {
                // The wait is NewToast's animation plus display duration. The dialog appears only
                // if the top activity at that moment is an AppCompatActivity; otherwise nothing
                // happens. GlobalScope ties the coroutine to no lifecycle, so it runs even if the
                // screen has closed.
                delay(NewToast.animationDuration + NewToast.displayDuration)
                (MyApp.instance.getTopActivity().get() as? AppCompatActivity)?.let {
                    it.showExpAndLevelDialog(identifier, commentReply.toast)
                }
            }
        }
    }
}
