/*
 * Stores a looked-up coterie detail on AreaFeedActivity.
 */
package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.api.response.CoterieDetailResponse

// The form the extracted helper of AreaFeedActivity (ObservableStringProperty) calls.

/** The coterie looked up for the activity's identifier becomes its detail. */
internal fun AreaFeedActivity.applyCoterie(coterie: CoterieDetailResponse?) {
    // A null argument is stored too, replacing any earlier detail.
    coterieDetail = coterie
}
