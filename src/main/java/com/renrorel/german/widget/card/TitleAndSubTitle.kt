/*
 * Serializable title and subtitle pair, compared by value as a data class.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class TitleAndSubTitle(val title: String, val subTitle: String) : Serializable
