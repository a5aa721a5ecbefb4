/*
 * Maps a file type label to a colour resource and names the request header for downloads. The
 * three extra colour functions only call getIconColor.
 */
package com.renrorel.german.utils

import androidx.annotation.ColorRes
import com.renrorel.german.R

/**
 * The colour of a file attachment's icon by its type label (FileData.getFileType: the extension in
 * capitals), and the header of a file download request.
 */
object FileIconColors {
    /**
     * Returns the object itself, for callers that expect an instance accessor.
     */
    val instance: FileIconColors get() = this

    /** Asks for the file as it is stored, so the response's Content-Length is the file size. */
    const val headerName = "Accept-Encoding"
    const val headerValue = "identity"

    @ColorRes
    fun getIconColor(fileType: String?): Int {
        // A leading dot is dropped and case is ignored, so ".pdf" and "Pdf" both give the PDF
        // colour. Null or any unlisted type gives color_unknwon.
        return when (fileType?.removePrefix(".")?.uppercase()) {
            "PDF" -> R.color.color_EE4964
            "XLS", "XLSX" -> R.color.color_7AB63D
            "PPT", "PPTX" -> R.color.color_FF9F00
            "DOC", "DOCX" -> R.color.color_5391FE
            "TXT" -> R.color.color_758094
            "EPUB" -> R.color.color_B159E0
            else -> R.color.color_unknwon
        }
    }

    fun getColorRes(fileType: String?) = getIconColor(fileType)
    fun getColorForType(fileType: String?) = getIconColor(fileType)
    fun colorFor(fileType: String?) = getIconColor(fileType)
}
