package com.renrorel.german.extension

import com.werb.library.MoreAdapter

/*
 * Helpers of this package in the forms some callers write them.
 */

/** Appends [item] at the end of the list (MoreAdapter's loadData). */
fun MoreAdapter.appendItem(item: Any) = loadData(item)

/** The receiver form of [processText]. */
fun String.processText(fromCoterie: Boolean): String = processText(this, fromCoterie)

/** The plain form of [String.truncate]. */
fun truncate(text: String, maxLen: Int): String = text.truncate(maxLen)
