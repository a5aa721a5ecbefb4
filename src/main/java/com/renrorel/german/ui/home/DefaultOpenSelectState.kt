/*
 * Pairs an open flag with a select flag, which defaults to false.
 */
package com.renrorel.german.ui.home

class DefaultOpenSelectState(val open: Boolean, val select: Boolean = false)
