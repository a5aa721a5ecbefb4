/*
 * Carries a picked time string together with an integer operation code.
 */
package com.renrorel.german.ui.home.coterie.punch

data class DatePickedEvent(val time: String, val operation: Int)
