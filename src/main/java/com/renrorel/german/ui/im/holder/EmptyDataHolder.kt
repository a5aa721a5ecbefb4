package com.renrorel.german.ui.im.holder

import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.Res.ViewIds
import com.renrorel.german.extension.getMipmapDrawable
import com.renrorel.german.extension.getString2
import com.werb.library.c_2
import com.werb.library.d.a_2

/**
 * Binds the layout_page_empty layout to this holder.
 */
@a_2(a = R.layout.layout_page_empty)
class EmptyDataHolder(itemView: View) : c_2<EmptyData>(itemView) {

    private val context = itemView.context
    private val viewCache = hashMapOf<Int, View?>()

    /**
     * The icon is resized only when both sizes are positive; otherwise the layout's size stays.
     */
    override fun a(data: EmptyData, payloads: List<Any>) {
        if (data.iconWidth > 0 && data.iconHeight > 0) {
            (findChildView(ViewIds.ivEmptyIcon) as AppCompatImageView).apply {
                // Before the view is attached, layoutParams can be null, and then no resize
                // happens.
                layoutParams?.apply {
                    width = data.iconWidth
                    height = data.iconHeight
                }
            }
        }
        (findChildView(ViewIds.ivEmptyIcon) as AppCompatImageView).background =
                getMipmapDrawable(context, data.icon)

        (findChildView(ViewIds.tvEmptyText) as AppCompatTextView).text = getString2(data.text)
    }

    /**
     * Caches child lookups per holder; a null result is not kept, so a missing id is looked up
     * again each time.
     */
    private fun findChildView(viewId: Int): View? {
        return viewCache[viewId] ?: run {
            itemView.findViewById<View>(viewId).apply {
                viewCache[viewId] = this
            }
        }
    }
}
