/*
 * Predicate that accepts only BlockStr instances; null and any other type give false.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.BlockStr

object FileInfoFilter : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is BlockStr
    }

}
