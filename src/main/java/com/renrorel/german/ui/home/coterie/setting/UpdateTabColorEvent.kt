/*
 * Data class holding one Int color; @Keep stops build-time shrinking from removing or renaming it.
 */
package com.renrorel.german.ui.home.coterie.setting

import androidx.annotation.Keep

@Keep
data class UpdateTabColorEvent(val color: Int)
