/*
 * Sends a report through the activity's view models, picking the topic or the space endpoint by
 * which id is present.
 */
package com.renrorel.german.widget.dialog

import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.network.viewmodel.CoterieViewModel
import com.renrorel.german.network.viewmodel.TopicViewModel
import com.renrorel.german.utils.ToastUtils

/**
 * 举报：reason codes 10 to 60 stand for the report menu's reasons 1 to 6.
 */
object ReportDialogs {

    /**
     * Reports the topic [targetId]; without a topic, reports the space [sourceId]. A toast confirms once the
     * report went through.
     */
    fun submitReport(activity: FragmentActivity, type: Int, targetId: String?, sourceId: String?) {
        // One confirmation lambda serves both endpoints, and it runs only when the view model
        // calls it.
        val done = { ToastUtils.show(activity.string(R.string.report_succeed)) }
        // A non-null topic id wins even when a space id is also given. With both ids null, nothing
        // is sent and no toast appears.
        if (targetId != null) {
            ViewModelProvider(activity).get(TopicViewModel::class.java).reportTopic(targetId, type, done)
        } else if (sourceId != null) {
            ViewModelProvider(activity).get(CoterieViewModel::class.java).reportCoterie(sourceId, type, done)
        }
    }
}
