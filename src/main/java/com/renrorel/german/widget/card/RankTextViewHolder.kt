/*
 * Binds the header of a ranking list. It writes the total check-in count using the week, month or
 * total wording, picked by the type. It colours the rank-rule link with the theme colour of the
 * coterie looked up by identifier, then registers that link for clicks.
 */
package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.model.RankText
import com.renrorel.german.SingleCoterieCache
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.rank_text)
class RankTextViewHolder(containerView: View) : MoreViewHolder<RankText>(containerView) {

    private val context = containerView.context
    /**
     * The injected key used to find the coterie in SingleCoterieCache.
     */
    @MoreInject("identifier")
    private var identifier = ""

    override fun bindData(data: RankText, payloads: List<Any>) {
        // An unmatched type leaves punch_count_total unchanged.
        when (data.type) {
            "week" -> {
                containerView.findViewById<AppCompatTextView>(R.id.punch_count_total).text = context.string(R.string.week_count).format(data.count)
            }
            "month" -> {
                containerView.findViewById<AppCompatTextView>(R.id.punch_count_total).text = context.string(R.string.month_count).format(data.count)
            }
            "total" -> {
                containerView.findViewById<AppCompatTextView>(R.id.punch_count_total).text = context.string(R.string.total_count).format(data.count)
            }
        }

        // The link is recoloured only when the cache has a coterie with a space and a theme
        // colour. Otherwise it keeps the colour from the layout or from an earlier binding.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.let { coteColor ->
            coteColor.color().let { color ->
                containerView.findViewById<AppCompatTextView>(R.id.look_rank_rule).setTextColor(color)
            }
        }

        // Only the rule link is registered for clicks, not the whole header row.
        containerView.findViewById<AppCompatTextView>(R.id.look_rank_rule).let { addOnClickListener(it) }
    }
}
