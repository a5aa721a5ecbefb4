package com.renrorel.german.ui.home.coterie.feed

import com.renrorel.german.api.response.CoterieDetailResponse
import kotlin.properties.ObservableProperty
import kotlin.reflect.KProperty

// Pushes the coterie of every newly set detail response into the fragment.
class DetailObservable(
        initialValue: CoterieDetailResponse?,
        private val fragment: CoterieFragment
) : ObservableProperty<CoterieDetailResponse?>(initialValue) {
    /**
     * Only fires the update when the new response carries a space; setting null or a response
     * without one leaves the fragment untouched.
     */
    override fun afterChange(property: KProperty<*>, oldValue: CoterieDetailResponse?, newValue: CoterieDetailResponse?) {
        newValue?.space?.also {
            fragment.updateCoterie(it)
        }
    }
}
