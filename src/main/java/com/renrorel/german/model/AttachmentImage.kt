/*
 * Builds a serializable image attachment from a FileData: the init block copies name, size,
 * content type, original picture and dimensions, and picks a URL. The caller sets index, while one
 * and allImage keep their defaults until set later.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.editor.main.FileData

import java.io.Serializable

class AttachmentImage constructor(var index: Int, fd: FileData) :
    Serializable {
    var one: Boolean = false
    var url: String
    var filename: String
    var content_type: String
    var allImage: List<String> = ArrayList()
    var filesize: Long = 0
    var original_pic: String? = null
    var width: Int = 0
    var height: Int = 0

    override fun toString(): String {
        return "AttachmentImage(index=$index, url=$url, filename=$filename, filesize=$filesize, content_type=$content_type, width=$width, height=$height)"
    }

    init {
        // Prefers fileUrl and falls back to filePath when fileUrl is null or empty; a null result
        // becomes an empty string.
        url = (if (fd.fileUrl.isNullOrEmpty()) fd.filePath else fd.fileUrl) ?: ""
        filename = fd.title + fd.fileExtension
        filesize = fd.fileSize
        content_type = fd.contentType
        original_pic = fd.original_pic
        width = fd.width
        height = fd.height
    }
}
