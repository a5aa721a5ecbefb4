/*
 * The editor's data layer. It fetches topics over the network and reads and writes draft topics,
 * draft notes and upload records through the draftDao of TopicEditorDatabase. It can also turn a
 * list of chat messages into a quoted-topic draft. fetchTopic and subscribeDraftNote subscribe
 * themselves, push results into public LiveData fields, send errors to consumers that drop them,
 * and return the Disposable for the caller to dispose. The other DAO wrappers either return a
 * Single for the caller to subscribe to or return nothing.
 */
package com.renrorel.german.ui.editor.viewmodel

import android.text.TextUtils
import android.util.SparseArray
import androidx.lifecycle.MutableLiveData
import com.renrorel.german.db.DraftNote
import com.renrorel.german.db.DraftTopic
import com.renrorel.german.db.UploadTopic
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.NimTeamExt
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.im.presentation.model.ViewTextMessage
import com.renrorel.german.model.Att
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Topic
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.TopicRequest
import com.renrorel.german.ui.editor.EditorFileUtils
import com.renrorel.german.ui.editor.TopicEditorDatabase
import com.renrorel.german.utils.AppConfig
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import io.reactivex.Single

class TopicEditorRepository {

    private val database: TopicEditorDatabase = TopicEditorDatabase.getInstance()

    /**
     * Public and mutable so ViewModels can share this same object with observers. fetchTopic is
     * what writes it.
     */
    val topicLiveData: MutableLiveData<Topic> = MutableLiveData()

    val draftTopicLiveData: MutableLiveData<DraftTopic> = MutableLiveData()
    val draftNoteLiveData: MutableLiveData<DraftNote> = MutableLiveData()

    /**
     * handleResponse decodes a Topic, which replaces topicLiveData's value. Failures go to
     * TopicErrorHandler, which does nothing with them, so topicLiveData keeps its last value.
     */
    fun fetchTopic(identifier: String, topicID: String, useMore: Boolean, isEdit: Boolean): Disposable {
        val generator = TopicRequest.getTopics(identifier, topicID, true)
        val disposable = generator
                .compose(RxTransformers.defaultTransformer())
                .compose(RxTransformers.handleResponse<Topic>(identifier))
                .subscribe(
                        Consumer {
                            topicLiveData.value = it
                        },
                        TopicErrorHandler.getInstance()
                )
        return disposable
    }

    /**
     * Subscribing and choosing a scheduler are left to the caller.
     */
    fun queryUploadTopic(groupId: String): Single<UploadTopic> {
        return database.draftDao().queryUploadTopic(groupId)
    }

    fun saveUploadTopic(uploadTopic: UploadTopic) {
        database.draftDao().saveUploadTopic(uploadTopic)
    }

    fun deleteUploadTopic(uploadTopic: UploadTopic) {
        // Only the groupId of the object passed in is used as the delete key.
        database.draftDao().deleteUploadTopic(uploadTopic.groupId)
    }

    fun saveDraftTopic(draftTopic: DraftTopic) {
        database.draftDao().saveDraftTopic(draftTopic)
    }

    fun queryDraftTopic(groupId: String): Single<DraftTopic> {
        return database.draftDao().queryDraftTopic(groupId)
    }

    fun queryLocalDraftTopic(groupId: String): Single<DraftTopic> {
        return database.draftDao().queryLocalDraftTopic(groupId)
    }

    fun deleteDraftTopic(draftTopic: DraftTopic) {
        // Deletes by groupId alone, like clearDraftTopic below.
        database.draftDao().deleteDraftTopic(draftTopic.groupId)
    }

    fun clearDraftTopic(draftTopic: DraftTopic) {
        database.draftDao().clearDraftTopic(draftTopic.groupId)
    }

    fun queryDraftNote(activityId: String): Single<DraftNote> {
        return database.draftDao().queryDraftNote(activityId)
    }

    /**
     * Work runs on Schedulers.io() and results are delivered on the main thread, because
     * LiveData.value may only be set on the main thread.
     */
    fun subscribeDraftNote(activityId: String): Disposable {
        return database.draftDao().queryDraftNote(activityId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        Consumer {
                            // Each emission replaces the note. An error goes to
                            // DraftNoteErrorHandler and leaves draftNoteLiveData unchanged.
                            draftNoteLiveData.value = it
                        },
                        DraftNoteErrorHandler.getInstance()
                )
    }

    fun saveDraftNote(draftNote: DraftNote) {
        database.draftDao().saveDraftNote(draftNote)
    }

    fun deleteDraftNote(draftNote: DraftNote) {
        // Only the activityId of the object passed in is used as the key.
        database.draftDao().deleteDraftNote(draftNote.activityId)
    }

    fun deleteDraftNoteById(draftNote: String) {
        // The draftNote parameter is the activityId key itself, passed to the same DAO delete that
        // deleteDraftNote uses.
        database.draftDao().deleteDraftNote(draftNote)
    }

    /**
     * Groups consecutive messages into runs by msgType, writes each run as HTML paragraphs, and
     * collects images into an Att map that is stored as JSON. For example, text, text, image, text
     * gives runs 0=[text,text], 1=[image] and 2=[text]. A header with nickname and time is written
     * only when the sender differs from the previous message's sender, and this holds across run
     * boundaries too. An empty messageList gives only the leading empty paragraph and an empty
     * image map.
     */
    fun buildQuoteTopic(conversation: ViewConversation?, coterie: Coterie, messageList: List<BaseViewMessage>,
                        transferFilePath: Map<String, String>): DraftTopic {

        // Keys are added as 0, 1, 2 and so on, so index size()-1 always holds the newest run.
        val topicMessages = SparseArray<MutableList<BaseViewMessage>>()
        for (msg in messageList) {
            if (topicMessages.size() == 0) {
                topicMessages.put(0, mutableListOf<BaseViewMessage>())
            }
            val lastMsg = topicMessages[topicMessages.size() - 1]
            // A run is empty only right after it is seeded, and then the message simply joins it.
            if (lastMsg.isNotEmpty()) {
                //如果不同类型需要new一个
                if (lastMsg[0].message?.msgType != msg.message?.msgType) {
                    // The key equals the current size, so keys stay contiguous and the new run
                    // becomes the last. Runs split only on msgType, not on sender, and two null
                    // msgTypes count as equal.
                    topicMessages.put(topicMessages.size(), mutableListOf(msg))
                    continue
                }
            }
            lastMsg.add(msg)
        }

        //构建段落
        val contentBuilder = StringBuilder()
        val attachment = Att()
        attachment.images = mutableMapOf()

        val headerTag = "left"

        //前置空段落
        contentBuilder.append("<p class=\"$headerTag-text\">")
        contentBuilder.append("</p>")
        // "-1" means no sender written yet. It is also stored for users whose userId is null or
        // empty.
        var userId: String? = "-1"
        // Counts only images that get an attachment tag. It starts at 0 and continues across all
        // image runs.
        var imgId = 0
        for (index in 0 until topicMessages.size()) {

            val key = topicMessages.keyAt(index)
            val msgList = topicMessages.valueAt(index)

            if (msgList[0] is ViewTextMessage) {
                msgList.forEachIndexed { index, msg ->
                    val txtMsg = msg as ViewTextMessage
                    val user = msg.user
                    val content = txtMsg.content

                    val date = TimeFormatUtils.formatHms(msg.timestamp)
                    // Text under a new header stays in the header's paragraph after a <br>. For
                    // the same sender, the first message of a run opens a paragraph and later
                    // messages continue after <br>.
                    if (userId != user?.userId) {

                        contentBuilder.append("<p class=\"$headerTag-text\">")
                                .append(TextUtils.htmlEncode(user?.nickname ?: ""))
                                .append(" ").append(date).append("<br>")
                        // "-1" never equals a null or empty userId, so a sender with no id gets a
                        // new header on every message.
                        userId = if (user?.userId.isNullOrEmpty()) "-1" else user?.userId ?: "-1"
                    } else {
                        if (index == 0) {
                            contentBuilder.append("<p class=\"$headerTag-text\">")
                        } else {
                            contentBuilder.append("<br>")
                        }
                    }
                    // Text is escaped first and only then are newlines turned into <br>, so the
                    // inserted tags are not escaped.
                    contentBuilder.append("<b>").append(TextUtils.htmlEncode(content).replace("\n", "<br>")).append("</b>")

                    // userId was already set to this sender above, so the second test is true only
                    // for senders with no id. Each of their messages then ends up as its own
                    // closed paragraph.
                    if (index == msgList.size - 1) {
                        contentBuilder.append("</p>")
                    } else if (userId != user?.userId) {
                        contentBuilder.append("</p>")
                    }

                }

            } else if (msgList[0] is ViewImageMessage) {

                msgList.forEachIndexed { index, msg ->
                    val imgMsg = msg as ViewImageMessage
                    val user = msg.user
                    val filePath = transferFilePath[imgMsg.url]
                    val date = TimeFormatUtils.formatHms(msg.timestamp)

                    // In image runs the header is a complete paragraph of its own, and a
                    // same-sender image opens no paragraph.
                    if (userId != user?.userId) {
                        contentBuilder.append("<p class=\"$headerTag-text\">")
                                .append(TextUtils.htmlEncode(user?.nickname ?: ""))
                                .append(" ").append(date).append("</p>")
                        userId = if (user?.userId.isNullOrEmpty()) "-1" else user?.userId ?: "-1"
                    }

                    // A URL with no transferred path, whether the key is missing or the value is
                    // empty, becomes a fixed placeholder paragraph, and imgId does not advance.
                    if (filePath.isNullOrEmpty()) {
                        contentBuilder.append("<p class=\"$headerTag-text\">")
                                .append("<b>").append("（图片下载失败）").append("</b>").append("</p>")
                    } else {
                        // The tag's id is the same string as the key in attachment.images, which
                        // links the body position to the file data.
                        contentBuilder.append("<attachment ")
                                .append("type=\"image\" id=\"" + imgId + "\"").append("/>")

                        attachment.images?.let {
                            val fileId = imgId.toString()
                            // This is the map's size before insertion, so it counts only entries
                            // that were actually added. If createLocalFileData returns null, the
                            // tag is still written and imgId still advances, but no entry is
                            // stored. For example, with ids 0, 1, 2 where 1 fails, the map holds
                            // 0→index 0 and 2→index 1.
                            val fileIndex = it.size
                            val fileData = EditorFileUtils.createLocalFileData(filePath, "1")
                            if (fileData != null) {
                                it.put(fileId, AttachmentImage(fileIndex, fileData))
                            }
                        }
                        imgId++
                    }

                    if (index == msgList.size - 1) {
                        // This <br> after a run's last image separates it from the content that
                        // follows.
                        contentBuilder.append("<br>")
                    }
                }
            }

        }

        // The source line is added only when at least one message exists. A C2C conversation gets
        // a chat label. Otherwise the HTML-escaped cName is used, or coterie.name when cName or
        // the conversation is null.
        if (messageList.isNotEmpty()) {
            contentBuilder.append("<p class=\"$headerTag-text\">")
            if (conversation?.type == NimTeamExt.TeamType.C2C.get()) {
                contentBuilder.append("/ 引用自「聊天」")
            } else {
                val groupName = conversation?.cName ?: coterie.name
                contentBuilder.append("/ 引用自「").append(TextUtils.htmlEncode(groupName.toString())).append("」")
            }
            contentBuilder.append("</p>")
        }

        val quoteDraft = DraftTopic()
        quoteDraft.groupId = coterie.identifier
        quoteDraft.content = contentBuilder.toString()
        // With no images this serializes an empty images map.
        val attachmentJson = AppConfig.CoterieUtils.gson.toJson(attachment)
        quoteDraft.attachments = attachmentJson
        quoteDraft.type = "1"

        return quoteDraft
    }

}
