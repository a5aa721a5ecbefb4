/*
 * Function-typed predicate that returns true only for Public instances; null yields false.
 */
package com.renrorel.german.extension

import com.renrorel.german.ui.home.coterie.live.data.Public

object PublicFilter : (Any?) -> Boolean {
    fun accepts(it: Any?):Boolean{
        return it is Public
    }

    override fun invoke(it: Any?): Boolean = accepts(it)
}
