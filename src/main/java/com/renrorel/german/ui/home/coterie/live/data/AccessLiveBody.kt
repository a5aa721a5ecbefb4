/*
 * Request body naming the member and the live session to access.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

data class AccessLiveBody(
    val memberId: String,
    val liveId: String
) : Serializable
