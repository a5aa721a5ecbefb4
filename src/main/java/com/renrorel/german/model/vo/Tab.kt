/*
 * Describes one feed tab and builds the default tab list from string resources.
 */
package com.renrorel.german.model.vo

import androidx.annotation.Keep

import com.renrorel.german.BaseApp
import com.renrorel.german.R

@Keep
data class Tab(
        val name: String,
        val pos: Int,
        val param: String? = null
) {
    companion object {
        fun defaultTabs() = createDefaultTabs()
        fun allTabs() = createDefaultTabs()
        fun getTabs() = createDefaultTabs()
        /**
         * All three accessors above delegate here; each call returns a new mutable list of two
         * tabs at positions 0 and 1, only the second with param digest, and reads names through
         * BaseApp.instance.
         */
        fun createDefaultTabs(): MutableList<Tab> = ArrayList<Tab>().apply {
            add(Tab(BaseApp.instance.getString(R.string.dynamic), 0))
            add(Tab(BaseApp.instance.getString(R.string.essence), 1, "digest"))
        }
    }
}
