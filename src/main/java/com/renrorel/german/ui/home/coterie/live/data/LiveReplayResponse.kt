/*
 * Replay file details with constant defaults; file_url and video_type mirror fileUrl and
 * videoType.
 */
package com.renrorel.german.ui.home.coterie.live.data

import java.io.Serializable

class LiveReplayResponse : Serializable {
    private val fileId = ""
    val fileUrl = ""
    val videoType = 1
    val title = ""
    val file_url: String get() = fileUrl
    val video_type: Int get() = videoType
}
