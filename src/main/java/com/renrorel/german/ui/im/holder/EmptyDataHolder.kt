/*
 * Binds an EmptyData to the empty-page row. It may resize the icon, sets the icon drawable as the
 * image view's background, and sets the text from a string resource. Child views are kept in a
 * per-holder map after the first lookup, so rebinding a recycled holder skips findViewById.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_page_empty)
class EmptyDataHolder(itemView: View) : MoreViewHolder<EmptyData>(itemView) {

    private val context = itemView.context
    private val viewCache = hashMapOf<Int, View?>()

    override fun bindData(data: EmptyData, payloads: List<Any>) {
        // Both sizes must be positive. If either is zero, the icon keeps whatever size it already
        // had, including a size set by an earlier bind of this holder.
        if (data.iconWidth > 0 && data.iconHeight > 0) {
            (findChildView(ViewIds.ivEmptyIcon) as AppCompatImageView).apply {
                layoutParams?.apply {
                    width = data.iconWidth
                    height = data.iconHeight
                }
            }
        }
        (findChildView(ViewIds.ivEmptyIcon) as AppCompatImageView).background =
                context.getMipmapDrawable(data.icon)

        (findChildView(ViewIds.tvEmptyText) as AppCompatTextView).text = string(data.text)
    }

    /**
     * A missing view is stored as null, which the elvis treats as a miss, so it is searched for
     * again on the next call.
     */
    private fun findChildView(viewId: Int): View? {
        return viewCache[viewId] ?: run {
            itemView.findViewById<View>(viewId).apply {
                viewCache[viewId] = this
            }
        }
    }
}
