/*
 * Wraps a single title; @Keep stops code shrinking from removing it.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class DescNoLimit(val title :String)
