/*
 * Event carrying an amount as a raw String; equality compares that string.
 */
package com.renrorel.german.ui.home.coterie.setting

data class UpdateAmountEvent(val amount: String) {
}
