/*
 * Pairs the recorded matches with an editable, spannable copy of the text.
 */
package com.renrorel.german.utils

import android.text.SpannableStringBuilder

class HighlightedText @JvmOverloads constructor(originalContent: String, emList: List<FileUtils> = mutableListOf()) {
    val emList = emList
    val spannable = SpannableStringBuilder(originalContent)

}
