/*
 * Immutable pair of non-null Strings, both required at construction.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchAllowTypeEvent(
    val allow: String,
    val type: String
)
