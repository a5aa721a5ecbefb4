/*
 * Holds one environment's web page URLs as a Serializable value. Only the first two fields are
 * var, so only they can be reassigned after creation.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class WebPageUrl(
        var manager_circle_url: String,
        var agreement_url: String,
        val wallet_qa: String,
        val need_help: String,
        val wallet_recharge: String,
        val wallet_withdraw: String,
        val admin_protocol: String,
        val vip_protocol: String
) : Serializable
