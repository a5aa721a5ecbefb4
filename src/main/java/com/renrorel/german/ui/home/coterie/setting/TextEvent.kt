/*
 * Plain holder of one string; not a data class, so equality is by reference.
 */
package com.renrorel.german.ui.home.coterie.setting

class TextEvent(val string: String)
