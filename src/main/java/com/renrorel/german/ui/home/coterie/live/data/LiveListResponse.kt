package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

/**
 * The private list may be null, and a null list is distinct from an empty one.
 */
data class LiveListResponse(
    val admin: Boolean,
    val createLive: Boolean,
    val privateList: List<Public>?,
    val publicList: List<Public>
) : Serializable {
    val create_live: Boolean get() = createLive
}
