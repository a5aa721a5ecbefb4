/*
 * Receives NetEase IM custom notifications and reads the type from the JSON content. It then
 * parses the content again with Gson into a model for that type and passes it on. Praise popups
 * and experience toasts go to AppContext, and interact and notification notices go to the chat
 * list repository. Count notices and unknown types are dropped.
 */
package com.renrorel.german.im.presentation.event

import com.google.gson.Gson
import com.renrorel.german.AppContext
import com.renrorel.german.ExpToastMsg
import com.renrorel.german.PraiseMsg
import com.renrorel.german.ui.im.viewmodel.repository.ChatListEvent
import com.renrorel.german.ui.im.viewmodel.repository.ChatListRepository
import com.renrorel.german.utils.logDebug
import com.netease.nimlib.sdk.Observer
import com.netease.nimlib.sdk.msg.model.CustomNotification
import org.json.JSONObject

class OnCustomNotification : Observer<CustomNotification> {
    private val gson = Gson()
    override fun onEvent(message: CustomNotification) {
        // Only notifications whose fromAccount is exactly "1" continue; all others return before
        // logging or parsing.
        if (message.fromAccount != "1") {
            return
        }
        logDebug(
            "MyNotification",
            "接收到透传消息 OnCustomNotification onEvent ${message.content}"
        )
        val json = JSONObject(message.content)
        // A missing type field becomes an empty string, which matches no branch, so the notice is
        // ignored. Content that is not a JSON object makes the JSONObject constructor throw
        // JSONException out of onEvent.
        val type = if (json.has("type")) json.getString("type") else ""
        if (type == NewNoticeType.new_topics_count.name || type == NewNoticeType.new_notifications_count.name) {
            // count notices are ignored here
        } else if (type == NewNoticeType.reputation_toast_good.name) {
            //打赏弹窗
            val notice = gson.fromJson(message.content, GoodDialogNotice::class.java)
            // A null identifier becomes an empty string before PraiseMsg is built.
            val identifier = notice.extra.identifier ?: ""
            val msg = PraiseMsg(
                identifier,
                notice.extra.body.code,
                notice.extra.body.img,
                notice.extra.body.title,
                notice.extra.body.desc,
                notice.extra.body.button_text,
                notice.extra.body.black_text
            )
            AppContext.showPraise(msg)
        } else if (type == NewNoticeType.open_chat_get_score_toast.name) {
            val notice = gson.fromJson(message.content, ChatExpNotice::class.java)
            AppContext.showExpToast(
                ExpToastMsg(
                    notice.extra.identifier,
                    notice.extra.mapToast(),
                    false
                )
            )
        } else if (type == NewNoticeType.interact.name || type == "notification") {
            // This branch handles both the interact type and the bare "notification" literal,
            // which is not a NewNoticeType constant.
            val notice = gson.fromJson(message.content, NewNotice::class.java)
            ChatListRepository.postEvent(ChatListEvent.ReceiveNotification, notice)
        }
    }
}
