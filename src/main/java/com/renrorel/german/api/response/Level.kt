/*
 * Kept data class of level fields, where every field except title has a default.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
data class Level(
        val level: Int = 0,
        val suffer: Long = 0L,
        val sort: Int = 0,
        val title: String?,
        val level_img: String = "")
