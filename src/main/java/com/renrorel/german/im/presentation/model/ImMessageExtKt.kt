/*
 * Turns chat messages and recent-conversation entries into list-preview data: whether an entry has
 * showable content, a one-line preview text built from localized strings plus fields of the custom
 * attachment, and whether a custom message is a recall notice. It also reads the "mention" entry
 * of a message's or contact's extension, parses it with Gson into a MentionResult and records a
 * MentionMessage in IMPreferencesStore when the current SessionStore.imAccount is among the
 * mentioned users. Each NimMessage function has a RecentContact twin with the same branches, so a
 * new attachment class has to be added to the check and to the preview builder of both.
 */
package com.renrorel.german.im.presentation.model

import com.google.gson.Gson
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.store.IMPreferencesStore
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.im.holder.MentionMessage
import com.renrorel.german.ui.im.holder.MentionResult
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage
import com.netease.nimlib.sdk.msg.model.RecentContact

/**
 * True for text and image messages, and for custom messages whose attachment is one of eight
 * attachment classes; any other type, or a custom message with another or a null attachment, gives
 * false.
 */
fun NimMessage.isListContentMessage(): Boolean = when {
    type == NimMessage.NimMessageType.Text -> true
    type == NimMessage.NimMessageType.Image -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImSharedTopicMessage -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImVoteMessage -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImLiveMessage -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImCourseMessage -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImGoodsMessage -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImSharedChatMessage -> true
    type == NimMessage.NimMessageType.Custom && attachment is ImVipCardMessage -> true
    (type == NimMessage.NimMessageType.Custom) && (attachment is DefaultCustomMessage) -> true
    else -> false
}

/**
 * Same eight-class rule as the NimMessage version, keyed on the contact's msgType and attachment.
 */
val RecentContact.isListContentMessage: Boolean
    get() {
        return when {
            msgType == MsgTypeEnum.text -> true
            msgType == MsgTypeEnum.image -> true
            msgType == MsgTypeEnum.custom && attachment is ImSharedTopicMessage -> true
            msgType == MsgTypeEnum.custom && attachment is ImVoteMessage -> true
            msgType == MsgTypeEnum.custom && attachment is ImLiveMessage -> true
            msgType == MsgTypeEnum.custom && attachment is ImCourseMessage -> true
            msgType == MsgTypeEnum.custom && attachment is ImGoodsMessage -> true
            msgType == MsgTypeEnum.custom && attachment is ImSharedChatMessage -> true
            msgType == MsgTypeEnum.custom && attachment is ImVipCardMessage -> true
            (msgType == MsgTypeEnum.custom) && (attachment is DefaultCustomMessage) -> true
            else -> false
        }
    }

val NimMessage.isRevokeNotification: Boolean
    get() {
        // Needs both the Custom type and an ImRecallMessage attachment, then compares the enum
        // names of the attachment's type and CustomMessageType.recall rather than the values
        // themselves.
        return if (this.type == NimMessage.NimMessageType.Custom && this.attachment is ImRecallMessage) {
            val recallAttachment = this.attachment as ImRecallMessage
            // This return leaves the getter directly with the name comparison.
            return recallAttachment.type.name == CustomMessageType.recall.name
        } else false
    }

/**
 * Builds the preview by type and attachment class; when no branch matches, for example a type
 * other than text, image or custom, the result stays the empty string.
 */
fun NimMessage.getListContentMessageBody(): String {

    var query = ""

    // Text messages show their content unchanged.
    if (type == NimMessage.NimMessageType.Text) {
        query = content
    } else if (type == NimMessage.NimMessageType.Image) {
        query = MyApp.instance.string(R.string.draft_pic)
    } else if (type == NimMessage.NimMessageType.Custom) {
        if (this.attachment is ImSharedTopicMessage) {
            val attachment = this.attachment as ImSharedTopicMessage
            query = MyApp.instance.string(R.string.sLink)
            // A shared topic with null or blank text is described by its attachment type instead:
            // blank text with an image attachment gives sLink followed by sLinkImage, and with no
            // attachment only sLink.
            if (attachment.sharedTopic?.topic?.text.isNullOrBlank()) {
                when (attachment.sharedTopic?.topic?.attachment?.type) {
                    IMAttachmentType.image -> {
                        query += MyApp.instance.string(R.string.sLinkImage)
                    }
                    IMAttachmentType.file -> {
                        query += MyApp.instance.string(R.string.sLinkFile)
                    }
                    else -> {}
                }
            } else {
                // Reached only when the topic text is not blank.
                query += attachment.sharedTopic?.topic?.text
            }
        } else if (this.attachment is ImVoteMessage) {
            val attachment = this.attachment as ImVoteMessage
            query = MyApp.instance.string(R.string.sLink)
            // Vote, live, course and goods attachments all follow the same pattern: the sLink
            // prefix followed by the item's title.
            query += attachment.vote?.title
        } else if (this.attachment is ImLiveMessage) {
            val attachment = this.attachment as ImLiveMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.live?.title
        } else if (this.attachment is ImCourseMessage) {
            val attachment = this.attachment as ImCourseMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.course?.title
        } else if (this.attachment is ImGoodsMessage) {
            val attachment = this.attachment as ImGoodsMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.goods?.goodsTitle
        } else if (this.attachment is ImSharedChatMessage) {
            // Shared chats get a fixed string with nothing from the attachment appended.
            query =
                MyApp.instance.string(R.string.view_conversation_chat_body)
        } else if (this.attachment is ImVipCardMessage) {
            val attachment = this.attachment as ImVipCardMessage
            // The circle name fills the template's placeholder; a missing card or circle puts an
            // empty string there.
            query = String.format(
                string(R.string.view_conversation_share_vip_body),
                attachment.vipCard?.circle?.name ?: ""
            )
        } else if ((this.attachment is DefaultCustomMessage)) {
            // Any other DefaultCustomMessage gets one fixed resource string.
            query = MyApp.instance.string(R.string.view_conversation_not_supply_message)
        }
    }

    return query
}

/**
 * Twin of the NimMessage builder, except that it has no DefaultCustomMessage branch, so such
 * entries give the empty string here.
 */
fun RecentContact.getListContentMessageBody(): String {

    var query = ""

    if (this.msgType == MsgTypeEnum.text) {
        query = content
    } else if (msgType == MsgTypeEnum.image) {
        query = MyApp.instance.string(R.string.draft_pic)
    } else if (msgType == MsgTypeEnum.custom) {
        if (this.attachment is ImSharedTopicMessage) {
            val attachment = this.attachment as ImSharedTopicMessage
            query = MyApp.instance.string(R.string.sLink)
            if (attachment.sharedTopic?.topic?.text.isNullOrBlank()) {
                when (attachment.sharedTopic?.topic?.attachment?.type) {
                    IMAttachmentType.image -> {
                        query += MyApp.instance.string(R.string.sLinkImage)
                    }
                    IMAttachmentType.file -> {
                        query += MyApp.instance.string(R.string.sLinkFile)
                    }
                    else -> {}
                }
            } else {
                query += attachment.sharedTopic?.topic?.text
            }
        } else if (this.attachment is ImVoteMessage) {
            val attachment = this.attachment as ImVoteMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.vote?.title

        } else if (this.attachment is ImLiveMessage) {
            val attachment = this.attachment as ImLiveMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.live?.title

        } else if (this.attachment is ImCourseMessage) {
            val attachment = this.attachment as ImCourseMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.course?.title

        } else if (this.attachment is ImGoodsMessage) {
            val attachment = this.attachment as ImGoodsMessage
            query = MyApp.instance.string(R.string.sLink)
            query += attachment.goods?.goodsTitle

        } else if (this.attachment is ImSharedChatMessage) {
            query =
                MyApp.instance.string(R.string.view_conversation_chat_body)
        } else if (this.attachment is ImVipCardMessage) {
            val attachment = this.attachment as ImVipCardMessage
            query = String.format(
                string(R.string.view_conversation_share_vip_body),
                attachment.vipCard?.circle?.name ?: ""
            )
        }
    }
    return query
}

/**
 * Keeps at most one mention per session: once the store holds a mention for this sessionId, later
 * messages in that session are not parsed at all.
 */
fun IMMessage.saveMentionMe() {

    val store = IMPreferencesStore
    if (store.hasMentionInGroup(this.sessionId)) {
        return
    }
    // A message without a remote extension or without a "mention" key cannot mention anyone, so
    // nothing is stored.
    if (this.remoteExtension == null) {
        return
    }
    if (this.remoteExtension!!["mention"] == null) {
        return
    }
    // The stored value is turned back into a string with toString and parsed as JSON into a
    // MentionResult.
    val result =
        Gson().fromJson(this.remoteExtension!!["mention"].toString(), MentionResult::class.java)

    if (result == null) {
        return
    }
    if (result.users == null) {
        return
    }

    // Each mentioned user's no is compared with the logged-in IM account; the first match stores
    // this message's uuid with its sessionId.
    result.users?.forEach { user ->
        if (user.no == SessionStore.imAccount) {
            store.addMentionMessage(
                MentionMessage(
                    this.uuid,
                    this.sessionId
                )
            )
            // Non-local return from the inline forEach ends the whole function, so duplicate
            // entries for the same account add only one MentionMessage.
            return
        }
    }
}

/**
 * Same flow for a recent contact: the session key is contactId, the extension map is read instead
 * of remoteExtension, and a match stores recentMessageId.
 */
fun RecentContact.saveMentionMe() {

    val store = IMPreferencesStore
    if (store.hasMentionInGroup(this.contactId)) {
        return
    }
    if (this.extension == null) {
        return
    }
    if (this.extension!!["mention"] == null) {
        return
    }
    val result =
        Gson().fromJson(this.extension!!["mention"].toString(), MentionResult::class.java)

    if (result == null) {
        return
    }
    if (result.users == null) {
        return
    }

    // As in the message version, the first user whose no equals SessionStore.imAccount triggers
    // the store.
    result.users?.forEach { user ->
        if (user.no == SessionStore.imAccount) {
            store.addMentionMessage(
                MentionMessage(
                    this.recentMessageId,
                    this.contactId
                )
            )
            // Stops after the first match so only one MentionMessage is added per call.
            return
        }
    }
}
