/*
 * Immutable value carrying one label name, with data-class equality and copy.
 */
package com.renrorel.german.ui.home.coterie.setting

data class AddLabelEvent(val name: String)
