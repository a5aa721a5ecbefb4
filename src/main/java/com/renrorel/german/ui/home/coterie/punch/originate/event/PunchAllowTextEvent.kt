/*
 * Immutable holder for one non-null String, set once at construction.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchAllowTextEvent(val allow: String)
