/*
 * Binds a plain String row for a MoreAdapter list and uses the value only to decide whether the
 * spaceRefresh layout is shown. The exact value "recommendSpace" shows it and registers it through
 * addOnClickListener, and any other string hides it.
 */
package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.extension.isVisibility as setViewVisible
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

@LayoutID(R.layout.layout_view_space_recommend_title)
class RecommendTitleHolder(containerView: View) : MoreViewHolder<String>(containerView) {

    override fun bindData(data: String, payloads: List<Any>) {
        when (data) {
            "recommendSpace" -> {
                containerView.findViewById<LinearLayout>(R.id.spaceRefresh).setViewVisible(true)
                addOnClickListener(containerView.findViewById<LinearLayout>(R.id.spaceRefresh))
            }
            else -> {
                containerView.findViewById<LinearLayout>(R.id.spaceRefresh).setViewVisible(false)
                // Holders are reused across rows, so a hidden refresh layout must also drop the
                // click listener left from an earlier "recommendSpace" bind.
                containerView.findViewById<LinearLayout>(R.id.spaceRefresh).setOnClickListener(null)
            }
        }
    }
}
