/*
 * Serializable checkable row data: check can change later; subtitle defaults to null, enable to
 * true, disable to false.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class CheckWitSubTitle(
    val title: String,
    val subTitle: String? = null,
    var check: Boolean,
    val enable: Boolean = true,
    val disable: Boolean = false
) : Serializable
