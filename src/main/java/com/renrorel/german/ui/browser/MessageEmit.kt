/*
 * Serializable message holding an optional type and text, both nullable.
 */
package com.renrorel.german.ui.browser

import java.io.Serializable

 data class MessageEmit(
    var type: String? = null,
    var message: String? = null
) : Serializable
