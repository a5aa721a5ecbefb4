/*
 * Wraps a list row and finds its title TextView lazily on first access, caching it for later
 * binds.
 */
package com.zalvolio.wang.space.indicator.lib

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R

class IndicatorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    private val titleLazy: Lazy<TextView> = lazy { itemView.findViewById<TextView>(R.id.tvIndicatorTitle) }
    val titleView: TextView get() = titleLazy.value
}
