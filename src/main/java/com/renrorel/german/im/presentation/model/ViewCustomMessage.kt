/*
 * Turns one NimMessage into a display model for rows that are not ordinary chat text: team
 * notifications, time separators, mute and removal notices, and custom cards such as recalls,
 * shared topics, votes, live, courses, goods, shared group chats and VIP cards. The converting
 * constructor first fills the inherited BaseViewMessage fields. It then picks type from the
 * message type and, for notifications and custom messages, from the attachment class, storing the
 * matching payload in its own field. Fields that no branch sets keep their defaults, so a reader
 * checks type first and then its one payload field.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.im.presentation.business.TeamSessionManager
import com.renrorel.german.im.presentation.model.NimMessage.NimMessageType
import com.renrorel.german.im.presentation.model.NimMessage.NimMessageType.Custom
import com.renrorel.german.im.presentation.model.NimMessage.NimMessageType.Notification
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.logErrorDefaultTag
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.NotificationType
import com.netease.nimlib.sdk.team.constant.TeamAllMuteModeEnum
import com.netease.nimlib.sdk.team.constant.TeamFieldEnum
import com.netease.nimlib.sdk.team.model.MemberChangeAttachment
import com.netease.nimlib.sdk.team.model.UpdateTeamAttachment

@Keep
class ViewCustomMessage : BaseViewMessage, Cloneable {

    /**
     * Leaves every field at its default, so type reads InviteMember and all payload fields are
     * null until they are set directly or through copy.
     */
    constructor() {}

    /**
     * Default value; it stays in these cases: a Notification whose attachment matches none of the
     * handled cases, an UpdateTeam without a usable AllMute value, or a Custom message with no
     * matching attachment.
     */
    var type: ViewNotificationType = ViewNotificationType.InviteMember
    var id: String = ""
    var nickName: String = ""
    var customNotice: String = ""
    var recallMessage: RecallMessage? = null
    var sharedTopic: SharedTopic? = null
    var vote: VoteMessage? = null
    var live: LiveMessage? = null
    var course: CourseMessage? = null
    var goods: GoodsMessage? = null
    var sharedPublicGroupChat: IMSharedChat? = null
    var vipCard: VipCardMessage? = null
    var inChatView = false
    /**
     * Both names read and write the same backing flag. The setter is renamed on the JVM because
     * the setter generated for isInChatView would otherwise have the same setInChatView signature
     * as the one for inChatView.
     */
    var isInChatView: Boolean
        get() = inChatView
        @JvmName("assignInChatView") set(value) { inChatView = value }
    var isChecked = false;

    constructor(msg: NimMessage, conversationType: String) {
        // Formatted hour of the message time; a Time message replaces it below with its own
        // content.
        time = TimeFormatUtils.formatHourOfTimestamp(msg.time)
        sessionId = msg.sessionId
        sessionType = conversationType
        timestamp = msg.time
        isSelf = msg.isSelf
        message = msg.message
        // When the message has no local extension yet, a fresh map is attached with hasRead false
        // and read set to the inherited readcount. An existing extension is left untouched, and
        // nothing happens when message is null.
        message?.localExtension ?: kotlin.run {
            message?.localExtension = hashMapOf<String, Any>("hasRead" to false, "read" to readcount)
        }
        userId = msg.fromAccount
        spaceName = msg.spaceName
        msgId = msg.msgId
        success = msg.status
        if (msg.type == Notification) {
            // The cast is unchecked: a Notification message is expected to carry a
            // NotificationAttachment, and the invite and kick branches further expect a
            // MemberChangeAttachment.
            val attachment = msg.attachment as NotificationAttachment
            if (attachment.type == NotificationType.InviteMember) {
                type = ViewNotificationType.InviteMember
                (attachment as MemberChangeAttachment).let {
                    if (it.extension != null) {
                        // nick and id are read from the extension map and turned into strings with
                        // toString, so any value type is accepted; a missing key leaves nickName
                        // or id empty.
                        val nick = it.extension["nick"]
                        nick?.let {
                            nickName = nick.toString()
                        }
                        val id1 = it.extension["id"]
                        id1?.let {
                            id = id1.toString()
                        } ?: kotlin.run {
                            // No id in the extension: fall back to the own member info when only this account was invited
                            if (it.targets != null) {
                                val targets = it.targets
                                // Example: if targets holds one account equal to
                                // SessionStore.imAccount, the own team member supplies both
                                // nickName and id, replacing any nick read above. With two targets
                                // or an empty imAccount, id stays empty.
                                if (targets.size == 1 && SessionStore.imAccount.isNotEmpty() && (targets[0] == SessionStore.imAccount)) {
                                    TeamSessionManager.getSelfMember(msg.sessionId)?.let { userInfo ->
                                        nickName = userInfo.nickname
                                        id = userInfo.userId
                                    }
                                }
                            }
                        }

                    } else if (it.targets != null) {
                        // With no extension at all, this single-target check is the only source
                        // for nickName and id.
                        val targets = it.targets
                        if (targets.size == 1 && SessionStore.imAccount.isNotEmpty() && (targets[0] == SessionStore.imAccount)) {
                            TeamSessionManager.getSelfMember(msg.sessionId)?.let { userInfo ->
                                nickName = userInfo.nickname
                                id = userInfo.userId
                            }
                        }
                    }
                }
            } else if (attachment.type == NotificationType.KickMember) {
                type = ViewNotificationType.KickMember
                (attachment as MemberChangeAttachment).let {
                    // Unlike the invite case, a kick has no fallback, so nickName and id stay
                    // empty without an extension.
                    if (it.extension != null) {
                        val nick = it.extension["nick"]
                        nick?.let {
                            nickName = nick.toString()
                        }
                        val id1 = it.extension["id"]
                        id1?.let {
                            id = id1.toString()
                        }
                    }
                }
            } else if (attachment.type == NotificationType.UpdateTeam) {
                val updatedFields = (attachment as UpdateTeamAttachment).updatedFields
                // Only a change of the all-mute field is mapped. Cancel gives UnMuteTeam and every
                // other mode gives MuteTeam, while a value of another class leaves type unchanged.
                if (updatedFields.containsKey(TeamFieldEnum.AllMute)) {
                    val updateValue = updatedFields[TeamFieldEnum.AllMute]
                    if (updateValue is TeamAllMuteModeEnum) {
                        type = if (updateValue == TeamAllMuteModeEnum.Cancel) {
                            ViewNotificationType.UnMuteTeam
                        } else {
                            ViewNotificationType.MuteTeam
                        }
                    }
                }
            }
        } else if (msg.type == NimMessageType.Time) {
            type = ViewNotificationType.TimeTag
            // For a time separator the displayed text is the message content itself, not a
            // formatted timestamp.
            time = msg.content
        } else if (msg.type == NimMessageType.Shutup) {
            type = ViewNotificationType.Shutup
        } else if (msg.type == NimMessageType.Kick) {
            type = ViewNotificationType.NotMember

        } else if (msg.type == Custom) {
            "msg.attachment type = ${(msg.attachment as IMCustomAttachment).type}".logErrorDefaultTag(false)
            // The checks below are separate ifs rather than an else chain. Each sets type only
            // when the attachment is of its class and its type name equals the matching
            // CustomMessageType name; if several matched, the last one would win.
            if (msg.attachment is ImRecallMessage) {
                if ((msg.attachment as ImRecallMessage).type.name == CustomMessageType.recall.name) {
                    type = ViewNotificationType.RecallMessage
                    recallMessage = (msg.attachment as ImRecallMessage).recall
                }
            }
            if (msg.attachment is ImSharedTopicMessage) {
                "viewCustomMessage : msg.attachment is ImSharedTopicMessage".logErrorDefaultTag(false)
                if ((msg.attachment as ImSharedTopicMessage).type.name == CustomMessageType.sharedTopic.name) {
                    type = ViewNotificationType.SharedTopic
                    sharedTopic = (msg.attachment as ImSharedTopicMessage).sharedTopic
                }
            }

            if (msg.attachment is ImVoteMessage) {
                "viewCustomMessage : msg.attachment is ImVoteMessage".logErrorDefaultTag(false)
                if ((msg.attachment as ImVoteMessage).type.name == CustomMessageType.vote.name) {
                    type = ViewNotificationType.vote
                    vote = (msg.attachment as ImVoteMessage).vote
                }
            }

            if (msg.attachment is ImLiveMessage) {
                "viewCustomMessage : msg.attachment is ImLiveMessage".logErrorDefaultTag(false)
                if ((msg.attachment as ImLiveMessage).type.name == CustomMessageType.live.name) {
                    type = ViewNotificationType.live
                    live = (msg.attachment as ImLiveMessage).live
                }
            }

            if (msg.attachment is ImCourseMessage) {
                "viewCustomMessage : msg.attachment is ImLiveMessage".logErrorDefaultTag(false)
                if ((msg.attachment as ImCourseMessage).type.name == CustomMessageType.course.name) {
                    type = ViewNotificationType.course
                    course = (msg.attachment as ImCourseMessage).course
                }
            }

            if (msg.attachment is ImGoodsMessage) {
                "viewCustomMessage : msg.attachment is ImGoodsMessage".logErrorDefaultTag(false)
                if ((msg.attachment as ImGoodsMessage).type.name == CustomMessageType.goods.name) {
                    type = ViewNotificationType.goods
                    goods = (msg.attachment as ImGoodsMessage).goods
                }
            }

            if (msg.attachment is ImSharedChatMessage) {
                "viewCustomMessage : msg.attachment is ImSharedChatMessage".logErrorDefaultTag(false)
                if ((msg.attachment as ImSharedChatMessage).type.name == CustomMessageType.sharedPublicGroupChat.name) {
                    type = ViewNotificationType.sharedPublicGroupChat
                    sharedPublicGroupChat = (msg.attachment as ImSharedChatMessage).sharedPublicGroupChat
                }
            }

            if (msg.attachment is ImVipCardMessage) {
                "viewCustomMessage : msg.attachment is ImVipCardMessage \uff1a type.name = ${(msg.attachment as ImVipCardMessage).type.name}".logErrorDefaultTag(false)
                if ((msg.attachment as ImVipCardMessage).type.name == CustomMessageType.vipCard.name) {
                    type = ViewNotificationType.vipCard
                    vipCard = (msg.attachment as ImVipCardMessage).vipCard
                }
            }
        }
    }


    /**
     * Runs the base copy for the shared fields, then copies each own field by reference. isChecked
     * is not among them, so the receiver keeps its own value.
     */
    fun copy(old: ViewCustomMessage) {
        super.copy(old)
        type = old.type
        id = old.id
        nickName = old.nickName
        customNotice = old.customNotice
        recallMessage = old.recallMessage
        sharedTopic = old.sharedTopic
        sharedPublicGroupChat = old.sharedPublicGroupChat
        vipCard = old.vipCard
        vote = old.vote
        live = old.live
        course = old.course
        goods = old.goods
        inChatView = old.inChatView
    }

    /**
     * Object.clone gives a shallow copy: payload objects such as vote or goods stay shared with
     * the source.
     */
    public override fun clone(): ViewCustomMessage {
        return super.clone() as ViewCustomMessage
    }
}
