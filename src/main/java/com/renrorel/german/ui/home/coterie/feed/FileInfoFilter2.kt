/*
 * Same BlockStr-only test as FileInfoFilter; null gives false.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.BlockStr

object FileInfoFilter2 : (Any?) -> Boolean {
    override fun invoke(it: Any?): Boolean {
        return it is BlockStr
    }

}
