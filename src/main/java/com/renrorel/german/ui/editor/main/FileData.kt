/*
 * A serializable record of one editor attachment, shared between the block views and the upload
 * steps: the views read its name, extension, size and media details, and the upload fills in
 * fileUrl. fileType and the two companion functions turn an extension, a file name or a content
 * type into the capital label that picks the file icon. They fall back to an empty string or "?"
 * when there is nothing to go by.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.ui.editor.EditorFileUtils
import java.io.Serializable
import java.util.Locale

/**
 * One attachment held by the editor (image, file, video or audio) while it is written and uploaded:
 * the local path it was picked from, the remote url once uploaded, and what the topic's attachment
 * needs (name, extension, content type, size, media details).
 */
class FileData : Serializable {
    /** 0 image, 1 file, 2 video, 3 audio (as EditorFileUtils builds them). */
    var type: Int = 0
    var filePath: String? = null
    var fileUrl: String? = null
    var title: String? = null
    var fileName: String? = null
    /** With its dot, e.g. ".pdf". */
    var fileExtension: String? = null
    var contentType: String = ""
    var fileSize: Long = 0
    /** The size as shown to the user. */
    var desc: String? = null
    var original_pic: String? = null
    var width: Int = 0
    var height: Int = 0
    var videoId: String? = null
    var cover_url: String? = null
    var duration: Double = 0.0
    /** The upload group the file belongs to (the background upload service tags them). */
    var groupId: String? = null

    /** The extension in capitals without its dot ("PDF"); the file icons are chosen by it. */
    val fileType: String
        get() = fileExtension?.removePrefix(".")?.uppercase(Locale.getDefault()) ?: ""

    companion object {
        /** The type label of a file name: its extension in capitals, "?" when it has none. */
        @JvmStatic
        fun getFileType(filename: String?): String {
            // "report.pdf" gives "PDF"; null, "notes" and "archive." give "?", because the last
            // dot is missing or ends the name. ".bashrc" gives "BASHRC".
            if (filename == null || filename.lastIndexOf(".") == -1 || filename.endsWith(".")) return "?"
            return filename.substring(filename.lastIndexOf(".") + 1).uppercase(Locale.getDefault())
        }

        /** The type label of a content type, "?" when the type is not a known one. */
        @JvmStatic
        fun getFileTypeByMimeType(contentType: String?): String {
            if (contentType.isNullOrEmpty()) return "?"
            val extension = EditorFileUtils.getExtensionForContentType(contentType)
            // The helper's "unKnow" answer becomes "?", the same label getFileType gives a name
            // without an extension; every other answer is put in capitals.
            return if (extension == "unKnow") "?" else extension.uppercase(Locale.getDefault())
        }
    }
}
