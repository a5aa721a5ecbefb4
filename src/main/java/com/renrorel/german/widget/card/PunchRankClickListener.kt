/*
 * Handles a tap on a punch card's rank row by opening PunchRankActivity for the card's space and
 * punch activity. The checks run in order, and each can stop the click: phone binding redirects,
 * an expired membership or a blocked space shows a toast. Only activities with a non-empty
 * partitionId are sent through PermissionsViewModel's view_partition check, and its callback opens
 * the page.
 */
package com.renrorel.german.widget.card

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.common.ext.getActivityFromView
import com.renrorel.german.extension.string
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.punch.PunchRankActivity
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.PunchFeedViewHolder.Companion.detailResponseOf
import com.werb.library.MoreViewHolder

class PunchRankClickListener(
    private val holder: MoreViewHolder<*>,
    private val spaceActivity: SpaceActivity
) : View.OnClickListener {

    /** The punch activity of a punch-note card in the topic feed. */
    constructor(holder: MoreViewHolder<*>, topic: Topic) : this(holder, topic.punchActivity())


    override fun onClick(v: View?) {
        // Casting requires an AppCompatActivity context; a true result means the user was
        // redirected to bind a phone, so the click ends.
        if ((holder.containerView.context as AppCompatActivity).redirectToBindPhoneIfNeeded()) return
        val expired = holder.detailResponseOf()?.me?.expired == true
        if (expired) {
            MyApp.instance.showToast(MyApp.instance.string(R.string.not_pay_watch_limit))
            return
        }

        if (holder.detailResponseOf()?.space?.blocked == true) {
            MyApp.instance.showToast(MyApp.instance.string(R.string.try_after_unblocked))
            return
        }

        if (spaceActivity.partitionId.isNullOrEmpty()) {
            holder.containerView.context.jumpRankPage()
        } else {
            // The permission model comes from the activity found from the view; without one, the
            // rank page opens with no permission check.
            holder.containerView.getActivityFromView()?.also { activity ->
                val permissionModel = ViewModelProviders.of(
                    activity,
                    PermissionsViewModel.PermissionsViewModelFactory()
                ).get(PermissionsViewModel::class.java)

                permissionModel.checkPermission(holder.identifier, spaceActivity.partitionId, Permissions.view_partition.name) {
                    holder.containerView.context.jumpRankPage()
                }
            } ?: run {
                holder.containerView.context.jumpRankPage()
            }
        }
    }

    /**
     * Needs an Activity context because of the cast; holder.identifier and the bound punch
     * activity are passed to the rank page.
     */
    private fun Context.jumpRankPage() {
        PunchRankActivity.start(
            this as Activity,
            holder.identifier,
            spaceActivity
        )
    }
}
