/*
 * Fans IM events out to subscribers through process-wide RxJava PublishSubjects: listeners push
 * message batches and group tips in, and view models subscribe to the derived streams. Message
 * batches split two ways. getBaseMessages keeps content messages wrapped as LiveMessage2, while
 * subscribeGroupTips keeps notify messages, which the typed and keyed variants then filter by
 * type. Group tips feed subscribeRemovedUsers separately. A subscriber receives only events pushed
 * after it subscribes, and each derived stream emits one list per batch, which is empty when
 * nothing matches.
 */
package com.renrorel.german.ui.home.coterie.live

import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMGroupTipsElem
import com.tencent.imsdk.TIMGroupTipsType
import com.tencent.imsdk.TIMMessage
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

object LiveMessageHub {
    val receivedMessages = PublishSubject.create<List<TIMMessage>>()
    val receivedTimGroupTips = PublishSubject.create<TIMGroupTipsElem>()
    val receivedStrings = PublishSubject.create<String>()
    val receivedTexts = PublishSubject.create<String>()
    val receivedIntegers = PublishSubject.create<Int>()
    val receivedCounts = PublishSubject.create<Int>()

    // The names the IM listeners and the live view models use for the subjects above.
    val messages get() = receivedMessages
    val groupTips get() = receivedTimGroupTips
    val loginSuccess get() = receivedStrings
    val loginFailure get() = receivedTexts
    val joinSuccess get() = receivedIntegers
    /**
     * Returns the same subject as joinSuccess, and joinRoomFailure likewise returns the same
     * subject as joinFailure, so either name sees every event.
     */
    val joinRoomSuccess get() = receivedIntegers
    val joinFailure get() = receivedCounts
    val joinRoomFailure get() = receivedCounts

    fun getBaseMessages(): Observable<List<LiveMessage2>> =
        receivedMessages
            .map {
                it.filter { timMessage ->
                    timMessage.isContentMessage()
                }.map { timMessage ->
                    ImMessageItem(timMessage) as LiveMessage2
                }
            }

    private fun subscribeGroupTips(): Observable<List<Pair<String, TIMCustomElem>>> {
        return receivedMessages
            .map {
                mutableListOf<Pair<String, TIMCustomElem>>().apply {
                    it
                        .filter {
                            it.isCustomNotifyMessage()
                        }
                        .forEach {
                            val groupId = it.conversation.peer
                            // The cast holds because isCustomNotifyMessage only passes messages
                            // whose single element is custom. The group id comes from the
                            // conversation peer.
                            val customElem = it.getElement(0) as TIMCustomElem
                            add(Pair(groupId, customElem))
                        }
                }
            }
    }

    fun <T> subscribeTypedGroupTips(customType: TencentImCustomType<T>): Observable<List<Pair<String, T>>> {
        return subscribeGroupTips()
            .map {
                mutableListOf<Pair<String, T>>().apply {
                    it
                        .filter {
                            it.second.isTypeOf(customType)
                        }.forEach {
                            val groupId = it.first
                            // Elements whose value fails to parse yield null and are dropped. For
                            // example, a batch of three matching notifies with one bad payload
                            // emits a list of two.
                            val customText = it.second.getCustomNotifyData(customType.clazz)
                            customText?.let { customText2 -> add(Pair(groupId, customText2)) }
                        }
                }
            }
    }

    fun subscribeGroupTipsOfType(type: String): Observable<List<Pair<String, Any>>> {
        return subscribeGroupTips()
            .map {
                mutableListOf<Pair<String, Any>>().apply {
                    it
                        .filter {
                            it.second.isTypeOf(type)
                        }.forEach {
                            val groupId = it.first
                            // Only the group id is kept; the second value is a fresh Any() that
                            // carries no data.
                            add(Pair(groupId, Any()))
                        }
                }
            }
    }

    fun subscribeRemovedUsers(): Observable<Pair<String, List<String>>> {
        return receivedTimGroupTips
            .map {
                val removedUsers = mutableListOf<String>()
                val tipsType = it.tipsType
                // Other tips types still emit, pairing the group id with an empty list.
                if (tipsType == TIMGroupTipsType.Kick || tipsType == TIMGroupTipsType.Quit) {
                    removedUsers.addAll(it.userList)
                }

                Pair(it.groupId, removedUsers)
            }
    }
}
