/*
 * Handles a date picked in the editor: it passes the date to the activity, then either checks the
 * date through a subject-flag request or applies it directly, and updates two text views. With an
 * activity id, the request's success goes to PunchDateSuccessConsumer and its failure to
 * FlagErrorConsumer. Both receive this listener so they can reach the activity, and the
 * subscription is bound to the activity's lifecycle.
 */
package com.renrorel.german.ui.editor

import android.view.View

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils.formatDateYmd
import com.renrorel.german.extension.TimeFormatUtils.formatYmdDash
import com.renrorel.german.extension.string
import com.renrorel.german.network.autoDispose as bindToActivityLifeCycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.PunchReq
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.widget.picker.listener.DatePickListener

import java.util.Date

class DateSelectListener(mActivity: NewEditorActivity, val model: TypeEditorExtModel?):DatePickListener {
    override fun onDateSelected(date: Date, v: View) {
        NewEditorActivity.handleDateChange(activity, date)
        model?.let {
                // With an activity id, the subject flag for the date is fetched first
                if (it.activityId.isNotEmpty()) {
                    // The coterie identifier is read with !!, so a missing coterie value throws
                    // here before any request is sent.
                    PunchReq.getSubjectFlag(activity.viewModel().coterieData()?.value?.identifier!!, it.activityId, date.formatDateYmd())
                        .compose(defaultTransformer())
                        .compose(handleResponse(
                            activity.viewModel().coterieData()?.value?.identifier!!))
                        .subscribe(PunchDateSuccessConsumer(it, this@DateSelectListener, date),
                            FlagErrorConsumer(it, this@DateSelectListener, date))
                        .bindToActivityLifeCycle(activity)
                } else {
                    // Without an activity id there is nothing to check, so the date is applied at
                    // once.
                    NewEditorActivity.applyPunchDate(activity, date, it)
                }
            }

        // Compares formatted strings. Only a date that formats the same as today's time labels the
        // button as publish, and any past or future date labels it as save.
        if (date.formatDateYmd() == System.currentTimeMillis().formatYmdDash()) {
            activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.publish)
        } else {
            activity.findViewById<AppCompatTextView>(R.id.publish).text = activity.string(R.string.photo_save)
        }
        activity.findViewById<AppCompatTextView>(R.id.tvPunchThemeDate).text = date.formatDateYmd()
    }

    /**
     * Exposed so the consumers can reach the activity through listener.activity.
     */
    val activity = mActivity
}
