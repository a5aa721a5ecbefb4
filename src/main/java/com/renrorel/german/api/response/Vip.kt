/*
 * Holds one VIP offer as Gson parses it from JSON, with snake_case keys mapped to the fields by
 * @SerializedName. It implements Serializable, so it can go through Java serialization together
 * with its nested price list and cover colors.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import com.renrorel.german.model.Att
import java.io.Serializable

@Keep
data class Vip(
        val attachments: Att,
        val body: String,
        @SerializedName("circle_id")
        val circleId: String,
        val descriptions: List<String>,
        val id: String,
        @SerializedName("is_support_refund")
        val isSupportRefund: Boolean,
        @SerializedName("vip_cover")
        val vipCover: String,
        @SerializedName("vip_cover_colorVo")
        val vipCoverColorVo: VipCoverColorVo,
        @SerializedName("vip_cover_default")
        val vipCoverDefault: Int,
        @SerializedName("vip_name")
        var vipName: String,
        @SerializedName("vip_price_vos")
        val vipPriceVos: List<VipPriceVo>,
        @SerializedName("vip_status")
        var vipStatus: Int,
        @SerializedName("vip_block")
        val vipBlock: Int
) : Serializable
