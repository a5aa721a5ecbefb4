/*
 * Entry flags for list icon and live support, plus an optional card.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class LiveEntryResponse(
    val showListIcon: Boolean,
    val supportLive: Boolean,
    val cardInfo: Public?
) : Serializable
