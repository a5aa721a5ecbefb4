/*
 * Wraps one search keyword, which defaults to an empty string.
 */
package com.renrorel.german.model

class SearchKeyword(@get:JvmName("keyword") val keyword: String = "") {

    fun getKeyword(): String {
        return keyword
    }

}
