/*
 * Keeps a CoterieDetailActivity's coterie in step with a topic id property, looking the id up in
 * the coterie cache after every write.
 */
package com.renrorel.german.ui.home.coterie.detail

import com.renrorel.german.SingleCoterieCache as CoterieDetailCache
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

/**
 * Delegate for a topic id. Every assignment, even to the same value, reloads the activity's
 * coterie from the cache, and a cache miss sets it to null.
 */
class TopicIdObserver(
    initialValue: String, private val activity: CoterieDetailActivity
) : ObservableProperty<String>(initialValue) {
    override fun afterChange(property: KProperty<*>, oldValue: String, newValue: String) {
        // A cached detail that has no space also leaves coterie null.
        activity.coterie = CoterieDetailCache.getCoterie(newValue)?.space
    }
}
