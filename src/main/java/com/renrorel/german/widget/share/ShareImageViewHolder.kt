/*
 * Shows one thumbnail in a three-column grid of shared images. The cell is made square once, when
 * the holder is created. Each bind loads the image path with Glide, adds a count overlay when the
 * total passes nine, and shows a GIF marker for .gif paths.
 */
package com.renrorel.german.widget.share

import com.renrorel.german.R as ViewIds
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.bumptech.glide.Glide
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.library.MoreViewHolder

class ShareImageViewHolder(view: View) : MoreViewHolder<ShareImageInfo>(view) {

    /**
     * The width is the screen width less 22 dp and two 6 dp gaps, split three ways with integer
     * division: if those come to 66 and 18 px on a 1080 px screen, (1080 - 66 - 36) / 3 = 326 px.
     */
    init {
        val context = itemView.context
        // Square cells, three per row
        val width = (screenWidth(context) - dp2px(context, 22f) - dp2px(context, 6f) * 2) / 3
        val layoutParams = containerView.findViewById<RelativeLayout>(ViewIds.id.container).layoutParams
        layoutParams.width = width
        layoutParams.height = width
        // Assigning the params back makes the view request a new layout with the new size.
        containerView.findViewById<RelativeLayout>(ViewIds.id.container).layoutParams = layoutParams
    }

    override fun bindData(data: ShareImageInfo, payloads: List<Any>) {
        Glide.with(itemView.context)
                .load(data.path)
                .apply(GlideOptions.errorOptions)
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.id.image))

        // A count of 10 or more shows the cover and the full total, e.g. 12; 9 or fewer hides
        // both, which also clears them from a recycled cell.
        if (data.count > 9) {
            if (containerView.findViewById<View>(ViewIds.id.cover).visibility != View.VISIBLE) {
                containerView.findViewById<View>(ViewIds.id.cover).visibility = View.VISIBLE
            }
            if (containerView.findViewById<LinearLayout>(ViewIds.id.more_info).visibility != View.VISIBLE) {
                containerView.findViewById<LinearLayout>(ViewIds.id.more_info).visibility = View.VISIBLE
            }
            containerView.findViewById<EmojiAppCompatTextView>(ViewIds.id.imageCount).text = data.count.toString()
        } else {
            if (containerView.findViewById<View>(ViewIds.id.cover).visibility != View.GONE) {
                containerView.findViewById<View>(ViewIds.id.cover).visibility = View.GONE
            }
            if (containerView.findViewById<LinearLayout>(ViewIds.id.more_info).visibility != View.GONE) {
                containerView.findViewById<LinearLayout>(ViewIds.id.more_info).visibility = View.GONE
            }
        }

        // Lower-casing first lets .GIF match too; setting both states stops a recycled cell from
        // keeping a stale marker.
        if (data.path.toLowerCase().endsWith(".gif")){
            containerView.findViewById<AppCompatImageView>(ViewIds.id.gif).visibility = View.VISIBLE
        }else{
            containerView.findViewById<AppCompatImageView>(ViewIds.id.gif).visibility = View.GONE
        }

    }
}
