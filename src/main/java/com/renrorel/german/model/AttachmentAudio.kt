/*
 * Serializable audio attachment: either constructor sets the six upload fields, and the remaining
 * fields hold playback and screen state such as position, float player type and preview flag.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.editor.main.FileData
import com.renrorel.german.ui.media.audio.AudioStateEvent
import java.io.File
import java.io.Serializable

class AttachmentAudio : Serializable {

    var index: Int = 0
    var url = ""
    var duration: Double = 0.0
    var filename  = ""
    var filesize: Long = 0
    var content_type  = ""

    var avatar_url: String? = null
    var one: Boolean = false
    var audioState: AudioStateEvent? = null
    var localFile: File? = null
    var currentDuration: Double = 0.0
    var floatAudioType: FloatAudioType = FloatAudioType.DETAIL
    var spaceActivity: SpaceActivity? = null
    var isPreview: Boolean = false
    /**
     * Marked transient, so serialization skips coterie and it is null after the object is read
     * back.
     */
    @Transient
    var coterie: Coterie? = null
    var topicId: String? = null

    override fun toString(): String {
        return "AttachmentAudio(index=$index, url=$url, filename=$filename, filesize=$filesize, content_type=$content_type)"
    }

    enum class FloatAudioType {
        DETAIL, SUBJECT, NOTE, DESC
    }

    constructor(
        index: Int,
        url: String,
        duration: Double,
        filename: String,
        filesize: Long,
        content_type: String
    ) {
        this.index = index
        this.url = url
        this.duration = duration
        this.filename = filename
        this.filesize = filesize
        this.content_type = content_type
    }

    constructor(index: Int, fd: FileData) {
        this.index = index
        // Uses the remote fileUrl unless it is null or empty, then the local filePath, then an
        // empty string.
        this.url = (if (fd.fileUrl.isNullOrEmpty()) fd.filePath else fd.fileUrl) ?: ""
        this.duration = fd.duration
        // Title and extension are joined with no separator added.
        this.filename = fd.title + fd.fileExtension
        this.filesize = fd.fileSize
        this.content_type = fd.contentType
    }

}
