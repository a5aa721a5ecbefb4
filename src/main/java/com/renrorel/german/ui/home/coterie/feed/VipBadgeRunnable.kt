/*
 * Shows the VIP background cover only when the VIP title is wide enough, checking the title's
 * measured width in a coroutine on the fragment. Because it is a Runnable, it can be posted to run
 * after layout has measured the title.
 */
package com.renrorel.german.ui.home.coterie.feed

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.isVisibility as setVisibleIf
import com.renrorel.german.utils.logErrorDefaultTag
import kotlinx.coroutines.launch

class VipBadgeRunnable(private val fragment: CoterieFragment) : Runnable {
    override fun run() {
        fragment.launch {
            val vipTitle: AppCompatTextView = fragment.requireView().findViewById(R.id.vipTitle)
            "vipTitle.measuredWidth = ${vipTitle.measuredWidth} dp2px(40F) = ${dp2px(42F)}".logErrorDefaultTag()
            val vipBgCover: AppCompatImageView = fragment.requireView().findViewById(R.id.vipBgCover)
            // Before measurement, measuredWidth is 0, so the cover stays hidden. For example, if
            // dp2px(42F) yields 84, a title width of 80 hides the cover.
            val show: Boolean = vipTitle.measuredWidth >= dp2px(42F)
            vipBgCover.setVisibleIf(show)
        }
    }
}
