/*
 * Process-wide holder of three LiveData lists taken from the tip config: amounts, ranking colours
 * and sort patterns. Each getter refills its LiveData from readCachedConfig whenever it holds null
 * or an empty list, so the first access does file or asset I/O on the calling thread.
 * ConfigRepository later posts fresh server lists into the same instances, so observers of a
 * getter's result see those updates.
 */
package com.renrorel.german.ui.home.config

import androidx.lifecycle.MutableLiveData
import com.renrorel.german.ui.home.config.vo.SortPattern
import com.renrorel.german.ui.home.config.vo.TipAmount
import com.renrorel.german.ui.home.config.vo.TipRankingColor

class TipConfigStore {

    companion object {
        fun getAmounts() = TipConfigCache.amounts

        fun getColors() = TipConfigCache.colors

        fun getPatterns() = TipConfigCache.patterns

        /**
         * Same LiveData instance as getColors, exposed as a property.
         */
        val tipRankingColorList get() = getColors()
    }

    private object TipConfigCache {

        private val amountLiveData = MutableLiveData<ArrayList<TipAmount>>()
        val amounts: MutableLiveData<ArrayList<TipAmount>>
            get() {
                // The refill uses value, which LiveData only allows on the main thread, so the
                // first call of each getter while empty must happen there.
                if (amountLiveData.value == null || amountLiveData.value!!.isEmpty()) {
                    // Each getter parses the config on its own, so touching all three when empty
                    // reads the file three times.
                    val config = ConfigRepository().readCachedConfig()
                    // If the read fails, the value stays null and the next access retries the
                    // read.
                    amountLiveData.value = config?.tip_amount_list
                }
                return amountLiveData
            }

        private val colorLiveData = MutableLiveData<ArrayList<TipRankingColor>>()
        val colors: MutableLiveData<ArrayList<TipRankingColor>>
            get() {
                if (colorLiveData.value == null || colorLiveData.value!!.isEmpty()) {
                    val config = ConfigRepository().readCachedConfig()
                    colorLiveData.value = config?.tip_ranking_color_list
                }
                return colorLiveData
            }

        private val patternLiveData = MutableLiveData<ArrayList<SortPattern>>()
        val patterns: MutableLiveData<ArrayList<SortPattern>>
            get() {
                if (patternLiveData.value == null || patternLiveData.value!!.isEmpty()) {
                    val config = ConfigRepository().readCachedConfig()
                    patternLiveData.value = config?.sort_pattern_list
                }
                return patternLiveData
            }
    }
}
