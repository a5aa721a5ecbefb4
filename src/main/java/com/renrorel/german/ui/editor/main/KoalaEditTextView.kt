/*
 * A rich-editor text block: a LinearLayout that inflates one edit text (R.id.edit_text) and keeps
 * the block's section (paragraph, quote or list item), typing style, link-editing state, inline
 * link spans (DragMenuItem) and mention spans (AtomicSpan). The listeners nested here are attached
 * to the edit text in the last init block. KeyHandler turns Backspace, Enter and Space into
 * section changes and link actions, and reports them through SectionListener. SelectionListener
 * packs the block's state into flag bits for the style bar. PasteListener rewrites clipboard links
 * into the block's spans and hands extra lines to linesCallback. Work that must wait for the
 * current event is queued on MessageHandler, and splitParagraphs exports the text as HTML, one
 * paragraph per line.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R as ViewIds
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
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
import android.graphics.Typeface
import android.text.TextUtils
import android.text.style.StyleSpan
import androidx.fragment.app.FragmentActivity
import com.renrorel.german.extension.dp2px
import com.renrorel.german.model.Line
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.card.TextHolder
import com.renrorel.german.widget.dialog.ListDialog
import com.werb.library.link.RegisterItem
import org.kodein.di.direct
import org.kodein.di.generic.instance

/**
 * The block is built only from code with a Context. The layout is inflated by the first init
 * block, and every lookup of edit_text below relies on that.
 */
@SuppressLint("ViewConstructor")
class KoalaEditTextView(context: Context): LinearLayout(context), EditorItem {

    /**
     * Returning true consumes the key, and false lets the edit text handle it. Only Backspace,
     * Enter and Space are ever handled here.
     */
    class KeyHandler(private val editor: KoalaEditTextView): View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            // Back, modifier keys and null events always fall through to the edit text.
            if (event == null || keyCode == KeyEvent.KEYCODE_BACK || KeyEvent.isModifierKey(keyCode)) {
                return false
            }
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    // Backspace on key-down with the cursor at offset 0 may drop the block's link
                    // or section state. The listener is told afterwards, and the key is consumed,
                    // so the edit text deletes nothing.
                    if (editor.selectionStart == 0 && event.action == KeyEvent.ACTION_DOWN) {
                        // The item returned here decides whether this block keeps its link or
                        // section state.
                        val previous = KoalaRichEditorView.findEditorItem(editor.parent as ViewGroup, editor)
                        // A link block stops being a link unless the item found is also a
                        // link-editing KoalaEditTextView. So two link blocks in a row both stay
                        // links.
                        if (editor.isLinkEditing) {
                            if (previous == null) {
                                editor.removeFromSection()
                            } else if (previous !is KoalaEditTextView) {
                                editor.removeFromSection()
                            } else if (!previous.isLinkEditing) {
                                editor.removeFromSection()
                            }
                        } else {
                            // A quote or list block goes back to a paragraph (attachTo with itself
                            // resets the section) unless the item found is a text block with the
                            // same section. For example, a list item after another list item keeps
                            // its list section.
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
                        // This call is reached in every key-down-at-start case, after any state
                        // change above.
                        editor.listener?.onSectionStart(editor)
                        return true
                    }
                    // A key-up or repeat at offset 0 is consumed as well, so the edit text never
                    // performs a delete at the start.
                    if (editor.selectionStart == 0) {
                        return true
                    }
                }
                // Enter is acted on only on key-down with a listener set. Otherwise it is consumed
                // and does nothing.
                KeyEvent.KEYCODE_ENTER -> {
                    if (editor.listener != null && event.action == KeyEvent.ACTION_DOWN) {
                        // In a paragraph that is not a link, Enter always ends the block through
                        // onSectionEnd and never types a newline.
                        if (editor.section == EditorTokens.defaultSection()) {
                            if (!editor.isLinkEditing) {
                                editor.listener!!.onSectionEnd(editor)
                                return true
                            } else {
                                val editView = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                val editable = editView.text
                                if (editable != null) {
                                    // An empty link title clears the block's text and ends the
                                    // block.
                                    if (editable.isEmpty()) {
                                        editor.text = ""
                                        editor.listener!!.onSectionEnd(editor)
                                        return true
                                    }
                                    val edit = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                    // With the cursor at the end and a trailing newline, the
                                    // newline is stripped before the block ends. For example,
                                    // "abc\n" with the cursor at 4 becomes "abc" with the cursor
                                    // at 3, then onSectionEnd is called.
                                    if (edit.selectionEnd == editable.length &&
                                        editable.toString()[editable.length - 1] == '\n'
                                    ) {
                                        editor.text = editable.subSequence(0, editable.toString().length - 1)
                                        editor.setSelection(editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).length())
                                        editor.listener!!.onSectionEnd(editor)
                                        return true
                                    } else if (editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionStart == editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionEnd) {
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
                            // In a quote or list, text made only of characters up to ' ' (spaces,
                            // newlines) turns the block back into a paragraph. Otherwise Enter
                            // ends the block. For example, Enter in an empty list item leaves the
                            // list.
                            val editable = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).text.toString()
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
                        return true
                    }
                }
                // Space is handled only on key-down with a listener set, and only for link spans
                // before a collapsed cursor. Empty text or a negative selection lets the edit text
                // type the space.
                KeyEvent.KEYCODE_SPACE -> {
                    if (editor.listener != null && event.action == KeyEvent.ACTION_DOWN) {
                        val editable = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).text
                        if (editable != null) {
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

                        if (selectionEnd == selectionStart) {
                            // Each DragMenuItem over 0..cursor is fetched. The first and the last
                            // span in the returned array bound the link text that is checked.
                            val atInfos = editable.getSpans(0, selectionStart, EditTextStyle.DragMenuItem::class.java)
                            if (atInfos != null && atInfos.isNotEmpty()) {
                                val atInfo0 = atInfos[0]
                                val atInfo1 = atInfos[atInfos.size - 1]
                                val spanStart0 = editable.getSpanStart(atInfo0)
                                val spanEnd0 = editable.getSpanEnd(atInfo0)
                                val spanStart1 = editable.getSpanStart(atInfo1)
                                val spanEnd1 = editable.getSpanEnd(atInfo1)
                                // deleted is the text between the first span's end and the last
                                // span's start. When both are the same span it is " ", and
                                // otherwise it is "". For example, a single span at 0..5 gives "
                                // ".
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
                                // When the spans start at 0, reach the cursor and deleted equals "
                                // " (for example, one link span 0..5 with the cursor at 5), the
                                // link's text is cut from the block. The link is then reported
                                // with its "prefix + space" removed from the title.
                                if (spanStart0 == 0 && spanEnd1 >= selectionEnd && deleted == " ") {
                                    editable.delete(spanStart1, spanEnd1)
                                    // The same editable is set back into the view, and the cursor
                                    // goes to the new end.
                                    editor.text = editable
                                    editor.setSelection(editor.lastSelectionIndex())
                                    editor.listener?.apply {
                                        val linkData = atInfo1.linkData
                                        linkData.linkTitle = linkData.linkTitle?.replace("${EditorTokens.linkPrefix()} ", "")
                                        onLinkChanged(editor, linkData)
                                    }
                                    return true
                                } else {
                                    // Otherwise, a link with a null or empty title has its span
                                    // set again through the message queue, so the span is applied
                                    // after this key event. The space is consumed.
                                    val oldLinkTitle = atInfo1.linkData.linkTitle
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

    /**
     * On each selection change, and only when a toolbar callback is set, the block's state is sent
     * as companion flag bits and a scroll check is posted.
     */
    class SelectionListener(private val editor: KoalaEditTextView): KoalaEditText.Companion.SelectionListener {

        /**
         * Scrolls the enclosing scroll view when the cursor line comes within 20 px above the top
         * of the activity's label list. It stops silently when the parent is not an
         * EditorContainer, there is no layout yet, the context is not an Activity, or the list is
         * missing.
         */
        class ScrollToCursorRunnable(private val selection: SelectionListener): Runnable {
            override fun run() {
                val editor = selection.editor
                val container = editor.parent as? EditorContainer ?: return
                val editText = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                val cursorIndex = editText.selectionStart
                val layout = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).layout ?: return

                val line: Int = layout.getLineForOffset(cursorIndex)
                // A line's ascent is negative, so ascent plus baseline gives the top of the cursor
                // line in layout coordinates. Adding the block's screen y then places it on
                // screen.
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
                // For example, with the list top at 1500 and the line at 1490, 1490 > 1480, so the
                // view scrolls to container.bottom + 1490 − 1500.
                if (baseline > (location0[1] - space)) {
                    val scroll = container.findScrollView(container.parent)
                    scroll?.smoothScrollTo(0, container.bottom + baseline - location0[1])
                }
            }
        }

        /**
         * For example, bold typing, centered text and a list section give 1 | 8 | 64 = 73. Bold
         * and italic cannot both be set, because editTextStyle holds one value.
         */
        override fun onSelectionChanged(start: Int, end: Int) {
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
                // Any horizontal gravity other than LEFT counts as aligned.
                if ((editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).gravity and Gravity.HORIZONTAL_GRAVITY_MASK) != Gravity.LEFT) {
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
                // The scroll check is posted, so it runs on a later main-thread turn after this
                // selection event.
                editor.post(ScrollToCursorRunnable(this))
            }
        }

    }

    /**
     * Runs the block's queued work on the main looper. messageClear refreshes the style-bar state.
     * messageLinkData sets a link span over arg1..arg2 from a LinkData in obj. Other codes, and an
     * obj that is not a LinkData, are ignored.
     */
    class MessageHandler(private val editor: KoalaEditTextView, looper: Looper):
        Handler(looper) {
        override fun handleMessage(msg: Message?) {
            if (msg == null) return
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
     * Replaces the edit text's paste. Only the first clip item is used. Its URLSpans become the
     * block's own spans, the first pasted line goes in at the cursor, and the remaining lines go
     * to linesCallback.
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
            val item = clipboardManager.primaryClip?.getItemAt(0) ?: return
            val content = item.text
            val pasteable = SpannableStringBuilder(content ?: "")
            if (item.text == null || item.text.isEmpty()) return
            // Each URLSpan is removed. A url not starting with "http" becomes a mention
            // (AtomicSpan), and an http url becomes a DragMenuItem link.
            val spans = pasteable.getSpans(0, pasteable.length, URLSpan::class.java)
            if (spans != null) {
                for (span in spans) {
                    val start = pasteable.getSpanStart(span)
                    val end = pasteable.getSpanEnd(span)
                    pasteable.removeSpan(span)
                    val title = pasteable.subSequence(start, end).toString()
                    if (!span.url.startsWith("http")) {
                        val data = EditorAtInfo(span.url, title)
                        val atSpan = EditTextStyle.AtomicSpan(data)
                        pasteable.setSpan(atSpan, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    } else {
                        // A title starting with the link prefix and a space is reinserted as plain
                        // text, which drops other spans in that range. Its first character then
                        // gets the link icon, tinted with the coterie's theme colour when one is
                        // found.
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
                        // The link covers start..start+title.length, the same range the title now
                        // occupies.
                        pasteable.setSpan(atSpan, start, start + title.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                }
            }
            val selectionStart = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionStart
            val selectionEnd = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).selectionEnd
            var editable = editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).text ?: return
            // The watcher is detached while the editable is changed, so those edits don't reach
            // it. It is re-added just before setText, so only the final text is seen.
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).removeTextChangedListener(editor.editorTextWatcher)
            // A selected range is replaced by the paste.
            if (selectionStart < selectionEnd) {
                editable = editable.delete(selectionStart, selectionEnd)
            }
            val length: Int
            if (pasteable.contains("\n")) {
                // Multi-line example: pasting "ab\ncd" into "XY" with the cursor at 1 inserts
                // "ab", giving "XabY". The tail "Y" is cut and appended, so lines becomes
                // ["ab","cd","Y"]. After the first line is dropped, ["cd","Y"] is posted, and the
                // block keeps "Xab" with the cursor at 3.
                val lines = pasteable.split("\n").toMutableList()
                // The first line is taken from the pasted text itself, so its links and mentions stay.
                val line0 = pasteable.subSequence(0, lines[0].length)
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
                // Posted, so linesCallback runs after this paste has finished updating the block.
                editor.post(PasteLinesRunnable(this, lines))
            } else {
                length = pasteable.length
                editable = editable.insert(selectionStart, pasteable)
            }
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).addTextChangedListener(editor.editorTextWatcher)
            editor.findViewById<KoalaEditText>(ViewIds.id.edit_text).setText(editable)
            // selectionStart + length is the end of the inserted text, and it never exceeds the
            // new length.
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
            /**
             * linkData is the same object as data.
             */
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

    /**
     * Runs before the property initializers that follow it, so the edit text exists when they and
     * the second init block look it up.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_editor_text_view, this, true)
    }

    /** What a text block tells the rich editor about its sections and its links. */
    interface SectionListener {
        /** Backspace at the very start of the block. */
        fun onSectionStart(editor: KoalaEditTextView) {}

        /** Enter: the block ends here and a new one follows. */
        fun onSectionEnd(editor: KoalaEditTextView) {}

        /** The block's link text changed. */
        fun onLinkChanged(editor: KoalaEditTextView) {}

        /** A link typed in the text is to become a link card of its own. */
        fun onLinkChanged(editor: KoalaEditTextView, linkData: LinkData) {}
    }

    /** The values of the block's sections and typing styles. */
    object EditorTokens {
        fun defaultSection() = 0
        fun quoteSection() = 1
        fun listSection() = 2

        fun normalStyle() = 0
        fun boldStyle() = 1
        fun italicStyle() = 2
        fun underlineStyle() = 3

        /** The character a link's icon is drawn over, at the start of a link's text. */
        fun linkPrefix() = "\uFFFC"
    }

    /** The link prefix, as the rich-text converter reads it. */
    object StringTokenC {
        fun getToken() = EditorTokens.linkPrefix()
    }

    companion object {
        /** A zero-width character: typed on its own it opens the mention list. */
        const val zeroWidthMarker = "\u200B"

        fun getPrefix() = EditorTokens.linkPrefix()

        fun getBoldStyle() = EditorTokens.boldStyle()

        /** The style bar's state flags (ToolbarCallback.onStateChanged). */
        fun flagBold() = 1
        fun flagItalic() = 2
        fun flagUnderline() = 4
        /**
         * Each flag is a separate bit (1, 2, 4 … 64), so SelectionListener can combine them with
         * or, and a reader can test each one with and.
         */
        fun flagAlign() = 8
        fun flagLink() = 16
        fun flagQuote() = 32
        fun flagList() = 64
    }

    /**
     * Looked up on every access. No reference is cached.
     */
    private val editView: KoalaEditText
        get() = findViewById(R.id.edit_text)

    var listener: SectionListener? = null
    var toolbarCallback: KoalaRichEditorView.Callbacks.ToolbarCallback? = null
    var linesCallback: KoalaRichEditorView.Callbacks.LinesCallback? = null

    /** The block is a link being edited (its text is the link's title). */
    var isLinkEditing = false

    /** A locked block is never removed by a delete from the block after it (it can only take the cursor). */
    var locked = false

    /**
     * These accessors all return locked. The property getter gets its own JVM name so it does not
     * clash with isLocked().
     */
    fun isLocked(): Boolean = locked

    val isLocked: Boolean
        @JvmName("lockedState") get() = locked

    fun isEditLocked(): Boolean = locked

    val isFocusLocked: Boolean
        get() = locked

    /** Whether the block's edit text has the focus. */
    var editTextFocused = false

    /** The style new typing gets (EditorTokens' styles). */
    var editTextStyle = EditorTokens.normalStyle()

    /**
     * A read-only view of editTextStyle.
     */
    val editStyle: Int
        get() = editTextStyle

    /** The block's section: paragraph, quote or list item. */
    var section = EditorTokens.defaultSection()

    /** The coterie of the screen, for the theme colour of link icons; empty outside a coterie. */
    val identifier: String by lazy {
        (context as? org.kodein.di.KodeinAware)?.let { aware ->
            runCatching { aware.kodein.direct.instance<String>(tag = "identifier") }.getOrNull()
        } ?: ""
    }

    /**
     * Message codes for MessageHandler. They must differ, because removeMessages(messageClear) and
     * dispatch both go by code.
     */
    val messageClear = 1
    val messageLinkData = 2
    private val messageHandler = MessageHandler(this, Looper.getMainLooper())

    /**
     * Shared with PasteListener, which detaches and re-attaches it around a paste.
     */
    val editorTextWatcher = EditorTextWatcher(this)

    /**
     * The getter returns "" when the edit text has no text. The setter replaces the whole text.
     */
    var text: CharSequence
        get() = editView.text ?: ""
        set(value) = editView.setText(value)

    val selectionStart: Int
        get() = editView.selectionStart

    /**
     * The index is clamped to the text. For example, 99 on a 10-character text gives 10, and −3
     * gives 0.
     */
    fun setSelection(index: Int) {
        editView.setSelection(index.coerceIn(0, editView.length()))
    }

    /**
     * The offset just after the last character, which is the text's length.
     */
    fun lastSelectionIndex(): Int = editView.length()

    val selectionEnd: Int
        get() = editView.selectionEnd

    /** The block's plain text. */
    val content: String
        get() = text.toString()

    /**
     * The JVM name avoids a clash with the setter generated for the text property, which has the
     * same signature.
     */
    @JvmName("setBlockText")
    fun setText(value: CharSequence) {
        text = value
    }

    /** Selects start..end of the block's text; -1 (no selection) is ignored. */
    fun selectRange(start: Int, end: Int) {
        // Both ends are clamped to the length. For example, 3..50 on 10 characters selects 3..10.
        if (start < 0 || end < 0) return
        val length = editView.length()
        editView.setSelection(start.coerceAtMost(length), end.coerceAtMost(length))
    }

    /** The link the selection is in, if any. */
    val selectionLinkData: LinkData?
        get() = editView.text?.getSpans(editView.selectionStart, editView.selectionEnd, EditTextStyle.DragMenuItem::class.java)
            ?.firstOrNull()?.linkData

    /** The selected text becomes a link to [linkData]; with nothing selected the link's text is typed at the cursor. */
    fun setSelectionUrlSpan(linkData: LinkData) {
        val editable = editView.text ?: return
        // Negative selections count as 0.
        var start = editView.selectionStart.coerceAtLeast(0)
        var end = editView.selectionEnd.coerceAtLeast(0)
        // The ends are swapped when the selection was made backwards, so start ≤ end.
        if (start > end) start = end.also { end = start }
        // With a collapsed cursor, the title (or the url when the title is empty) is typed there.
        // For example, title "docs" at cursor 4 is inserted at 4..8, the link covers 4..8, and the
        // cursor moves to 8.
        if (start == end) {
            val title = linkData.linkTitle?.takeIf { it.isNotEmpty() } ?: linkData.linkUrl
            editable.insert(start, title)
            end = start + title.length
        } else if (linkData.linkTitle.isNullOrEmpty()) {
            linkData.linkTitle = editable.subSequence(start, end).toString()
        }
        setLinkSpan(start, end, linkData)
        editView.setSelection(end)
    }

    /** The link screen edited the link [item]: it now goes to [url] and reads [desc] (the url when empty). */
    fun applyLink(item: EditTextStyle.DragMenuItem, url: String, desc: String) {
        // The item's range is read from the text. An item no longer in the text gives −1, and then
        // nothing changes.
        val editable = editView.text ?: return
        val start = editable.getSpanStart(item)
        val end = editable.getSpanEnd(item)
        if (start < 0 || end < start) return
        val title = desc.ifEmpty { url }
        // The old span is removed before its text is replaced. A new DragMenuItem with a new
        // LinkData then covers exactly the new title.
        editable.removeSpan(item)
        editable.replace(start, end, title)
        setLinkSpan(start, start + title.length, LinkData(linkUrl = url, linkTitle = title))
    }

    /** Heading level of the block: 0 none, 1 first level, 2 second level. */
    var heading = 0

    fun headingLevel(): Int = heading

    fun isQuote(): Boolean = section == EditorTokens.quoteSection()

    /** In a list section: 1 ordered, 2 unordered. */
    var listKind = 2

    /** 0 not a list item, 1 ordered list, 2 unordered list. */
    fun listType(): Int = if (section == EditorTokens.listSection()) listKind else 0

    /**
     * The block's text as HTML paragraphs, one per line: bold and italic as b / i, links and mentions
     * as a tags (a mention's href is the member's id), the rest escaped.
     */
    fun splitParagraphs(): List<String> {
        // The loop runs while lineStart ≤ length, so empty text gives one empty paragraph and a
        // trailing newline gives a trailing empty one. For example, "a\nb" gives ["a","b"], and
        // "a\n" gives ["a",""].
        val editable = editView.text ?: return emptyList()
        val paragraphs = ArrayList<String>()
        var lineStart = 0
        while (lineStart <= editable.length) {
            var lineEnd = editable.indexOf('\n', lineStart)
            if (lineEnd < 0) lineEnd = editable.length
            paragraphs.add(lineHtml(editable, lineStart, lineEnd))
            lineStart = lineEnd + 1
        }
        return paragraphs
    }

    /**
     * Walks the line from start to end. At a link or mention, one a tag is emitted over the span
     * up to its end, clipped to the line's end. Elsewhere, text is emitted in runs between
     * CharacterStyle transitions, each wrapped in b and/or i.
     */
    private fun lineHtml(text: Spanned, start: Int, end: Int): String {
        val sb = StringBuilder()
        var i = start
        while (i < end) {
            val link = text.getSpans(i, i + 1, EditTextStyle.DragMenuItem::class.java).firstOrNull()
            val mention = text.getSpans(i, i + 1, EditTextStyle.AtomicSpan::class.java).firstOrNull()
            if (link != null || mention != null) {
                val span: Any = link ?: mention!!
                val spanEnd = text.getSpanEnd(span).coerceAtMost(end)
                // The href is the link's url, or else the mention's userId.
                val href = link?.linkData?.linkUrl ?: mention!!.data.userId
                // The label drops the link prefix character and surrounding whitespace.
                val label = text.subSequence(i, spanEnd).toString().replace(getPrefix(), "").trim()
                sb.append("<a href=\"").append(TextUtils.htmlEncode(href)).append("\">")
                    .append(TextUtils.htmlEncode(label)).append("</a>")
                i = spanEnd
                continue
            }
            var next = text.nextSpanTransition(i, end, CharacterStyle::class.java)
            // Forcing at least one character keeps the loop moving when no transition lies ahead.
            if (next <= i) next = i + 1
            val styles = text.getSpans(i, next, StyleSpan::class.java).map { it.style }
            val bold = styles.any { it == Typeface.BOLD || it == Typeface.BOLD_ITALIC }
            val italic = styles.any { it == Typeface.ITALIC || it == Typeface.BOLD_ITALIC }
            val chunk = TextUtils.htmlEncode(text.subSequence(i, next).toString())
            // b always wraps i. For example, bold over "a" in "ab" gives "<b>a</b>b".
            sb.append(if (bold) "<b>" else "").append(if (italic) "<i>" else "").append(chunk)
                .append(if (italic) "</i>" else "").append(if (bold) "</b>" else "")
            i = next
        }
        return sb.toString()
    }

    /** Puts the cursor in the block; [show] also brings up the keyboard. */
    fun requestEditFocus(show: Boolean) {
        editView.requestFocus()
        if (show) editView.showSoft()
    }

    /** The block no longer counts as the one the cursor was last in. */
    fun removeRecentFocusEditViewFlag() {
        editTextFocused = false
    }

    /** Takes the section of [item], the block this one joins; a block joining itself goes back to a paragraph. */
    fun attachTo(item: KoalaEditTextView) {
        section = if (item === this) EditorTokens.defaultSection() else item.section
    }

    /** Shows the block as its section: a quote has its quote line, a list item starts with a bullet. */
    fun refreshSection() {
        // The bullet is real text, so it counts in every offset of the block. For example, a list
        // section turns "milk" into "• milk", and going back to a paragraph removes it. The style
        // bar is then refreshed.
        val quote = section == EditorTokens.quoteSection()
        val list = section == EditorTokens.listSection()
        findViewById<View>(R.id.quote_line).visibility = if (quote) View.VISIBLE else View.GONE
        editView.text?.let { text ->
            val bullet = "\u2022 "
            if (list && !text.startsWith(bullet)) text.insert(0, bullet)
            if (!list && text.startsWith(bullet)) text.delete(0, bullet.length)
        }
        resetEditorState()
    }

    /** Top margin of the drag handle beside one line of text, and beside several. */
    val dragButtonlineTopMargin: Int by lazy(DragButtonLineTopMargin(this))
    /**
     * Computed on first read and then kept.
     */
    val dragButtonlinesTopMargin: Int by lazy(DragButtonLinesTopMargin(this))

    /** The block is being dragged to another place (order mode). */
    var isDragging = false

    /** How far (a screen height) the block may be out of the window before its content is hidden. */
    val threshold: Int
        get() = context.resources.displayMetrics.heightPixels

    /**
     * Kept in fields so the same instances that are added on attach are removed on detach.
     */
    private val layoutSyncListener = LayoutSyncListener(this)
    private val scrollChangeListener = ScrollChangeListener(this)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        viewTreeObserver.addOnGlobalLayoutListener(layoutSyncListener)
        viewTreeObserver.addOnScrollChangedListener(scrollChangeListener)
    }

    override fun onDetachedFromWindow() {
        // Removed before super detaches, while the view tree observer is still this view's own.
        viewTreeObserver.removeOnGlobalLayoutListener(layoutSyncListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollChangeListener)
        super.onDetachedFromWindow()
    }

    /** Order mode: the drag handle shows. */
    override fun setDragMode(enabled: Boolean) {
        findViewById<View>(R.id.edit_icon_drag).visibility = if (enabled) View.VISIBLE else View.GONE
        // Leaving order mode also clears isDragging.
        if (!enabled) isDragging = false
    }

    /** The block stops being a link: it goes back to a plain paragraph. */
    fun removeFromSection() {
        // The link flag and section are reset, the block is redrawn as a paragraph, and the
        // listener is told.
        isLinkEditing = false
        section = EditorTokens.defaultSection()
        refreshSection()
        listener?.onLinkChanged(this)
    }

    /** Sets [linkData] as a link over start..end once the key event that asked for it is done. */
    fun applyLink(start: Int, end: Int, linkData: LinkData) {
        // arg1 and arg2 carry the range. MessageHandler later calls setLinkSpan on the main
        // thread, after the key event that asked for it.
        messageHandler.obtainMessage(messageLinkData, start, end, linkData).sendToTarget()
    }

    fun setLinkSpan(start: Int, end: Int, linkData: LinkData) {
        val editable = editView.text ?: return
        // Out-of-range and empty ranges are ignored, for example 3..3.
        if (start < 0 || end > editable.length || start >= end) return
        // Any link span overlapping the range is removed first, so a single link covers it. With
        // EXCLUSIVE_EXCLUSIVE, text typed at either edge stays outside the link.
        editable.getSpans(start, end, EditTextStyle.DragMenuItem::class.java).forEach { editable.removeSpan(it) }
        editable.setSpan(EditTextStyle.DragMenuItem(this, linkData), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    /** After a change of text or focus the style bar is told the state at the cursor again. */
    fun resetEditorState() {
        // Removing before sending collapses repeated calls, so several resets before the looper
        // runs give one refresh.
        messageHandler.removeMessages(messageClear)
        messageHandler.sendEmptyMessage(messageClear)
    }

    fun clearPending() {
        // Reuses the selection listener with the current selection, so the style-bar flags are
        // recomputed and a scroll check is posted.
        selectionListener.onSelectionChanged(editView.selectionStart, editView.selectionEnd)
    }

    /**
     * A tap on a link in the text offers its menu: edit the link (the screen's link page), copy its
     * address, delete it.
     */
    private fun showLinkMenu(item: EditTextStyle.DragMenuItem) {
        // The dialog needs a FragmentActivity. With any other context the menu is not shown.
        val activity = context as? FragmentActivity ?: return
        val dialog = ListDialog()
        val menus = mutableListOf<Any>(
            context.getString(R.string.edit_link),
            context.getString(R.string.copy_url),
            context.getString(R.string.delete),
            Line(1, context.dp2px(3f)),
            context.getString(R.string.cancel)
        )
        dialog.adapter.run {
            register(RegisterItem(R.layout.widget_menu_dialog_list_item, TextHolder::class.java,
                DragMenuItemClickListener(dialog, menus, this@KoalaEditTextView, item, editView)))
            // The adapter's data is replaced by this menu list.
            removeAllData()
            loadData(menus)
        }
        dialog.show(activity.supportFragmentManager, "linkMenu")
    }

    /** Edit: the screen opens its link page for this link. */
    fun applyMenuAction0(item: EditTextStyle.DragMenuItem) {
        toolbarCallback?.onLinkClick(item)
    }

    /** Copy the link's address. */
    fun applyMenuAction1(item: EditTextStyle.DragMenuItem) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // Only the link's url is copied, as plain text.
        clipboard.setPrimaryClip(ClipData.newPlainText("url", item.linkData.linkUrl))
        ToastUtils.show(context.getString(R.string.copy_success))
    }

    /** Delete the link and its text. */
    fun applyMenuAction2(item: EditTextStyle.DragMenuItem) {
        val editable = editView.text ?: return
        val start = editable.getSpanStart(item)
        val end = editable.getSpanEnd(item)
        if (start < 0 || end < start) return
        // The link's icon image spans in its range are removed along with the link before its text
        // is deleted.
        editable.getSpans(start, end, VerticalOffsetImageSpan::class.java).forEach { editable.removeSpan(it) }
        editable.removeSpan(item)
        editable.delete(start, end)
    }

    /**
     * Initialized in textual order, so both listeners exist before the init block below uses them.
     */
    private val selectionListener = SelectionListener(this)
    private val focusListener = FocusChangeListener(this)

    init {
        editView.setOnKeyListener(KeyHandler(this))
        editView.setSelectionListener(selectionListener)
        editView.setPasteListener(PasteListener(this))
        // The text watcher is attached here, and PasteListener later detaches and re-attaches this
        // same instance.
        editView.addTextChangedListener(editorTextWatcher)
        // A tap (the cursor already in the block) on a link opens the link's menu.
        editView.setOnClickListener {
            val start = editView.selectionStart
            // Only a collapsed cursor inside a link opens the menu.
            if (start >= 0 && start == editView.selectionEnd) {
                editView.text?.getSpans(start, start, EditTextStyle.DragMenuItem::class.java)?.firstOrNull()?.let {
                    showLinkMenu(it)
                }
            }
        }
        // The block's own focus listener (set by the rich editor) hears its edit text's focus.
        editView.setOnFocusChangeListener { v, hasFocus ->
            focusListener.onFocusChange(v, hasFocus)
            // The block's listener is called with this block, not the edit text, as the view.
            onFocusChangeListener?.onFocusChange(this, hasFocus)
        }
    }
}
