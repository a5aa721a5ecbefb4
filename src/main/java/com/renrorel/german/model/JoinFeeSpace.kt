/*
 * Request data for joining a space by identifier with an exchange coin. Source defaults to
 * android.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class JoinFeeSpace(val identifier: String, val exchange_coin: String, val from: String = "", val content: String = "", val source: String = "android", val inviter_id: String? = null)
