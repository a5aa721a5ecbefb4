package com.renrorel.german.ui.home.search

import io.reactivex.b.j

/**
 * Drops empty text so blank keywords never trigger a search.
 */
internal object NonEmptyPredicate : j<String> {
    override fun a(it: String): Boolean {
        return it.isNotEmpty()
    }
}
