/*
 * After each assignment of the space value, looks up that coterie in the single-coterie cache and
 * copies its space onto the activity, or null when it is not cached.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.SingleCoterieCache
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

class SpaceObserver(initialValue: String?, private val activity: CommentDetailActivity) :
    ObservableProperty<String?>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String?, newValue: String?) {
        activity.coterie = SingleCoterieCache.instance.getCoterie(newValue ?: "")?.space
    }

}
