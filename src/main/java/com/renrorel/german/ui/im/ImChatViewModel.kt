/*
 * Holds the state and actions of the chat screen for one IM conversation, mostly by passing calls
 * to ChatMessageRepository and exposing its LiveData fields. On construction it subscribes to the
 * ImChatObserver streams and keeps only events whose id matches the current conversation; these
 * update the conversation or the messages, or set the done flags. Read-receipt requests are built
 * from the given messages and sent only when at least one entry was collected. Selected messages
 * can become a quoted topic draft through TopicEditorRepository. Selected images are downloaded to
 * local files, and the results are gathered in downCheckboxList. Every Rx subscription made here
 * is handed to autoDispose together with this ViewModel.
 */
package com.renrorel.german.ui.im

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.MyApp
import com.renrorel.german.api.request.FetchReadCount
import com.renrorel.german.api.request.PostReadCount
import com.renrorel.german.api.request.ReadUpload
import com.renrorel.german.extension.urlToImPath
import com.renrorel.german.extension.toFile as writeStreamToFile
import com.renrorel.german.im.presentation.business.ChatMessageRepository
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.ViewImageMessage
import com.renrorel.german.model.Coterie
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.network.api.FileDownloadApi as DownApi
import com.renrorel.german.network.autoDispose as bindToViewModel
import com.renrorel.german.network.repository.ChatRepository
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.editor.viewmodel.TopicEditorRepository
import com.renrorel.german.ui.im.viewmodel.repository.ImChatObserver
import com.renrorel.german.utils.logDebug
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.model.IMMessage
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware
import org.kodein.di.android.closestKodein
import org.kodein.di.generic.instance

class ImChatViewModel : RxViewModel(), KodeinAware {
    override val kodein: Kodein by closestKodein(MyApp.instance)
    /**
     * Resolved lazily from the Kodein container found for MyApp.instance.
     */
    private val downApi by instance<DownApi>()
    /**
     * These three repositories are created by each ViewModel instance itself rather than taken
     * from Kodein.
     */
    private val imChatRepository = ChatMessageRepository()
    private val editorViewModel = TopicEditorRepository()
    private val downloadRepository = ChatRepository()

    val messages = imChatRepository.messageList
    /* 选中的消息Id列表*/
    val selectedIds = imChatRepository.checkboxList
    /* 转存的文件*/
    val downCheckboxList = MutableLiveData<MutableMap<String, String>>()
    val downloadCompleted = MutableLiveData<Boolean>()
    /**
     * These fields are the repository's own LiveData objects, exposed here under other names, so
     * observers see the repository's updates directly.
     */
    val isSelecting = imChatRepository.loadComplete
    val isForwarding = imChatRepository.historyInserted
    val isMultiSelect = imChatRepository.noMoreHistory
    val isLoadingMore = imChatRepository.newMessageArrived
    val isRefreshing = imChatRepository.sendComplete
    val isRevoking = imChatRepository.messageAppended
    val isMuted = imChatRepository.loading
    val isReadOnly = imChatRepository.sendSuccess
    val currentConversationId = imChatRepository.toastMessage
    /* 当前会话*/
    val currentConversation = imChatRepository.conversation
    val coterieState = imChatRepository.currentUser

    /** The user's own member record in the current chat. */
    val selfUser get() = coterieState

    /** The current conversation. */
    val conversation get() = currentConversation

    /** The messages ticked in selection mode. */
    val selectedMessages get() = getCheckedMessages()

    /** The current conversation's unsent text; setting it empty drops the conversation's draft. */
    var draft: String
        get() = currentConversation.value?.imDraft?.content ?: ""
        set(value) {
            // Only an empty value acts here: it deletes the current conversation's draft, and
            // nothing happens when no conversation is loaded.
            if (value.isEmpty()) currentConversation.value?.deleteDraft()
        }

    /** Builds the topic that quotes [messages] of [conversation] and keeps it as the space's draft for the editor. */
    fun shareToTopic(conversation: ViewConversation?, coterie: Coterie, messages: List<BaseViewMessage>,
                     transferFilePath: Map<String, String>) = trend(conversation, coterie, messages, transferFilePath)
    /* 清空历史记录是否完成*/
    val clearHistoryDone = MutableLiveData<Boolean>()
    /* 删除会话是否完成*/
    val deleteConversationDone = MutableLiveData<Boolean>()

    init {
        // Subscribing in init tracks events from construction onward. Until currentConversation
        // has a value, the id filters compare against null and drop every event that carries a
        // real id.
        subscribeToChatEvents()
    }

    /**
     * 订阅消息事件
     */
    private fun subscribeToChatEvents() {
        // 处理接收到的新消息
        val newMessageSub = ImChatObserver.receivedMessages
                .subscribe { messages ->
                    imChatRepository.onNewMessages(messages)
                }
        // Passing this ViewModel to autoDispose ties the subscription to it; each subscription
        // below is bound the same way.
        newMessageSub.bindToViewModel(this)

        // 处理会话更新事件
        val conversationSub = ImChatObserver.dismissGroup
                .filter { it.id == currentConversation.value?.id }
                .subscribe { cvs ->
                    currentConversation.postValue(cvs)
                }
        conversationSub.bindToViewModel(this)

        // Receives a whole list of conversations and posts only the first one whose id matches the
        // current conversation; a list with no match changes nothing.
        val newConversationSub = ImChatObserver.updateConversation
                .subscribe { cvsList ->
                    cvsList.firstOrNull{ it.id == currentConversation.value?.id }?.let { cvs ->
                        currentConversation.postValue(cvs)
                    }
                }
        newConversationSub.bindToViewModel(this)

        // 处理删除会话事件
        val refreshSub = ImChatObserver.deleteConversation
                .filter { it == currentConversation.value?.id }
                .subscribe {
                    // Only signals the screen; the conversation LiveData itself is left unchanged.
                    deleteConversationDone.postValue(true)
                }
        refreshSub.bindToViewModel(this)

        // 处理清除历史记录事件
        val clearHistorySub = ImChatObserver.clearHistory
                .filter { it == currentConversation.value?.id }
                .subscribe {
                    clearHistoryDone.postValue(true)
                }
        clearHistorySub.bindToViewModel(this)

        // 处理撤回消息事件
        val messagePairSub = ImChatObserver.revokeMessage
                .filter { it.first.sessionId == currentConversation.value?.id }
                .subscribe { idRelation ->
                    imChatRepository.replaceMessage(idRelation.first, idRelation.second)
                }
        messagePairSub.bindToViewModel(this)
    }

    fun prepareMessages(
        messages: List<BaseViewMessage>,
        imagePreviewList: MutableList<ImChatActivity.Companion.ImagePreviewModel>
    ): List<BaseViewMessage> {
        return imChatRepository.prepareMessages(messages, imagePreviewList)
    }

    fun updateReadStatus() {
        imChatRepository.clearUnreadCount()
    }

    fun initializeChat(type: Int){
        imChatRepository.loadMessages(type)
    }

    fun sendTextMessage(content: String, closeList: Map<String, Any>?, replyToMsg: IMMessage?) {
        imChatRepository.sendText(content, closeList, replyToMsg)
    }

    fun sendImages(paths: List<String>) {
        imChatRepository.sendImages(paths)
    }

    /**
     * replyToMsg defaults to null for a message that replies to nothing; the other send methods
     * follow the same rule.
     */
    fun sendImage(patho: String, replyToMsg: IMMessage? = null) {
        imChatRepository.sendImage(patho, replyToMsg)
    }

    fun recallMessage(baseViewMessage: BaseViewMessage) {
        imChatRepository.recallMessage(baseViewMessage)
    }

    fun deleteMessage(baseViewMessage: BaseViewMessage) {
        imChatRepository.deleteMessage(baseViewMessage)
    }

    fun sendShareChatMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null) {
        imChatRepository.sendShareChat(msgAttachment, replyToMsg)
    }

    fun sendSharedTopicMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null){
        imChatRepository.sendSharedTopic(msgAttachment, replyToMsg)
    }

    fun sendVoteMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null){
        imChatRepository.sendVote(msgAttachment, replyToMsg)
    }

    fun sendLiveMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null){
        imChatRepository.sendLive(msgAttachment, replyToMsg)
    }

    fun sendCourseMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null){
        imChatRepository.sendCourse(msgAttachment, replyToMsg)
    }

    fun sendGoodsMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null){
        imChatRepository.sendGoods(msgAttachment, replyToMsg)
    }

    fun sendVipContentMessage(msgAttachment: MsgAttachment, replyToMsg: IMMessage? = null){
        imChatRepository.sendVipContent(msgAttachment, replyToMsg)
    }

    fun isRead(message: IMMessage): Boolean {
        return imChatRepository.isRead(message)
    }

    fun markMessagesRead(readMessages: List<BaseViewMessage>) {
        imChatRepository.markMessagesRead(readMessages)
    }

    /**
     * 查看回执
     */
    fun getReadCount(readMessages: List<BaseViewMessage>) {
        val fetch = FetchReadCount()
        fetch.apply {
            // The !! throws when no conversation is loaded, so this may be called only after the
            // conversation is set.
            tid = currentConversation.value!!.id
            accid = SessionStore.imAccount
            msg_ids = mutableListOf()
            readMessages.forEach {
                // Messages without an IMMessage or a uuid are skipped; for example, three messages
                // where one lacks a uuid yield two ids.
                it.message?.uuid?.let { id ->
                    (msg_ids as MutableList).add(id)
                }
            }
        }
        // No request is made when no ids were collected, so an empty or uuid-less list costs
        // nothing.
        if (fetch.msg_ids.isNotEmpty()) {
            val fetchReadDisposable = imChatRepository.fetchReadCount(fetch)
            fetchReadDisposable.bindToViewModel(this)
        }

    }

    fun isChecked(msgId: String){
        // Toggles the repository's checkbox state for msgId and returns no value.
        imChatRepository.toggleCheckbox(msgId)
    }

    fun checkCheckbox(msgId: String){
        // Selects the message instead of toggling it.
        imChatRepository.selectMessage(msgId)
    }

    /** A row tapped in selection mode: its message joins or leaves the selection. */
    fun deleteMessage(msgId: String) = isChecked(msgId)

    /** The selected messages (at most 50 may be taken along). */
    val pendingMessages get() = imChatRepository.getCheckedMessages()

    /* 获取选中的消息列表*/
    fun getCheckedMessages() = imChatRepository.getCheckedMessages().toMutableList()

    /* 获取选中的图片列表*/
    fun checkImages() = imChatRepository.getCheckedImages().toMutableList()

    /**
     * 生成并上传动态
     */
    fun trend(conversation: ViewConversation?, coterie: Coterie, checkboxMessages: List<BaseViewMessage>, transferFilePath: Map<String, String>) {
        // The topic is built from the checked messages and the url-to-local-path map, then handed
        // to saveDraftTopic.
        val t = editorViewModel.buildQuoteTopic(conversation, coterie, checkboxMessages, transferFilePath)
        editorViewModel.saveDraftTopic(t)
    }

    /**
     * 上报已读
     */
    fun sendRead(readMessages: List<BaseViewMessage>) {
        val postReadCount = PostReadCount().apply {
            // The same !! rule applies as in getReadCount.
            tid = currentConversation.value!!.id
            accid = SessionStore.imAccount
            msgs = mutableListOf()
            readMessages.forEach { t ->
                val read = ReadUpload()
                read.id = t.msgId
                // An entry is added only when the sender account is known, so a message with a
                // null fromAccount is left out even though its id was set.
                t.message?.fromAccount?.let { fromAccount ->
                    read.accid = fromAccount
                    (msgs as MutableList).add(read)
                }
            }
        }
        // As with receipts, no request is sent when every message was skipped.
        if (postReadCount.msgs.isNotEmpty()) {
            val readDisposable = imChatRepository.postReadCount(postReadCount)
            readDisposable.bindToViewModel(this)
        }
    }

    /**
     * 转存文件
     */
    fun downFile(identifier: String, imageMessages: MutableList<ViewImageMessage>) {
        // 用来存储bothDisposable处理过的元素
        val processedItems = mutableSetOf<String>()
        // 启动新的流，处理剩余的未处理的元素
        val bothDisposable = Flowable.fromIterable(imageMessages)
            .onBackpressureBuffer()
            .subscribeOn(Schedulers.io())
            .map {
                // The url is recorded before the download starts. If this item then fails, the
                // error handler counts it as processed and does not try it again.
                processedItems.add(it.url)
                // 获取图片数据流
                val body = downApi.downloadFile(it.url).execute().body()
                        ?: error("empty body for ${it.url}")
                // A null body ends the run with an error, so such an item is given an empty path
                // like any other failed download.
                val filePath = it.url.urlToImPath(identifier, it.ext)
                if (body != null) {
                    body.byteStream()?.let { stream ->
                        stream.writeStreamToFile(filePath)
                    }
                }
                // Each emitted pair is the remote url and the local path the file was written to.
                Pair(it.url, filePath)
            }
            .observeOn(AndroidSchedulers.mainThread(), true)
            .subscribe({ data ->
                logDebug("downloadFile", "onNext first=${data.first},second=${data.second}")
                // delayError is true on observeOn, so pairs downloaded before a failure still
                // arrive here before the error handler runs. The map is read, changed and set
                // again so that observers get a fresh value event.
                val map = downCheckboxList.value ?: mutableMapOf<String, String>()
                map[data.first] = data.second
                downCheckboxList.value = map
            }, { throwable ->
                logDebug("downloadFile", "onError ${throwable.message}")
                // Example: urls a, b, c with b failing. processedItems is {a, b} and a is already
                // in the map. imageMessages becomes [c], b is stored with an empty path, and
                // downFile restarts on [c]. If the failing item is the last one, the restart gets
                // an empty list, which completes at once.
                if (imageMessages.isNotEmpty()) {
                    // 从原始列表中移除已处理过的元素
                    imageMessages.removeAll { item ->
                        processedItems.contains(item.url)
                    }
                    // 获取error之前的数据
                    val map = downCheckboxList.value ?: mutableMapOf<String, String>()
                    if (map.isNotEmpty()){
                        // Keys already in the map were downloaded in this run or an earlier one,
                        // so only the remaining processed urls are marked as failed.
                        processedItems.removeAll { map.keys.contains(it) }
                    }
                    // 未成功的元素记为空路径
                   processedItems.forEach { map[it] = "" }
                    // The recursive call starts a new Flowable with its own processedItems set and
                    // its own subscription, and it keeps adding to the same map.
                    downCheckboxList.postValue(map)
                    // 继续处理剩余的元素
                    downFile(identifier, imageMessages)
                }
            }, {
                // Reached only by a run that ends without error, which includes a restart on an
                // empty list.
                logDebug("downloadFile", "onComplete")
                // 全部完成
                downloadCompleted.postValue(true)
            })
        bothDisposable.bindToViewModel(this)
    }
}
