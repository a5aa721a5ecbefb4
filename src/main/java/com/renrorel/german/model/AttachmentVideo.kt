/*
 * Serializable video attachment model, created empty or from a FileData by the secondary
 * constructor, which copies the source fields. The remaining fields, such as progress, autoPlay,
 * mute, headers and the detail and preview flags, hold playback state that is set afterwards.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.editor.main.FileData

import java.io.Serializable

class AttachmentVideo() : Serializable {

    var index: Int = 0
    var video_id = ""
    // an empty or missing duration reads as "0"
    var duration: String = ""
        get() = if (field.isNullOrEmpty()) "0" else field
        private set
    var cover_url: String = ""
    var filename: String = ""
    var title: String = ""
    var filesize: Long = 0
    var width: Int = 0
    var height: Int = 0
    var content_type: String = ""
    var url: String = ""
    var one = false
    var pass: Boolean? = null
    var progress: Int = 0
    var autoPlay = true
    var mute: Boolean = false
    var headers: MutableMap<String, String>? = null
    var isDetail: Boolean = false
    var isPreview: Boolean = false
    var feed_position: Int = 0


    constructor(index: Int, fd: FileData) : this() {
        this.index = index
        // The URL falls back in order: fileUrl, then filePath when fileUrl is null or empty, then
        // cover_url when filePath is also null or empty. A null result becomes an empty string.
        url = (if (fd.fileUrl.isNullOrEmpty()) if (fd.filePath.isNullOrEmpty()) fd.cover_url else fd.filePath else fd.fileUrl) ?: ""
        video_id = fd.videoId ?: ""
        // Stored as a decimal string, so a duration of 12 becomes "12.0". The private setter still
        // allows this assignment inside the class.
        duration = fd.duration.toDouble().toString()
        filename = fd.title + fd.fileExtension
        filesize = fd.fileSize
        content_type = fd.contentType
        cover_url = fd.cover_url ?: ""
        width = fd.width
        height = fd.height
    }

    override fun toString(): String {
        return "AttachmentVideo(index=$index, video_id='$video_id', duration='$duration', cover_url='$cover_url', filename='$filename', title='$title', filesize=$filesize, width=$width, height=$height, content_type='$content_type', url='$url', one=$one, pass=$pass, progress=$progress, mute=$mute, isDetail=$isDetail, isPreview=$isPreview)"
    }
}
