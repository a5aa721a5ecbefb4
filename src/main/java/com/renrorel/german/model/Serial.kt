/*
 * A Java-serializable record of three values; only remind_uvw can change after construction.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Serial(
    val remind_suffer: Int,
    val remind_day: String,
    var remind_uvw: Int
) : Serializable
