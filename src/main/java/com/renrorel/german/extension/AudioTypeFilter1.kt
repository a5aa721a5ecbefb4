/*
 * Function-typed predicate that returns true only for AttachmentAudio instances; null yields
 * false.
 */
package com.renrorel.german.extension

import com.renrorel.german.model.AttachmentAudio

object AudioTypeFilter1 : (Any?) -> Boolean {
    fun accept(it: Any?): Boolean {
        return it is AttachmentAudio;
    }

    override fun invoke(it: Any?): Boolean = accept(it)
}
