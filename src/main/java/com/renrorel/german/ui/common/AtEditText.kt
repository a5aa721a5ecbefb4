/*
 * Provides an emoji-capable edit text that turns user mentions into spans and exports its content
 * as HTML. insertMention writes "@nickname " with a MentionSpan, either at the cursor or over an
 * "@" just typed, and detaches the shared MentionWatcher while it does so, so the watcher does not
 * see those edits. The watcher is attached only while the view is in a window. It reports a
 * freshly typed "@" to the ActionListener and deletes any mention that a deletion left partial.
 * getHtmlText rebuilds the text with URL-encoded nicknames, converts it with Html.toHtml and
 * Jsoup, and then rewrites each non-http anchor through the at_info_template string resource.
 */
package com.renrorel.german.ui.common

import android.content.Context
import android.graphics.Typeface
import android.text.Editable
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.style.StyleSpan
import android.util.AttributeSet

import androidx.emoji.widget.EmojiAppCompatEditText

import com.renrorel.german.R
import com.renrorel.german.ui.login.UserInfo

import java.net.URLDecoder
import java.net.URLEncoder
import java.util.regex.Matcher
import java.util.regex.Pattern

class AtEditText : EmojiAppCompatEditText {
    /**
     * The "@" used both for the inserted mention text and for spotting a typed "@" in the watcher.
     */
    private val mentionSymbol = String(charArrayOf('@'))

    /**
     * A single watcher instance, so the removeTextChangedListener and addTextChangedListener calls
     * below detach and reattach the same object.
     */
    private val watcher = MentionWatcher(this)

    /**
     * Group 1 is the href, and group 2 is the shortest anchor text that contains no closing tag.
     */
    private val linkPattern = Pattern.compile("<a href=\"([^\"]*)\">((?:(?!</a>).)*?)</a>")
    private val mentionPattern =
        Pattern.compile("<a href=\"([^\"]*)\">@(</a><a href=\"\\1\">)((?:(?!</a>).)*?)(</a><a href=\"\\1\">) </a>")

    /**
     * Cleared in onDetachedFromWindow, so it must be set again after the view is reattached.
     */
    private var listener: ActionListener? = null

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    fun setInputListener(lis: ActionListener) {
        listener = lis
    }

    // insertAtCursor: insert "@nickname " at the cursor; otherwise replace an "@" just before the cursor
    fun insertMention(identifier: String, user: UserInfo, type: Int = 0, insertAtCursor: Boolean = false) {
        // A user with a null or empty id or nickname is ignored with no change to the text.
        val id = user.id ?: return
        val nickname = user.nickname ?: return
        if (id.isEmpty() || nickname.isEmpty()) {
            return
        }

        val text = text ?: return
        if (insertAtCursor) {
            // Detached so the insertion and setText below do not reach afterTextChanged.
            removeTextChangedListener(watcher)
            val selectionStart = selectionStart
            val mentionSpan = MentionSpan(identifier, user, type)
            val allString = "$mentionSymbol$nickname "
            val allLength = allString.length
            // Example: with the cursor at 5 and nickname "Ann", "@Ann " is 5 characters, so the
            // span covers 5 to 10 and the cursor ends at 10.
            val allEnd = selectionStart + allLength
            val newText = text.insert(selectionStart, allString)
            newText.setSpan(mentionSpan, selectionStart, allEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)


            // 保留原本的 bold 样式
            val styleSpans = newText.getSpans(selectionStart, allEnd, StyleSpan::class.java)
            // Each non-normal StyleSpan over the mention is removed and rebuilt only outside it.
            // Example: bold 2 to 12 around a mention at 5 to 10 becomes bold 2 to 5 and bold 10 to
            // 12, so the mention text itself is never styled.
            for (ss in styleSpans) {
                if (ss.style != Typeface.NORMAL) {
                    val startSS = newText.getSpanStart(ss)
                    val endSS = newText.getSpanEnd(ss)

                    newText.removeSpan(ss)

                    val style = ss.style
                    if (startSS < selectionStart) {
                        newText.setSpan(
                            StyleSpan(style),
                            startSS,
                            selectionStart,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                        if (endSS > allEnd) {
                            newText.setSpan(
                                StyleSpan(style),
                                allEnd,
                                endSS,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    } else {
                        if (endSS > allEnd) {
                            newText.setSpan(
                                StyleSpan(style),
                                allEnd,
                                endSS,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                        }
                    }
                }
            }

            // The edited Editable is set back and the cursor moves past the trailing space, before
            // the watcher is reattached.
            setText(newText)
            setSelection(allEnd)
            addTextChangedListener(watcher)
        } else {
            // Acts only when the character just before the cursor is "@"; otherwise the call
            // changes nothing.
            val s = selectionStart
            if (s > 0 && text.subSequence(s - 1, s).startsWith(mentionSymbol)) {
                removeTextChangedListener(watcher)

                // The typed "@" is deleted first, so the full "@nickname " is inserted in its
                // place.
                val newText = text.delete(s - 1, s)

                val mentionSpan = MentionSpan(identifier, user, type)

                val allString = "$mentionSymbol$nickname "
                val allLength = allString.length
                // Example: with the cursor at 6 and "@" at 5, nickname "Ann" gives a mention from
                // 5 to 10.
                val allEnd = s - 1 + allLength
                val newText2 = newText.insert(s - 1, allString)
                newText2.setSpan(mentionSpan, s - 1, allEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

                // 保留原本的 bold 样式
                val styleSpans = newText2.getSpans(s - 1, allEnd, StyleSpan::class.java)
                // Same split as above, measured from s - 1, where the removed "@" stood.
                for (ss in styleSpans) {
                    if (ss.style != Typeface.NORMAL) {
                        val startSS = newText2.getSpanStart(ss)
                        val endSS = newText2.getSpanEnd(ss)

                        newText2.removeSpan(ss)

                        val style = ss.style
                        if (startSS < s - 1) {
                            newText2.setSpan(
                                StyleSpan(style),
                                startSS,
                                s - 1,
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                            )
                            if (endSS > allEnd) {
                                newText2.setSpan(
                                    StyleSpan(style),
                                    allEnd,
                                    endSS,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        } else {
                            if (endSS > allEnd) {
                                newText2.setSpan(
                                    StyleSpan(style),
                                    allEnd,
                                    endSS,
                                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                                )
                            }
                        }
                    }
                }

                setText(newText2)
                setSelection(allEnd)
                addTextChangedListener(watcher)
            }
        }
    }

    fun getHtmlText(): String {
        // Copies the text into a builder, writing each mention as "@" plus the URL-encoded
        // nickname with its MentionSpan kept on that range; the text between mentions is copied
        // unchanged.
        val builder = SpannableStringBuilder()
        val text = text
        if (text != null) {
            var index = 0
            text.getSpans(0, text.length, MentionSpan::class.java)?.forEach {
                val start = text.getSpanStart(it)
                builder.append(text.subSequence(index, start))
                // URL-encoding leaves only ASCII letters, digits and a few symbols, so the
                // nickname passes through the HTML conversion as plain text and can be decoded in
                // the loop below.
                val encoded = URLEncoder.encode(it.user.nickname, "utf-8")
                val link = "@$encoded"
                val spanStart = builder.length
                builder.append(link)
                builder.setSpan(it, spanStart, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                index = text.getSpanEnd(it)
            }
            builder.append(text.subSequence(index, text.length))
        }
        // Strike-through tags from Html.toHtml are renamed to del tags.
        var html = Html.toHtml(builder).replace("<strike>".toRegex(), "<del>").replace("</strike>".toRegex(), "</del>")
        if (html.isEmpty()) {
            // An empty conversion returns "" before Jsoup is used.
            return ""
        }

        val doc = org.jsoup.Jsoup.parseBodyFragment(html.trim())
        // Pretty printing is off so Jsoup does not add line breaks or indentation to the body HTML
        // that the pattern then scans.
        doc.outputSettings().prettyPrint(false)
        html = doc.body().html()

        // The matcher scans the string as it was before any replacement, and each match replaces
        // all copies of that exact anchor. Example: href "42" with text "@Ann" becomes
        // at_info_template formatted with "42" and the decoded, HTML-escaped "@Ann". Anchors whose
        // href starts with "http" stay as they are.
        val matcher: Matcher = linkPattern.matcher(html)
        while (matcher.find()) {
            val id = matcher.group(1)
            if (!id.startsWith("http")) {
                val encoded = matcher.group(2)
                val nickname = TextUtils.htmlEncode(URLDecoder.decode(encoded, "utf-8"))
                val newLink = context.resources.getString(R.string.at_info_template, id, nickname)
                html = html.replace(matcher.group(0), newLink)
            }
        }

        return html
    }

    /**
     * Attach and detach pair the watcher with the window lifetime, so no text changes are observed
     * while the view is detached.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        addTextChangedListener(watcher)
    }

    override fun onDetachedFromWindow() {
        removeTextChangedListener(watcher)
        listener = null
        super.onDetachedFromWindow()
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
    }

    /**
     * Records the selection and length before each change, then compares them with the state after
     * it. A one-character insert of "@" at the cursor fires the listener. A change that shrank the
     * text and left the cursor before the old selection end counts as a deletion and is checked
     * for broken mentions.
     */
    class MentionWatcher(private val editText: AtEditText) : TextWatcher {
        private var oldSelectionStart = 0
        private var oldSelectionEnd = 0
        private var selectionStart = 0
        private var selectionEnd = 0
        private var oldLength = 0
        private var newLength = 0

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            oldSelectionStart = editText.selectionStart
            oldSelectionEnd = editText.selectionEnd
            oldLength = s.length
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable) {

            selectionStart = editText.selectionStart
            selectionEnd = editText.selectionEnd
            newLength = s.length

            if (selectionStart == selectionEnd) {
                // Example: the cursor was at 3 and is now at 4, so the single character from 3 to
                // 4 is compared with "@".
                if ((oldSelectionStart + 1) == selectionEnd) {
                    val char = s.subSequence(oldSelectionStart, selectionEnd)
                    val string = char.toString()
                    if (string == getMentionSymbol(editText)) {
                        getInputListener(editText)?.onAction()
                    }
                } else if (selectionStart < oldSelectionEnd && oldLength > newLength) {
                    editText.removeTextChangedListener(this)

                    var needFix = false
                    var newText = s
                    // The range is widened by one on each side, kept within the text, so a mention
                    // that ends or starts right at the cursor is also found.
                    val spans = s.getSpans(
                        if (selectionStart > 0) selectionStart - 1 else selectionStart,
                        if (selectionEnd < s.length) selectionEnd + 1 else selectionEnd,
                        MentionSpan::class.java
                    )
                    var start = -1
                    spans?.forEach {
                        if (it is MentionSpan) {
                            val startS = newText.getSpanStart(it)
                            val endS = newText.getSpanEnd(it)
                            val mentionLength = endS - startS
                            // a complete mention is "@" + nickname + " "
                            if (mentionLength != it.user.nickname?.length!! + 2) {
                                // Example: "@Ann " spans 5 characters, that is 3 + 2. Deleting its
                                // space leaves 4, so the rest of the mention is removed too, and
                                // the cursor goes to the start of the last mention removed.
                                newText = newText.delete(startS, endS)
                                start = startS
                                needFix = true
                            }
                        }
                    }

                    if (needFix) {
                        // setText runs while the watcher is still detached, so this rewrite does
                        // not pass through the watcher again.
                        editText.setText(newText)
                        editText.setSelection(start)
                    }

                    editText.addTextChangedListener(this)
                }
            }
        }
    }

    /**
     * These read the outer view's private symbol and current listener from the watcher; the
     * listener is null after detach.
     */
    companion object {
        fun getMentionSymbol(text: AtEditText) = text.mentionSymbol
        fun getInputListener(text: AtEditText) = text.listener
    }
}
