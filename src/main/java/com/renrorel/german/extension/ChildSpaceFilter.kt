/*
 * Function-typed predicate that returns true only for ChildSpace instances; null yields false.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.vo.ChildSpace

object ChildSpaceFilter : (Any?) -> Boolean {
    fun accepts(it: Any?): Boolean {
        return it is ChildSpace;
    }

    override fun invoke(it: Any?): Boolean = accepts(it)
}
