package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

/**
 * interactNotification may be null when absent; notifications is non-null and may be empty.
 */
@Keep
data class AggregationMessages(
    val interactNotification: AMNotification?,
    val notifications: List<AMNotification>
)
