/*
 * Binds a label to an indicator row made of an icon and a bold name, choosing the icon by the
 * label's type and styling the row as selected or not. The selected style takes its colour from
 * the theme colour of the space that SingleCoterieCache holds under spaceId. The unselected style
 * uses the assist text colour and clears the row background. The whole row is registered for
 * clicks.
 */
package com.renrorel.german.widget.card

import android.graphics.PorterDuff
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.LabelType
import com.werb.library.annotation.MoreInject
import com.werb.library.MoreViewHolder

class IndicatorLabelHolder(convertView: View) : MoreViewHolder<com.renrorel.german.model.Label>(convertView) {
    private val itemRoot = convertView
    private val context = itemRoot.context

    /**
     * Injected under the "identifier" key and used only as the key for the SingleCoterieCache
     * lookup when a selected label is bound.
     */
    @MoreInject("identifier")
    private var spaceId: String = ""

    override fun bindData(data: com.renrorel.german.model.Label, payloads: List<Any>) {

        containerView.findViewById<EmojiAppCompatTextView>(R.id.tvIndicatorLabel).text = data.name

        containerView.findViewById<EmojiAppCompatTextView>(R.id.tvIndicatorLabel).paint.isFakeBoldText = true

        // Type names are compared with LabelType entry names; a type matching none of whole,
        // digest or invalid gets the normal icon.
        containerView.findViewById<AppCompatImageView>(R.id.ivIndicatorIcon).background = when {
            data.type_name == LabelType.whole.name -> getSvgDrawable(context, R.drawable.svg_indicator_label_whole)
            data.type_name == LabelType.digest.name -> getSvgDrawable(context, R.drawable.svg_indicator_label_digest)
            data.type_name == LabelType.invalid.name -> getSvgDrawable(context, R.drawable.svg_indicator_label_add)
            else -> getSvgDrawable(context, R.drawable.svg_indicator_label_normal)
        }

        if (data.isClicked) {
            // 动态修改选中样式颜色
            val coterie = SingleCoterieCache.getCoterie(spaceId)?.space
            // Text, icon tint and row background all come from the same theme colour; the row
            // background uses the variant returned by color("12").
            coterie?.theme_color?.let {
                val themeColor = it.color()
                containerView.findViewById<EmojiAppCompatTextView>(R.id.tvIndicatorLabel)
                        .setTextColor(themeColor)
                containerView.findViewById<AppCompatImageView>(R.id.ivIndicatorIcon).apply {
                    // SRC_IN keeps the drawable's shape and paints it in the filter colour, and
                    // the ?. skips tinting when the icon has no background.
                    this.background?.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN)
                }

                itemView.background = context.createGradientDrawable(dp2pxFloat(context, 4f), it.color("12"))
            }
        } else {
            // 恢复选中样式颜色
            containerView.findViewById<EmojiAppCompatTextView>(R.id.tvIndicatorLabel)
                    .setTextColor(color(context, R.color.colorAssistText))
            containerView.findViewById<AppCompatImageView>(R.id.ivIndicatorIcon).apply {
                this.background?.setColorFilter(color(context, R.color.colorAssistText), PorterDuff.Mode.SRC_IN)
            }
            // Clearing the background removes a selected-style background that a recycled row may
            // still carry.
            itemView.background = null
        }

        addOnClickListener(itemRoot)
    }
}
