/*
 * Keeps per-account IM state in a SharedPreferences file named from SessionStore.imAccount. It
 * stores tag pin times, read flags per conversation, a JSON list of mention messages,
 * deleted/cleared/fully-loaded flags and last-message timestamps. Every public method first calls
 * refreshPreferences, so reads and writes go to the file of the account that is current at call
 * time. Pin changes also post a RePostAllConversationMap event to ChatListRepository. topKeys
 * lives only in memory, so getTagTop drops pin times from an earlier run unless setTagTop was
 * called again in this run.
 */
package com.renrorel.german.store

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.renrorel.german.BaseApp
import com.renrorel.german.MyApp
import com.renrorel.german.im.presentation.dispatch.TagTopConversationParams
import com.renrorel.german.ui.im.holder.MentionMessage
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import org.kodein.di.Kodein
import org.kodein.di.KodeinAware

/**
 * IM本地持久化缓存
 */
object IMPreferencesStore : KodeinAware {
    override val kodein: Kodein by org.kodein.di.android.closestKodein(MyApp.instance)

    /**
     * Account the open preferences belong to; refreshPreferences compares it with
     * SessionStore.imAccount to detect an account switch.
     */
    private var currentUserId: String = SessionStore.imAccount
    private var preferences: SharedPreferences = BaseApp.instance
        .getSharedPreferences("im_store_${SessionStore.imAccount}", Context.MODE_PRIVATE)

    /**
     * Types pinned through setTagTop during this process. It is never persisted and starts empty
     * on every launch.
     */
    private val topKeys: MutableList<String> = mutableListOf()

    /**
     * Reopens only when the account differs. For example, after switching from account A to B, the
     * next call moves to file "im_store_B".
     */
    private fun refreshPreferences() {
        if (currentUserId != SessionStore.imAccount) {
            preferences = BaseApp.instance
                .getSharedPreferences("im_store_${SessionStore.imAccount}", Context.MODE_PRIVATE)
            currentUserId = SessionStore.imAccount
        }
    }

    @Keep
    enum class ReadStatus { READ, UNREAD, NOT_SET }

    /**
     * 获取tag置顶状态
     */
    fun getTagTop(type: String): Long {
        refreshPreferences()
        // apply returns the stored value even when it is removed just below, so the caller still
        // receives the stale time this once.
        return preferences.getLong(type, 0L).apply {
            // 本次运行中未设置过的置顶记录会被清除
            if(this != 0L && !topKeys.contains(type)) {
                removeTagTop(type)
            }
        }
    }

    /**
     * 设置tag置顶状态
     */

    fun setTagTop(type: String, topTime: Long): Long {
        refreshPreferences()
        // Removing before adding keeps each type listed once and moves it to the end.
        topKeys.remove(type)
        topKeys.add(type)
        // saveTagTop uses commit, so the time is written synchronously before the event is posted.
        saveTagTop(type, topTime)
        ChatListRepository.postEvent(ChatListEvent.RePostAllConversationMap, TagTopConversationParams(type, topTime))
        return topTime
    }

    fun removeTagTop(type: String){
        refreshPreferences()
        preferences.edit().let {
            it.remove(type)
            it.apply()
        }
        ChatListRepository.postEvent(ChatListEvent.RePostAllConversationMap, TagTopConversationParams(type, 0L))
    }

    @SuppressLint("ApplySharedPref")
    fun setReadStatus(conversationId: String, isRead: Boolean?) {
        refreshPreferences()
        val key = "im_read_status_$conversationId"
        // A null isRead stores a null string, which SharedPreferences treats as removing the key,
        // so getReadStatus then reports NOT_SET.
        preferences.edit().putString(key, isRead?.toString()).apply()
    }

    fun getReadStatus(conversationId: String): ReadStatus {
        refreshPreferences()
        val key = "im_read_status_$conversationId"
        // Any stored string other than "true" counts as UNREAD, so "false" maps to UNREAD and a
        // missing key maps to NOT_SET.
        return preferences.getString(key, null)?.let {
            if (it == true.toString()) {
                ReadStatus.READ
            } else {
                ReadStatus.UNREAD
            }
        } ?: run { ReadStatus.NOT_SET }
    }


    /**
     * 保存@的消息
     */
    fun addMentionMessage(mentionMessage: MentionMessage) {
        refreshPreferences()
        var mentions: MutableList<Any>? = null
        preferences.getString("im_at_message", null)?.let {
            // Gson parses the stored array with a raw list type, so earlier entries come back as
            // LinkedTreeMap objects, not MentionMessage. The new object is appended beside them
            // and toJson writes all of them as JSON objects.
            mentions = Gson().fromJson(it, MutableList::class.java) as MutableList<Any>?
            mentions?.add(mentionMessage)
            preferences.edit().putString("im_at_message", Gson().toJson(mentions)).apply()
        } ?: run {
            // No list stored yet, so start a one-element list.
            mentions = mutableListOf(mentionMessage)
            preferences.edit().putString("im_at_message", Gson().toJson(mentions)).apply()
        }
    }

    /**
     * 移除该群组的@的消息
     */
    fun removeMentionsByGroup(groupId: String) {
        refreshPreferences()
        preferences.getString("im_at_message", null)?.let {
            // Entries are matched on the "groupID" key of each parsed map. All matches are
            // removed, and the list is written back even when nothing matched.
            val mentions = Gson().fromJson(it, List::class.java)
            if (mentions.isNotEmpty()) {
                val filterMentions = mentions.filterIsInstance(LinkedTreeMap::class.java).filter {
                    (it as LinkedTreeMap<String, String>)["groupID"] == groupId
                }
                filterMentions.forEach { it1 -> (mentions as MutableCollection<Any?>).remove(it1)}
                preferences.edit().putString("im_at_message", Gson().toJson(mentions)).apply()
            }
        }
    }

    /**
     * 根据消息ID移除相关的@信息
     */
    fun removeMentionsByMessageId(messageId: String) {
        refreshPreferences()
        preferences.getString("im_at_message", null)?.let {
            // Same flow as removeMentionsByGroup, but matching on the "messageID" key.
            val mentions = Gson().fromJson(it, List::class.java)
            if (mentions.isNotEmpty()) {
                val filterMentions = mentions.filterIsInstance(LinkedTreeMap::class.java).filter {
                    (it as LinkedTreeMap<String, String>)["messageID"] == messageId
                }
                filterMentions.forEach { it1 -> (mentions as MutableCollection<Any?>).remove(it1)}
                preferences.edit().putString("im_at_message", Gson().toJson(mentions)).apply()
            }
        }
    }

    /**
     * 该群组是否有@的消息
     */
    fun hasMentionInGroup(groupId: String): Boolean {
        refreshPreferences()
        preferences.getString("im_at_message", null)?.let {
            val mentions = Gson().fromJson(it, List::class.java)
            if (mentions.isNotEmpty()) {
                // find stops at the first map whose "groupID" matches. An empty or missing list
                // yields false.
                val filter = mentions.asSequence().filterIsInstance(LinkedTreeMap::class.java).find {
                    (it as LinkedTreeMap<String, String>)["groupID"] == groupId
                }
                return filter != null
            } else {
                return false
            }
        } ?: run {
            return false
        }
    }

    fun isChatDeleted(conversationID: String): Boolean {
        refreshPreferences()
        // The key is "im_delete_chat" followed directly by the ID, with no separator.
        return preferences.getBoolean("im_delete_chat" + conversationID, false)
    }

    fun markChatDeleted(conversationID: String) {
        refreshPreferences()
        return preferences.edit().putBoolean("im_delete_chat" + conversationID, true).apply()
    }

    fun unmarkChatDeleted(conversationID: String) {
        refreshPreferences()
        // Writes false rather than removing the key; isChatDeleted treats false and absent alike.
        return preferences.edit().putBoolean("im_delete_chat" + conversationID, false).apply()
    }

    /**
     * Returns commit's result, which is true when the write reached storage.
     */
    private fun saveTagTop(type: String, topTime: Long): Boolean {
        refreshPreferences()
        return preferences.edit().let {
            it.putLong(type, topTime)
            it.commit()
        }
    }
    
    fun isHistoryCleared(conversationID: String): Boolean {
        refreshPreferences()
        return preferences.getBoolean("im_clear_history_chat" + conversationID, false)
    }
    
    fun markHistoryCleared(conversationID: String) {
        refreshPreferences()
        // These flags are only ever set to true; no method here clears them.
        return preferences.edit().putBoolean("im_clear_history_chat" + conversationID, true).apply()
    }
    
    fun isCloudMessageAllLoaded(conversationID: String): Boolean {
        refreshPreferences()
        return preferences.getBoolean("im_cloud_message_all_load" + conversationID, false)
    }
    
    fun markCloudMessageAllLoaded(conversationID: String) {
        refreshPreferences()
        return preferences.edit().putBoolean("im_cloud_message_all_load" + conversationID, true).apply()
    }
    
    fun setLastMessageTimestamp(conversationID: String, timestamp: Long) {
        refreshPreferences()
        // The timestamp only moves forward. With 100 stored, a call with 90 is ignored and 120 is
        // saved. When nothing is stored yet, the baseline is 0.
        if (timestamp > this.getLastMessageTimestamp(conversationID)) {
            preferences.edit().putLong("im_last_message_timestamp" + conversationID, timestamp).apply()
        }
    }

    fun getLastMessageTimestamp(conversationID: String): Long {
        refreshPreferences()
        return preferences.getLong("im_last_message_timestamp" + conversationID, 0)
    }
    
}
