/*
 * Passes a string only when it holds at least one character.
 */
package com.renrorel.german.ui.home.search

import io.reactivex.functions.Predicate

internal object NonEmptyPredicate : Predicate<String> {
    override fun test(it: String): Boolean {
        return it.isNotEmpty()
    }
}
