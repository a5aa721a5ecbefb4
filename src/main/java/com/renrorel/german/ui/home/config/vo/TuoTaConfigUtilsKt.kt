/*
 * Helpers for the tip and income config: a validity check on TuoTaConfig, a lookup of the ranking
 * color band that holds a credit count, short income text in thousands, and the list of sort
 * patterns. The color lookup reads the current value of TipConfigStore.tipRankingColorList, so it
 * finds nothing until that list is set. The text helpers read string resources through
 * MyApp.instance.
 */
package com.renrorel.german.ui.home.config.vo

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.config.TipConfigStore
import com.renrorel.german.utils.MoneyUtils
import java.text.DecimalFormat

fun TuoTaConfig.isInValid(): Boolean {
    val tipAmountList = tip_amount_list
    val tipRankingColorList = tip_ranking_color_list
    if (tipAmountList.isNullOrEmpty() || tipRankingColorList.isNullOrEmpty()) {
        return true
    }
    return false
}

/**
 * Bounds are inclusive and the first matching item in list order wins; returns null when the list
 * is unset or no band matches.
 */
fun findRankingColor(permanent_tip_credits: Int): TipRankingColor? {
    val itemList = TipConfigStore.tipRankingColorList.value
    itemList?.apply {
        for (item in this) {
            if (permanent_tip_credits >= item.min && permanent_tip_credits <= item.max) {
                return item
            }
        }
        return null
    }
    return null
}

fun formatIncome(score: Int): String {
    if (score < 1000) {
        return score.toString()
    }
    if (score < 10000) {
        // Example: 2500 gives 2.5 under "#.#"; from 10000 to 98999 the "#" pattern rounds to a
        // whole number, so 12345 gives 12.
        return String.format(
            MyApp.instance.string(
                R.string.tuo_ta_income_unit1
            ),
            MoneyUtils.formatAmount(DecimalFormat("#.#").format(score / 1000f))
        )
    }
    if (score >= 99000) {
        return MyApp.instance.string(
            R.string.tuo_ta_income_unit2
        )
    }
    return String.format(
        MyApp.instance.string(
            R.string.tuo_ta_income_unit1
        ),
        MoneyUtils.formatAmount(
            DecimalFormat(
                "#"
            ).format(
                score / 1000f
            )
        )
    )
}

fun getSortPatterns(): List<SortPattern> {
    val x = ArrayList<SortPattern>()
    x.add(SortPattern(MyApp.instance.string(R.string.latest_publish_rank_key), MyApp.instance.string(
            R.string.latest_publish_rank
    )))
    x.add(SortPattern(MyApp.instance.string(R.string.latest_reply_rank_key), MyApp.instance.string(
            R.string.latest_reply_rank
    )))
    return x
}
