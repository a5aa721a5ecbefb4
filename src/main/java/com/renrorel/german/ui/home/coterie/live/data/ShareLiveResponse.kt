/*
 * Share content for a live session; link alone is mutable and non-null.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class ShareLiveResponse(
    val desc: String?,
    val imageUrl: String?,
    var link: String,
    val saveImageUrl: String?,
    val title: String?
) : Serializable
