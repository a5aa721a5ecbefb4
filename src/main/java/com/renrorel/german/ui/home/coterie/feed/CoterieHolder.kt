/*
 * Holds a single Coterie privately and exposes no members.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.model.Coterie

class CoterieHolder(private val coterie: Coterie)
