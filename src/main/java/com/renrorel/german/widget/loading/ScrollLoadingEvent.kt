/*
 * Holds a top flag that is private, so receivers cannot read it.
 */
package com.renrorel.german.widget.loading

class ScrollLoadingEvent constructor(private val top: Boolean)
