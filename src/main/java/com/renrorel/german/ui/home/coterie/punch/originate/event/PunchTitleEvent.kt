/*
 * Read-only holder of one non-null String; equality is by reference.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchTitleEvent (
    val title: String
)
