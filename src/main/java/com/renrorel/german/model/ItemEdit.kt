/*
 * Model for an editable field. Its text is declared in the class body, so equals, hashCode and
 * copy ignore it.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class ItemEdit(val hint: String, var isEnable: Boolean = true) : Serializable {
    var text: String = ""
}
