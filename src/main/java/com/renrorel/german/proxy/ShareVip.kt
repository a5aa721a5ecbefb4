/*
 * Bundles an identifier, title, desc text and required thumbnail bytes.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep

@Keep
data class ShareVip(
    val identifier: String,
    val title: String,
    val desc: String,
    val thumb: ByteArray
)
