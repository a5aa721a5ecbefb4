/*
 * Wraps a single message string as an immutable value.
 */
package com.renrorel.german.model

data class BlockStr(
    val msg: String
)
