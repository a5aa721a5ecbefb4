/*
 * Event carrying one Boolean check flag, with data-class equality and copy.
 */
package com.renrorel.german.ui.home.coterie.setting

data class UpdateSwitchStatusEvent(val check: Boolean)
