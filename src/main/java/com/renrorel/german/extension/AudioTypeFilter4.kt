/*
 * Function-typed predicate that returns true only for AttachmentAudio instances; null yields
 * false.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.AttachmentAudio

object AudioTypeFilter4 : (Any?) -> Boolean {
    fun accepts(it: Any?): Boolean {
        return it is AttachmentAudio;
    }

    override fun invoke(it: Any?): Boolean = accepts(it)
}
