/*
 * Draws one cell of the sub-space grid: a fixed-size tile showing a partition's image, name and
 * mute badge, an empty placeholder, or a see-all tile. Its size is computed once per holder from
 * the screen width so that three tiles and their gaps fill a row. bindData first handles empty
 * cells by clearing everything a recycled holder could still show, then sets the image,
 * backgrounds and click handling for real partitions. A tap on the see-all tile opens the area
 * list; any other tap goes through a permission check in PermissionsViewModel before the partition
 * feed opens.
 */
package com.renrorel.german.widget.childspace

import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.Group
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.bumptech.glide.load.Transformation
import com.renrorel.german.R
import com.renrorel.german.base.ui.activity.BaseActivity
import com.renrorel.german.common.ext.getActivityFromView
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.dp2pxFloat as dpToPxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.extension.isVisibility as setGroupVisible
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.showHidePartitionDialog
import com.renrorel.german.model.Partition
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.vo.ChildSpaceItem
import com.renrorel.german.ui.home.coterie.area.feed.AreaFeedActivity
import com.renrorel.german.ui.home.coterie.area.list.AreaListActivity
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.werb.glideman.BlurTransformation

@LayoutID(R.layout.layout_view_child_space_item)
class ChildSpaceItemHolder(containerView: View) : MoreViewHolder<ChildSpaceItem>(containerView) {

    private val context = containerView.context

    /**
     * Filled from the map the parent holder passes when it registers this class; used for the area
     * list, the permission check and the feed.
     */
    @MoreInject("identifier")
    var identifier: String = ""
        private set

    /**
     * Screen width less 32dp of margins; three 8dp gaps are then removed and the rest is split
     * three ways. On a 1080px screen at density 3: 1080 - 96 = 984, 984 - 72 = 912, 912 / 3 =
     * 304px.
     */
    private val availableWidth = screenWidth(context) - dp2px(context, 32f)
    private var itemWidth =
        ((availableWidth - dp2px(context, 8f) * 3) / 3)

    /**
     * Sizes the layout params present at construction, so every tile has its size before any bind.
     */
    init {
        val itemParams = containerView.layoutParams
        itemParams.width = itemWidth
        // Keeps a 106:72 aspect, so a 304px width gives 304 * 72 / 106 = 206px.
        itemParams.height = (itemWidth * 72f / 106f).toInt()
        Log.d("childspace", "itemParams.width ${itemParams.width} ${itemParams.height}")
    }

    override fun bindData(data: ChildSpaceItem, payloads: List<Any>) {
        // Holders are recycled, so an empty cell must clear the text, image, background, click
        // listener and groups that a previous partition left behind.
        if (data.isEmpty) {
            val childSpaceTitleTV =
                itemView.findViewById<EmojiAppCompatTextView>(R.id.childSpaceTitleTV)
            childSpaceTitleTV.text = ""
            val childSpaceIconIv =
                itemView.findViewById<AppCompatImageView>(R.id.childSpaceIconIv)
            childSpaceIconIv.setImageResource(0)
            val childSpaceBG =
                itemView.findViewById<View>(R.id.childSpaceBG)
            childSpaceBG.background = null
            itemView.setOnClickListener(null)
            childSpaceTitleTV.setVisible(false)
            itemView.findViewById<Group>(R.id.seeAllGroup).setVisible(false)
            itemView.findViewById<Group>(R.id.mute).setGroupVisible(false)
            return
        }
        // A non-empty item with no partition is not bound and keeps whatever it showed before.
        val item = data.partition ?: return
        // The resize suffix is built from the tile width set in init.
        val url = item.avatar.url + ImageUrlUtils.ossResizeSuffix(itemView.layoutParams.width)


        val childSpaceTitleTV =
            itemView.findViewById<EmojiAppCompatTextView>(R.id.childSpaceTitleTV)
        childSpaceTitleTV.text = item.name

        val muteCover = itemView.findViewById<View>(R.id.muteCover)
        // Rounded 5dp cover tinted with translucent black, rebuilt on each bind.
        muteCover.background = context.createGradientDrawable(dpToPxFloat(5f), color(R.color.color_000000_30))

        // The mute group is shown only when the partition's hide field is 1; tapping its icon
        // opens the hide-partition dialog, which needs the context to be an AppCompatActivity.
        itemView.findViewById<Group>(R.id.mute).setVisible(item.hide == 1)
        itemView.findViewById<AppCompatImageView>(R.id.muteIcon)
            .setOnClickListener { (context as AppCompatActivity).showHidePartitionDialog() }

        val request = GlideLoader.with(context).load(url)
            .placeholder(R.drawable.child_space_item_default_bg)
        // For the see-all tile the image is requested at 10x10 and a BlurTransformation is added
        // to the request.
        if (data.seeAll) {
            request.override(10, 10)
            request.transform(BlurTransformation(context, 8f))
        }
        request.transform(
            *arrayOf<Transformation<Bitmap>>(
                ColorOverlayTransformation(5f, 1f, color(R.color.color_000000_0a))
            )
        ).into(
            itemView.findViewById<AppCompatImageView>(R.id.childSpaceIconIv)
        )
        val bg = GradientDrawable().apply {
            val r = dp2pxFloat(context, 5f)
            // Radii are x,y pairs for the top-left, top-right, bottom-right and bottom-left
            // corners, so only the two bottom corners are rounded by 5dp.
            cornerRadii = floatArrayOf(0f, 0f, 0f, 0f, r, r, r, r)
            orientation = GradientDrawable.Orientation.TOP_BOTTOM
            colors = intArrayOf(
                color(R.color.black_text_0),
                color(R.color.black_text_40)
            )
        }
        itemView.findViewById<View>(R.id.childSpaceBG).background = bg

        // The partition is non-null in this listener because bindData returned earlier when it was
        // null.
        itemView.setOnClickListener {
            itemView.getActivityFromView()?.let { activity ->
                if (data.seeAll) {
                    AreaListActivity.launch(activity as BaseActivity, identifier)
                } else {
                    openFeedWithPermission(activity, data.partition!!)
                }
            }
        }
        // A see-all tile hides the partition name and shows the see-all group instead.
        childSpaceTitleTV.setVisible(!data.seeAll)
        itemView.findViewById<Group>(R.id.seeAllGroup).setVisible(data.seeAll)
    }

    /**
     * The ViewModel is scoped to the activity through ViewModelProviders, so cells in one activity
     * share one instance. The feed is launched only from the callback given to requirePermission,
     * for view_partition on this partition.
     */
    private fun openFeedWithPermission(activity: AppCompatActivity,partition: Partition) {
        val permissionsViewModel = ViewModelProviders.of(
            activity,
            PermissionsViewModel.PermissionsViewModelFactory()
        ).get(PermissionsViewModel::class.java)
        permissionsViewModel.requirePermission(
            identifier,
            partition.id,
            Permissions.view_partition.name
        ) {
            AreaFeedActivity.launch(
                activity,
                identifier,
                partition
            )
        }
    }

}
