package com.renrorel.german.extension

/*
 * Helpers in the receiver form some callers write them: `color.withAlpha(128)`.
 */

fun Int.withAlpha(alpha: Int): Int = withAlpha(this, alpha)
