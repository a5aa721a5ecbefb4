/*
 * Shows one reward-history row: the rule name, a formatted time, and up to two signed reward
 * amounts with their labels, tinted by an optional theme color, on alternating background shades.
 * bindData fills every view through a, which caches lookups in viewCache. formatSigned adds a plus
 * sign to positive amounts before they are shown.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.extension.withSuffix
import com.renrorel.german.model.po.RewardRecordItem
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import com.werb.library.annotation.MoreInject

@LayoutID(R.layout.layout_item_reward_record)
class RewardRecordHolder(containerView: View) :
        MoreViewHolder<RewardRecordItem>(containerView) {
    /**
     * Created on the first call to a and keyed by view id; a view that is not found is stored as
     * null and searched for again on the next call.
     */
    private var viewCache: HashMap<Int, View?>? = null
    @MoreInject("themeColor")
    private var themeColor: Int? = null
    @MoreInject("identifier")
    private var unitSuffix: String = ""

    override fun bindData(data: RewardRecordItem, payloads: List<Any>) {
        (a(ViewIds.type) as AppCompatTextView).text = data.rule_name
        (a(ViewIds.time) as AppCompatTextView).text = TimeFormatUtils.formatYmdHm(data.created_ts * 1000)

        // When themeColor is null, the four reward texts keep whatever color they already have.
        themeColor?.let {
            (a(ViewIds.reward2) as AppCompatTextView).setTextColor(it)
            (a(ViewIds.reward2Name) as AppCompatTextView).setTextColor(it)
            (a(ViewIds.reward1) as AppCompatTextView).setTextColor(it)
            (a(ViewIds.reward1Name) as AppCompatTextView).setTextColor(it)
        }

        val exp = data.experiences
        val coins = data.coins
        // With both amounts, experience goes in the second slot and coins in the first. With only
        // one amount, the second group is hidden and that amount takes the first slot. The
        // experience label always gets unitSuffix appended.
        if (!exp.isNullOrEmpty() && !coins.isNullOrEmpty()) {
            (a(ViewIds.group2) as Group).setVisibleOrGone(true)
            (a(ViewIds.reward2) as AppCompatTextView).text = formatSigned(exp)
            (a(ViewIds.reward2Name) as AppCompatTextView).text = string(id = R.string.exp_).withSuffix(unitSuffix)
            (a(ViewIds.reward1) as AppCompatTextView).text = formatSigned(coins)
            (a(ViewIds.reward1Name) as AppCompatTextView).text = string(id = R.string.utopia_bi)
        } else if (!exp.isNullOrEmpty()) {
            (a(ViewIds.group2) as Group).setVisibleOrGone(false)
            (a(ViewIds.reward1) as AppCompatTextView).text = formatSigned(exp)
            (a(ViewIds.reward1Name) as AppCompatTextView).text = string(id = R.string.exp_).withSuffix(unitSuffix)
        } else if (!coins.isNullOrEmpty()) {
            (a(ViewIds.group2) as Group).setVisibleOrGone(false)
            (a(ViewIds.reward1) as AppCompatTextView).text = formatSigned(coins)
            (a(ViewIds.reward1Name) as AppCompatTextView).text = string(id = R.string.utopia_bi)
        }

        // Odd positions get the grey background, so rows alternate: position 3 is grey and
        // position 4 is plain. A position of -1 is also plain, because -1 % 2 is -1.
        when (adapterPosition % 2) {
            1 -> containerView.setBackgroundColor(color(R.color.colorWindowGreyBg))
            else -> containerView.setBackgroundColor(color(R.color.colorWindowBg))
        }
    }

    private fun formatSigned(s: String): String {
        // The amount is parsed with toInt, so "5" becomes "+5" while "0" and "-3" are returned
        // unchanged. Text that is not an integer throws NumberFormatException.
        return if (s.toInt() > 0) {
            "+$s"
        } else {
            s
        }
    }


    // Looks up child views once and keeps them by id.
    override fun a(id: Int): View? {
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache?.get(id)
        if (view == null) {
            view = containerView.findViewById(id)
            viewCache?.put(id, view)
        }
        return view
    }

}
