/*
 * Data class, so two instances with equal identifier and date compare equal.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

data class PunchSubjectUpdateEvent(
    val identifier: String,
    val date: String
)
