/*
 * Wraps a list of Condition; @Keep stops code shrinking from removing it.
 */
package com.renrorel.german.ui.im.event

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Conditions(
    val conditions: List<Condition>
) : Serializable
