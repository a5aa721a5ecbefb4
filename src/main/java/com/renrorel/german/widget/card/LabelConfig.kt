/*
 * Holds a list of labels that is read-only from outside, plus whether the labels can be checked.
 */
package com.renrorel.german.widget.card

import android.content.Context
import com.renrorel.german.model.Label

class LabelConfig(
    private val context: Context,
    datas: List<Label>,
    private val check: Boolean = false
) {
    var datas: List<Label> = datas
        private set

    val isCheckable: Boolean
        get() = check
}
