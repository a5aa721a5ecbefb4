package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.setVisible
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.widget.glide.GlideLoader
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_edit_goods_info_image)
class GoodsImageViewHolder(containerView: View) : c_2<String>(containerView) {

    @com.werb.library.b.a_2(a = "mainImage")
    lateinit var mainImage: StringBuilder

    override fun a(goodsImage: String, payloads: List<Any>) {
        // A full bind reloads the image; a bind with payloads only refreshes the main-image badge
        // and skips the image request.
        if (payloads.isEmpty()) {
            val imageView = a().findViewById<AppCompatImageView>(ViewIds.ivGoodsImage)
            GlideLoader.requestBuilder(a().context)
                .load(goodsImage + ImageUrlUtils.suffix(imageView))
                .placeholder(R.drawable.picloading)
                .transform(com.bumptech.glide.load.resource.bitmap.g(), com.werb.a.h(4.0f))
                .into(a().findViewById<AppCompatImageView>(ViewIds.ivGoodsImage))

            // The badge shows only when this URL equals the current contents of the shared
            // mainImage builder.
            a().findViewById<AppCompatTextView>(ViewIds.tvMainImage)
                .setVisible(mainImage.toString() == goodsImage)
        } else {
            // 修改状了，设置是否主图
            payloads.filterIsInstance<String>().forEach {
                a().findViewById<AppCompatTextView>(ViewIds.tvMainImage)
                    .setVisible(goodsImage == it)
            }
        }
        b(a())
    }

}
