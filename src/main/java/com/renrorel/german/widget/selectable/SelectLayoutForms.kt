/*
 * Thin wrappers over android.text.Layout hit-testing turn a touch's y into a line, a line plus x
 * into a character offset, and an offset back into an x position. The text normaliser is exposed
 * alongside them.
 */
package com.renrorel.german.widget.selectable

import android.text.Layout
import com.renrorel.german.extension.normalizeText as normalizeTextOf

// Text-layout lookups and the text normaliser in the call forms SelectCoverView uses.

/** The layout line at vertical position [y] (px from the text's top). */
internal fun getLineForY(layout: Layout, y: Int): Int = layout.getLineForVertical(y)

/** The character offset on [line] nearest to horizontal position [x]. */
internal fun getOffsetForX(layout: Layout, line: Int, x: Float): Int = layout.getOffsetForHorizontal(line, x)

/** The horizontal position of [offset]. */
internal fun getXForOffset(layout: Layout, offset: Int): Float = layout.getPrimaryHorizontal(offset)

/**
 * The import alias gives the String? extension a separate name, so this top-level function can
 * keep the plain name normalizeText.
 */
internal fun normalizeText(text: String?): String = text.normalizeTextOf()
