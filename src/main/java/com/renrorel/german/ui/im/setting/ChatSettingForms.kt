package com.renrorel.german.ui.im.setting

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.MutableLiveData
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * ChatSettingViewModel's members under the names the chat setting screens call them by.
 */
val ChatSettingViewModel.repoConditions: MutableList<com.renrorel.german.ui.im.event.Condition>
    get() = getRepoConditions()

fun ChatSettingViewModel.chatRequest(): Disposable? = getChatRequest()

fun ChatSettingViewModel.setRefreshing(refreshing: Boolean) {
    this.refreshing = refreshing
}

fun ChatSettingViewModel.uploadHeadImg(identifier: String, filePath: String): Observable<String> =
    uploadFile(identifier, filePath)

/** The chat avatar picked for the chat being created or edited. */
val ChatSettingViewModel.chatAvatar: MutableLiveData<String>
    get() = avatar

/** Opens the conversation of chat [tid] in coterie [identifier] from this activity. */
fun FragmentActivity.openConversationFromCache(identifier: String, tid: String) =
    com.renrorel.german.utils.openConversationFromCache(this, identifier, tid)

/** The group whose rules the add-rule screen shows and edits. */
val ChatSettingViewModel.currentGroupNum: Int
    get() = pageNum

/** The existing group (1 to 3) the condition menu acts on. */
val ChatSettingViewModel.selectedGroupNum: Int
    get() = selectedIndex

/** Makes group [groupNum] the one the add-rule screen edits; it stays selected, so leaving keeps its rules. */
fun ChatSettingViewModel.editGroup(groupNum: Int) {
    pageNum = groupNum
}

/** Rebuilds the join-condition list after its groups changed. */
fun ImSettingFragment.Companion.refreshOf(fragment: ImSettingFragment) = fragment.setupJoinCondition()

/** The name typed for the chat being created. */
val ChatSettingViewModel.chatName: MutableLiveData<String>
    get() = name

/** The description typed for the chat being created. */
val ChatSettingViewModel.chatDesc: MutableLiveData<String>
    get() = description

/** The user's chats, as loaded by loadMyChatList. */
val ChatSettingViewModel.chats: androidx.lifecycle.LiveData<com.renrorel.german.ui.im.event.ChatInfoVos>
    get() = myChats

/** The id of the chat just saved; null when the save failed. */
val ChatSettingViewModel.saveChatLive: androidx.lifecycle.LiveData<com.renrorel.german.ui.im.event.ChatID>
    get() = chatIdLive
