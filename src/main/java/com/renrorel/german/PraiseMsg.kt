/*
 * Praise message: optional identifier, a code, icon, title, body and two button texts, all kept by
 * @Keep.
 */
package com.renrorel.german

import androidx.annotation.Keep

@Keep
data class PraiseMsg(
    val identifier: String?,
    val code: String,
    val praiseIcon: String,
    val praiseTitle: String,
    val praiseBody: String,
    val praiseGoText: String,
    val feedBackGoText: String,
)
