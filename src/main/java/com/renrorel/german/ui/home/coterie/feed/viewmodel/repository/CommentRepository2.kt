/*
 * Sends a tip, with an optional text or image comment, on either a topic or a comment, then
 * updates the local model and notifies the UI. Each public method wraps a boolean "no comment"
 * flag in an Observable and flatMaps it through a submitter, which picks one of three requests:
 * tip only, comment with an already hosted file, or upload first and then comment. Inside a
 * submitter, the tip JsonObject is shared with its nested uploader, and a "comments" member is
 * added to it just before the body is serialized. On success, the caller's Topic or CommentReply
 * is changed in place before an EventBus event is posted. isSubmitting is set only when the
 * request finishes.
 */
package com.renrorel.german.ui.home.coterie.feed.viewmodel.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.htmlToPlainText as toPlainText
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.CommentAtt
import com.renrorel.german.model.CommentBody
import com.renrorel.german.model.CommentReply
import com.renrorel.german.model.Tip
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.CommentRequest
import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.home.coterie.CommentReplyEvent
import com.renrorel.german.ui.home.coterie.ReplyAndCommentOperation
import com.renrorel.german.ui.home.coterie.TopicAction
import com.renrorel.german.ui.home.coterie.TopicOperation
import com.renrorel.german.utils.ToastUtils
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.Observable
import okhttp3.MediaType
import okhttp3.RequestBody
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.ui.home.coterie.feed.repliesCount
import com.renrorel.german.ui.home.coterie.feed.sumTipOutcome
import com.renrorel.german.ui.home.coterie.feed.sumTipCount

class CommentRepository2 {

    /**
     * Uploads a FileData whose URL does not yet start with "http"; its result goes to the nested
     * attachment uploaders.
     */
    private val uploader = OssFileRepository()

    /**
     * Set to true in the success consumer and to false in the error consumer; nothing here sets it
     * when a request starts.
     */
    val isSubmitting: MutableLiveData<Boolean> = MutableLiveData()


    /**
     * token is parsed with toInt() in several places, so it must hold a decimal integer, or the
     * success consumer throws NumberFormatException. The returned Disposable is the caller's to
     * dispose.
     */
    fun addTip(identifier: String,
               topic: Topic,
               token: String,
               currency: String,
               text: String?,
               file: FileData?): Disposable {
        val tipJson = JsonObject()
        val tipObj = JsonObject()
        tipObj.addProperty("token", token)
        tipObj.addProperty("currency", currency)
        tipJson.add("tip", tipObj)
        // The flag is true only when text is null or empty and no file is given; TopicTipSubmitter
        // then sends the bare tip body.
        return Observable.just(text.isNullOrEmpty() && file == null)
                .flatMap(TopicTipSubmitter(tipJson, token, currency, file, text, identifier, topic))
                .compose(RxTransformers.delayedLoadingTransformer())
                .subscribe(
                        Consumer<CommentReply> { comment: CommentReply ->
                            isSubmitting.setValue(true)
                            // A returned comment with an empty id is treated as "no comment
                            // created": for example, a tip-only request changes only the tip
                            // totals and leaves latest_comments and comments_count as they are.
                            if (comment.id.isNotEmpty()) {
                                topic.latest_comments = listOf(comment) + topic.latest_comments
                                topic.comments_count++
                            }
                            // The topic total grows on every successful tip, even when the tips
                            // list below is not updated.
                            topic.sum_tip_outcome += token.toInt()

                            // The tip list changes only when the cached coterie for this
                            // identifier has a known current user.
                            SingleCoterieCache.instance.getCoterie(identifier)?.let {
                                it.me?.also { me ->
                                    if (topic.tips != null) {
                                        // Tips are merged only while the list holds at most 21
                                        // entries; with 22 or more, neither the list nor
                                        // sum_tip_count changes.
                                        if (topic.tips!!.size <= 21) {
                                            val tip = topic.tips!!.firstOrNull { tip ->
                                                tip.tipper.id == me.id
                                            }
                                            // Each tipper has one entry: a first tip of 100 adds a
                                            // Tip with outcome 100 and raises sum_tip_count by
                                            // one, and a second tip of 50 from the same user
                                            // raises that entry to 150 without changing the count.
                                            if (tip == null) {
                                                topic.tips?.add(Tip("", token.toInt(), me, emptyList()))
                                                topic.sum_tip_count ++
                                            } else {
                                                tip.outcome += token.toInt()
                                            }

                                            // Keeps the list in descending outcome order, so the
                                            // largest tipper comes first.
                                            if (topic.tips!!.size > 1) {
                                                topic.tips?.sortWith(TopicTipComparator())
                                            }
                                        }

                                    } else {
                                        // A topic with no tips list gets a new mutable list
                                        // holding just this tip.
                                        topic.tips =
                                                arrayListOf(Tip("", token.toInt(), me, emptyList()))
                                        topic.sum_tip_count ++
                                    }
                                }
                            }

                            // Posted after all the changes above, so subscribers get the updated
                            // topic and the amount that was just tipped.
                            EventBus
                                    .getDefault()
                                    .post(
                                            TopicAction(
                                                    topic,
                                                    TopicOperation.ADD_COMMENT,
                                                    outcome = token.toInt()
                                            )
                                    )
                        },
                        Consumer<Throwable> { error: Throwable ->
                            isSubmitting.setValue(false)
                            // Errors without a message are dropped with no toast; the upload
                            // failure built in the attachment uploaders always has one.
                            if (error.message != null) {
                                ToastUtils.show(MyApp.instance, error.message!!)
                            }
                        }
                )
    }

    /**
     * Mirrors addTip for a comment: it uses ReplySubmitter, so the request targets the comment's
     * id, and the tips list has no size limit.
     */
    fun addReply(identifier: String,
                 comment: CommentReply,
                 token: String,
                 currency: String,
                 text: String?,
                 file: FileData?): Disposable {
        val tip = JsonObject()
        val body = JsonObject()
        body.addProperty("token", token)
        body.addProperty("currency", currency)
        tip.add("tip", body)
        // Same flag as in addTip: true means the request carries only the tip object.
        return Observable.just(text.isNullOrEmpty() && file == null)
                .flatMap(ReplySubmitter(tip, token, currency, file, text, identifier, comment))
                .compose(RxTransformers.delayedLoadingTransformer())
                .subscribe(
                        Consumer<CommentReply> { reply: CommentReply ->
                            isSubmitting.setValue(true)
                            EventBus
                                    .getDefault()
                                    .post(
                                            CommentReplyEvent(
                                                    comment.also { comment ->
                                                        if (reply.id.isNotEmpty()) {
                                                            // As with topics, a reply with an empty id means no
                                                            // reply was created, so only the tip figures change;
                                                            // the event then gets null instead of the reply.
                                                            comment.replies.add(reply)
                                                            comment.repliesCount++
                                                        }

                                                        comment.sumTipOutcome += token.toInt()
                                                        // Without a cached coterie or a current user, only
                                                        // sumTipOutcome is updated.
                                                        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                                                        coterie?.let {
                                                            it.me?.let { me ->
                                                                if (comment.tips != null) {
                                                                    val tip =  comment.tips!!.firstOrNull {tip ->
                                                                        tip.tipper.id == me.id
                                                                    }
                                                                    // First tip from this user: adds an entry and raises
                                                                    // sumTipCount; a later tip adds to that user's
                                                                    // outcome instead.
                                                                    if (tip == null) {
                                                                        val tip = Tip("", token.toInt(), me, listOf())
                                                                        comment.tips!!.add(tip)
                                                                        comment.sumTipCount ++
                                                                    } else {
                                                                        tip.outcome += token.toInt()
                                                                    }

                                                                    // Sorted in the same descending outcome order as
                                                                    // topic tips.
                                                                    if (comment.tips!!.size > 1) {
                                                                        comment.tips?.sortWith(
                                                                            ReplyTipComparator()
                                                                        )
                                                                    }
                                                                } else {
                                                                    // The first tip on a comment creates the list with
                                                                    // that single entry.
                                                                    comment.tips =
                                                                            arrayListOf(Tip("", token.toInt(), me, listOf()))
                                                                    comment.sumTipCount ++
                                                                }
                                                            }
                                                        }

                                                    },
                                                    ReplyAndCommentOperation.ADD_REPLY,
                                                    if (reply.id.isNotEmpty()) reply else null,
                                                    token.toInt()
                                            )
                                    )
                        },
                        Consumer<Throwable> { error: Throwable ->
                            isSubmitting.setValue(false)
                            // Shows the failure message only when it is not null.
                            if (error.message != null) {
                                ToastUtils.show(MyApp.instance, error.message!!)
                            }
                        }
                )
    }

    /**
     * Maps the "no comment" flag to a createComment request on topic.id; every branch applies
     * handleResponse with the same identifier.
     */
    inner class TopicTipSubmitter(
            private val json: JsonObject,
            private val token: String,
            private val currency: String,
            private val file: FileData?,
            private val text: String?,
            val identifier: String,
            val topic: Topic
    ) :
            Function<Boolean, Observable<CommentReply>> {

        /*
        * 请求体： {
                      "tip": {
                      "currency": "CNY",
                      "token": "1000"
                      }
                    }
        *
        * */
        override fun apply(noComment: Boolean): Observable<CommentReply> {
            // Tip only: the JSON holds just the "tip" object.
            return if (noComment) {
                val requestBody =
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
                CommentRequest.createComment(identifier, topic.id, requestBody)
                        .compose(RxTransformers.handleResponse(identifier))
            } else {
                // Rich text is reduced to plain text before sending; null text becomes an empty
                // string, so a file-only tip still has a body.
                val plainText = text?.let { text ->
                    text.toPlainText()
                } ?: ""
                val body = CommentBody(plainText)
                file?.let {
                    // A file whose URL already starts with "http" skips the upload; its title is
                    // copied into fileName and it becomes the single attachment at index 0.
                    if (file.fileUrl != null && file.fileUrl!!.startsWith("http")) {
                        file.fileName = file.title
                        body.attachments = CommentAtt(arrayListOf(AttachmentImage(0, file)))
                        // Adds "comments" to the same tip JSON, so the request carries the tip and
                        // the comment together.
                        json.add("comments", Gson().toJsonTree(body))
                        val requestBody =
                                RequestBody.create(
                                        MediaType.parse("application/json; charset=utf-8"),
                                        json.toString()
                                )
                        return CommentRequest.createComment(identifier, topic.id, requestBody)
                                .compose(RxTransformers.handleResponse(identifier))
                    }
                    // Otherwise the file is uploaded first, and the request is built from the
                    // upload result.
                    uploader.uploadFileData(identifier, it).flatMap(
                            TopicTipAttachmentUploader(
                                    it,
                                    body
                            )
                    )
                } ?: run {
                    // Text with no file: the comment body is sent without attachments.
                    json.add("comments", Gson().toJsonTree(body))
                    val requestBody =
                            RequestBody.create(
                                    MediaType.parse("application/json; charset=utf-8"),
                                    json.toString()
                            )
                    CommentRequest.createComment(identifier, topic.id, requestBody)
                            .compose(RxTransformers.handleResponse(identifier))
                }
            }
        }

        /**
         * Runs after the upload and reads json, identifier and topic from the enclosing submitter,
         * so it must be created inside it.
         */
        inner class TopicTipAttachmentUploader(
                private val fileData: FileData,
                private val commentBody: CommentBody
        ) :
                Function<FileData, Observable<CommentReply>> {
            override fun apply(uploadedFile: FileData): Observable<CommentReply> {
                // The upload counts as done only when the returned URL starts with "http"; the
                // attachment is then built from the fileData this uploader was given.
                if (uploadedFile.fileUrl != null && uploadedFile.fileUrl!!.startsWith("http")) {
                    fileData.fileName = fileData.title
                    commentBody.attachments =
                            CommentAtt(arrayListOf(AttachmentImage(0, fileData)))
                    json.add("comments", Gson().toJsonTree(commentBody))
                    val requestBody =
                            RequestBody.create(
                                    MediaType.parse("application/json; charset=utf-8"),
                                    json.toString()
                            )
                    return CommentRequest.createComment(identifier, topic.id, requestBody)
                            .compose(RxTransformers.handleResponse(identifier))
                }
                // Any other upload result becomes an error with a localized message, which the
                // caller's error consumer shows as a toast.
                val throwable =
                        Throwable(string(R.string.comment_upload_error))
                return Observable.error(throwable)
            }
        }
    }

    /**
     * Sorts tips by descending outcome, e.g. outcomes 10, 30, 20 become 30, 20, 10; a null Tip
     * makes !! throw.
     */
    class ReplyTipComparator : Comparator<Tip> {
        override fun compare(o1: Tip?, o2: Tip?): Int {
            return o2!!.outcome.compareTo(o1!!.outcome)
        }
    }

    /**
     * Same descending outcome order, used for topic tip lists.
     */
    class TopicTipComparator : Comparator<Tip> {
        override fun compare(o1: Tip?, o2: Tip?): Int {
            return o2!!.outcome.compareTo(o1!!.outcome)
        }
    }

    /**
     * Same three-way choice as TopicTipSubmitter, but each request is an updateComment on reply.id
     * instead of a createComment on a topic.
     */
    inner class ReplySubmitter(
            private val json: JsonObject,
            private val token: String,
            private val currency: String,
            private val file: FileData?,
            private val text: String?,
            val identifier: String,
            val reply: CommentReply
    ) :
            Function<Boolean, Observable<CommentReply>> {

        /*
        * 请求体： {
                      "tip": {
                      "currency": "CNY",
                      "token": "1000"
                      }
                    }
        *
        * */
        override fun apply(noComment: Boolean): Observable<CommentReply> {
            // Tip only: sends just the "tip" object to the comment.
            return if (noComment) {
                val requestBody =
                        RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString())
                CommentRequest.updateComment(identifier, reply.id, requestBody)
                        .compose(RxTransformers.handleResponse(identifier))
            } else {
                // Converts the text to plain text; null becomes an empty string.
                val plainText = text?.let { text ->
                    text.toPlainText()
                } ?: ""

                val body = CommentBody(plainText)
                file?.let {
                    // An already hosted file is attached directly, with its title used as
                    // fileName.
                    if (file.fileUrl != null && file.fileUrl!!.startsWith("http")) {
                        file.fileName = file.title
                        body.attachments = CommentAtt(arrayListOf(AttachmentImage(0, file)))
                        json.add("comments", Gson().toJsonTree(body))
                        val requestBody =
                                RequestBody.create(
                                        MediaType.parse("application/json; charset=utf-8"),
                                        json.toString()
                                )
                        return CommentRequest.updateComment(identifier, reply.id, requestBody)
                                .compose(RxTransformers.handleResponse(identifier))
                    }
                    // A local file is uploaded first, and ReplyAttachmentUploader sends the
                    // request from the result.
                    uploader.uploadFileData(identifier, it)
                            .flatMap(ReplyAttachmentUploader(it, body))
                } ?: run {
                    // Text only: no attachments are set on the body.
                    json.add("comments", Gson().toJsonTree(body))
                    val requestBody =
                            RequestBody.create(
                                    MediaType.parse("application/json; charset=utf-8"),
                                    json.toString()
                            )
                    CommentRequest.updateComment(identifier, reply.id, requestBody)
                            .compose(RxTransformers.handleResponse(identifier))
                }
            }
        }

        /**
         * Uses the enclosing ReplySubmitter's json, identifier and reply, so it is created inside
         * that submitter.
         */
        inner class ReplyAttachmentUploader(
                private val fileData: FileData,
                private val commentBody: CommentBody
        ) :
                Function<FileData, Observable<CommentReply>> {
            override fun apply(uploadedFile: FileData): Observable<CommentReply> {
                // Continues only if the uploaded file's URL starts with "http"; "comments" is then
                // added to the shared tip JSON.
                if (uploadedFile.fileUrl != null && uploadedFile.fileUrl!!.startsWith("http")) {
                    fileData.fileName = fileData.title
                    commentBody.attachments =
                            CommentAtt(arrayListOf(AttachmentImage(0, fileData)))
                    json.add("comments", Gson().toJsonTree(commentBody))
                    val requestBody = RequestBody.create(
                            MediaType.parse("application/json; charset=utf-8"),
                            json.toString()
                    )
                    return CommentRequest.updateComment(identifier, reply.id, requestBody)
                            .compose(RxTransformers.handleResponse(identifier))
                }
                // Otherwise it fails with the localized upload error, which ends in the error
                // toast of addReply.
                val throwable =
                        Throwable(string(R.string.comment_upload_error))
                return Observable.error(throwable)
            }
        }
    }
}
