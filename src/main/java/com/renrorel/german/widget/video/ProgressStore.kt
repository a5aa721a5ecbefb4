/*
 * Forwards ProgressStore.StatusCodeMap.codes to the shared map in the utils.video package,
 * resolved on each read. It also adds videoId and coverUrl accessors to AttachmentVideo.
 */
package com.renrorel.german.widget.video

import com.renrorel.german.model.AttachmentVideo

/** Where the players keep each video's playback position (percent of its duration, by video id). */
object ProgressStore {
    object StatusCodeMap {
        val codes: MutableMap<String, Int> get() = com.renrorel.german.utils.video.StatusCodeMap.Codes
    }
}

internal val AttachmentVideo.videoId: String get() = video_id

internal val AttachmentVideo.coverUrl: String get() = cover_url
