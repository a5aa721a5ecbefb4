/*
 * Carries the color strings used to draw a VIP cover, read by Gson from snake_case JSON keys. It
 * is Serializable so it can be serialized as part of a Vip.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class VipCoverColorVo(
        @SerializedName("vip_button_begin_color")
        val vipButtonBeginColor: String,
        @SerializedName("vip_button_end_color")
        val vipButtonEndColor: String,
        @SerializedName("vip_button_text_color")
        val vipButtonTextColor: String,
        @SerializedName("vip_member_begin_color")
        val vipMemberBeginColor: String,
        @SerializedName("vip_member_end_color")
        val vipMemberEndColor: String,
        @SerializedName("vip_time_color")
        val vipTimeColor: String,
        @SerializedName("vip_avatar_begin_color")
        val vipAvatarBeginColor: String,
        @SerializedName("vip_avatar_end_color")
        val vipAvatarEndColor: String
) : Serializable
