/*
 * Predicate that is true only for SpannableString instances; null and any other value give false.
 */
package com.renrorel.german.ui.home.coterie.feed

import android.text.SpannableString

/**
 * SpannableString过滤器
 */
object SpannableStringFilter : (Any?) -> Boolean {
    override fun invoke(mutableCandidate: Any?): Boolean = mutableCandidate is SpannableString
}
