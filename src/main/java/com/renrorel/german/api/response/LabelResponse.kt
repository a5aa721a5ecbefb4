/*
 * Extends BaseResponse with a label list whose pinned flags topSet rewrites.
 */
package com.renrorel.german.api.response

import com.renrorel.german.model.Label
import com.renrorel.german.ui.base.BaseResponse

class LabelResponse : BaseResponse() {

    val labels = ArrayList<Label>()


    /**
     * Changes each held label in place and returns the same list, not a copy.
     */
    fun topSet(top: Boolean): List<Label> {
        labels.forEach {
            it.pinned = top
        }
        return labels
    }
}
