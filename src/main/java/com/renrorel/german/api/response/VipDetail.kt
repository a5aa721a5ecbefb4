/*
 * Pairs a member with an optional vip record, both Java-serializable.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class VipDetail(val member: Member, val vip: Vip?) : Serializable {
    companion object {
        /**
         * Copies vipCoterie's status and name into vip and its flag and expiry into member,
         * mutating and returning the same object; a null vip updates member only.
         */
        fun convert(vipCoterie: VipCoterie, vipDetail: VipDetail): VipDetail {
            vipDetail.vip?.vipStatus = vipCoterie.vipStatus
            vipDetail.member.isVip = vipCoterie.isVip
            vipDetail.member.vipExpiredTs = vipCoterie.vipExpiredTs
            vipDetail.vip?.vipName = vipCoterie.vipName
            return vipDetail
        }
    }
}
