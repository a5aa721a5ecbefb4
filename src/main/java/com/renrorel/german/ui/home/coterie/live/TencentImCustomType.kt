/*
 * Pairs a string key for a custom IM message type with the class its payload maps to. The
 * companion object holds seven fixed instances, and its accessor functions and properties return
 * those same instances under other names. Several types share one payload class, so only the key
 * tells them apart.
 */
package com.renrorel.german.ui.home.coterie.live

import androidx.annotation.Keep
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.TencentImUvwExtendedFieldInfoUserInfo
import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

@Keep
class TencentImCustomType<T>(val key: String, val clazz: Class<T>) : Serializable {
    companion object {
        val JOIN_ROOM_TIPS: TencentImCustomType<UserInfo> = TencentImCustomType(
                "join_room_tips",
                UserInfo::class.java)
        /**
         * Four types use AccessLiveResponse, so a lookup by class alone cannot pick one of them;
         * the key must be compared.
         */
        val MODIFY_LIVE_STATUS_TIPS: TencentImCustomType<AccessLiveResponse> = TencentImCustomType(
                "modify_live_status_tips",
                AccessLiveResponse::class.java)

        val ADMIN_RESUME_LIVE_TIPS: TencentImCustomType<AccessLiveResponse> = TencentImCustomType(
                "admin_resume_live_tips",
                AccessLiveResponse::class.java)

        val KICK_MEMBER_TIPS: TencentImCustomType<AccessLiveResponse> = TencentImCustomType(
                "kick_member_tips",
                AccessLiveResponse::class.java)

        val FORBIDDEN_WORDS_TIPS: TencentImCustomType<AccessLiveResponse> = TencentImCustomType(
                "forbidden_words_tips",
                AccessLiveResponse::class.java)

        /**
         * With Any as the class, this type names no specific payload shape.
         */
        val START_LIVE_TIPS: TencentImCustomType<Any> = TencentImCustomType(
                "start_live_tips",
                Any::class.java)
        val EXTEND_MESSAGE_INFO: TencentImCustomType<TencentImUvwExtendedFieldInfoUserInfo> = TencentImCustomType(
                "extend_message_info",
                TencentImUvwExtendedFieldInfoUserInfo::class.java)
        /*
         * The names callers use. The six notify types are the tips above in their order; the content
         * message carries EXTEND_MESSAGE_INFO.
         */
        fun userInfoType() = JOIN_ROOM_TIPS
        /**
         * userExtType and contentMessageType return the same instance, so an identity check cannot
         * tell them apart.
         */
        fun userExtType() = EXTEND_MESSAGE_INFO
        fun contentMessageType() = EXTEND_MESSAGE_INFO
        fun accessLiveType() = MODIFY_LIVE_STATUS_TIPS
        /**
         * accessLiveType, memberAccessType, Status and secondNotifyType all return
         * MODIFY_LIVE_STATUS_TIPS.
         */
        fun memberAccessType() = MODIFY_LIVE_STATUS_TIPS
        fun shareAccessType() = ADMIN_RESUME_LIVE_TIPS
        fun accessListType() = FORBIDDEN_WORDS_TIPS
        fun joinedType() = START_LIVE_TIPS
        /**
         * Status and Kick are properties rather than functions, so callers use them without
         * parentheses.
         */
        val Status = MODIFY_LIVE_STATUS_TIPS
        val Kick = KICK_MEMBER_TIPS
        /**
         * first to sixth follow the declaration order of the six tips and skip
         * EXTEND_MESSAGE_INFO.
         */
        fun firstNotifyType() = JOIN_ROOM_TIPS
        fun secondNotifyType() = MODIFY_LIVE_STATUS_TIPS
        fun thirdNotifyType() = ADMIN_RESUME_LIVE_TIPS
        fun fourthNotifyType() = KICK_MEMBER_TIPS
        fun fifthNotifyType() = FORBIDDEN_WORDS_TIPS
        fun sixthNotifyType() = START_LIVE_TIPS
    }
}
