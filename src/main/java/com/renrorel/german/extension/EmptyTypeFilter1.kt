/*
 * Function-typed predicate that returns true only for Empty instances; null yields false.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.Empty

object EmptyTypeFilter1 : (Any?) -> Boolean {
    fun accepts(it: Any?): Boolean {
        return it is Empty;
    }

    override fun invoke(it: Any?): Boolean = accepts(it)
}
