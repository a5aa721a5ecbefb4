/*
 * Property delegate that, after each assignment, writes the new count into the first
 * SettingItemUser in the fragment's adapter list and redraws only that row.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.R.id as ViewIds
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.model.SettingItemUser
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class ApplyCountObserver(
        initialValue: Int,
        private val fragment: CoterieSettingFragment
) : ObservableProperty<Int>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: Int, newValue: Int) {
        // Only touch the list while the fragment's view exists
        if (fragment.view?.findViewById<RecyclerView>(ViewIds.recyclerView) != null) {
            // Only the first SettingItemUser gets the count; if the list holds none, item is null
            // and nothing is redrawn.
            val item = fragment.adapter.list
                    .filterIsInstance<SettingItemUser>()
                    .firstOrNull()

            item?.apply {
                applyCount = newValue
                val indexOf = fragment.adapter.list.indexOf(this)
                fragment.adapter.notifyItemChanged(indexOf)
            }
        }
    }
}
