/*
 * Combines a VIP offer's id, name, status and block value with the member's VIP flag and expiry
 * time. Gson can fill it straight from JSON, or convert can build it from a VipDetail, taking the
 * offer fields from its vip and the membership fields from its member.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class VipCoterie(
        val id: String,
        @SerializedName("is_vip")
        val isVip: Boolean,
        @SerializedName("vip_expired_ts")
        val vipExpiredTs: Long,
        @SerializedName("vip_name")
        val vipName: String,
        @SerializedName("vip_status")
        val vipStatus: Int,
        @SerializedName("vip_block")
        val vipBlock: Int
) : Serializable {

    /**
     * Treats vipExpiredTs as seconds and returns milliseconds, so 1700000000 becomes
     * 1700000000000. It has no backing field and is recomputed on each read, so Gson and
     * serialization skip it.
     */
    val vipExpired: Long
        get() = vipExpiredTs * 1000

    companion object {
        fun convert(vipDetail: VipDetail): VipCoterie? {
            // Returns null when vipDetail.vip is null, so no VipCoterie is built without an offer.
            return vipDetail.vip?.let {
                VipCoterie(
                        id = it.id,
                        vipName = it.vipName,
                        isVip = vipDetail.member.isVip,
                        vipExpiredTs = vipDetail.member.vipExpiredTs,
                        vipStatus = it.vipStatus,
                        vipBlock =it.vipBlock
                )
            }
        }
    }
}
