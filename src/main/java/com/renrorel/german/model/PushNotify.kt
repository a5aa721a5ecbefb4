/*
 * Serializable holder for a push notification's optional skip value, null by default.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class PushNotify : Serializable {
    var skip: String? = null
}
