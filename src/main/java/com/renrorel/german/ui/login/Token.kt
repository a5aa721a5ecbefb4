/*
 * Serializable holder for a nullable token string, kept whole under code shrinking.
 */
package com.renrorel.german.ui.login

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class Token : Serializable {
    var token: String? = null
}
