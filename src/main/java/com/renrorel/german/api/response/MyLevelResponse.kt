/*
 * Carries a level, title, experience and two rule lists from a response; the constructor falls
 * back to zero or empty lists when a caller omits them.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.renrorel.german.ui.base.BaseResponse

@Keep
data class MyLevelResponse(
        val update_time: Double?,
        val update_level_time: Double?,
        val level: Int = 0,
        val title: String?,
        val experiences: Long = 0,
        val rules: List<RuleDetail> = emptyList(),
        val level_rules: List<Level> = emptyList()
) : BaseResponse()
