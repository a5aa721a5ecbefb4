/*
 * Turns a date picked on the CanlendarView into a DatePickedEvent on the default EventBus,
 * carrying the date formatted by formatDateYmd and the picker's operation code.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.ui.home.coterie.punch.DatePickedEvent
import com.renrorel.german.ui.home.coterie.punch.widget.CanlendarView
import com.renrorel.german.extension.TimeFormatUtils
import org.greenrobot.eventbus.EventBus
import java.util.Calendar
import java.util.Date

class DatePickedListener(private val calendar: Calendar) : CanlendarView.OnDatePickedListener {
    override fun onDatePicked(year: Int, month: Int, day: Int, operation: Int) {
        // The month is shifted down by one because Calendar months start at zero, so a picked
        // month of 3 is stored as index 2, which is March.
        calendar[year, month - 1] = day
        EventBus.getDefault().post(DatePickedEvent(TimeFormatUtils.formatDateYmd(Date(calendar.timeInMillis)), operation))
    }
}
