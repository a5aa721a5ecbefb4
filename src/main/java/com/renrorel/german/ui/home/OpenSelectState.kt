/*
 * Pairs open and select flags; both must be given at construction.
 */
package com.renrorel.german.ui.home

class OpenSelectState(val open: Boolean, val select: Boolean)
