package com.renrorel.german.ui.editor.main

/**
 * Helpers for the link cards of the rich editor: the card kind of a parsed page type and the icon
 * address of a card.
 */
object UrlCardHelper {

    /** The card kind (EditorItem.TYPE_*) of a page type as the url parser reports it. */
    fun parseType(type: String?): Int = when (type?.lowercase()) {
        "article" -> EditorItem.TYPE_ARTICLE
        "page" -> EditorItem.TYPE_PAGE
        "music", "audio" -> EditorItem.TYPE_MUSIC
        "video" -> EditorItem.TYPE_VIDEO
        else -> EditorItem.TYPE_LINK
    }

    /** The icon address of a card: the stored address itself when it is a web address, else none. */
    fun iconUrl(path: String?): String? =
        path?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
}
