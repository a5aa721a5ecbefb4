package com.renrorel.german.ui.editor.main

import com.renrorel.german.R as ViewIds
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.text.TextPaint
import android.text.style.CharacterStyle
import android.text.style.URLSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.LinkData
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.widget.VerticalOffsetImageSpan

@SuppressLint("ViewConstructor")
class KoalaEditTextView(context: Context): LinearLayout(context), EditorItem {

    /**
     * Reports key events to the editor. Returning true consumes the key; back and modifier keys
     * always fall through to the system.
     */
    class KeyHandler(private val editor: KoalaEditTextView): View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (event == null || keyCode == KeyEvent.KEYCODE_BACK || KeyEvent.isModifierKey(keyCode)) {
                return false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    // Backspace with the cursor at the very start acts on the section instead of
                    // deleting text. Only ACTION_DOWN triggers the change, so one key press acts
                    // once.
                    if (editor.selectionStart == 0 && event.action == KeyEvent.ACTION_DOWN) {
                        val previous = KoalaRichEditorView.findEditorItem(editor.parent as ViewGroup, editor)
                        // A link item is removed only when the item before it is not also a link
                        // item.
                        if (editor.isLinkEditing) {
                            if (previous == null) {
                                editor.removeFromSection()
                            } else if (previous !is KoalaEditTextView) {
                                editor.removeFromSection()
                            } else if (!previous.isLinkEditing) {
                                editor.removeFromSection()
                            }
                        } else {
                            // A non-default section with no matching section before it is reset to
                            // the default through attachTo and refreshSection.
                            if (editor.section != EditorTokens.defaultSection()) {
                                if (previous == null) {
                                    editor.attachTo(editor)
                                    editor.refreshSection()
                                } else if (previous !is KoalaEditTextView) {
                                    editor.attachTo(editor)
                                    editor.refreshSection()
                                } else {
                                    if (previous.section != editor.section) {
                                        editor.attachTo(editor)
                                        editor.refreshSection()
                                    }
                                }
                            }
                        }
                        // The listener is told about the section start even when no branch above
                        // changed anything.
                        editor.listener?.onSectionStart(editor)
                        return true
                    }
                    // Consumes the matching ACTION_UP at offset 0, so the widget never sees a bare
                    // delete with nothing before the cursor.
                    if (editor.selectionStart == 0) {
                        return true
                    }
                }
                KeyEvent.KEYCODE_ENTER -> {
                    if (editor.listener != null && event.action == KeyEvent.ACTION_DOWN) {
                        // In the default section Enter ends the section. A link item is handled
                        // first so a stray newline is not kept in its text.
                        if (editor.section == EditorTokens.defaultSection()) {
                            if (!editor.isLinkEditing) {
                                editor.listener!!.onSectionEnd(editor)
                                return true
                            } else {
                                val editView = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                val editable = editView.text
                                if (editable != null) {
                                    // An empty link item ends the section with its text cleared.
                                    if (editable.isEmpty()) {
                                        editor.text = ""
                                        editor.listener!!.onSectionEnd(editor)
                                        return true
                                    }
                                    val edit = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                    // The widget may already have inserted the newline. A trailing
                                    // '\n' with the cursor at the end is stripped before ending
                                    // the section; for example "abc\n" becomes "abc".
                                    if (edit.selectionEnd == editable.length &&
                                        editable.toString()[editable.length - 1] == '\n'
                                    ) {
                                        editor.text = editable.subSequence(0, editable.toString().length - 1)
                                        editor.setSelection(editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).length())
                                        editor.listener!!.onSectionEnd(editor)
                                        return true
                                    } else if (editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionStart == editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionEnd) {
                                        // A caret at offset 1 after a leading '\n' means the
                                        // newline went in at the front. It is dropped and reported
                                        // as a link change rather than a section end.
                                        if (editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionStart == 1) {
                                            if (editable.toString()[0] == '\n') {
                                                editor.text = editable.subSequence(1, editable.length)
                                                editor.listener!!.onLinkChanged(editor)
                                                return true
                                            }
                                        }
                                    }
                                } else {
                                    return false
                                }
                            }
                        } else {
                            val editable = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).text.toString()
                            // Enter in a blank quote or list section, where only whitespace or
                            // control characters are present, leaves the section instead of ending
                            // it.
                            if (editable.trim { it <= ' ' }.isEmpty()) {
                                editor.attachTo(editor)
                                editor.refreshSection()
                                return true
                            } else {
                                editor.listener!!.onSectionEnd(editor)
                                return true
                            }
                        }
                    } else {
                        // Enter is swallowed when no listener is set and on every non-DOWN action,
                        // so the widget never inserts a newline on its own.
                        return true
                    }
                }
                KeyEvent.KEYCODE_SPACE -> {
                    if (editor.listener != null && event.action == KeyEvent.ACTION_DOWN) {
                        val editable = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).text
                        if (editable != null) {
                            // Space in empty text, or with no selection, is left to the widget.
                            if (editable.isEmpty()) {
                                return false
                            }
                        } else {
                            return false
                        }

                        val selectionStart = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionStart
                        val selectionEnd = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionEnd

                        if (selectionStart < 0 || selectionEnd < 0) {
                            return false
                        }

                        // Space only acts on a collapsed caret with DragMenuItem spans somewhere
                        // before it.
                        if (selectionEnd == selectionStart) {
                            val atInfos = editable.getSpans(0, selectionStart, EditTextStyle.DragMenuItem::class.java)
                            if (atInfos != null && atInfos.isNotEmpty()) {
                                val atInfo0 = atInfos[0]
                                val atInfo1 = atInfos[atInfos.size - 1]
                                val spanStart0 = editable.getSpanStart(atInfo0)
                                val spanEnd0 = editable.getSpanEnd(atInfo0)
                                val spanStart1 = editable.getSpanStart(atInfo1)
                                val spanEnd1 = editable.getSpanEnd(atInfo1)
                                // "deleted" is the text between the first and last such span. When
                                // both are the same span it counts as " ", so a single link span
                                // at the start qualifies for the branch below.
                                val deleted =
                                    if (spanEnd0 < spanStart1) {
                                        editable.subSequence(spanEnd0, spanStart1)
                                    } else {
                                        if (spanStart0 == spanStart1 && spanEnd0 == spanEnd1) {
                                            " "
                                        } else {
                                            ""
                                        }
                                    }
                                // The last span is dropped from the text and its data sent back
                                // with the "<linkPrefix> " marker stripped from the title.
                                if (spanStart0 == 0 && spanEnd1 >= selectionEnd && deleted == " ") {
                                    editable.delete(spanStart1, spanEnd1)
                                    editor.text = editable
                                    editor.setSelection(editor.lastSelectionIndex())
                                    editor.listener?.apply {
                                        val linkData = atInfo1.linkData
                                        linkData.linkTitle = linkData.linkTitle?.replace("${EditorTokens.linkPrefix()} ", "")
                                        onLinkChanged(editor, linkData)
                                    }
                                    return true
                                } else {
                                    val oldLinkTitle = atInfo1.linkData.linkTitle
                                    // A span whose link has no title is re-applied over its range
                                    // instead.
                                    if (oldLinkTitle.isNullOrEmpty()) {
                                        editor.applyLink(spanStart1, spanEnd1, atInfo1.linkData)
                                        return true
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return false
        }

    }

    class SelectionListener(private val editor: KoalaEditTextView): KoalaEditText.Companion.SelectionListener {

        /**
         * Scrolls the enclosing scroll view so the caret line stays above the label RecyclerView.
         */
        class ScrollToCursorRunnable(private val selection: SelectionListener): Runnable {
            override fun run() {
                val editor = selection.editor
                val container = editor.parent as? EditorContainer ?: return
                val editText = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                val cursorIndex = editText.selectionStart
                val layout = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).layout ?: return

                val line: Int = layout.getLineForOffset(cursorIndex)
                // Sum of the caret line's ascent and baseline, in layout coordinates. The next
                // step makes it a screen Y by adding the editor's on-screen top.
                var baseline: Int = layout.getLineAscent(line) + layout.getLineBaseline(line) //获取坐标y

                val location = IntArray(2)
                editor.getLocationOnScreen(location)
                val locationY: Int = location[1]

                baseline += locationY

                val context = editor.context
                if (context !is Activity) return
                val activity = context as? Activity ?: return
                val tags = activity.findViewById<RecyclerView>(R.id.recycle_labels) ?: return
                val location0 = IntArray(2)
                tags.getLocationOnScreen(location0)
                val space = 20
                // Scrolls once the caret comes within 20 px of the label list's top edge.
                if (baseline > (location0[1] - space)) {
                    val scroll = container.findScrollView(container.parent)
                    scroll?.smoothScrollTo(0, container.bottom + baseline - location0[1])
                }
            }
        }

        /**
         * Packs the current formatting into toolbar flags on every selection change. Bold and
         * italic are exclusive here; underline, alignment, link, quote and list combine with them.
         */
        override fun onSelectionChanged2(start: Int, end: Int) {
            if (editor.toolbarCallback != null) {
                var state = 0
                if (editor.editTextStyle == EditorTokens.boldStyle()) {
                    state = state or flagBold()
                } else if (editor.editTextStyle == EditorTokens.italicStyle()) {
                    state = state or flagItalic()
                }
                if (editor.editTextStyle == EditorTokens.underlineStyle()) {
                    state = state or flagUnderline()
                }
                if (editor.gravity != Gravity.LEFT) {
                    state = state or flagAlign()
                }
                if (editor.isLinkEditing) {
                    state = state or flagLink()
                }
                if (editor.section == EditorTokens.quoteSection()) {
                    state = state or flagQuote()
                }
                if (editor.section == EditorTokens.listSection()) {
                    state = state or flagList()
                }
                editor.toolbarCallback!!.onStateChanged(state)
                // Posted so the scroll is measured after the new selection is laid out.
                editor.post(ScrollToCursorRunnable(this))
            }
        }

    }

    class MessageHandler(private val editor: KoalaEditTextView, looper: Looper):
        Handler(looper) {
        override fun handleMessage(msg: Message?) {
            if (msg == null) return
            // Dispatch is by comparing what with the editor's message codes. arg1 and arg2 carry
            // the span start and end, and obj carries the LinkData.
            if (msg.what == editor.messageClear) {
                editor.clearPending()
            } else if(msg.what == editor.messageLinkData) {
                val linkData = msg.obj as? LinkData
                val start = msg.arg1
                val end = msg.arg2
                if (linkData != null) {
                    editor.setLinkSpan(start, end, linkData)
                }
            }
        }
    }

    /**
     * Custom paste handling that rebuilds URL spans as editor spans and splits multi-line text
     * into separate lines.
     */
    class PasteListener(private val editor: KoalaEditTextView): EditTextStyle.PasteCallback {

        class PasteLinesRunnable(private val paste: PasteListener,
                                 private val lines: MutableList<String>): Runnable {
            override fun run() {
                paste.editor.linesCallback?.onLines(lines)
            }
        }

        override fun onPaste() {
            val clipboardManager = editor.context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            if (!clipboardManager.hasPrimaryClip()) { return }
            if (clipboardManager.primaryClip == null) { return }
            if (clipboardManager.primaryClip!!.itemCount <= 0) { return }
            // The watcher is detached while the text is edited by hand so the intermediate edits
            // are not reported.
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).removeTextChangedListener(editor.editorTextWatcher)
            val item = clipboardManager.primaryClip?.getItemAt(0) ?: return
            val content = item.text
            val pasteable = SpannableStringBuilder(content ?: "")
            if (item.text == null || item.text.isEmpty()) return
            val spans = pasteable.getSpans(0, pasteable.length, URLSpan::class.java)
            if (spans != null) {
                for (span in spans) {
                    val start = pasteable.getSpanStart(span)
                    val end = pasteable.getSpanEnd(span)
                    pasteable.removeSpan(span)
                    val title = pasteable.subSequence(start, end).toString()
                    // Non-http URLs become AtomicSpan mentions. http links become DragMenuItem
                    // spans over the title.
                    if (!span.url.startsWith("http")) {
                        val data = EditorAtInfo(span.url, title)
                        val atSpan = EditTextStyle.AtomicSpan(data)
                        pasteable.setSpan(atSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        // A title carrying the link prefix gets an icon ImageSpan over its first
                        // character, tinted with the coterie theme colour when one exists.
                        if (title.startsWith("${EditorTokens.linkPrefix()} ")) {
                            pasteable.delete(start, end)
                            pasteable.insert(start, title)
                            val drawable = MyApp.instance.getSvgDrawable(R.drawable.svg_url_icon)
                            SingleCoterieCache.instance.getCoterie(editor.identifier)?.apply {
                                space?.theme_color?.let {
                                    drawable.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
                                }
                            }
                            drawable.setBounds(0, 0, drawable.intrinsicWidth , drawable.intrinsicHeight)
                            val span0 = VerticalOffsetImageSpan(drawable, ImageSpan.ALIGN_BASELINE)
                            pasteable.setSpan(span0, start, start + 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                        }
                        val data = LinkData(linkUrl = span.url, linkTitle = title)
                        val atSpan = EditTextStyle.DragMenuItem(editor, data)
                        pasteable.setSpan(atSpan, start, start + title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            val selectionStart = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionStart
            val selectionEnd = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionEnd
            var editable = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).text ?: return
            // A ranged selection is replaced. Insertion then happens at selectionStart.
            if (selectionStart < selectionEnd) {
                editable = editable.delete(selectionStart, selectionEnd)
            }
            val length: Int
            // Only the first pasted line goes into this item. Text after the caret is moved to the
            // end of the remaining lines, which are posted to linesCallback. Example: "abXYZ" with
            // the caret at 2, pasting "1\n2", leaves "ab1" here and sends ["2", "XYZ"].
            if (pasteable.contains("\n")) {
                val lines = pasteable.split("\n").toMutableList()
                val line0 = lines[0]
                length = line0.length
                editable = editable.insert(selectionStart, line0)
                val startIndex = selectionStart + length
                val remain = editable
                    .subSequence(startIndex, editable.length).toString()
                if (remain.isNotEmpty()) {
                    editable = editable.delete(startIndex, editable.length)
                    // 粘贴位置之后的剩余部分追加到行列表末尾
                    lines.add(remain)
                }
                lines.removeAt(0)
                // Posted so the new lines are created after this item's text is set.
                editor.post(PasteLinesRunnable(this, lines))
            } else {
                length = pasteable.length
                editable = editable.insert(selectionStart, pasteable)
            }
            // The watcher is re-attached before setText, so the final text is reported once.
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).addTextChangedListener(editor.editorTextWatcher)
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).setText(editable)
            // The caret is placed after the inserted text, or after the first line when several
            // were pasted.
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).setSelection(selectionStart + length)
        }
    }


    /**
     * The spans a text block puts in its text, and the paste hook its edit text calls.
     */
    class EditTextStyle {

        /**
         * A link typed or pasted into the text (drawn in the link colour); [data] is the link it
         * stands for, which the link screen edits.
         */
        class DragMenuItem(val editView: KoalaEditTextView, val data: LinkData) : CharacterStyle() {
            val linkData: LinkData
                get() = data

            override fun updateDrawState(tp: TextPaint) {
                tp.color = tp.linkColor
            }
        }

        /**
         * A mentioned member: the text "@" + name, kept whole (the cursor cannot stop inside it and
         * a delete removes all of it).
         */
        class AtomicSpan(val data: EditorAtInfo) : CharacterStyle() {
            override fun updateDrawState(tp: TextPaint) {
                tp.color = tp.linkColor
            }
        }

        /** Takes over the edit text's "paste". */
        interface PasteCallback {
            fun onPaste()
        }
    }

    init {
        LayoutInflater.from(context).inflate(R.layout.item_editor_text_view, this, true)
    }

}
