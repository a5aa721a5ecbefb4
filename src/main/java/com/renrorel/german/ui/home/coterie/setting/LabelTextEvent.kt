/*
 * Plain holder of one string; not a data class, so two instances never compare equal by content.
 */
package com.renrorel.german.ui.home.coterie.setting

class LabelTextEvent(val string: String)
