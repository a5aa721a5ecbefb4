/*
 * Turns the JSON text of a custom attachment into a typed MsgAttachment. It reads the "type" field
 * and then has Gson deserialize the whole string into the class that matches that type. toJson in
 * the companion does the opposite step for any IMCustomAttachment.
 */
package com.renrorel.german.im.presentation.model

import com.google.gson.Gson
import com.netease.nimlib.sdk.msg.attachment.MsgAttachment
import com.netease.nimlib.sdk.msg.attachment.MsgAttachmentParser

import java.lang.reflect.Type

import org.json.JSONObject

class CustomAttachParser : MsgAttachmentParser {

    companion object {
        /**
         * Returns the companion object itself, so serializer.toJson and toJson call the same
         * function.
         */
        val serializer: Companion get() = this

        fun toJson(imCustomAttachment: IMCustomAttachment): String {
            return Gson().toJson(imCustomAttachment)
        }
    }

    /**
     *  解析异常时返回 null，无法识别的类型返回 DefaultCustomMessage
     */
    override fun parse(attach: String?): MsgAttachment? {
        var msg: MsgAttachment? = null
        try {
            // Input that is null or not JSON, or that has no "type" key, throws here. The catch
            // below then makes parse return null.
            val type = JSONObject(attach).getString("type")

            if (type == CustomMessageType.recall.name) {
                msg = Gson().fromJson(attach, ImRecallMessage::class.java)
            } else if (type == CustomMessageType.sharedTopic.name) {
                msg = Gson().fromJson(attach, ImSharedTopicMessage::class.java)
            } else if (type == CustomMessageType.vote.name) {
                msg = Gson().fromJson(attach, ImVoteMessage::class.java)
            } else if (type == CustomMessageType.live.name) {
                msg = Gson().fromJson(attach, ImLiveMessage::class.java)
            } else if (type == CustomMessageType.course.name) {
                msg = Gson().fromJson(attach, ImCourseMessage::class.java)
            } else if (type == CustomMessageType.goods.name) {
                // Uses the overload of fromJson that takes a Type, with the result typed as
                // MsgAttachment.
                msg = Gson().fromJson<MsgAttachment>(attach, ImGoodsMessage::class.java as Type)
            } else if (type == CustomMessageType.course.name) {
                msg = Gson().fromJson(attach, ImCourseMessage::class.java)
            } else if (type == CustomMessageType.sharedPublicGroupChat.name) {
                msg = Gson().fromJson(attach, ImSharedChatMessage::class.java)
            } else if (type == CustomMessageType.vipCard.name) {
                msg = Gson().fromJson(attach, ImVipCardMessage::class.java)
            } else {
                // Any type without a branch ends up here, for example "sharedImage", as does any
                // unknown string.
                msg = DefaultCustomMessage(CustomMessageType.default_)
            }
        } catch (e: Exception) {
            // If reading the type or running Gson fails, msg stays null.
            e.printStackTrace()
        }
        return msg
    }
}
