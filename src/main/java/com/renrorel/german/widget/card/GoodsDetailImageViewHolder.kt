/*
 * Loads one image URL into the item view with Glide, center-cropped over a placeholder, and stores
 * the URL under R.id.image_data so the click listener can read it.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.bumptech.glide.load.resource.bitmap.CenterCrop

@LayoutID(R.layout.layout_goods_detail_image_item)
class GoodsDetailImageViewHolder(containerView: View) :
    MoreViewHolder<String>(containerView) {
    override fun bindData(data: String, payloads: List<Any>) {
        containerView.apply {

            // The item view must be an AppCompatImageView, because the cast below throws
            // ClassCastException otherwise.
            GlideLoader.with(context)
                .load(data)
                .placeholder(R.drawable.feed_image_placeholder)
                .transform(CenterCrop())
                .into(this as AppCompatImageView)
            setTag(R.id.image_data, data)
            addOnClickListener(this)
        }
    }
}
