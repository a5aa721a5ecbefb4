/*
 * One serializable reward entry, where coins may be null and created_ts is a Long.
 */
package com.renrorel.german.model.po

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class RewardRecordItem(
        val coins: String?,
        val created_ts: Long,
        val experiences: String,
        val rule_name: String
) : Serializable
