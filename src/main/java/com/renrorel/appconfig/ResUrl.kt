/*
 * Immutable, Serializable group of resource URL strings; @Keep stops code shrinking from removing
 * or renaming the class.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ResUrl(
    val bad_video_img_large: String,
    val bad_video_img_small: String,

    val notice_other_punch_url: String,
    val notice_other_punch_url1: String,

    val levelToastIconUrl: String,
    val levelBigIconUrl: String,
    val levelSmallIconUrl: String,
) : Serializable
