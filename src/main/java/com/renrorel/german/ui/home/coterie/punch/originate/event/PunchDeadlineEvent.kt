/*
 * Wraps one non-null String in a read-only property, with no default.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchDeadlineEvent (
    val deadline: String
)
