/*
 * Immutable value holding a single boolean check flag, compared by value.
 */
package com.renrorel.german.ui.home.coterie.setting

data class AllowCustomLabelEvent(val check: Boolean)
