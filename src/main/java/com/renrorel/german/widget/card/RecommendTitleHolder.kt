package com.renrorel.german.widget.card

import android.view.View
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.Res.ViewIds
import com.renrorel.german.extension.setViewVisible
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.layout_view_space_recommend_title)
class RecommendTitleHolder(containerView: View) : c_2<String>(containerView) {

    override fun a(data: String, payloads: List<Any>) {
        // Only the "recommendSpace" title shows the refresh button and gets its click handler;
        // other titles hide it and drop the listener so recycled views do not keep it.
        when (data) {
            "recommendSpace" -> {
                a().findViewById<LinearLayout>(ViewIds.spaceRefresh).setViewVisible(true)
                b(a().findViewById<LinearLayout>(ViewIds.spaceRefresh))
            }
            else -> {
                a().findViewById<LinearLayout>(ViewIds.spaceRefresh).setViewVisible(false)
                a().findViewById<LinearLayout>(ViewIds.spaceRefresh).setOnClickListener(null)
            }
        }
    }
}
