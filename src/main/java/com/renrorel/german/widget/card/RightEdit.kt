/*
 * Bundles title, text and hint strings with a TextWatcher listener in one serializable data class.
 */
package com.renrorel.german.widget.card

import android.text.TextWatcher

import androidx.annotation.Keep

import java.io.Serializable

@Keep
data class RightEdit(
    val title: String,
    val text: String,
    val hint: String,
    val textChangeListener: TextWatcher
) : Serializable
