/*
 * Source for the chat-list event stream. It takes events one at a time from
 * ChatListRepository.eventQueue and emits each one, but only while coterieCacheLiveData does not
 * hold the very same object as coterieCacheMap.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import io.reactivex.FlowableEmitter
import io.reactivex.FlowableOnSubscribe

internal object EventQueueEmitter : FlowableOnSubscribe<Pair<ChatListEvent, Any?>> {
    override fun subscribe(it: FlowableEmitter<Pair<ChatListEvent, Any?>>) {
        // Any exception ends the source silently, with neither onError nor onComplete.
        try {
            while (true) {
                // This is a reference comparison. While both hold the same object, the loop keeps
                // spinning without taking events or checking for cancellation.
                if (ChatListRepository.coterieCacheLiveData.value !== ChatListRepository.coterieCacheMap) {
                    // Cancellation is checked only before each take, so a blocked take is not
                    // interrupted by it.
                    if (it.isCancelled) {
                        it.onComplete()
                        return
                    }
                    it.onNext(ChatListRepository.eventQueue.take())
                }
            }
        } catch (e: Exception) {
        }
    }
}
