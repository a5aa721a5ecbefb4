/*
 * Declares a one-method callback that receives a nullable Label.
 */
package com.renrorel.german.ui.home.coterie.label

import com.renrorel.german.model.Label

interface LabelCallback {
    fun onLabel(label: Label?)
}
