/*
 * Keeps the editor's spans in step with its text after every edit. beforeTextChanged records the
 * selection and length, and afterTextChanged compares them with the post-edit values to sort the
 * edit into one of three cases: a lone marker input, a deletion or an insertion. It then removes
 * broken mention and link spans, extends bold styling over typed text, re-detects URLs as link
 * spans, and rebuilds every link span, adding an icon where its text begins with the prefix. While
 * it edits, the watcher is detached so its own changes don't re-enter it; afterwards it restores
 * the cursor, reattaches and zeroes the selection fields.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R.id as ViewIds
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.text.Editable
import android.text.Spannable
import android.text.TextWatcher
import android.text.style.ImageSpan
import android.text.style.StyleSpan
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.im.ImConfig
import com.renrorel.german.model.LinkData
import com.renrorel.german.ui.editor.main.KoalaEditTextView.EditTextStyle
import com.renrorel.german.widget.VerticalOffsetImageSpan

class EditorTextWatcher(private val editView: KoalaEditTextView) : TextWatcher {
    /**
     * Selection captured in beforeTextChanged (before) and afterTextChanged (after); all four are
     * zeroed at the end of each afterTextChanged.
     */
    private var selectionStartBefore = 0
    private var selectionEndBefore = 0
    private var selectionStartAfter = 0
    private var selectionEndAfter = 0

    /**
     * Text length around the edit; a drop marks a deletion and a rise marks an insertion in the
     * checks below.
     */
    private var lengthBefore = 0
    private var lengthAfter = 0

    override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {
        // The selection must be read here, before the change is applied, since afterTextChanged
        // only sees the new state.
        selectionStartBefore = editView.findViewById<KoalaEditText>(ViewIds.edit_text).selectionStart
        selectionEndBefore = editView.findViewById<KoalaEditText>(ViewIds.edit_text).selectionEnd
        lengthBefore = text.length
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(editable: Editable) {
        editView.resetEditorState()
        // Detaching first keeps the deletes and span changes below from firing this watcher again;
        // it is re-added at the very end.
        editView.findViewById<KoalaEditText>(ViewIds.edit_text).removeTextChangedListener(this)

        selectionStartAfter = editView.findViewById<KoalaEditText>(ViewIds.edit_text).selectionStart
        selectionEndAfter = editView.findViewById<KoalaEditText>(ViewIds.edit_text).selectionEnd
        lengthAfter = editable.length

        // Cursor to restore afterwards; the span-removal branches move it to the start of the
        // removed span.
        var cursorPosition = selectionStartAfter

        // Runs at most once, and break leaves it early, so only one edit case is handled per
        // change.
        do {
            // Only a collapsed cursor after the edit, with no -1 selection, is classified;
            // anything else goes straight to URL processing.
            if ((selectionStartBefore <= -1 || selectionStartAfter <= -1) || (cursorPosition != selectionEndAfter)) {
                break
            }

            // The text being only the marker with the cursor at 0 means the marker was typed into
            // an empty field, which fires the toolbar callback.
            if (selectionEndAfter == 0 && editable.toString() == KoalaEditTextView.zeroWidthMarker) { // input zero width
                editView.toolbarCallback?.onTriggered()
            } else if (selectionStartAfter < selectionEndBefore && lengthBefore > lengthAfter) { // delete text
                // Widens the search one character each way, clamped to the text bounds, so spans
                // touching the edit point are found; e.g. cursor 5 in 10 chars checks 4..6.
                val start = if (selectionStartAfter > 0) selectionStartAfter - 1 else selectionStartAfter
                val end = if (selectionEndAfter < editable.length) selectionEndAfter + 1 else selectionEndAfter
                editable.getSpans(start, end, EditTextStyle.AtomicSpan::class.java)?.forEach {
                    val spanStart = editable.getSpanStart(it)
                    val spanEnd = editable.getSpanEnd(it)
                    // A span whose length no longer equals its title length plus one has lost
                    // characters, so its remaining text is deleted whole and the cursor moves to
                    // its start.
                    if (spanEnd - spanStart != it.data.linkTitle!!.length + 1) {
                        editable.delete(spanStart, spanEnd)
                        cursorPosition = spanStart
                    }
                }

                editable.getSpans(start, end, EditTextStyle.DragMenuItem::class.java)?.forEach m1@{
                    val spanStart = editable.getSpanStart(it)
                    val spanEnd = editable.getSpanEnd(it)
                    var title = it.data.linkTitle
                    // Falls back to the URL when the link has no title.
                    if (title == null) title = it.data.linkUrl
                    // A prefixed link whose range is now shorter than its title was cut into; its
                    // icons, the span and its text are all removed together.
                    if (title.startsWith(KoalaEditTextView.getPrefix()) && spanEnd - spanStart < title.length) {
                        val imageSpanList = editable.getSpans(spanStart, spanEnd, VerticalOffsetImageSpan::class.java)
                        imageSpanList.forEach { img ->
                            editable.removeSpan(img)
                        }
                        editable.removeSpan(it)
                        editable.delete(spanStart, spanEnd)

                        cursorPosition = spanStart
                    }
                }


                break
            } else if (selectionStartBefore < selectionEndAfter && lengthBefore < lengthAfter) {
                // The text typed in this edit, from the old selection start to the new cursor.
                val inputStr = editable.subSequence(selectionStartBefore, selectionEndAfter).toString()
                // A single inserted character equal to the marker fires the toolbar callback, as
                // in the empty-field case.
                if (selectionStartBefore + 1 == selectionEndAfter && KoalaEditTextView.zeroWidthMarker == inputStr) {

                    // 单独输入零宽
                    editView.toolbarCallback?.onTriggered()
                } else if (editView.editStyle == KoalaEditTextView.getBoldStyle()) {
                    // Bold spans before the insertion point, read before the typed text's spans are cleared.
                    val spans = editable.getSpans(0, selectionStartBefore, StyleSpan::class.java)

                    // Only spans lying within the typed text are cleared; spans reaching past it keep
                    // their formatting.
                    editable.getSpans(selectionStartBefore, selectionEndAfter, StyleSpan::class.java)?.forEach {
                        if (editable.getSpanStart(it) >= selectionStartBefore && editable.getSpanEnd(it) <= selectionEndAfter) {
                            editable.removeSpan(it)
                        }
                    }

                    // Start of the bold range to apply; it is the typed text's start unless a bold
                    // span ends right at the insertion point.
                    var start = selectionStartBefore

                    if (spans.isNotEmpty()) {
                        // Takes the last span returned; if it ends exactly where typing began, the
                        // new range starts at its start so the two merge.
                        val span = spans[spans.size - 1]
                        if (editable.getSpanEnd(span) == selectionStartBefore) {
                            start = editable.getSpanStart(span)
                            // 删除该span覆盖的所有粗体字
                            editable.getSpans(start, selectionEndAfter, StyleSpan::class.java)?.forEach {
                                // Spans wholly inside the merged range go before one span is set
                                // over it; e.g. bold 2..5 plus typed text at 5..7 becomes a single
                                // span 2..7.
                                if (editable.getSpanStart(it) >= start && editable.getSpanEnd(it) <= selectionEndAfter) {
                                    editable.removeSpan(it)
                                }
                            }
                        }
                    }

                    // EXCLUSIVE_EXCLUSIVE keeps the span from growing with text typed at its ends;
                    // later typing is bolded by this branch instead.
                    editable.setSpan(StyleSpan(Typeface.BOLD), start, selectionEndAfter, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }

            }
        } while (false)
//------------------------------------ dealing urls split ------------------------------------
        val textStr: CharSequence = editable
        // The whole text is scanned for URLs after every edit, not only the changed region.
        val matcher = ImConfig.getUrlPattern().matcher(textStr)

        while (matcher.find()) {
            val start = matcher.start()
            val end = matcher.end()
            var url = matcher.group(0)

            if (!url.startsWith("http")) {
                url = "http://$url"
            }

            // delete span which is bold between the matched url
            editable.getSpans(start, end, StyleSpan::class.java)?.forEach {
                // Bold overlapping a URL is split around it; e.g. bold 0..20 over a URL at 5..15
                // becomes 0..5 and 15..20.
                if (it.style == Typeface.BOLD) {
                    val spanStart = editable.getSpanStart(it)
                    val spanEnd = editable.getSpanEnd(it)
                    editable.removeSpan(it)
                    if (spanStart < start) {
                        // keep the bold part before the matched url
                        editable.setSpan(StyleSpan(Typeface.BOLD), spanStart, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }

                    if (spanEnd > end) {
                        // keep the bold part after the matched url
                        editable.setSpan(StyleSpan(Typeface.BOLD), end, spanEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }

            // Collected before new link spans are set below, so the mention cleanup acts on these
            // earlier spans.
            val atomicSpans = editable.getSpans(start, end, EditTextStyle.AtomicSpan::class.java)
            val urlSpans = editable.getSpans(start, end, EditTextStyle.DragMenuItem::class.java)
            val imageSpans = editable.getSpans(start, end, VerticalOffsetImageSpan::class.java)

            // Existing link spans are replaced with a plain-URL span unless their title starts
            // with the prefix plus a space; with none, a span is added.
            if (urlSpans.isNotEmpty()) {
                urlSpans.forEach {
                    val title = it.data.linkTitle

                    if (title == null || !title.startsWith(KoalaEditTextView.getPrefix() + " ")) {
                        editable.removeSpan(it)
                        val data = LinkData(linkUrl = url)
                        editable.setSpan(EditTextStyle.DragMenuItem(this.editView, data), start, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                        )
                    }
                }
            } else {
                val data = LinkData(linkUrl = url)
                editable.setSpan(EditTextStyle.DragMenuItem(this.editView, data), start, end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }

            // drop url and icon spans inside an @-mention
            atomicSpans.let {
                // A match overlapping a mention span loses the link and icon spans found in it.
                if (it.isNotEmpty()) {
                    urlSpans.forEach { span ->
                        editable.removeSpan(span)
                    }

                    imageSpans.forEach { span ->
                        editable.removeSpan(span)
                    }
                }
            }
        }
//------------------------------------ back to parsed url ------------------------------------
        editable.getSpans(0, editable.length, EditTextStyle.DragMenuItem::class.java).forEach m1@{ urlSpan ->
            val spanStart = editable.getSpanStart(urlSpan)
            val spanEnd = editable.getSpanEnd(urlSpan)

            // Reads the text the span covers now; an edit inside the span changes what is stored
            // as its title below.
            val linkTextStr = textStr.subSequence(spanStart, spanEnd).toString()

            // Old icons are removed first so repeated passes don't stack icons on the first
            // character.
            if (linkTextStr.startsWith(KoalaEditTextView.getPrefix())) {
                val imageSpanList = editable.getSpans(spanStart, spanEnd, VerticalOffsetImageSpan::class.java)
                imageSpanList?.forEach {
                    editable.removeSpan(it)
                }

                val svgUrlIcon = MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon)
                // Tints the icon with the theme colour of the space cached for this editor's
                // identifier, if any; otherwise it keeps its own colours.
                SingleCoterieCache.getCoterie(editView.identifier)?.space?.theme_color?.let {
                    svgUrlIcon.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
                }

                // An ImageSpan drawable needs bounds to be measured and drawn; its intrinsic size
                // is used.
                svgUrlIcon.setBounds(0, 0, svgUrlIcon.intrinsicWidth, svgUrlIcon.intrinsicHeight)
                val imageSpan = VerticalOffsetImageSpan(svgUrlIcon, ImageSpan.ALIGN_BASELINE)
                // The icon replaces the display of just the span's first character.
                editable.setSpan(imageSpan, spanStart, spanStart + 1,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            editable.removeSpan(urlSpan)
            val linkData = urlSpan.data
            // Only a link that already has a title has it synced to the current text; URL-only
            // links stay untitled.
            if (!linkData.linkTitle.isNullOrEmpty()) {
                linkData.linkTitle = linkTextStr
            }
            editable.setSpan(EditTextStyle.DragMenuItem(this.editView, linkData), spanStart, spanEnd,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // Skips -1, which the selection reports when there is none.
        if (cursorPosition > -1) {
            editView.findViewById<KoalaEditText>(ViewIds.edit_text).setSelection(cursorPosition)
        }
        // Reattached only after all edits above, so the next user change is observed.
        editView.findViewById<KoalaEditText>(ViewIds.edit_text).addTextChangedListener(this)

        resetSelectionState()
    }

    private fun resetSelectionState() {
        selectionStartBefore = 0
        selectionEndBefore = 0
        selectionStartAfter = 0
        selectionEndAfter = 0
    }
}
