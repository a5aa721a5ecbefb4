/*
 * Holds an identifier and type string; @Keep preserves it through code shrinking.
 */
package com.renrorel.german.im.presentation.dispatch

import androidx.annotation.Keep

@Keep
class ReadNotificationParams(val identifier: String, val type: String)
