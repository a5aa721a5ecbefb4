/*
 * Exposes the conversation-list state held by the ChatListRepository object and forwards list
 * actions to it. The four LiveData fields are read from ChatListRepository when the view model is
 * constructed, so observers here watch the repository's own state holders. Both loading calls tie
 * their Rx streams to this view model through RxTransformers.bindToViewModel.
 */
package com.renrorel.german.ui.im

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.RxViewModel
import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import java.util.concurrent.ConcurrentHashMap

/**
 * 会话列表
 */
class ImConversationViewModel : RxViewModel() {

    val coterieCache: MutableLiveData<ConcurrentHashMap<String, CoterieCacheInfo>> = ChatListRepository.coterieCacheLiveData
    val loadingState: MutableLiveData<Boolean> = ChatListRepository.syncStateLiveData
    val unreadCount: MutableLiveData<Int> = ChatListRepository.unreadCountLiveData
    /**
     * muteState is backed by the repository's refresh-state LiveData, not by a mute-specific one.
     */
    val muteState: MutableLiveData<Boolean> = ChatListRepository.refreshStateLiveData

    fun refreshCache() {
        RxTransformers.bindToViewModel(ChatListRepository.loadConversationsAndNotifications(), this)
    }

    fun clearSession(sessionId: String) {
        ChatListRepository.clearSession(sessionId)
    }

    fun clearAll() {
        ChatListRepository.clearUnreadNotifications()
    }

    fun fetchSession(identifier: String) {
        RxTransformers.bindToViewModel(ChatListRepository.loadAggregatedNotifications(identifier), this)
    }

}
