/*
 * Serializable jump target; only jumpType can be reassigned, and time defaults to zero.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class NewRedirect(
    var jumpType: Int,
    val jumpUrl: String,
    val time: Int = 0
) : Serializable
