/*
 * Turns text marked with <em>…</em> into a SpannableStringBuilder where the tags are removed and
 * the enclosed words are coloured, optionally with a "#" prefix. parseHighlights records tag
 * positions in the unescaped text. highlightText then rewrites the builder from left to right,
 * shifting each recorded index back by the characters already removed.
 */
package com.renrorel.german.utils

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import org.apache.commons.lang.StringEscapeUtils

object HighlightParser {
    fun highlightText(content: String, color: Int, hashtag: Boolean): HighlightedText {
        // Indices are found in this unescaped string, which is also what the builder holds, so
        // both agree.
        val unescapeHtml = StringEscapeUtils.unescapeHtml(content)
        var offset = 0
        var start: String

        val highlightedText = parseHighlights(unescapeHtml)

        highlightedText.emList?.forEach {
            start = if (hashtag) "#${it.key}" else it.key
            // For "a<em>b</em>c", the match spans 1 to 11. Replacing it gives "abc" with "b"
            // coloured from 1 to 2, and a later match found at 20 is then handled at 11.
            highlightedText.spannable.replace(it.startIndex - offset, it.endIndex - offset, start)
            highlightedText.spannable.setSpan(
                    ForegroundColorSpan(color),
                    it.startIndex - offset,
                    it.startIndex - offset + start.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            // "<em></em>" is 9 chars; with hashtag the added "#" leaves 8
            offset += if (hashtag) 8 else 9
        }
        return highlightedText
    }

    fun parseHighlights(content: String): HighlightedText {
        val start = content.indexOf("<em>")
        // When start is -1, this search begins at 0, but the check below returns the plain text
        // anyway.
        val end = content.indexOf("</em>", start)

        if (start == -1 || end == -1) {
            return HighlightedText(content)
        }

        var startTagIndex = start
        var endTagIndex = end


        val list = mutableListOf<FileUtils>()

        while (startTagIndex != -1) {
            // A missing closing tag stops the scan, so any later pairs are left as plain text.
            if (endTagIndex > 0) {
                val key = content.substring(startTagIndex + 4, endTagIndex)
                list.add(FileUtils(startTagIndex, endTagIndex + 5, key))
                // When the closing tag ends the string, there is nothing left to scan.
                if (endTagIndex + 5 < content.length) {
                    startTagIndex = content.indexOf("<em>", endTagIndex + 5)
                    if (startTagIndex == -1)
                        break
                    endTagIndex = content.indexOf("</em>", startTagIndex)
                } else break
            } else break

        }

        return HighlightedText(content, list)
    }
}
