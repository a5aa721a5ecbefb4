/*
 * Shows one image from a URL string as a square cell of a three-column grid, sized once at
 * construction with the same formula as ShareImageViewHolder. Each bind loads the string through
 * Glide and shows a GIF marker when it ends in .gif.
 */
package com.renrorel.german.widget.share

import com.renrorel.german.R as ViewIds
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.widget.glide.GlideOptions
import com.werb.library.MoreViewHolder

class ShareUrlViewHolder(view: View) : MoreViewHolder<String>(view) {
    init {
        val context = itemView.context
        // Square cells, three per row
        val width = (screenWidth(context) - dp2px(context, 22f) - dp2px(context, 6f) * 2) / 3
        val layoutParams = containerView.findViewById<FrameLayout>(ViewIds.id.container).layoutParams
        layoutParams.width = width
        layoutParams.height = width
        // Assigning the params back makes the view lay out again at the square size.
        containerView.findViewById<FrameLayout>(ViewIds.id.container).layoutParams = layoutParams
    }

    override fun bindData(data: String, payloads: List<Any>) {
        Glide.with(itemView.context)
                .load(data)
                .apply(GlideOptions.errorOptions)
                .into(containerView.findViewById<AppCompatImageView>(ViewIds.id.image))

        // Both branches write visibility, so a reused cell drops a stale marker.
        if (data.toLowerCase().endsWith(".gif")){
            containerView.findViewById<AppCompatImageView>(ViewIds.id.gif).visibility = View.VISIBLE
        }else{
            containerView.findViewById<AppCompatImageView>(ViewIds.id.gif).visibility = View.GONE
        }
    }
}
