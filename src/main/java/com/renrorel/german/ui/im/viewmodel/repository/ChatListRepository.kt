package com.renrorel.german.ui.im.viewmodel.repository

import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.msg.MessageBuilder
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.constant.SessionTypeEnum
import com.netease.nimlib.sdk.msg.model.QueryDirectionEnum
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.renrorel.german.api.response.GetTokenResponse
import com.renrorel.german.db.AppDatabase
import com.renrorel.german.db.ImDraft
import com.renrorel.german.db.notification.UvwNotification
import com.renrorel.german.db.notification.UvwNotificationDatabase
import com.renrorel.german.im.presentation.dispatch.ReadNotificationParams
import com.renrorel.german.im.presentation.dispatch.ReceiveNewMessageParams
import com.renrorel.german.im.presentation.dispatch.RefreshNotificationByIdentifierParams
import com.renrorel.german.im.presentation.dispatch.RemoveOrRevokeMessageParams
import com.renrorel.german.im.presentation.dispatch.SetConversationNotifyParams
import com.renrorel.german.im.presentation.dispatch.TagReadOrUnReadConversationParams
import com.renrorel.german.im.presentation.dispatch.UpdateConversationUnReadCountParams
import com.renrorel.german.im.presentation.event.NewNotice
import com.renrorel.german.im.presentation.event.NewNoticeType
import com.renrorel.german.im.presentation.model.NimMessage
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.isListContentMessage
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.ImRepository
import com.renrorel.german.network.req.NotificationRepository
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.notices.AMNotification
import com.renrorel.german.ui.home.coterie.notices.AggregationMessages
import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The chat list's state: every space's conversations and notifications (coterieCacheLiveData, keyed
 * by space identifier), whether the IM sync worked, the unread notification count. Changes arrive as
 * events (postEvent) on one queue, applied in batches on a worker thread once the cache is loaded;
 * each batch is then posted once.
 */
object ChatListRepository {

    val eventQueue = LinkedBlockingQueue<Pair<ChatListEvent, Any?>>()

    /**
     * The cache's value until the first load: events wait in the queue while the LiveData still
     * holds this map.
     */
    val coterieCacheMap = ConcurrentHashMap<String, CoterieCacheInfo>()

    @get:JvmName("coterieCache")
    val coterieCacheLiveData = MutableLiveData<ConcurrentHashMap<String, CoterieCacheInfo>>(coterieCacheMap)

    @get:JvmName("syncState")
    val syncStateLiveData = MutableLiveData<Boolean>()

    @get:JvmName("unreadCount")
    val unreadCountLiveData = MutableLiveData<Int>()

    val refreshStateLiveData = MutableLiveData<Boolean>()

    val cloudNotificationLoaded = MutableLiveData<Boolean>()

    val allConversationPoster = CachePoster()

    private var eventLoop: Disposable? = null
    private val gson = Gson()

    /**
     * Posts a cache map to the chat list's LiveData.
     */
    class CachePoster {
        fun post(all: ConcurrentHashMap<String, CoterieCacheInfo>) {
            CoterieCacheConsumer().accept(all)
        }
    }

    fun getCoterieCacheLiveData() = coterieCacheLiveData

    fun getSyncStateLiveData() = syncStateLiveData

    fun getUnreadCountLiveData() = unreadCountLiveData

    fun postEvent(event: ChatListEvent, params: Any?) {
        eventQueue.put(Pair(event, params))
    }

    // ---- loading

    /**
     * Reads the teams (with their recent contacts and drafts) and the stored notifications, and makes
     * them the cache.
     */
    fun loadConversationsAndNotifications(): Disposable =
        Flowable.zip(
            Flowable.fromPublisher(TeamConversationSource).onErrorReturn(ErrorToEmptyConversations).take(1),
            Flowable.fromPublisher(NotificationSource).onErrorReturn(ErrorToEmptyList).take(1),
            ConversationCacheBuilder
        )
            .subscribeOn(Schedulers.io())
            .subscribe(CacheInitConsumer, ErrorClassLogConsumer)

    /**
     * The cache is loaded: starts applying queued events (once).
     */
    fun onCacheReady() {
        fetchLastMessagesFor(coterieCacheLiveDataConversations().filter { it.needGetLastMsg })
        if (eventLoop != null) return
        eventLoop = Flowable.create(EventQueueEmitter, BackpressureStrategy.BUFFER)
            .subscribeOn(Schedulers.newThread())
            .buffer(300, TimeUnit.MILLISECONDS)
            .subscribe(EventDispatchConsumer, ErrorMessageLogConsumer)
    }

    private fun coterieCacheLiveDataConversations(): List<ViewConversation> =
        coterieCacheLiveData.value?.values?.flatMap { it.conversations } ?: emptyList()

    /**
     * Fresh notifications of one space from the server, into the store and the cache.
     */
    fun loadAggregatedNotifications(identifier: String): Disposable =
        RxTransformers.handleResponse(NotificationRepository.getAggregationMessages(identifier))
            .compose(RxTransformers.defaultTransformer())
            .subscribe(RefreshNotificationConsumer(identifier), LoadErrorConsumer)

    fun requestToken(callback: (GetTokenResponse) -> Unit): Disposable =
        RxTransformers.handleResponse(ImRepository.getImApi().fetchToken())
            .compose(RxTransformers.defaultTransformer())
            .subscribe(TokenResponseConsumer(callback), ErrorMessageLogConsumer)

    /**
     * Forgets the cache (the account left, or the list is being read again).
     */
    fun logout() {
        eventQueue.clear()
        coterieCacheLiveData.postValue(ConcurrentHashMap())
        unreadCountLiveData.postValue(0)
    }

    /**
     * Takes unread counts, times and drafts-free last messages from the recent contacts into the
     * conversations they belong to.
     */
    fun applyRecentContacts(
        recentContacts: List<RecentContact>,
        existedMap: HashMap<String, ViewConversation>
    ): HashMap<String, ViewConversation> {
        recentContacts.forEach { contact ->
            existedMap[contact.contactId]?.let {
                it.unread = contact.unreadCount
                if (contact.time > it.timestamp) it.timestamp = contact.time
            }
        }
        return existedMap
    }

    /**
     * Finds each conversation's last message to show, one conversation after the other.
     */
    fun fetchLastMessagesFor(list: List<ViewConversation>) {
        val conversation = list.firstOrNull() ?: return
        val rest = list.drop(1)
        val anchor = MessageBuilder.createEmptyMessage(conversation.id, SessionTypeEnum.Team, 0)
        NIMClient.getService(MsgService::class.java)
            .queryMessageListEx(anchor, QueryDirectionEnum.QUERY_OLD, 30, true)
            .setCallback(MessageHistoryCallback(conversation, rest, anchor))
    }

    fun updateLastMessage(conversation: ViewConversation, message: NimMessage) {
        val target = findConversation(conversation.id) ?: conversation
        target.lastMessage = message
        target.needGetLastMsg = false
        if (message.time > target.timestamp) target.timestamp = message.time
        IMPreferencesStore.setLastMessageTimestamp(target.id, target.timestamp)
    }

    private fun findConversation(id: String): ViewConversation? =
        coterieCacheLiveData.value?.values?.asSequence()?.flatMap { it.conversations.asSequence() }?.find { it.id == id }

    // ---- the user's actions

    /**
     * Marks a conversation read.
     */
    fun clearSession(sessionId: String) {
        NIMClient.getService(MsgService::class.java).clearUnreadCount(sessionId, SessionTypeEnum.Team)
        postEvent(ChatListEvent.UpdateConversationUnReadCount, UpdateConversationUnReadCountParams(sessionId, 0))
    }

    /**
     * Marks every notification of the account read.
     */
    fun clearUnreadNotifications() {
        val userId = SessionStore.user?.id ?: return
        coterieCacheLiveData.value?.values?.forEach { info ->
            info.notifications?.forEach { it.unReadCount = 0 }
            info.interactMessage?.unReadCount = 0
        }
        coterieCacheLiveData.value?.let { allConversationPoster.post(it) }
        unreadCountLiveData.postValue(0)
        GlobalScope.launch(Dispatchers.IO) {
            val dao = UvwNotificationDatabase.getDatabase().getNotificationDao()
            dao.findNotificationsByUserId(userId).forEach { dao.update(clearCounts(it)) }
        }
    }

    private fun clearCounts(notification: UvwNotification): UvwNotification = notification.apply {
        ownNotificationCount = 0
        interactNotificationCount = 0
        uvwNotificationCount = 0
        helperNotificationCount = 0
        applyNotificationCount = 0
        chatsHelperNotificationCount = 0
        customMessageNotificationCount = 0
    }

    // ---- notifications: the stored row (one per account and space) <-> the chat list's entries

    /**
     * Saves a stored notification row of the signed-in account.
     */
    fun saveNotification(notification: UvwNotification) {
        GlobalScope.launch(Dispatchers.IO) {
            NotificationUpsertCoroutine(UvwNotificationDatabase.getDatabase(), notification.userId, notification).execute()
        }
    }

    fun buildNotificationEntity(userId: String, identifier: String, messages: AggregationMessages): UvwNotification =
        UvwNotification().apply {
            this.userId = userId
            this.identifier = identifier
            messages.interactNotification?.let { setSlot(this, NewNoticeType.interact.name, it) }
            messages.notifications.forEach { setSlot(this, it.producerType, it) }
        }

    fun buildInteractMessage(identifier: String, messages: AggregationMessages): AMNotification? =
        messages.interactNotification?.apply { this.identifier = identifier }

    fun buildNotificationList(notification: UvwNotification): List<AMNotification> =
        listOf(NewNoticeType.uvw_team, NewNoticeType.uvw_helper, NewNoticeType.join_apply,
            NewNoticeType.chat_helper, NewNoticeType.notification_helper)
            .mapNotNull { readSlot(notification, it.name) }

    fun buildInteractNotification(notification: UvwNotification): AMNotification? =
        readSlot(notification, NewNoticeType.interact.name)

    /**
     * A pushed notice into the stored row: the entry it carries, one more unread (or the count it
     * names).
     */
    fun applyNewNotice(notice: NewNotice, notification: UvwNotification): UvwNotification {
        val type = notice.extra["producerType"] ?: notice.type
        val old = readSlot(notification, type)
        val entry = AMNotification(
            content = notice.extra["content"] ?: old?.content,
            unReadCount = notice.extra["unReadCount"]?.toIntOrNull() ?: ((old?.unReadCount ?: 0) + 1),
            createTime = notice.extra["createTime"]?.toLongOrNull() ?: System.currentTimeMillis(),
            title = notice.extra["title"] ?: old?.title ?: "",
            avatar = notice.extra["avatar"] ?: old?.avatar,
            identifier = notification.identifier,
            producerType = type,
            unReadShowType = notice.extra["unReadShowType"]?.toIntOrNull() ?: old?.unReadShowType ?: 1
        )
        setSlot(notification, type, entry)
        return notification
    }

    fun resetNotificationCount(type: String, notification: UvwNotification): UvwNotification {
        readSlot(notification, type)?.let {
            it.unReadCount = 0
            setSlot(notification, type, it)
        }
        return notification
    }

    private fun setSlot(notification: UvwNotification, type: String, entry: AMNotification) {
        val extra = gson.toJson(entry)
        val count = entry.unReadCount
        when (type) {
            NewNoticeType.mine.name -> { notification.ownNotificationCount = count; notification.ownNotificationExtra = extra }
            NewNoticeType.interact.name -> { notification.interactNotificationCount = count; notification.interactNotificationExtra = extra }
            NewNoticeType.uvw_team.name -> { notification.uvwNotificationCount = count; notification.uvwNotificationExtra = extra }
            NewNoticeType.uvw_helper.name -> { notification.helperNotificationCount = count; notification.helperNotificationExtra = extra }
            NewNoticeType.join_apply.name -> { notification.applyNotificationCount = count; notification.applyNotificationExtra = extra }
            NewNoticeType.chat_helper.name -> { notification.chatsHelperNotificationCount = count; notification.chatsHelperNotificationExtra = extra }
            NewNoticeType.notification_helper.name -> { notification.customMessageNotificationCount = count; notification.customMessageNotificationExtra = extra }
        }
    }

    private fun readSlot(notification: UvwNotification, type: String): AMNotification? {
        val (count, extra) = when (type) {
            NewNoticeType.mine.name -> notification.ownNotificationCount to notification.ownNotificationExtra
            NewNoticeType.interact.name -> notification.interactNotificationCount to notification.interactNotificationExtra
            NewNoticeType.uvw_team.name -> notification.uvwNotificationCount to notification.uvwNotificationExtra
            NewNoticeType.uvw_helper.name -> notification.helperNotificationCount to notification.helperNotificationExtra
            NewNoticeType.join_apply.name -> notification.applyNotificationCount to notification.applyNotificationExtra
            NewNoticeType.chat_helper.name -> notification.chatsHelperNotificationCount to notification.chatsHelperNotificationExtra
            NewNoticeType.notification_helper.name -> notification.customMessageNotificationCount to notification.customMessageNotificationExtra
            else -> return null
        }
        if (extra.isEmpty()) return null
        return gson.fromJson(extra, AMNotification::class.java).apply { unReadCount = count }
    }

    // ---- the events (EventDispatchConsumer), on the event thread, against the loaded cache

    private fun cache(): ConcurrentHashMap<String, CoterieCacheInfo>? = coterieCacheLiveData.value

    /**
     * Replaces the conversations of the space that holds the conversation with id.
     */
    private fun changeConversations(id: String, change: (MutableList<ViewConversation>) -> Unit) {
        val cache = cache() ?: return
        for ((identifier, info) in cache) {
            if (info.conversations.any { it.id == id }) {
                val conversations = info.conversations.toMutableList()
                change(conversations)
                cache[identifier] = info.copy(conversations = conversations)
                return
            }
        }
    }

    fun onDismissGroup(conversation: ViewConversation) {
        changeConversations(conversation.id) { list -> list.removeAll(ConversationIdMatcher(conversation)) }
    }

    fun onClearChatHistory(sessionId: String) {
        IMPreferencesStore.markHistoryCleared(sessionId)
        findConversation(sessionId)?.let {
            it.lastMessage = null
            it.unread = 0
        }
    }

    fun onRemoveOrRevokeMessage(params: RemoveOrRevokeMessageParams) {
        val conversation = findConversation(params.sessionId) ?: return
        val removedId = params.imMessage?.uuid
        if (removedId == null || conversation.lastMessage?.msgId == removedId) {
            conversation.lastMessage = null
            fetchLastMessagesFor(listOf(conversation))
        }
    }

    fun onUpdateDraftMessage(draft: ImDraft) {
        val conversation = findConversation(draft.conversationId)
        val database = AppDatabase.getDatabase()
        if (draft.content.isNullOrEmpty()) {
            conversation?.deleteDraft()
            GlobalScope.launch(Dispatchers.IO) { DraftSaveCoroutine(database, draft).execute() }
        } else {
            conversation?.addDraft(draft)
            GlobalScope.launch(Dispatchers.IO) { ImDraftUpsertCoroutine(database, draft).execute() }
        }
    }

    fun onReceiveNewMessage(params: ReceiveNewMessageParams) {
        val messages = params.messages + listOfNotNull(params.message)
        messages.forEach { message ->
            val conversation = findConversation(message.sessionId) ?: return@forEach
            if (message.isListContentMessage()) updateLastMessage(conversation, message)
            if (!message.isSelf) conversation.unread++
        }
    }

    fun onUpdateConversationUnReadCount(params: UpdateConversationUnReadCountParams) {
        findConversation(params.conversationId)?.unread = params.unReadCount
    }

    fun onTagReadOrUnReadConversation(params: TagReadOrUnReadConversationParams) {
        IMPreferencesStore.setReadStatus(params.conversationId, !params.isUnRead)
        findConversation(params.conversationId)?.let {
            if (!params.isUnRead) it.unread = 0
        }
    }

    /**
     * Conversations from the SDK (changed teams): replaces those the cache has, adds the others to
     * their space.
     */
    fun updateConversationList(conversationList: List<ViewConversation>) {
        val cache = cache() ?: return
        conversationList.forEach { conversation ->
            val existing = findConversation(conversation.id)
            if (existing != null) {
                val lastMessage = existing.lastMessage
                val draft = existing.imDraft
                // A team update carries no message time or unread count: the conversation keeps its own.
                val timestamp = existing.timestamp
                val unread = existing.unread
                existing.copy(conversation)
                existing.timestamp = maxOf(existing.timestamp, timestamp)
                existing.unread = unread
                if (existing.lastMessage == null) existing.lastMessage = lastMessage
                if (existing.imDraft == null && draft != null) existing.addDraft(draft)
            } else {
                val info = cache[conversation.identifier]
                val conversations = info?.conversations?.toMutableList() ?: mutableListOf()
                conversations.add(conversation)
                cache[conversation.identifier] = info?.copy(conversations = conversations)
                    ?: CoterieCacheInfo(conversations, null, null)
            }
        }
    }

    fun onReceiveNotification(notice: NewNotice) {
        val userId = SessionStore.user?.id ?: return
        val identifier = notice.extra["identifier"] ?: ""
        val type = notice.extra["producerType"] ?: notice.type
        val stored = UvwNotificationDatabase.getDatabase().getNotificationDao().findNotification(userId, identifier)
            ?: UvwNotification().apply {
                this.userId = userId
                this.identifier = identifier
            }
        val updated = applyNewNotice(notice, stored)
        saveNotification(updated)
        val cache = cache() ?: return
        val info = cache[identifier] ?: CoterieCacheInfo(mutableListOf(), null, null)
        if (type == NewNoticeType.interact.name) {
            info.interactMessage = buildInteractNotification(updated)
        } else {
            info.notifications = buildNotificationList(updated)
        }
        cache[identifier] = info
        unreadCountLiveData.postValue(totalUnread(cache))
    }

    fun onReadNotification(params: ReadNotificationParams) {
        val userId = SessionStore.user?.id ?: return
        cache()?.let { cache ->
            cache[params.identifier]?.let { info ->
                if (params.type == NewNoticeType.interact.name) {
                    info.interactMessage?.unReadCount = 0
                } else {
                    info.notifications?.filter { it.producerType == params.type }?.forEach { it.unReadCount = 0 }
                }
            }
            unreadCountLiveData.postValue(totalUnread(cache))
        }
        GlobalScope.launch(Dispatchers.IO) {
            val dao = UvwNotificationDatabase.getDatabase().getNotificationDao()
            dao.findNotification(userId, params.identifier)?.let { dao.update(resetNotificationCount(params.type, it)) }
        }
    }

    private fun totalUnread(cache: Map<String, CoterieCacheInfo>): Int =
        cache.values.sumBy { info ->
            (info.notifications?.sumBy { it.unReadCount } ?: 0) + (info.interactMessage?.unReadCount ?: 0)
        }

    fun onSetConversationNotify(params: SetConversationNotifyParams) {
        findConversation(params.conversationId)?.messageNotify = params.notify
    }

    fun onRefreshNotificationByIdentifier(params: RefreshNotificationByIdentifierParams) {
        val cache = cache() ?: return
        val info = cache[params.identifier]
        if (info == null) {
            cache[params.identifier] = params.coterieCacheInfo
        } else {
            info.notifications = params.coterieCacheInfo.notifications
            info.interactMessage = params.coterieCacheInfo.interactMessage
        }
        unreadCountLiveData.postValue(totalUnread(cache))
    }
}
