/*
 * Serializable pair of a mutable type, defaulting to "deeplink", and a required deeplink string.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Skip(
        var type: String = "deeplink",
        val deeplink: String
) : Serializable
