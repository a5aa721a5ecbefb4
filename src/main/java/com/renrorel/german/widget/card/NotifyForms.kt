/*
 * Call-shape wrappers for the notification rows: rich text through RichTextConverter, read state
 * as a property, and text normalisation in argument form. Each forwards to one existing helper and
 * keeps nothing.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.extension.normalizeText
import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.isRead
import com.renrorel.german.ui.common.RichTextConverter

/*
 * The call shapes the notification rows use for shared helpers.
 */

/** The notification text as rich text: [bold] and [gray] styling, with or without [clickable] links. */
internal fun buildRichText(identifier: String, text: String?, color: Int, bold: Boolean, gray: Boolean, clickable: Boolean) =
    RichTextConverter.buildRichText(identifier, text, color, bold = bold, clickable = clickable, gray = gray)

/**
 * Named arguments map each flag by name, so the different parameter order (gray before clickable
 * here) cannot swap the two flags.
 */
internal fun RichTextConverter.buildRichText(identifier: String, text: String?, color: Int, bold: Boolean, gray: Boolean, clickable: Boolean) =
    buildRichText(identifier, text, color, bold = bold, clickable = clickable, gray = gray)

/** Whether the notification has been read (the read-state helper in property form). */
internal val NewNotify.isRead: Boolean get() = isRead()

/** [text] with its line breaks and spaces tidied (the text helper in argument form). */
internal fun normalizeText(text: String?): String = text.normalizeText()
