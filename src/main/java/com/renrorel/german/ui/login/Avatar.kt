/*
 * Serializable avatar holder whose url defaults to empty; @Keep preserves it through shrinking.
 */
package com.renrorel.german.ui.login

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class Avatar : Serializable {
    var url = ""
}
