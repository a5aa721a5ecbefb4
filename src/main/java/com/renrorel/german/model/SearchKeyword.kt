package com.renrorel.german.model

/**
 * An empty keyword is the default when none is given.
 */
class SearchKeyword(private val keyword: String = "") {

    fun getKeyword(): String {
        return keyword
    }

}
