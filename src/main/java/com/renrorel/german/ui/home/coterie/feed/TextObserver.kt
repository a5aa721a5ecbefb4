/*
 * Property delegate that, after each assignment, looks the new string up in the single-coterie
 * cache and stores the result as the fragment's coterie detail.
 */
package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.SingleCoterieCache
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class TextObserver(
        initialValue: String,
        private val fragment: CoterieSettingFragment
) : ObservableProperty<String>(initialValue) {

    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        fragment.coterieDetail = SingleCoterieCache.instance.getCoterie(newValue)
    }
}
