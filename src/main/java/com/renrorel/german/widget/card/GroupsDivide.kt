/*
 * Serializable titled entry whose check flag can be changed in place.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class GroupsDivide(
    val title: String,
    var check: Boolean
) : Serializable
