/*
 * Turns an IM SDK IMMessage into a serializable model for the chat UI, or, through the empty
 * constructor, a blank one whose fields keep their defaults. The IMMessage constructor first seeds
 * the message's local extension with hasRead and read entries when it has none. It then copies
 * content, time, ids, remote extension and attachment, and reads the read count back from the
 * local extension. Finally it folds the SDK status into Status and picks type and image from the
 * message type. The source IMMessage stays referenced in message.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import com.netease.nimlib.sdk.msg.attachment.ImageAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.NotificationAttachment
import com.netease.nimlib.sdk.msg.constant.MsgDirectionEnum
import com.netease.nimlib.sdk.msg.constant.MsgStatusEnum
import com.netease.nimlib.sdk.msg.constant.MsgTypeEnum
import com.netease.nimlib.sdk.msg.model.IMMessage

import java.io.Serializable
import java.util.HashMap

@Keep
class NimMessage : Serializable {
    var type: NimMessageType = NimMessageType.Text

    var content: String = ""

    var sessionId: String = ""

    var fromAccount: String = ""

    var msgId: String = ""

    var status: Status = Status.SendSucc

    /**
     * The IMMessage constructor never sets messageType or spaceName, so both keep these defaults
     * unless assigned afterwards.
     */
    var messageType: NimTeamExt.TeamType = NimTeamExt.TeamType.GROUP

    var spaceName: String = ""

    /**
     * The IMMessage constructor overwrites this with the SDK message time; otherwise it holds the
     * moment of construction.
     */
    var time: Long = System.currentTimeMillis()

    var message: IMMessage? = null

    /** UI额外的数据 **/
    var readcount: Int = 0

    var remoteEx: Map<String, Any>? = null

    /** 消息通用的属性 **/
    var attachment: MsgAttachment? = null

    var isSelf = false

    var image: NimImage? = null

    /**
     * The numeric codes are the enum's own; the IMMessage constructor sets only Sending, SendSucc
     * or SendFail.
     */
    @Keep
    enum class Status(val s: Int) {
        Invalid(0),
        Sending(1), // 正在发送中
        SendSucc(2), // 发送成功
        SendFail(3), // 发送失败
        HasDeleted(4), // 消息已经被删除
        LocalImported(5), // 本地导入的数据
        HasRevoked(6) // 消息已经被撤回
    }

    @Keep
    enum class NimMessageType {
        Text,
        Image,
        Notification,
        Time,
        Shutup,
        Kick,
        Invalid,
        Custom
    }

    constructor(msg: IMMessage) {
        message = msg
        // 初始化本地扩展字段
        message?.let {
            // Only a missing map is replaced, so existing local extension entries survive; the new
            // map stores read as readcount, which is still 0 at this point.
            if (it.localExtension == null) {
                val map = HashMap<String, Any>()
                map["hasRead"] = false
                map["read"] = readcount
                it.localExtension = map
            }
        }
        // 赋值 content
        content = msg.content ?: ""
        msg.localExtension?.let {
            val read = it["read"]
            msg.localExtension = it
            // A read value of any other type leaves readcount at 0.
            if (read is Int) {
                readcount = read
            }
        }
        remoteEx = msg.remoteExtension
        time = msg.time
        sessionId = msg.sessionId
        fromAccount = msg.fromAccount
        msgId = msg.uuid ?: ""
        attachment = msg.attachment
        // 判断发送成功与失败的状态
        status = when (msg.status) {
            // Read and unread both count as delivered; any status other than these, success and
            // sending becomes SendFail.
            MsgStatusEnum.success, MsgStatusEnum.read, MsgStatusEnum.unread -> Status.SendSucc
            MsgStatusEnum.sending -> Status.Sending
            else -> Status.SendFail
        }
        if (msg.direct == MsgDirectionEnum.Out) {
            isSelf = true
        }


        when (msg.msgType) {
            MsgTypeEnum.text -> {
                type = NimMessageType.Text
            }
            MsgTypeEnum.image -> {
                type = NimMessageType.Image
                val attachment = msg.attachment as ImageAttachment
                image = NimImage().apply {
                    this.height = attachment.height.toLong()
                    this.width = attachment.width.toLong()
                    this.md5 = attachment.md5
                    this.url = attachment.url
                    this.ext = attachment.extension
                    this.path = attachment.path
                    this.size = attachment.size
                    // Here url is the NimImage's own url just copied, so thumbUrl is taken only
                    // when the attachment has a non-empty url.
                    if (!url.isNullOrEmpty()) {
                        this.thumbUrl = attachment.thumbUrl
                    }
                }
            }
            MsgTypeEnum.notification -> {
                // Notifications are shown as not sent by self and with empty content even when
                // outgoing; type becomes Notification only for a NotificationAttachment, otherwise
                // it stays Text.
                isSelf = false
                this.content = ""
                if (msg.attachment is NotificationAttachment) {
                    type = NimMessageType.Notification
                }
            }
            MsgTypeEnum.custom -> {
                // A custom message without an IMCustomAttachment keeps the Text default type.
                if (msg.attachment is IMCustomAttachment) {
                    type = NimMessageType.Custom
                }
            }
            else -> {
                // 其他类型保持默认的 type
            }
        }
    }

    constructor()


    override fun toString(): String {
        return "NimMessage(type=$type, content='$content', isSelf=$isSelf, time=$time, sessionId='$sessionId', fromAccount='$fromAccount', msgId='$msgId', status=$status, image=$image, attachment=$attachment, remoteEx=$remoteEx, message=$message, readcount=$readcount, messageType=$messageType, spaceName='$spaceName')"
    }
}
