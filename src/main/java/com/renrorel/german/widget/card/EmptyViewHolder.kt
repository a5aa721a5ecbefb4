/*
 * Fills an empty-state card from an Empty model, or shows a fixed no-network state instead. When
 * AutoPlayConfig.isConnected() is true, the model's image and text are shown, and the optional sub
 * text and operation button appear only when their values are non-null. When it is false, the
 * network image and message are shown and both optional views are hidden. A non-zero height from
 * the model then overrides the card's layout height in either case.
 */
package com.renrorel.german.widget.card

import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.Empty
import com.renrorel.german.utils.AutoPlayConfig
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.widget_view_empty.*
import com.werb.library.link.LayoutID

@LayoutID(R.layout.widget_view_empty)
class EmptyViewHolder(containerView: View) : MoreViewHolder<Empty>(containerView) {

    override fun bindData(data: Empty, payloads: List<Any>) {
        if (AutoPlayConfig.isConnected()) {
            empty.setBackgroundResource(data.imgID)
            desc.text = data.emptyText
            // Each optional view is shown or hidden on every bind, so a recycled holder never
            // keeps a view that was visible for an earlier item.
            data.subText?.let {
                tvEmptySubText.setVisible(true)
                tvEmptySubText.text = it
            } ?: run {
                tvEmptySubText.setVisible(false)
            }
            data.operationText?.let {
                tvOperation.setVisible(true)
                tvOperation.text = it
                // A null operationBg leaves whatever background the button already has, from the
                // layout or an earlier bind.
                data.operationBg?.let { d ->
                    tvOperation.background = d
                }
                // The button is registered for clicks only in this branch, when operationText is
                // present.
                addOnClickListener(tvOperation)
            } ?: run {
                tvOperation.setVisible(false)
            }
        } else {
            // The offline branch ignores the model's image and texts entirely.
            empty.setBackgroundResource(R.drawable.icon_empty_network)
            desc.text = containerView.context.string(R.string.empty_network)
            tvEmptySubText.setVisible(false)
            tvOperation.setVisible(false)
        }
        // Height is applied only when it is given and not 0; otherwise the layout's own height stays.
        if (data.height?.let {
                it != 0
            } == true) {
            // The fallback 0 is never reached, because the check above already proved height
            // non-null and non-zero.
            containerView.layoutParams.height = data.height ?: 0
        }
    }
}
