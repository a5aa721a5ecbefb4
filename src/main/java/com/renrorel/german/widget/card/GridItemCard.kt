/*
 * Binds one grid cell from a RecycleGridItem. A full bind sizes and aligns the cell, fills its
 * icon and label from data.layoutParams, dims it when disabled and wires the click, while a bind
 * with payloads only refreshes the icon. Child views come from getView, which keeps id-to-view
 * lookups in a lazily created map so repeated binds of the same holder skip findViewById.
 */
package com.renrorel.german.widget.card

import android.util.TypedValue
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.RecycleGridItem
import com.werb.library.MoreViewHolder
import java.util.HashMap

class GridItemCard(convertView: View) : MoreViewHolder<RecycleGridItem>(convertView) {

    private val context = convertView.context
    private var itemHeight = 0

    override fun bindData(data: RecycleGridItem, payloads: List<Any>) {
        if (payloads.isNotEmpty()) {
            for (payload: Any in payloads) {
                // Any Int payload, whatever its value, reapplies the icon and its tint from data;
                // payloads of other types are ignored.
                if (payload is Int) {
                    (getView(R.id.ivCommonSVG) as AppCompatImageView).setImageDrawable(
                        context.getSvgDrawable(data.layoutParams.iconRes)
                    )
                    (getView(R.id.ivCommonSVG) as AppCompatImageView).setColorFilter(data.layoutParams.iconColor)
                }
            }
            // A payload bind stops here even when no Int payload was present, so height, text and
            // enabled state keep the values from the last full bind.
            return;
        }

        itemHeight = data.layoutParams.height
        // The item view's height is replaced by the value from data on each full bind.
        getItemView().layoutParams.height = itemHeight

        if (getItemView() is RelativeLayout) {
            (getItemView() as RelativeLayout).gravity = data.layoutParams.gravity
        }

        val layoutParams = (getView(R.id.tvCommonText) as AppCompatTextView).layoutParams
        if (layoutParams is RelativeLayout.LayoutParams) {
            layoutParams.topMargin = data.layoutParams.textTopMargin
        }

        (getView(R.id.ivCommonSVG) as AppCompatImageView).setImageDrawable(context.getSvgDrawable(data.layoutParams.iconRes))
        (getView(R.id.ivCommonSVG) as AppCompatImageView).setColorFilter(data.layoutParams.iconColor)

        (getView(R.id.tvCommonText) as AppCompatTextView).text = context.string(data.layoutParams.textRes)

        (getView(R.id.tvCommonText) as AppCompatTextView).setTextColor(data.layoutParams.textColor)
        (getView(R.id.tvCommonText) as AppCompatTextView).setTextSize(
            TypedValue.COMPLEX_UNIT_PX,
            data.layoutParams.textSize
        )
        // Disabled cells are drawn at 40% opacity and stop accepting touches; both branches set
        // both properties so a recycled holder never keeps the other state.
        if (data.layoutParams.enabled) {
            containerView.alpha = 1f
            containerView.isEnabled = true
        } else {
            containerView.alpha = 0.4f
            containerView.isEnabled = false
        }
        (getView(R.id.commonGridLayout) as RelativeLayout).tag = data
        addOnClickListener(getView(R.id.commonGridLayout) as RelativeLayout)
    }

    private var viewCache: HashMap<Int, View?>? = null

    // Caches view lookups by id
    fun getView(id: Int): View? {
        // The map is created on the first lookup.
        if (null == viewCache) {
            viewCache = HashMap<Int, View?>()
        }
        var view = viewCache!![id]
        // A stored null counts as a miss, so an id absent from the layout is searched again on
        // every call.
        if (null == view) {
            view = containerView?.findViewById<View>(id)
            viewCache!![id] = view
        }
        return view
    }

}
