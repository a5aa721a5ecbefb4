/*
 * Gson target for interact and notification notices: a type string plus a string map.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep

@Keep
class NewNotice(val type: String, val extra: Map<String, String>)
