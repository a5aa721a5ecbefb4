/*
 * Wraps a Condition with mutable check and enable flags that default to false and true.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.ui.im.event.Condition

import java.io.Serializable

data class EditRule(
    val data: Condition,
    var check: Boolean = false,
    var enable: Boolean = true
) : Serializable
