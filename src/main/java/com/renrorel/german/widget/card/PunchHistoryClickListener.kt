/*
 * Handles a tap on a punch card's history row by opening PunchHistoryThemeActivity with the card's
 * space and punch activity. onClick first checks phone binding, then membership expiry, then
 * whether the space is blocked; each failing check ends the click with a redirect or a toast.
 * Activities with an empty partitionId go straight to the page. Others go through the
 * view_partition permission check in PermissionsViewModel, whose callback performs the jump.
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
import com.renrorel.german.ui.home.coterie.punch.PunchHistoryThemeActivity
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.PunchFeedViewHolder.Companion.detailResponseOf
import com.werb.library.MoreViewHolder

class PunchHistoryClickListener(
    private val holder: MoreViewHolder<*>,
    private val spaceActivity: SpaceActivity
) : View.OnClickListener {

    /** The punch activity of a punch-note card in the topic feed. */
    constructor(holder: MoreViewHolder<*>, topic: Topic) : this(holder, topic.punchActivity())
    override fun onClick(v: View?) {
        // The cast needs an AppCompatActivity context; a true result means a redirect to phone
        // binding started and nothing else happens.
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
            holder.containerView.context.jumpHistoryPage()
        } else {
            // The ViewModel is scoped to the activity found from the view; if none is found, the
            // history page opens without a permission check.
            holder.containerView.getActivityFromView()?.also { activity ->
                val permissionModel = ViewModelProviders.of(
                    activity,
                    PermissionsViewModel.PermissionsViewModelFactory()
                ).get(PermissionsViewModel::class.java)

                permissionModel.checkPermission(holder.identifier, spaceActivity.partitionId, Permissions.view_partition.name) {
                    holder.containerView.context.jumpHistoryPage()
                }
            } ?: run {
                holder.containerView.context.jumpHistoryPage()
            }
        }
    }

    /**
     * The receiver must be an Activity or the cast throws; the page receives holder.identifier and
     * the bound punch activity.
     */
    private fun Context.jumpHistoryPage() {
        PunchHistoryThemeActivity.start(
            this as Activity,
            holder.identifier,
            spaceActivity
        )
    }
}
