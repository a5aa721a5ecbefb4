package com.renrorel.german.utils

import android.text.SpannableStringBuilder

/** The highlighted text of a [HighlightParser] result. */
fun HighlightedText.build(): SpannableStringBuilder = spannable
