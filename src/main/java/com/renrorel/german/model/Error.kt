/*
 * Serializable wrapper that holds one ErrorDetail in a field named error.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Error(val error: ErrorDetail) : Serializable
