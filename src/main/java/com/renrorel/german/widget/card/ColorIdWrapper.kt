/*
 * Wraps a single colorId string so it can be passed around as one value.
 */
package com.renrorel.german.widget.card

class ColorIdWrapper(val colorId: String)
