/*
 * Holds a member profile read from JSON, with Gson mapping the snake_case keys onto camel-case
 * fields; Serializable.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class Member(@SerializedName("avatar_url") val avatarUrl: String,
                  @SerializedName("is_vip") var isVip: Boolean,
                  val nickname: String,
                  @SerializedName("vip_expired_ts") var vipExpiredTs: Long
): Serializable{
   /**
    * Scales vipExpiredTs by 1000 on each read, so 1700 gives 1700000, and it follows any later
    * change to the var.
    */
   val vipExpired: Long
        get() = vipExpiredTs * 1000
}
