/*
 * Response carrying only a notification count.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
class NewNotifyResponse(
    val count:Int
)
