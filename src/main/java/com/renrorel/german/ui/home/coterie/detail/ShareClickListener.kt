/*
 * Handles the share row and like count on the topic detail screen. WeChat session and timeline
 * clicks register ShareSessionAction or ShareTimelineAction as the activity's share listener. The
 * tota button opens a ToTaDialog for the current topic, and the like count opens
 * LikePeopleActivity.
 */
package com.renrorel.german.ui.home.coterie.detail

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.ui.home.coterie.feed.LikePeopleActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.hideSoftInput
import com.renrorel.german.widget.dialog.ToTaDialog
import com.werb.library.action.MoreClickListener

class ShareClickListener(val activity: CoterieDetailActivity) : MoreClickListener() {
    override fun onItemClick(view: View, position: Int) {
        // Only tota and like-count clicks go through the keyboard and preview checks; here any
        // preview mode, whatever its previewType, shows the vote dialog.
        if (view.id == R.id.llTota || view.id == R.id.tvLikeCount) {
            if (activity.hideSoftInput()) {
                return
            }

            if (activity.isPreviewMode) {
                val fragmentManager = activity.supportFragmentManager
                activity.voteDialog.show(fragmentManager, "previewDialog")
                return
            }
        }

        // The blocked check applies to every view id, so a blocked coterie stops the share, tota
        // and like-count actions alike.
        activity.coterie?.let {coterie ->
            if (coterie.blocked) {
                ToastUtils.show(activity, activity.getStringRes(R.string.try_after_unblocked))
                return
            }
        }

        when (view.id) {
            R.id.llWx -> activity.setShareListener(ShareSessionAction(this))
            R.id.llPyq -> activity.setShareListener(ShareTimelineAction(this))
            R.id.llTota -> {
                // Returns when the keyboard was showing (it is hidden now), and no dialog opens in that case.
                if (activity.hideSoftInput()) {
                    return
                }

                activity.topic?.let {
                    activity.supportFragmentManager.let { fragmentManager ->
                        val dialog = ToTaDialog.create()
                        // Falls back to an empty string when the coterie or its identifier is
                        // missing.
                        dialog.targetId = activity.coterie?.identifier ?: ""
                        dialog.topic = it
                        dialog.show(fragmentManager, "dialog")
                    }
                }
            }
            R.id.tvLikeCount ->
                LikePeopleActivity.start(activity, activity.topic!!, activity.identifier)
        }
    }
}
