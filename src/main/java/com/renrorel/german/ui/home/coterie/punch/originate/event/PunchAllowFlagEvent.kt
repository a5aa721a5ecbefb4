/*
 * Immutable holder carrying a single Boolean, fixed at construction.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchAllowFlagEvent(
    val allow: Boolean
)
