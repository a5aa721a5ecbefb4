/*
 * Serializable file attachment built only from editor FileData; fields after content_type hold
 * screen state and start at false or null.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.editor.main.FileData
import java.io.Serializable

class AttachmentFile(index: Int, fd: FileData) : Serializable {
    /**
     * These initializers run before the init block below, which overwrites index, url, filename,
     * filesize and content_type, preferring fileUrl over filePath.
     */
    var index = 0
    var url: String? = null
    var filename: String? = null
    var filesize: Long = 0
    var content_type: String? = null
    var detail = false
    var subject: Subject? = null
    var one = false
    var isPreview: Boolean = false
    var topicId: String? = null

    override fun toString(): String {
        return "AttachmentFile(index=$index, url=$url, filename=$filename, filesize=$filesize, content_type=$content_type)"
    }

    init {
        this.index = index
        url = if (fd.fileUrl.isNullOrEmpty()) fd.filePath else fd.fileUrl
        filename = fd.title + fd.fileExtension
        filesize = fd.fileSize
        content_type = fd.contentType
    }
}
