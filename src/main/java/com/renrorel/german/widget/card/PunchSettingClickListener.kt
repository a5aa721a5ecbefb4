/*
 * Handles a tap on a punch card's setting row by opening PunchSettingActivity for the card's space
 * and punch activity. onClick first checks phone binding and membership expiry; either can end the
 * click with a redirect or a toast. An empty partitionId opens the page at once. Otherwise
 * PermissionsViewModel checks view_partition and opens the page through its callback.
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
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.card.PunchFeedViewHolder.Companion.detailResponseOf
import com.werb.library.MoreViewHolder

class PunchSettingClickListener(
    private val holder: MoreViewHolder<*>,
    private val spaceActivity: SpaceActivity
) : View.OnClickListener {

    /** The punch activity of a punch-note card in the topic feed. */
    constructor(holder: MoreViewHolder<*>, topic: Topic) : this(holder, topic.punchActivity())


    override fun onClick(v: View?) {
        // The cast needs an AppCompatActivity context; a true result means a phone-binding
        // redirect began, so the click ends.
        if ((holder.containerView.context as AppCompatActivity).redirectToBindPhoneIfNeeded()) return
        val expired = holder.detailResponseOf()?.me?.expired == true
        if (expired) {
            MyApp.instance.showToast(MyApp.instance.string(R.string.not_pay_watch_limit))
            return
        }

        // Only expiry is checked before this point; the space's blocked flag plays no part in this
        // listener.
        if (spaceActivity.partitionId.isNullOrEmpty()) {
            holder.containerView.context.jumpSettingPage()
        } else {
            // If no activity can be found from the view, the setting page opens directly and no
            // permission is checked.
            holder.containerView.getActivityFromView()?.also { activity ->
                val permissionModel = ViewModelProviders.of(
                    activity,
                    PermissionsViewModel.PermissionsViewModelFactory()
                ).get(PermissionsViewModel::class.java)

                permissionModel.checkPermission(holder.identifier, spaceActivity.partitionId, Permissions.view_partition.name) {
                    holder.containerView.context.jumpSettingPage()
                }
            } ?: run {
                holder.containerView.context.jumpSettingPage()
            }
        }
    }

    /**
     * The receiver must be an Activity for the cast; holder.identifier and the bound punch
     * activity go to the setting page.
     */
    private fun Context.jumpSettingPage() {
        PunchSettingActivity.start(this as Activity, holder.identifier, spaceActivity)
    }
}
