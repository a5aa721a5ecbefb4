/*
 * Read-only holder of one non-null String and no other state.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchDescriptionEvent (
    val desc: String
)
