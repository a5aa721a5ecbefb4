/*
 * Turns topic HTML into styled text for display. buildRichText reads the HTML twice: Html.fromHtml
 * yields the visible text and bold spans, then Jsoup walks the top-level elements to place mention
 * spans and link icons. It finds each name or link label by searching the visible text, and a
 * final URL regex pass decorates bare URLs that have no LinkSpan yet. stripMarkup flattens
 * mention, bold and link markup from ImConfig's patterns into plain text. linkifyUrls repeats only
 * the URL pass with a plain URLSpan. Every placement uses indexOf with a moving cursor, so a
 * repeated name maps to its next occurrence.
 */
package com.renrorel.german.ui.common

import android.graphics.PorterDuff
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.text.style.URLSpan
import androidx.annotation.ColorInt
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.truncate
import com.renrorel.german.im.ImConfig
import com.renrorel.german.ui.editor.TopicHtmlParser
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.ContentSerializable
import com.renrorel.german.widget.VerticalOffsetImageSpan
import org.apache.commons.lang.StringEscapeUtils
import org.jsoup.Jsoup
import com.renrorel.german.extension.htmlToPlainText

/**
 * Stateless helper; every call builds a new text object from its input.
 */
object RichTextConverter {

    /**
     * With clickToast false, mentions and links only get color and bold, so the other flags never
     * affect them.
     */
    fun buildRichText(
        identifier: String,
        text: String?,
        @ColorInt color: Int,
        bold: Boolean = true,
        clickable: Boolean = true,
        gray: Boolean = false, clickToast: Boolean = true, reserved: Boolean = false
    ): ContentSerializable {

        // A null input gives empty content rather than an exception.
        if (null == text) {
            return ContentSerializable("")
        }

        //1.转换html <br> 换行
        val html = text.replace("\n", "<br>")
        // Converting "\n" to "<br>" first keeps line breaks, which Html.fromHtml would otherwise
        // collapse.
        var filter2: Spanned = Html.fromHtml(html)

        // Starts from the plain string only, so bold is the only style that gets copied back
        // below.
        var viewBindSpanned = ContentSerializable(filter2.toString())

        //4.boldSpan
        val spans = filter2.getSpans(0, filter2.length, StyleSpan::class.java)
        for (one in spans) {
            val start = filter2.getSpanStart(one)
            val end = filter2.getSpanEnd(one)
            val flag = filter2.getSpanFlags(one)
            logDebug("getSpans", "spanStart=$start spanEnd=$end filter2.length = ${filter2.length} ssb.length=${viewBindSpanned.length} flag=" + flag + "")
            // A start or end of -1 means the span is no longer attached and cannot be copied.
            if (start < 0 || end < 0) continue

            // Both texts share the same characters here, so a span that ends within the source
            // length also fits the copy.
            if (end <= filter2.length) {

                viewBindSpanned.setSpan(one, start, end, flag)
            }
        }

        //2.转换用户链接
        val jSoupDocument = Jsoup.parse(html)
        // Pretty printing is turned off so whitespace is not reformatted, which matters when
        // element text is matched against the visible text.
        val document = jSoupDocument.outputSettings()
        document.prettyPrint(false)

        // Only direct children of the body are visited, so mentions or links nested in another tag
        // are left undecorated.
        val descElements = jSoupDocument.body().children()
        // Shared cursor for mentions; anchors keep their own cursor, findStartFromA, so the two
        // kinds do not skip each other's text.
        var findStartFrom = 0

        //2.1转换用户链接
        var findStartFromA = 0
        for (descElement in descElements) {
            val tagName = descElement.tagName()
            if (tagName == TopicHtmlParser.getMentionTag()) {
                val nickname =
                    StringEscapeUtils.unescapeHtml(descElement.text())
                // The mention's user id comes from its id attribute.
                val userId = descElement.attr("id")

                val user = UserInfo()
                // The UserInfo gets the truncated nickname, but the span length below uses the
                // full nickname.
                user.nickname = truncate(nickname, 12)
                user.id = userId

                // Example: for "hi Ann and Ann", the first mention finds index 3 and moves the
                // cursor to 6, so the second mention finds index 11.
                var start = viewBindSpanned.indexOf(nickname, findStartFrom)
                findStartFrom = start + nickname.length
                if (start == -1) {

                } else {

                    // Without clickToast the mention is only colored and optionally bold, with no
                    // click handling.
                    if (!clickToast) {
                        viewBindSpanned.setSpan(object : ForegroundColorSpan(color) {
                            override fun updateDrawState(ds: TextPaint?) {
                                if (ds != null) super.updateDrawState(ds)
                                ds?.isFakeBoldText = bold
                            }
                        }, start, start + nickname.length, 0)

                    } else {
                        // Flag 0 is used here, whereas the link spans use
                        // SPAN_INCLUSIVE_EXCLUSIVE.
                        viewBindSpanned.setSpan(
                            MentionSpan2(
                                identifier, user,
                                color, bold, clickable, clickToast
                            ),
                            start,
                            start + nickname.length,
                            0
                        )
                    }
                }
            } else if (tagName == TopicHtmlParser.getAnchorTag()) {
                // The inner HTML is unescaped and then rendered to a plain string, so it matches
                // what Html.fromHtml put in the visible text.
                val linkName =
                    StringEscapeUtils.unescapeHtml(descElement.html())
                val linkNameSpan = Html.fromHtml(linkName).toString()
                // The extra leading character is a slot that the icon span covers.
                val linkNameSpan2 = "a$linkNameSpan" //链接名称前加一个占位字符留给Icon

                val linkHref = descElement.attr("href")

                // If the label is not found, the anchor gets no icon or span and the cursor stays
                // put.
                var startFrom = viewBindSpanned.indexOf(linkNameSpan, findStartFromA)
                if (startFrom != -1) {
                    // This shifts all later characters one place right; later searches run on the
                    // updated text.
                    viewBindSpanned.replace(
                        startFrom,
                        startFrom + linkNameSpan.length,
                        linkNameSpan2
                    )
                    // Example: in "see Docs", the label is found at index 4 and the text becomes
                    // "see aDocs". The icon covers index 4, the link covers indices 4 to 9, and
                    // the cursor moves to 8.
                    findStartFromA = startFrom + linkNameSpan.length
                    // The gray flag only chooses which icon drawable is used; the tint below is
                    // applied either way.
                    var linkIcon = if (gray) {
                        MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon_gary)
                    } else {
                        MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon)
                    }
                    linkIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                    // An ImageSpan drawable needs bounds to be drawn, so it is set to its natural
                    // size.
                    linkIcon.setBounds(
                        0, 0, linkIcon.intrinsicWidth,
                        linkIcon.intrinsicHeight
                    )

                    val imageSpan = VerticalOffsetImageSpan(linkIcon, offset = 1)
                    viewBindSpanned.setSpan(
                        imageSpan,
                        startFrom,
                        startFrom + 1,
                        Spanned.SPAN_INCLUSIVE_INCLUSIVE
                    ) //icon 显示在占位字符上


                    // The colored-only version spans the same range as the clickable one,
                    // including the icon slot.
                    if (!clickToast) {
                        viewBindSpanned.setSpan(object : ForegroundColorSpan(color) {
                            override fun updateDrawState(textPaint: TextPaint) {
                                super.updateDrawState(textPaint)
                                textPaint.isFakeBoldText = bold
                            }
                        }, startFrom, startFrom + linkNameSpan2.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)

                    } else {
                        viewBindSpanned.setSpan(
                            LinkSpan(
                                identifier, linkHref, color, bold, clickable, clickToast
                            ),
                            startFrom,
                            startFrom + linkNameSpan2.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        // The space goes at the end of the whole text, not after this link, so
                        // each clickable anchor adds one trailing space.
                        viewBindSpanned.append(" ")

                    }

                }
            }
        }

        //3.转化空格文本链接
        var findStartFrom2 = 0
        val p = ImConfig.getUrlPattern()
        // The matcher scans the same builder that the loop edits.
        val m = p.matcher(viewBindSpanned)

        while (m.find()) {
            // Ranges already holding a LinkSpan, such as anchors from the pass above, are skipped
            // so they are not decorated twice.
            val existSpans = viewBindSpanned.getSpans(
                m.start(),
                m.end(),
                LinkSpan::class.java
            )

            if (existSpans.isNotEmpty()) {
                continue
            }

            var url = m.group(0)
            var rawUrl = url
            // Only the click target gets the prefix; the visible text keeps the URL as typed.
            if (url.startsWith("http").not()) {
                url = "http://$url" //没有添加http协议补全http后在跳转
            }

            // The matched text is found again with a cursor, so a URL that appears twice maps to
            // successive occurrences.
            var startFrom = viewBindSpanned.indexOf(rawUrl, findStartFrom2)
            if (startFrom == -1) {
                continue
            }

            // Example: a 10-character URL becomes token + " " + URL + " ", so the text grows by
            // the token's length plus 2.
            val urlSpan = KoalaEditTextView.StringTokenC.getToken() + " " + rawUrl + " "
            viewBindSpanned.replace(startFrom, startFrom + rawUrl.length, urlSpan)
            // The cursor moves by the original URL length only, measured from the start of the
            // inserted text.
            findStartFrom2 = startFrom + rawUrl.length
            var linkIcon = if (gray) {
                MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon_gary)
            } else {
                MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon)
            }
            linkIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            linkIcon.setBounds(
                0, 0, linkIcon.intrinsicWidth,
                linkIcon.intrinsicHeight
            )

            // The icon is drawn over the first character of the inserted token.
            val imageSpan = VerticalOffsetImageSpan(linkIcon, offset = 1)
            viewBindSpanned.setSpan(
                imageSpan,
                startFrom,
                startFrom + 1,
                Spanned.SPAN_INCLUSIVE_INCLUSIVE
            ) //icon 显示在起始字符上

            // As with anchors, without clickToast the URL is only colored, and the range covers
            // the token, URL and trailing space.
            if (!clickToast) {
                viewBindSpanned.setSpan(object : ForegroundColorSpan(color) {
                    override fun updateDrawState(ds: TextPaint?) {
                        if (ds != null) super.updateDrawState(ds)
                        ds?.isFakeBoldText = bold
                    }
                }, startFrom, startFrom + urlSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            } else {
                // The click target is the URL with its scheme added.
                viewBindSpanned.setSpan(
                    LinkSpan(
                        identifier, url, color, bold, clickable, clickToast
                    ),
                    startFrom,
                    startFrom + urlSpan.length,
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                )

            }

        }

        // The same object that was first built from the plain text, now carrying all the added
        // spans and replacements.
        return viewBindSpanned
    }


    /**
     * Takes raw markup and returns plain text; only spaces and line breaks are added, and no spans
     * remain.
     */
    fun stripMarkup(toText: String?): String {
        // Records each URL taken from link markup, so the bare-URL pass below can tell them apart.
        val legacyStrings = mutableListOf<String>()

        // The reverse of buildRichText's first step: "<br>" goes back to "\n" before entities are
        // unescaped.
        val content = toText?.replace("<br>", "\n")
        val html = StringEscapeUtils.unescapeHtml(content)
        var filter2: Spanned = ContentSerializable(html)

        val p = ImConfig.getMentionPattern()
        val m = p.matcher(filter2)


        while (m.find()) {
            val span = m.group(0)
            val uid = m.group(1)

            // Searches from index 0, so each match replaces the first remaining copy of its
            // markup.
            val startFrom = filter2.indexOf(span, 0)

            // Group 3 of the mention pattern is the visible name; padding it with spaces keeps it
            // apart from the words around it.
            val raw = " " + m.group(3) + " "
            (filter2 as ContentSerializable).replace(startFrom, startFrom + span.length, raw)

            val rawIndex = filter2.indexOf(raw, 0)
            val user = UserInfo()
            user.nickname = raw
            user.id = uid
        }

        val p2 = ImConfig.getBoldPattern()
        val m2 = p2.matcher(filter2)
        while (m2.find()) {
            val span = m2.group(0)
            // Bold markup collapses to group 1, its inner text.
            val text = m2.group(1)
            val startFrom = filter2.indexOf(span, 0)

            (filter2 as ContentSerializable).replace(startFrom, startFrom + span.length, text)
        }

        val p3 = ImConfig.getLinkPattern()
        val m3 = p3.matcher(filter2)

        while (m3.find()) {
            val span = m3.group(0)
            val url = m3.group(1)
            // Group 1 may start with "href:", which is removed to leave the bare URL.
            var processedUrl = url.replace("href:", "")
            // Group 3 is read as the link name, but only the URL goes into the output.
            val name = m3.group(3)
            val startFrom = filter2.indexOf(span, 0)

            (filter2 as ContentSerializable).replace(
                startFrom,
                startFrom + span.length,
                processedUrl
            )
            // The URL is recorded exactly as it was written into the text.
            legacyStrings.add(processedUrl)
        }

        //6.转化空格文本链接
        val p4 = ImConfig.getUrlPattern()
        val m4 = p4.matcher(filter2)
        while (m4.find()) {
            val url = m4.group(0)
            if (url !in legacyStrings && "http://${url}" !in legacyStrings) {
                if (url.startsWith("http").not()) {
                    val fullUrl = "http://$url"
                }

                val startFrom = filter2.indexOf(url, 0)
                (filter2 as ContentSerializable).replace(startFrom, startFrom + url.length, url)
            }
        }
        // The flattened text as a plain String.
        return filter2.toString()
    }


    /**
     * Used for text that is already plain: each URL gets an icon and a standard URLSpan, with no
     * color or bold options.
     */
    fun linkifyUrls(toText: String?): SpannableStringBuilder {

        // A null input gives an empty builder.
        if (null == toText) {
            return SpannableStringBuilder()
        }
        val sb = SpannableStringBuilder(toText)

        // Same URL pattern as buildRichText's last pass.
        val p = ImConfig.getUrlPattern()
        val m = p.matcher(sb)
        var findStartFrom = 0

        while (m.find()) {

            val existSpans = sb.getSpans(
                m.start(),
                m.end(),
                LinkSpan::class.java
            )

            if (existSpans.isNotEmpty()) {
                continue
            }

            var url = m.group(0)
            val rawUrl = url

            if (url.startsWith("http").not()) {
                url = "http://$url" //没有添加http协议补全http后在跳转
            }

            // The search starts after the previous replacement, so a URL appearing twice resolves
            // to its next occurrence each time.
            var startFrom = sb.indexOf(rawUrl, findStartFrom)
            if (startFrom == -1) {
                continue
            }
            // Unlike buildRichText, no trailing space is added after the URL.
            val urlSpan = KoalaEditTextView.StringTokenC.getToken() + " " + rawUrl
            sb.replace(startFrom, startFrom + rawUrl.length, urlSpan)
            // The cursor moves past the whole inserted text. Example: a 6-character URL at index 3
            // gives a new length of token + 7, so the next search starts at 10 plus the token's
            // length.
            findStartFrom = startFrom + urlSpan.length

            // Always uses the non-gray icon with no color filter.
            var linkIcon = MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon)
            linkIcon.setBounds(
                0, 0, linkIcon.intrinsicWidth,
                linkIcon.intrinsicHeight
            )

            val span2 = VerticalOffsetImageSpan(linkIcon, offset = 1)
            // The icon sits over the first character of the token.
            sb.setSpan(span2, startFrom, startFrom + 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            // A standard URLSpan, so a tap goes through the platform's usual link handling rather
            // than LinkSpan.
            val urlSpanClick = URLSpan(url)
            sb.setSpan(urlSpanClick, startFrom, startFrom + urlSpan.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }

        return sb
    }


}

/**
 * A topic excerpt (HTML) as plain text, e.g. for share titles.
 */
fun plainExcerpt(excerpt: String?): String = excerpt?.htmlToPlainText() ?: ""
