/*
 * Wraps a space identifier as an events entry, and from returns null when the space or its
 * identifier is null.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Coterie

/**
 * The events entry of a space, as the settings tab opens it: there is one for a space that is loaded
 * (it has an identifier), none otherwise.
 */
class CoterieEvent(val identifier: String) {

    companion object {
        fun from(space: Coterie?): CoterieEvent? = space?.identifier?.let { CoterieEvent(it) }
    }
}
