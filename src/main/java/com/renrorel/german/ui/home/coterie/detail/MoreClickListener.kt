/*
 * Routes clicks on the more button and topic header of the coterie detail screen. In preview mode
 * with a previewType other than "all", both show the activity's vote dialog instead. Otherwise the
 * more button opens the topic's more menu, and the header starts the check-in chain: getActivity
 * calls back CheckInActivityAction, which fetches the subject and then calls SubjectSelectAction.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.extension.topicMore as showTopicMore
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoftInput
import com.werb.library.action.MoreClickListener

class MoreClickListener(val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {

        when (view.id) {
            R.id.moreLayout -> {
                // Here the keyboard is hidden only on the preview path; a normal more click goes
                // straight to the menu.
                if (activity.isPreviewMode && activity.previewType != "all") {
                    if (activity.hideSoftInput()) {
                        return
                    }
                    val fragmentManager = activity.supportFragmentManager
                    activity.voteDialog.show(fragmentManager, "previewDialog")
                    return
                }

                activity.topic?.let {
                    // A null coterie makes the elvis return exit onItemClick, and a null topic
                    // skips the menu too.
                    activity.showTopicMore(it, activity.coterie ?: return)
                }
            }
            R.id.topicHeaderTopic -> {
                if (activity.hideSoftInput()) return
                // This runs before the preview test, so an expired membership shows the toast even
                // in preview mode; a missing cache entry or missing me skips the check.
                CoterieDetailCache.getCoterie(activity.topicId)?.me?.let {
                    if (it.expired) {
                        ToastUtils.show(MyApp.instance, MyApp.instance.getStringRes(R.string.not_pay_watch_limit))
                        return
                    }
                }
                if (activity.isPreviewMode && activity.previewType != "all") {
                    val fragmentManager = activity.supportFragmentManager
                    activity.voteDialog.show(fragmentManager, "previewDialog")
                    return
                }

                // Runs only when activity_id, check_in_subject_id and the coterie identifier are
                // all non-null; otherwise the click does nothing.
                activity.topic?.activity_id?.let { activityId ->
                    activity.topic?.check_in_subject_id?.let { checkInSubjectId ->
                        activity.coterie?.identifier?.let { coteirId ->
                            activity.getPunchViewModel().getActivity(coteirId,
                                activityId, callback = CheckInActivityAction(
                                    this,
                                    activityId,
                                    checkInSubjectId
                                ))
                        }
                    }
                }
            }
        }
    }
}
