package com.renrorel.german.ui.home.coterie.area.feed

import com.renrorel.german.api.response.CoterieDetailResponse
import com.werb.library.MoreAdapter

// The forms the extracted helpers of AreaFeedActivity (ObservableStringProperty, UploadTopicConsumer) call.

/** The coterie looked up for the activity's identifier becomes its detail. */
internal fun AreaFeedActivity.applyCoterie(coterie: CoterieDetailResponse?) {
    coterieDetail = coterie
}

/** The upload-progress row at [index] leaves the header (the upload it showed is done). */
internal fun MoreAdapter.setSelected(index: Int) = removeData(index)
