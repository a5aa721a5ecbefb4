/*
 * Final step of the cache-initialisation stream: it publishes the finished identifier-to-cache map
 * through allConversationPoster and then calls ChatListRepository.onCacheReady.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import com.renrorel.german.ui.home.coterie.notices.CoterieCacheInfo
import com.renrorel.german.utils.logDebug
import io.reactivex.functions.Consumer
import java.util.concurrent.ConcurrentHashMap

internal object CacheInitConsumer : Consumer<ConcurrentHashMap<String, CoterieCacheInfo>> {
    override fun accept(t: ConcurrentHashMap<String, CoterieCacheInfo>) {
        logDebug("pianrong", "initAllConversationNotification")
        // The map is posted first and the ready signal follows, always in that order.
        ChatListRepository.allConversationPoster.post(t)
        ChatListRepository.onCacheReady()
    }

}
