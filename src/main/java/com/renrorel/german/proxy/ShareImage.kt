/*
 * Pairs a long image path with an optional Topic for ShareData.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep
import com.renrorel.german.model.Topic

@Keep
data class ShareImage(
    val longImagePath: String,
    val topic: Topic? = null
)
