/*
 * Wraps a single Coterie value in an immutable holder.
 */
package com.renrorel.german.ui.home

import com.renrorel.german.model.Coterie

class CoterieHolder(
        val coterie: Coterie
)
