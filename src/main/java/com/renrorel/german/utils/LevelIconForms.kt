package com.renrorel.german.utils

/*
 * formatIntegerShort in the receiver form its callers write: `level.formatIntegerShort()`.
 */

fun Int.formatIntegerShort() = formatIntegerShort(this)
