/*
 * Reacts to a user picking a post area on a feed card. Expired members are stopped with a toast.
 * Members of a non-preview topic go through a view_partition permission check before the area feed
 * opens, and everyone else is routed to login or a join-space prompt. Expiry is read from the
 * holder's coterie detail, while membership is read from SingleCoterieCache for the holder's
 * identifier, so the two sources can disagree.
 */
package com.renrorel.german.widget.card

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string as resString
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.Topic
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.ui.home.coterie.label.PartitionCallback
import com.renrorel.german.utils.redirectToLoginIfNeeded
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.ContentSerializable

/**
 * 帖子区域 点击
 */
class PartitionSelectCallback internal constructor(
    internal val holder: CoterieFeedViewHolder,
    internal val contentSerializable: ContentSerializable,
    internal val topic: Topic
) : PartitionCallback {

    override fun onPartition(area: Partition?) {
        // A null area means nothing was chosen, and the tap is ignored.
        area ?: return
        val coterieDetail = holder.getCoterieDetail()
        if (coterieDetail != null) {
            // Only an explicit expired == true stops here; a missing detail or member lets the
            // flow continue.
            if (coterieDetail.me?.expired == true ) {
                holder.getContext().showToast(
                    holder.getContext().resString(R.string.try_after_renew_pay)
                )
                return
            }
        }

        // Preview topics skip the member path and fall through to login or join.
        if (!topic.preview) {
            val cacheCoterie = SingleCoterieCache.instance.getCoterie(holder.getIdentifier())
            if (cacheCoterie?.me != null) {
                (holder.getContext() as? FragmentActivity)?.let { activity ->
                    val permissionsViewModel =
                        ViewModelProviders.of(
                            activity,
                            PermissionsViewModel.PermissionsViewModelFactory()
                        ).get(
                            PermissionsViewModel::class.java
                        )

                    // AreaFeedActivity starts only inside the callback given to
                    // getPermissionByName, which checks the view_partition permission for this
                    // area id.
                    permissionsViewModel.getPermissionByName(
                        holder.getIdentifier(), area.id,
                        Permissions.view_partition.name
                    ) {
                        AreaFeedActivity.start(activity, holder.getIdentifier(), area)
                    }
                }
                // Members always return here, even when the context is not a FragmentActivity and
                // nothing opens.
                return
            }
        }

        // Not a member of the space (or preview): ask to log in first, then offer to join
        if (redirectToLoginIfNeeded(holder.getContext() as AppCompatActivity)) {
            return
        }
        holder.getContext().showJoinSpaceDialog(holder.getIdentifier())
    }
}
