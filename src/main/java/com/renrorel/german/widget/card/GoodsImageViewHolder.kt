/*
 * Shows one goods image thumbnail with a label that marks it as the main image. A full bind loads
 * the URL with Glide and compares it with the shared mainImage builder. A partial bind with String
 * payloads only moves the label and does not reload the image.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.werb.glideman.RoundTransformation

@LayoutID(R.layout.layout_edit_goods_info_image)
class GoodsImageViewHolder(containerView: View) : MoreViewHolder<String>(containerView) {

    /**
     * Filled by MoreAdapter injection under the key "mainImage" and must be set before the first
     * bind; its contents are the main image URL.
     */
    @MoreInject("mainImage")
    lateinit var mainImage: StringBuilder

    override fun bindData(goodsImage: String, payloads: List<Any>) {
        if (payloads.isEmpty()) {
            val imageView = containerView.findViewById<AppCompatImageView>(R.id.ivGoodsImage)
            GlideLoader.requestBuilder(containerView.context)
                .load(goodsImage + ImageUrlUtils.ossResizeSuffixForView(imageView))
                .placeholder(R.drawable.picloading)
                .transform(CenterCrop(), RoundTransformation(4.0f))
                .into(containerView.findViewById<AppCompatImageView>(R.id.ivGoodsImage))

            containerView.findViewById<AppCompatTextView>(R.id.tvMainImage)
                .setVisible(mainImage.toString() == goodsImage)
        } else {
            // 修改状了，设置是否主图
            payloads.filterIsInstance<String>().forEach {
                containerView.findViewById<AppCompatTextView>(R.id.tvMainImage)
                    .setVisible(goodsImage == it)
            }
        }
        addOnClickListener(containerView)
    }

}
