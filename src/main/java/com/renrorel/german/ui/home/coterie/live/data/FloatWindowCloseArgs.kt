/*
 * Carries close options: from defaults to an empty string and closeFloatWindow to true.
 */
package com.renrorel.german.ui.home.coterie.live.data

class FloatWindowCloseArgs(
    val from: String = "",
    val closeFloatWindow: Boolean = true
)
