package com.renrorel.german.widget.card

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.getString3
import com.renrorel.german.model.RankText
import com.renrorel.german.SingleCoterieCache
import com.werb.library.c_2

@com.werb.library.d.a_2(a = R.layout.rank_text)
class RankTextViewHolder(containerView: View) : c_2<RankText>(containerView) {

    private val context = containerView.context
    @com.werb.library.b.a_2(a = "identifier")
    private var identifier = ""

    /**
     * Picks the heading text by period type; an unknown type leaves the previous text.
     */
    override fun a(data: RankText, payloads: List<Any>) {
        when (data.type) {
            "week" -> {
                a().findViewById<AppCompatTextView>(ViewIds.punch_count_total).text = getString3(context, R.string.week_count).format(data.count)
            }
            "month" -> {
                a().findViewById<AppCompatTextView>(ViewIds.punch_count_total).text = getString3(context, R.string.month_count).format(data.count)
            }
            "total" -> {
                a().findViewById<AppCompatTextView>(ViewIds.punch_count_total).text = getString3(context, R.string.total_count).format(data.count)
            }
        }

        // The rule link takes the cached coterie's theme color; with no cache entry or no color it
        // keeps its existing color.
        SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.let { coteColor ->
            coteColor.color().let { color ->
                a().findViewById<AppCompatTextView>(ViewIds.look_rank_rule).setTextColor(color)
            }
        }

        // Only the rule link is passed to the base class, not the whole row.
        a().findViewById<AppCompatTextView>(ViewIds.look_rank_rule).let { b(it) }
    }
}
