package com.renrorel.german.widget.card

/**
 * Immutable question and answer pair; both strings are fixed at construction.
 */
class ApplyDetailQa(val q: String, val a: String) {
    val question: String get() = q
    val answer: String get() = a
}
