/*
 * Serializable option entry holding a display name, an integer value and a disabled flag.
 */
package com.renrorel.german.api.response

import java.io.Serializable

data class AccreditOption(
        val disabled: Boolean,
        val name: String,
        val value: Int
) : Serializable
