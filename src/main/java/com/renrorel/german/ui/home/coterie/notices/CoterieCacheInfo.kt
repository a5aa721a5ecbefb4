package com.renrorel.german.ui.home.coterie.notices

import androidx.annotation.Keep

import com.renrorel.german.im.presentation.model.ViewConversation

/**
 * Only conversations is fixed at construction; notifications and interactMessage may be replaced
 * or left null.
 */
@Keep
data class CoterieCacheInfo(
    val conversations: List<ViewConversation>,
    var notifications: List<AMNotification>?,
    var interactMessage: AMNotification? = null
)
