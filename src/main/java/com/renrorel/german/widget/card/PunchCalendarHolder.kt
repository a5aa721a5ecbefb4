package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.ui.home.coterie.punch.widget.CanlendarView
import com.renrorel.german.utils.logDebug
import com.werb.library.b.a_2
import com.werb.library.c_2
import java.util.Calendar

class PunchCalendarHolder(containerView: View) : c_2<PunchCalendarResponse>(containerView) {

    @a_2(a = "identifier")
    private var identifier: String = ""

    override fun a(data: PunchCalendarResponse, payloads: List<Any>) {
        // A non-empty payload list is passed to the calendar as a partial-refresh flag.
        logDebug("PunchCalendarViewHolder", "bindData")
        (a(R.id.canlendarView) as CanlendarView).bindData(identifier, data, payloads.isNotEmpty())
        // Each bind creates a fresh Calendar and a new listener, which replaces the previous one.
        val calendar = Calendar.getInstance()
        (a(R.id.canlendarView) as CanlendarView).setOnDatePickedListener(DatePickedListener(calendar))
    }
}
