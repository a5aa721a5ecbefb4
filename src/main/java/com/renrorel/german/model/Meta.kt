/*
 * Serializable pair: a more flag that defaults to false and a nullable lastId that defaults to an
 * empty string.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Meta(val more: Boolean = false, val lastId: String? = "") : Serializable
