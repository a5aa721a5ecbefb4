/*
 * Wraps a single Coterie value; @Keep stops code shrinking from removing or renaming it.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class SettingHeader(
    val coterie: Coterie
)
