/*
 * Vote card that inflates layout_im_vote_view into itself and fills it from a VoteMessage. It
 * shows the title, the tip text, and one IMBarView per option stacked in the body container. The
 * three constructors do the same inflation and background, so every creation path gives the same
 * card. Children are kept in a map after their first lookup, so rebinding reuses them.
 */
package com.renrorel.german.ui.im.holder

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.im.presentation.model.VoteMessage

class IMVoteView : LinearLayout {
    private val viewCache = hashMapOf<Int, View?>()

    constructor(context: Context?) : super(context) {
        inflate(context, R.layout.layout_im_vote_view, this)
        background = this.context.createGradientDrawable(
            dp2pxFloat(4f), dp2px(1f), color(R.color.color_F2F3F5), color(R.color.color_FDFDFD)
        )
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        inflate(context, R.layout.layout_im_vote_view, this)
        background = this.context.createGradientDrawable(
            dp2pxFloat(4f), dp2px(1f), color(R.color.color_F2F3F5), color(R.color.color_FDFDFD)
        )
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflate(context, R.layout.layout_im_vote_view, this)
        background = this.context.createGradientDrawable(
            dp2pxFloat(4f), dp2px(1f), color(R.color.color_F2F3F5), color(R.color.color_FDFDFD)
        )
    }

    /**
     * Can be called again on the same view: the body is cleared first, so options from an earlier
     * vote don't pile up.
     */
    fun setData(vote: VoteMessage) {
        (findCachedView(ViewIds.title) as AppCompatTextView).text = vote.title

        // One params object is handed to every bar, with full width and a 6dp top margin. For
        // example, two options give two 24dp bars, each below a 6dp gap, for about 60dp of body.
        val layoutParams = ViewGroup.MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        layoutParams.topMargin = dp2px(6f)

        (findCachedView(ViewIds.body) as LinearLayout).removeAllViews()

        (findCachedView(ViewIds.xPeople) as AppCompatTextView).text = vote.tipMessage

        vote.options.forEach {
            val optionsView = IMBarView(context)
            optionsView.setOption(it)
            // Each bar gets a fresh id from generateViewId, so its id doesn't clash with ids from
            // the inflated layout.
            optionsView.id = generateViewId()
            (findCachedView(ViewIds.body) as LinearLayout).addView(
                optionsView,
                layoutParams
            )
        }
    }

    private fun findCachedView(viewId: Int): View? {
        return viewCache[viewId] ?: run {
            findViewById<View>(viewId).apply {
                viewCache[viewId] = this
            }
        }
    }
}
