package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

@Keep
data class InteractMessage(
    var coterie_identifier: String,
    var url: String,
    var unread_count: Int
)
