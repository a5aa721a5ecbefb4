/*
 * Serializable wrapper holding one IMVipCardCoterie as a vip card payload.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep 
data class VipCardMessage(val circle: IMVipCardCoterie) : Serializable
