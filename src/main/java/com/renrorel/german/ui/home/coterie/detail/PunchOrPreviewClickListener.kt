/*
 * Handles the punch or preview button on the coterie detail screen. Outside preview mode it turns
 * the topic's check-in time into a day label, then either posts that day back to a calendar screen
 * that opened this one, or, once the cached membership is not expired, fetches the punch activity
 * and opens PunchCalendarActivity on that day. In preview mode it first requires login, then opens
 * the calendar for the topic's creation day or shows the vote dialog.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.punch.DatePickedEvent
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.redirectToLoginIfNeeded
import org.greenrobot.eventbus.EventBus
import com.renrorel.german.ui.home.coterie.detail.formatDayLabel

/**
 * 打卡或预览按钮点击操作
 */
class PunchOrPreviewClickListener(private val activity: CoterieDetailActivity) : View.OnClickListener {
    override fun onClick(v: View) {
        if (!activity.isPreviewMode) {
            if (activity.topic == null) {
                return
            }
            // If the check-in time cannot be turned into a day label, the click is ignored.
            var date = TimeFormatUtils.formatDayLabel(activity.topic!!.checked_in_ts) ?: return
            if (activity.isFromCalendar) {
                // When this screen was opened from the calendar, the day is sent back over
                // EventBus and this screen closes instead of opening another calendar.
                EventBus.getDefault().post(DatePickedEvent(date, 3))
                activity.finish()
                return
            }
            val cls = activity.coterie ?: return
            val identifier = cls.identifier ?: return
            val coterie = SingleCoterieCache.getCoterie(identifier)
            // A cached membership marked expired blocks punching with a toast; a coterie absent
            // from the cache is let through.
            if (coterie != null && coterie.me != null && coterie.me!!.expired) {
                ToastUtils.showToast(MyApp.instance,
                    MyApp.instance.string(R.string.not_pay_watch_limit))
                return
            }
            if (activity.topic == null) {
                return
            }
            // Without an activity_id nothing happens; otherwise the calendar opens only once the
            // activity data has been returned.
            activity.topic?.activity_id?.let {
                activity.getPunchViewModel()
                    .getActivity(identifier = identifier, activityId = it) { calendarSpace ->
                        PunchCalendarActivity.launcher.start(activity, identifier, calendarSpace, date = date)
                    }
            }

            return
        }

        if (redirectToLoginIfNeeded(activity)) {
            return
        }

        // Here the calendar day comes from created_ts, not checked_in_ts.
        if (activity.previewType == "all") {
            if (activity.coterie == null) {
                return
            }
            var identifier = activity.coterie!!.identifier ?: return
            val punchType = activity.topic?.activity_id ?: return
            activity.getPunchViewModel().getActivity(identifier, punchType) { calendarSpace ->
                PunchCalendarActivity.launcher.start(activity, identifier, calendarSpace,
                    date = activity.topic?.let { TimeFormatUtils.formatDayLabel(it.created_ts) })
            }
        } else {
            activity.voteDialog.show(activity.supportFragmentManager, "previewDialog")
        }
    }
}
