package com.renrorel.german.widget.share

import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.renrorel.german.ui.im.ImChatViewModel

// ShareToXActivity's names for sending each kind of shared card to the current conversation.

/** A shared group chat. */
internal fun ImChatViewModel.sendAttachment(msgAttachment: MsgAttachment) = sendShareChatMessage(msgAttachment)

/** A shared topic, or a shared punch image (sent the same way). */
internal fun ImChatViewModel.resendAttachment(msgAttachment: MsgAttachment) = sendSharedTopicMessage(msgAttachment)

/** A shared vote. */
internal fun ImChatViewModel.cancelAttachment(msgAttachment: MsgAttachment) = sendVoteMessage(msgAttachment)

/** A shared live room. */
internal fun ImChatViewModel.previewAttachment(msgAttachment: MsgAttachment) = sendLiveMessage(msgAttachment)

/** A shared course. */
internal fun ImChatViewModel.forwardAttachment(msgAttachment: MsgAttachment) = sendCourseMessage(msgAttachment)

/** A shared goods card. */
internal fun ImChatViewModel.collectAttachment(msgAttachment: MsgAttachment) = sendGoodsMessage(msgAttachment)

/** A shared VIP card. */
internal fun ImChatViewModel.revokeAttachment(msgAttachment: MsgAttachment) = sendVipContentMessage(msgAttachment)

/** The name a one-to-one conversation shows: the peer's nickname. */
internal fun com.renrorel.german.im.presentation.model.NimC2CProfile.displayName(): String = nick

internal val com.renrorel.german.im.presentation.model.NimC2CProfile.account: String get() = accid

internal val com.renrorel.german.im.presentation.model.NimC2CProfile.nickname: String get() = nick

internal fun com.renrorel.german.ui.im.ImConversationViewModel.getCoterieCache() = coterieCache

internal fun com.renrorel.german.ui.im.ImConversationViewModel.getLoadingState() = loadingState
