/*
 * Event pairing a label name with an Int position; equality compares both.
 */
package com.renrorel.german.ui.home.coterie.setting

data class UpdateLabelEvent(val name: String, val position: Int) {
}
