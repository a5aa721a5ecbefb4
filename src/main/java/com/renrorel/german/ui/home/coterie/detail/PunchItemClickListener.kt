/*
 * Routes clicks on a punch topic card to its sub-screens. It runs login, preview and blocked
 * guards and requires the clicked view's tag to be a TopicActivity. It then checks that the cached
 * member has not expired, asks the punch view model for the activity by id, and in the callback
 * starts the screen that matches the clicked view's id.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.model.TopicActivity
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.german.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showToast as toast
import com.werb.library.action.MoreClickListener

class PunchItemClickListener(private val activity: CoterieDetailActivity): MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // The superclass handler runs before any guard, so it is called even when the click is
        // then refused.
        super.onItemClick(view, position)
        if (redirectToLoginIfNeeded(activity)) return
        if (activity.isPreviewMode()) {
            activity.previewDialog.show(activity.supportFragmentManager, "previewDialog")
            return
        }
        if (activity.coterie?.blocked == true) {
            activity.toast(activity.string(R.string.try_after_unblocked))
            return
        }
        val topicActivity = view.tag
        // A view whose tag is not a TopicActivity, including a null tag, ends the click here.
        if (topicActivity !is TopicActivity) return
        // Each entry is blocked while the current member's access has expired
        when (view.id) {
            // A view id that matches none of these branches falls through, and the click does
            // nothing.
            R.id.punch_topic_layout -> {

                // apply is inline, so the return inside it leaves onItemClick itself and no fetch
                // starts. If the coterie or its member is not cached, the check is skipped and the
                // fetch goes ahead.
                SingleCoterieCache.getCoterie(activity.identifier)?.me?.apply {
                    if (expired) {
                        MyApp.instance.toast(MyApp.instance.string(R.string.not_pay_watch_limit))
                        return
                    }
                }

                // The screen is started only from the callback, with the value that getActivity
                // passes in for the tag's id.
                activity.getPunchViewModel().getActivity(activity.identifier, topicActivity.id) {
                    PunchHistoryThemeActivity.start(activity, activity.identifier, it)
                }

            }
            R.id.punch_calendar_layout -> {

                SingleCoterieCache.getCoterie(activity.identifier)?.me?.apply {
                    if (expired) {
                        MyApp.instance.toast(MyApp.instance.string(R.string.not_pay_watch_limit))
                        return
                    }
                }
                activity.getPunchViewModel().getActivity(activity.identifier, topicActivity.id) {
                    PunchCalendarActivity.PunchCalendarLauncher.start(activity, activity.identifier, it)
                }
            }
            R.id.punch_rank_layout -> {

                SingleCoterieCache.getCoterie(activity.identifier)?.me?.apply {
                    if (expired) {
                        MyApp.instance.toast(MyApp.instance.string(R.string.not_pay_watch_limit))
                        return
                    }
                }
                activity.getPunchViewModel().getActivity(activity.identifier, topicActivity.id) {
                    PunchRankActivity.start(activity, activity.identifier, it)
                }
            }
            // The settings layout and punch2TopicContain both open the settings screen.
            R.id.punch_setting_layout,
            R.id.punch2TopicContain -> {

                SingleCoterieCache.getCoterie(activity.identifier)?.me?.apply {
                    if (expired) {
                        MyApp.instance.toast(MyApp.instance.string(R.string.not_pay_watch_limit))
                        return
                    }
                }
                activity.getPunchViewModel().getActivity(activity.identifier, topicActivity.id) {
                    PunchSettingActivity.start(activity, activity.identifier, it)
                }
            }
        }
    }
}
