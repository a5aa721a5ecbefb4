package com.renrorel.german.ui.im.holder

import androidx.fragment.app.FragmentManager
import com.renrorel.german.ui.im.event.ChatInfo
import com.renrorel.german.widget.dialog.ApplyJoinToChatDialog

/** Opens a shared group chat's detail: the dialog that shows the chat and lets the user apply to join it. */
object GoChatDetailFragment {
    fun openChatDetail(fragmentManager: FragmentManager, chatInfo: ChatInfo) {
        ApplyJoinToChatDialog().also { it.setChatInfo(chatInfo) }
            .show(fragmentManager, ApplyJoinToChatDialog::class.java.simpleName)
    }
}
