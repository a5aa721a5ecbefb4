/*
 * Serializable holder for an identifier string.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class Identifier(val identifier: String) : Serializable {
    /**
     * tid is declared outside the constructor, so data-class equals, hashCode and copy ignore it.
     */
    var tid = ""
}
