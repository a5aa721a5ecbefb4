/*
 * Binds a PunchCalendarResponse to the CanlendarView and then attaches a DatePickedListener, so
 * that each picked date is posted on the EventBus.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.ui.home.coterie.punch.widget.CanlendarView
import com.renrorel.german.utils.logDebug
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder
import java.util.Calendar

class PunchCalendarHolder(containerView: View) : MoreViewHolder<PunchCalendarResponse>(containerView) {

    /**
     * Set through MoreInject under the key "identifier", and stays an empty string unless a value
     * is injected.
     */
    @MoreInject("identifier")
    private var identifier: String = ""

    override fun bindData(data: PunchCalendarResponse, payloads: List<Any>) {
        // A non-empty payloads list is passed as the third argument, which lets the view tell a
        // partial rebind from a full one.
        logDebug("PunchCalendarViewHolder", "bindData")
        (a(R.id.canlendarView) as CanlendarView).bindData(identifier, data, payloads.isNotEmpty())
        // A new Calendar set to the current time is created on each bind, and each pick overwrites
        // its date.
        val calendar = Calendar.getInstance()
        (a(R.id.canlendarView) as CanlendarView).setOnDatePickedListener(DatePickedListener(calendar))
    }
}
