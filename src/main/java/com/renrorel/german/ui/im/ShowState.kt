/*
 * Wraps a single show flag as an immutable value.
 */
package com.renrorel.german.ui.im

class ShowState(val show: Boolean)
