/*
 * Immutable value holding one boolean check flag, with data-class equality and copy.
 */
package com.renrorel.german.ui.home.coterie.setting

data class AllowPinnedLabelEvent(val check: Boolean)
