/*
 * After each assignment, looks up the coterie for the new string in SingleCoterieCache and applies
 * it to the activity.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.SingleCoterieCache
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

internal class ObservableStringProperty(
    private val activity: AreaFeedActivity, initialValue: String
) : ObservableProperty<String>(initialValue) {
    /**
     * Also runs when the new value equals the old one; the initial value never triggers it.
     */
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        val coterie = SingleCoterieCache.getCoterie(newValue)
        activity.applyCoterie(coterie)
    }
}
