/*
 * Read-only holder of one non-null String, with identity-based equality.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchRankEvent(
    val rank: String
)
