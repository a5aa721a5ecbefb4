/*
 * Builds the list of advanced-team conversations for the chat list and emits it to a Reactive
 * Streams subscriber. On subscribe it calls ChatListRepository.logout, asks the NIM TeamService
 * for advanced teams, and in the callback moves to the IO dispatcher to turn each Team into a
 * ViewConversation carrying any saved draft. It then merges recent contacts, marks sync as done
 * and sends one onNext.
 */
package com.renrorel.german.ui.im.viewmodel.repository

import androidx.room.RoomDatabase
import com.renrorel.german.db.AppDatabase
import com.renrorel.german.im.presentation.model.ViewConversation
import com.renrorel.german.im.presentation.model.initByTeam
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.utils.logDebug
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.RequestCallbackWrapper
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.model.RecentContact
import com.netease.nimlib.sdk.team.TeamService
import com.netease.nimlib.sdk.team.constant.TeamTypeEnum
import com.netease.nimlib.sdk.team.model.Team
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.reactivestreams.Publisher
import org.reactivestreams.Subscriber

internal object TeamConversationSource : Publisher<List<ViewConversation>> {

    override fun subscribe(source: Subscriber<in List<ViewConversation>>) {
        source.onSubscribe(io.reactivex.internal.subscriptions.BooleanSubscription())
        logDebug("postAllConversation", "initConversationNotification start")
        ChatListRepository.logout()
        val nimService = NIMClient.getService(TeamService::class.java)
        nimService.queryTeamListByType(TeamTypeEnum.Advanced)
            .setCallback(object : RequestCallbackWrapper<List<Team>>() {
                override fun onResult(code: Int, result: List<Team>?, exception: Throwable?) {
                    // Any result code other than 200 ends the stream with onError, using the SDK's
                    // exception or, when that is null, an IllegalStateException naming the code.
                    if (code != 200) {
                        source.onError(exception ?: IllegalStateException("Team list query failed with code $code"))
                        return
                    }
                    // Draft transactions, the recent-contacts query and the list build run on the
                    // IO dispatcher, not on the callback's thread.
                    GlobalScope.launch(Dispatchers.IO) {
                        // A null team list with code 200 emits nothing and leaves the sync state
                        // untouched.
                        if (result != null) {
                            val existedMap: HashMap<String, ViewConversation> = HashMap()
                            result.forEach {
                                logDebug("Team", "id:" + it.id + "  name:" + it.name)
                                val viewConversation = ViewConversation()
                                viewConversation.initByTeam(it)
                                // needGetLastMsg is false for conversations whose history is
                                // marked cleared in IMPreferencesStore, true otherwise.
                                viewConversation.needGetLastMsg = !IMPreferencesStore.isHistoryCleared(viewConversation.id)
                                val database: RoomDatabase = AppDatabase.getDatabase()
                                // Each team gets its own transaction to look up a draft by team
                                // id; a draft is attached only when one is found.
                                database.runInTransaction(Runnable {
                                    val appDatabase = database as AppDatabase
                                    val imDraft =
                                        appDatabase.getDraftNoteDao()
                                            .findByConversationId(it.id)
                                    imDraft?.let {
                                        viewConversation.addDraft(imDraft)
                                    }
                                })
                                // Keyed by conversation id, so a later team with the same id
                                // replaces the earlier entry.
                                existedMap[viewConversation.id] = viewConversation
                                IMPreferencesStore.setLastMessageTimestamp(viewConversation.id, it.createTime)
                            }
                            val recentContacts: List<RecentContact>? =
                                NIMClient.getService(MsgService::class.java).queryRecentContactsBlock()
                            // When recent contacts come back, applyRecentContacts merges them with
                            // the team map and its returned map is used; a null result keeps the
                            // team map as is.
                            val lastMap = recentContacts?.let {
                                ChatListRepository.applyRecentContacts(it, existedMap)
                            } ?: existedMap
                            val list: MutableList<ViewConversation> = mutableListOf()
                            for (conversation in lastMap.values) {
                                list.add(conversation)
                            }
                            // Sync state is posted true just before the list is emitted, so the
                            // flag turns true only on this success path.
                            ChatListRepository.getSyncStateLiveData().postValue(true)
                            source.onNext(list)
                        }
                    }
                }
            })
    }
}
