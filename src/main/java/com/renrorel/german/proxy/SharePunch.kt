/*
 * Bundles content text, optional thumbnail bytes and a mini program path.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep

@Keep
data class SharePunch(
    val content: String,
    val thumb: ByteArray? = null,
    val miniProgramPath: String
)
