/*
 * Holds one VIP offering as read from JSON: SerializedName maps the snake_case keys onto these
 * properties. Cover colours sit in a nested VipCoverColorVo, and attachments is the only property
 * typed nullable.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.renrorel.german.model.Att
import java.io.Serializable

@Keep
data class Vip(
    val body: String,
    @SerializedName("circle_id")
    val circleId: String,
    val description: List<String>,
    val id: String,
    @SerializedName("is_support_refund")
    val isSupportRefund: Boolean,
    @SerializedName("is_vip")
    val isVip: Boolean,
    @SerializedName("vip_cover")
    val vipCover: String,
    @SerializedName("vip_cover_color_vo")
    val vipCoverColorVo: VipCoverColorVo,
    @SerializedName("vip_expired_ts")
    val vipExpiredTs: Int,
    @SerializedName("vip_name")
    val vipName: String,
    @SerializedName("vip_status")
    val vipStatus: Int,
    val attachments: Att?
) : Serializable
