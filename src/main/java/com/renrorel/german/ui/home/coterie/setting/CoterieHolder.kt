/*
 * Wraps a single Coterie in a holder that exposes it read-only.
 */
package com.renrorel.german.ui.home.coterie.setting

import com.renrorel.german.model.Coterie

class CoterieHolder(coterie: Coterie) {
    val coterie = coterie
}
