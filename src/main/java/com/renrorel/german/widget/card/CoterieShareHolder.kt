/*
 * Binds a Coterie to a share card. The name goes into the title at a size picked by its length.
 * The share icon, label and outlined background take the theme color of the coterie cached under
 * the injected identifier. The share area is then registered through addOnClickListener, inherited
 * from MoreViewHolder, and made visible.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.graphics.PorterDuff
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.shapeDrawable as getDrawableRes
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.Coterie
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject

class CoterieShareHolder(containerView: View) : MoreViewHolder<Coterie>(containerView) {

    private val context = containerView.context

    /**
     * Filled by the MoreInject annotation under the key "identifier" and empty until then. The
     * theme lookup below uses it to find the cached coterie.
     */
    @MoreInject("identifier")
    private var coterieId: String = ""

    override fun bindData(data: Coterie, payloads: List<Any>) {
        with(containerView) {
            // Names longer than nine characters drop to 24sp to fit: a ten-character name gets
            // 24F, a nine-character one keeps 28F.
            if (data.name.length > 9) {
                findViewById<EmojiAppCompatTextView>(ViewIds.name).textSize = 24F
            } else {
                findViewById<EmojiAppCompatTextView>(ViewIds.name).textSize = 28F
            }
            findViewById<EmojiAppCompatTextView>(ViewIds.name).text = data.name
            val svgImage = getSvgDrawable(context, R.drawable.svg_share)
            val layoutBackGround : GradientDrawable = context.getDrawableRes(
                R.drawable.widget_space_post_bg
            ) as GradientDrawable
            // If the coterie, its space or its theme color is missing, this block is skipped and
            // the icon, label and stroke keep their resource colors. Otherwise all three share the
            // one color, and the stroke is 1.5dp wide.
            SingleCoterieCache.getCoterie(coterieId)?.space?.theme_color?.color()?.let {
                svgImage?.setColorFilter(it, PorterDuff.Mode.SRC_IN)
                findViewById<AppCompatTextView>(ViewIds.shareText).setTextColor(it)
                layoutBackGround.setStroke(context.dp2px(1.5F), it)
            }
            findViewById<RelativeLayout>(ViewIds.share).background = layoutBackGround
            findViewById<AppCompatImageView>(ViewIds.post_icon).background = svgImage

            findViewById<RelativeLayout>(ViewIds.share).run {
                addOnClickListener(this@run)

            }

            findViewById<RelativeLayout>(ViewIds.share).visibility = View.VISIBLE

        }
    }
}
