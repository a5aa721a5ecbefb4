/*
 * Pairs a string identifier with an optional Label, which defaults to null.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.model.Label

class IdentifierLabel(identifier: String, label: Label? = null) {
    val identifier = identifier
    val label = label
}
