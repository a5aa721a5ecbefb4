/*
 * Carries one non-null String that only its constructor sets.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchAutoEvent(
    val auto: String
)
