/*
 * Small string helpers for display and storage; appendIdentifier, withIdentifier and toDisplayName
 * return their input unchanged, and toRichText only trims it.
 */
package com.renrorel.german.extension

import android.text.TextUtils
import com.renrorel.german.R
import org.jsoup.Jsoup

/**
 * 文本处理
 */

/**
 * Cuts the text to [maxLen] characters and marks the cut with "...".
 */
fun String.truncate(maxLen: Int): String {
    // "abcdef" with maxLen 3 becomes "abc..."; a negative maxLen makes substring throw.
    return if (length <= maxLen) this else substring(0, maxLen) + "..."
}

/**
 * maxWidth is a count of characters and is passed to truncate as it is.
 */
fun String.ellipsize(maxWidth: Int): String = truncate(maxWidth)

/**
 * Drops the object-replacement characters that image spans leave in copied text and unifies line breaks.
 */
fun String?.normalizeText(): String {
    return this?.replace("\uFFFC", "")?.replace("\r\n", "\n") ?: ""
}

fun String.htmlToPlainText(): String = Jsoup.parse(this).text()

/**
 * A comment box's text as the rich text the server stores: the box already gives it as HTML
 * (AtEditText.getHtmlText), so only the blank lines around it go.
 */
fun String.toRichText(): String = trim()

fun String.escapeHtml(): String = TextUtils.htmlEncode(this)

/**
 * The alpha byte is masked off: 0xFF336699 gives "#336699".
 */
fun Int.toHexColor(): String = String.format("#%06X", 0xFFFFFF and this)

/**
 * All digits are joined, so "a1b2" gives 12; no digits, or more than an Int can hold, give 0.
 */
fun String.extractNumber(): Int = filter { it.isDigit() }.toIntOrNull() ?: 0

fun maskPhoneNumber(phone: String?): String {
    if (phone == null || phone.length < 7) return phone ?: ""
    // "12345678901" becomes "123****8901"; shorter input comes back as it is, and null comes back
    // as an empty string.
    return phone.substring(0, 3) + "****" + phone.substring(phone.length - 4)
}

fun sliceText(text: String, start: Int, end: Int): String {
    // Both ends are clamped: "hello" with -2 and 3 gives "hel", and an end before the start gives
    // an empty string.
    val from = start.coerceIn(0, text.length)
    return text.substring(from, end.coerceIn(from, text.length))
}

/**
 * The texts name no space-specific terms, so they stay as they are for every space ([identifier]).
 * They keep their format placeholders for the caller's format call.
 */
fun appendIdentifier(text: String, identifier: String?): String = text

fun String.withIdentifier(identifier: String?): String = this

fun String.withSuffix(suffix: String?): String = this + (suffix ?: "")

fun String.toDisplayName(): String = this

/**
 * A link as shown to the user: without its scheme.
 */
fun String.getDisplayUrl(): String = removePrefix("https://").removePrefix("http://")

/**
 * Icon for a file of type [this] (its extension, with or without the dot, any case).
 */
fun String?.getFileIconRes(): Int {
    // Null, or an extension not listed here, gets the unknown icon; ".Pdf" maps the same as "pdf".
    return when (this?.removePrefix(".")?.uppercase()) {
        "PDF" -> R.drawable.svg_file_pdf
        "XLS", "XLSX" -> R.drawable.svg_file_xls
        "PPT", "PPTX" -> R.drawable.svg_file_ppt
        "DOC", "DOCX" -> R.drawable.svg_file_doc
        "TXT" -> R.drawable.svg_file_txt
        "EPUB" -> R.drawable.svg_file_epub
        else -> R.drawable.svg_file_unknown
    }
}
