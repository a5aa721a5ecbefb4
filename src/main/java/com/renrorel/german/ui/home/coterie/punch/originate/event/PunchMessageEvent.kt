/*
 * Carries a single non-null String; the class adds no behaviour.
 */
package com.renrorel.german.ui.home.coterie.punch.originate.event

class PunchMessageEvent (
    val msg: String
)
