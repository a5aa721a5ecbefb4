/*
 * Gates a tap on a punch card's calendar row, then opens PunchCalendarActivity for the card's
 * space and punch activity. onClick runs its checks in a fixed order: phone binding, membership
 * expiry, blocked space, and only then the partition permission. Each earlier check can end the
 * click with a redirect or a toast. Activities with an empty partitionId skip the permission step;
 * otherwise PermissionsViewModel decides whether the jump callback runs.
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
import com.renrorel.german.ui.home.coterie.punch.PunchCalendarActivity
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.PunchFeedViewHolder.Companion.detailResponseOf
import com.werb.library.MoreViewHolder

class PunchCalendarClickListener(
    private val holder: MoreViewHolder<*>,
    private val spaceActivity: SpaceActivity
) : View.OnClickListener {

    /** The punch activity of a punch-note card in the topic feed. */
    constructor(holder: MoreViewHolder<*>, topic: Topic) : this(holder, topic.punchActivity())

    override fun onClick(v: View?) {
        // The holder's context must be an AppCompatActivity or this cast throws; a true result
        // means a redirect has started, so the click stops here.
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
            holder.containerView.context.jumpCalendarPage()
        } else {
            // When no activity can be found from the view, the permission step is skipped and the
            // calendar opens directly.
            holder.containerView.getActivityFromView()?.also { activity ->
                val permissionModel = ViewModelProviders.of(
                    activity,
                    PermissionsViewModel.PermissionsViewModelFactory()
                ).get(PermissionsViewModel::class.java)

                permissionModel.checkPermission(holder.identifier, spaceActivity.partitionId, Permissions.view_partition.name) {
                    holder.containerView.context.jumpCalendarPage()
                }
            } ?: run {
                holder.containerView.context.jumpCalendarPage()
            }
        }
    }

    /**
     * The receiver is cast to Activity, so this needs an Activity context; holder.identifier and
     * the bound punch activity become the calendar page's arguments.
     */
    private fun Context.jumpCalendarPage() {
        PunchCalendarActivity.start(
            this as Activity,
            holder.identifier,
            spaceActivity
        )
    }
}
