/*
 * Keeps a column of blocks inside an inflated layout. Every normal add goes through addItem, which
 * tracks focus, clamps the index, makes sure a text block ends the column and refreshes margins
 * and hints. currentFocusView, set by each block's focus listener, decides where new blocks go
 * (insertIndex) and which text the style, alignment and mention calls act on. The listeners a
 * screen sets are kept in fields and handed to each block when it is built; most set… calls also
 * pass them to blocks already in the column. Removals go through mergeTexts, which drops an empty
 * text left right after another text.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.graphics.Typeface
import android.text.Spannable
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.model.Topic
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.text.HtmlCompat
import com.renrorel.german.R
import com.renrorel.german.model.LinkData
import com.renrorel.german.model.Vote
import com.renrorel.german.ui.mall.model.GoodsInfo
import com.renrorel.german.widget.RecycleScrollView

/**
 * The rich editor of the editor screens: an optional title above a column (EditorContainer) of
 * blocks (EditorItem) in a scroll view: texts (KoalaEditTextView: paragraph, heading, quote, list
 * item), images, videos, audios, files, link cards, web videos, votes and goods. New blocks go in
 * after the block that has the cursor, and a text block always closes the column so there is
 * somewhere to type. A tap on a media block reports the block's index to the listener of its kind
 * (the screen then shows its menu: replace, delete ...).
 */
class KoalaRichEditorView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * What the editor reports to its screen. Each media kind has its listener, whose method gets
     * the index of the tapped block; the text blocks report style changes and pasted lines.
     */
    object Callbacks {

        /** Audio blocks. */
        interface EditorItemListener {
            /**
             * The number is a position in the block column. onItemClicked forwards it unchanged,
             * so an implementer writes only showAudioDialog and both names reach it.
             */
            fun showAudioDialog(selectionEnd: Int)

            fun onItemClicked(index: Int) = showAudioDialog(index)
        }

        /** Image blocks. */
        interface EditorActionCallback {
            /**
             * Receives either the tapped image's index or, from insertImage, the position a new
             * block would take.
             */
            fun showImageDialog(selectionEnd: Int)
        }

        /** Web video blocks. */
        interface EditorStateCallback {
            fun showHtmlVideoDialog(selectionEnd: Int)

            fun onItemClick(index: Int) = showHtmlVideoDialog(index)
        }

        /** File blocks. */
        interface EditorContentCallback {
            fun showFileDialog(selectionEnd: Int)
        }

        /** Link cards. */
        interface EditorMediaCallback {
            fun showLinkDialog(selectionEnd: Int)

            fun onLinkClick(index: Int) = showLinkDialog(index)
        }

        /** Video blocks. */
        interface EditorSaveCallback {
            fun showVideoDialog(selectionEnd: Int)

            fun onItemSelected(index: Int) = showVideoDialog(index)
        }

        /** The text blocks' styles, their "@" and their links, for the style bar. */
        interface ToolbarCallback {
            fun onStyleChanged(position: Int)

            fun onAtClick()

            /**
             * Unlike the media listeners, this one receives a span of the text, not an index.
             */
            fun onLinkClick(span: KoalaEditTextView.EditTextStyle.DragMenuItem)

            /** The styles of the text at the cursor changed (bit flags). */
            fun onStateChanged(state: Int) = onStyleChanged(state)

            /** A mention was started in the text. */
            fun onTriggered() = onAtClick()
        }

        /** Lines pasted into a text block beyond its first, to become blocks of their own. */
        interface LinesCallback {
            /**
             * Only onListChanged needs writing; onLines forwards to it with the same list.
             */
            fun onListChanged(list: List<String>)

            fun onLines(lines: List<String>) = onListChanged(lines)
        }

        /** A tap on the content of a block built on KBaseView (votes, goods). */
        interface OnContentClickListener {
            fun onContentClick(item: EditorItem)
        }

        /**
         * These narrower names add nothing, so anything that accepts an OnContentClickListener
         * also accepts them.
         */
        interface ContentClickCallback : OnContentClickListener

        interface ContentClickListener : ContentClickCallback

        /** The block before [view] in [parent], or null when it is the first. */
        fun findItem(parent: ViewGroup, view: View): View? = previousItem(parent, view)

        /**
         * This alias and findItem above give the same answer as findEditorItem in the companion.
         */
        fun findPreviousItem(parent: ViewGroup, view: View): View? = previousItem(parent, view)
    }

    companion object {
        /**
         * The tag lets a later setOnHolderClickListener find and replace the header it added
         * before, so only one header is ever shown.
         */
        private const val SCORE_HEADER_TAG = "koala_score_header"

        /** The block before [view] in [parent], or null when it is the first. */
        fun findEditorItem(parent: ViewGroup, view: View): View? = previousItem(parent, view)

        fun findItem(parent: ViewGroup, view: View): View? = previousItem(parent, view)

        /**
         * For the block at index 2 this returns the one at index 1. The first block and a view
         * that is not in parent (index -1) both give null.
         */
        private fun previousItem(parent: ViewGroup, view: View): View? {
            val index = parent.indexOfChild(view)
            return if (index > 0) parent.getChildAt(index - 1) else null
        }
    }

    /**
     * The listeners are kept so that blocks built later get them too.
     */
    private var imageListener: Callbacks.EditorActionCallback? = null
    private var videoListener: Callbacks.EditorSaveCallback? = null
    private var audioListener: Callbacks.EditorItemListener? = null
    private var fileListener: Callbacks.EditorContentCallback? = null
    private var linkListener: Callbacks.EditorMediaCallback? = null
    private var htmlVideoListener: Callbacks.EditorStateCallback? = null
    private var toolbarCallback: Callbacks.ToolbarCallback? = null
    private var linesCallback: Callbacks.LinesCallback? = null

    /**
     * Together with hint, decides whether the first text block shows a hint; hintShown false or
     * hint null shows none.
     */
    private var hintShown = true
    /**
     * New text blocks are enabled according to this flag. Only setEditable assigns it, and it
     * always assigns true.
     */
    private var editable = true

    init {
        // The layout is attached to this view. scrollView, container and titleView are looked up
        // by id on every access, so nothing from it is cached.
        LayoutInflater.from(context).inflate(R.layout.layout_koala_rich_editor, this, true)
    }

    /** Kotlin callers read it as `scrollView` and as `getScrollView()`, so the getter has its own JVM name. */
    val scrollView: RecycleScrollView
        @JvmName("scrollViewOf") get() = findViewById(R.id.editorScrollView)

    fun getScrollView(): RecycleScrollView = scrollView

    private val container: EditorContainer
        get() = findViewById(R.id.koala_rich_editor_container)

    private val titleView: AppCompatEditText
        get() = findViewById(R.id.editorTitle)

    /** Every block, top to bottom. */
    val allViews: List<EditorItem>
        /**
         * Children that are not EditorItem are skipped, so this list can be shorter than
         * childCount. An index into it is not always a position in the column, which getItemAt and
         * the remove calls use.
         */
        @JvmName("allViewsOf") get() = (0 until container.childCount).mapNotNull { container.getChildAt(it) as? EditorItem }

    fun getAllViews(): List<EditorItem> = allViews

    val allAudioViews: List<KoalaAudioView>
        get() = allViews.filterIsInstance<KoalaAudioView>()

    private val textItems: List<KoalaEditTextView>
        get() = allViews.filterIsInstance<KoalaEditTextView>()

    /**
     * The counts are worked out again on each read by walking the column.
     */
    val imageCount: Int
        @JvmName("imageCountOf") get() = allViews.count { it is KoalaImageView }

    fun getImageCount(): Int = imageCount

    val videoCount: Int
        /**
         * Web videos count as videos, so a limit on videos covers both kinds.
         */
        @JvmName("videoCountOf") get() = allViews.count { it is KoalaVideoView || it is KoalaHtmlVideoView }

    fun getVideoCount(): Int = videoCount

    val audioCount: Int
        @JvmName("audioCountOf") get() = allViews.count { it is KoalaAudioView }

    fun getAudioCount(): Int = audioCount

    fun getFileCount(): Int = allViews.count { it is KoalaFileView }

    /** The number of characters typed in all text blocks. */
    val charactersCount: Int
        /**
         * Blocks "ab" and "" give 2. A mention counts with all its characters, "@" included.
         */
        @JvmName("charactersCountOf") get() = textItems.sumOf { editText(it)?.length() ?: 0 }

    fun getCharactersCount(): Int = charactersCount

    /** The plain text of all text blocks, one block a line; empty when nothing was typed. */
    val desc: String
        get() = textItems.mapNotNull { editText(it)?.text?.toString() }.filter { it.isNotBlank() }.joinToString("\n").trim()

    /** The score picked in the score header (whole stars, as RemarkModel.score holds it) as text, e.g. "4"; null before one is picked. */
    val editScore: String?
        get() = pickedScore?.toInt()?.toString()

    /**
     * Set on every change of the rating bar, including changes made in code, and stays null until
     * the bar reports one.
     */
    private var pickedScore: Float? = null

    /** The title typed above the blocks (punch themes). */
    val editThemeTitle: String
        get() = titleView.text?.toString() ?: ""

    /** The block the cursor was last in. */
    var currentFocusView: View? = null
        /**
         * Only the blocks' focus listeners set it to a view. The remove calls clear it when that
         * view has left the column.
         */
        private set

    /** The text block the cursor was last in. */
    val recentFocusEdit: KoalaEditTextView?
        get() = (currentFocusView as? KoalaEditTextView) ?: textItems.lastOrNull()

    /** The hint of the first text block (shown while the editor is empty). */
    var hint: String? = null
        /**
         * The setter gets its own JVM name so it does not clash with setHint(String) below. Every
         * assignment applies the hint at once.
         */
        @JvmName("updateHint") set(value) {
            field = value
            applyHint()
        }

    /**
     * setHint, setHintText and setContentHint are the same call under different names.
     */
    fun setHint(hint: String) {
        this.hint = hint
    }

    fun setHintText(hint: String) {
        this.hint = hint
    }

    fun setContentHint(hint: String) {
        this.hint = hint
    }

    fun showHint(show: Boolean = true) {
        hintShown = show
        applyHint()
    }

    fun hideHint() {
        showHint(false)
    }

    /** An empty editor shows its hint in an empty text block (added when there is none yet). */
    fun showPlaceholder() {
        // initEditor adds a text block only when there is none, so an editor that already has text
        // just gets its hint back.
        initEditor()
        showHint(true)
    }

    fun hidePlaceholder() {
        showHint(false)
    }

    private fun applyHint() {
        val first = textItems.firstOrNull()
        // Only the first text block gets the hint, and every other one has it cleared. A refresh
        // after the blocks change therefore moves the hint to whichever text block is now first.
        textItems.forEach { editText(it)?.hint = if (it === first && hintShown) hint else null }
    }

    fun setEditorTitle(title: String?) {
        // Setting a title always shows the field, even after setTitleEnabled(false).
        titleView.visibility = View.VISIBLE
        titleView.setText(title ?: "")
    }

    /**
     * Shows the title field with [title]; [textWatcher] follows its text and [focusListener] its
     * focus.
     */
    fun initTitle(title: String?, textWatcher: android.text.TextWatcher?, focusListener: View.OnFocusChangeListener?) {
        setEditorTitle(title)
        // Text watchers pile up, because each call adds one more, while the focus listener
        // replaces the earlier one.
        textWatcher?.let { titleView.addTextChangedListener(it) }
        titleView.onFocusChangeListener = focusListener
    }

    fun setTitleEnabled(enabled: Boolean) {
        titleView.visibility = if (enabled) View.VISIBLE else View.GONE
    }

    fun setOnEditTextChangedListener(callback: Callbacks.ToolbarCallback?) {
        toolbarCallback = callback
        // The callback reaches the text blocks already present now, and through newTextItem every
        // text block made later.
        textItems.forEach { it.toolbarCallback = callback }
    }

    fun setOnNewContentListener(callback: Callbacks.LinesCallback?) {
        linesCallback = callback
        textItems.forEach { it.linesCallback = callback }
    }

    fun setOnImageClickListener(listener: Callbacks.EditorActionCallback?) {
        imageListener = listener
        allViews.filterIsInstance<KoalaImageView>().forEach { it.callback = listener }
    }

    fun setOnVideoClickListener(listener: Callbacks.EditorSaveCallback?) {
        videoListener = listener
    }

    fun setOnAudioClickListener(listener: Callbacks.EditorItemListener?) {
        audioListener = listener
    }

    fun setOnFileClickListener(listener: Callbacks.EditorContentCallback?) {
        fileListener = listener
        allViews.filterIsInstance<KoalaFileView>().forEach { it.callback = listener }
    }

    fun setOnLinkClickListener(listener: Callbacks.EditorMediaCallback?) {
        linkListener = listener
        allViews.filterIsInstance<KoalaLinkView>().forEach { it.setOnLinkClickListener(listener) }
    }

    fun setOnHtmlVideoClickListener(listener: Callbacks.EditorStateCallback?) {
        htmlVideoListener = listener
        allViews.filterIsInstance<KoalaHtmlVideoView>().forEach { it.setOnHtmlVideoClickListener(listener) }
    }

    /** Starts the editor with one empty text block. */
    fun initEditor() {
        // A column that holds only media blocks also gets a new text block, which addText puts at
        // the end.
        if (textItems.isEmpty()) addText("")
    }

    // ---- blocks ----

    fun getItemAt(index: Int): EditorItem? = container.getChildAt(index) as? EditorItem

    /** The block whose tag is [tag] (web videos are tagged with their link). */
    fun findItem(tag: Any?): View? = (0 until container.childCount).map { container.getChildAt(it) }.firstOrNull { it.tag == tag }

    /** Where a new block goes: after the block with the cursor, else at the end (before the closing empty text). */
    private fun insertIndex(atCursor: Boolean): Int {
        // Example: with [text "hi", image, text ""] and no focused block the result is 2, so the
        // new block goes before the closing empty text. With the focus in block 0 and atCursor
        // true the result is 1.
        val focused = currentFocusView
        // A focused view that is no longer a child of the column is ignored.
        if (atCursor && focused != null && focused.parent === container) {
            return container.indexOfChild(focused) + 1
        }
        // On an empty column getChildAt(-1) gives null, so the result is 0. When the last text has
        // content the result is childCount, and closeWithText then adds a new empty text after the
        // new block.
        val last = container.getChildAt(container.childCount - 1)
        return if (last is KoalaEditTextView && editText(last)?.text.isNullOrEmpty()) container.childCount - 1 else container.childCount
    }

    private fun addItem(view: View, index: Int = container.childCount) {
        // This replaces any focus listener the view had, so a block's own focus handling must not
        // depend on one.
        view.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) currentFocusView = v }
        // An index past the end appends the block, and a negative one puts it first.
        container.addView(view, index.coerceIn(0, container.childCount))
        // closeWithText must run after the add, so that a media block added last is followed by
        // text. refreshItems then sees the final column when it sets margins and the hint.
        closeWithText()
        refreshItems()
    }

    /** Re-adds [item] (a block taken out earlier) at the end. */
    fun appendItem(item: EditorItem) {
        (item as? View)?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            // The default index is read after the removal and points past any closing text.
            // closeWithText then adds a new empty text after the block.
            addItem(it)
        }
    }

    /** A text block must close the column, so there is always a place to type after the last media block. */
    private fun closeWithText() {
        // This also runs on an empty column, where getChildAt(-1) gives null and a first text
        // block is added. The text is added without a refresh; callers refresh afterwards.
        if (container.getChildAt(container.childCount - 1) !is KoalaEditTextView) {
            val text = newTextItem("")
            container.addView(text)
        }
    }

    private fun refreshItems() {
        // Each block recomputes its margins after every change to the column, since adds and
        // removes change what sits next to it.
        allViews.forEach { it.refreshMargin() }
        applyHint()
    }

    /**
     * Wires the shared listeners so that a text block made at any time behaves like the others,
     * and enables it according to editable. It does not add the block to the column.
     */
    private fun newTextItem(content: CharSequence): KoalaEditTextView {
        val item = KoalaEditTextView(context)
        item.setOnFocusChangeListener { v, hasFocus -> if (hasFocus) currentFocusView = v }
        item.toolbarCallback = toolbarCallback
        item.linesCallback = linesCallback
        // sectionListener is set up while the object is built, so it exists before any text block
        // is made.
        item.listener = sectionListener
        editText(item)?.let { edit ->
            edit.setText(content)
            edit.isEnabled = editable
        }
        return item
    }

    /** Enter splits a text block at the cursor; backspace at its start joins it to the text block before. */
    private val sectionListener = object : KoalaEditTextView.SectionListener {
        override fun onSectionEnd(editor: KoalaEditTextView) {
            val edit = editText(editor) ?: return
            val text = edit.text ?: return
            // The clamp keeps a missing selection (-1) or a stale one inside the text.
            val cursor = edit.selectionEnd.coerceIn(0, text.length)
            // Example: "hello" with the cursor at 2 leaves "he" in this block and puts "llo" in a
            // new block right after it, with the cursor at the new block's start. rest is taken
            // before the delete removes it from this block.
            val rest = text.subSequence(cursor, text.length)
            text.delete(cursor, text.length)
            val next = newTextItem(rest)
            // The section is copied, so a list item or a quote carries on in the next block, and
            // refreshSection then draws it.
            next.section = editor.section
            container.addView(next, container.indexOfChild(editor) + 1)
            next.refreshSection()
            refreshItems()
            editText(next)?.apply {
                requestFocus()
                setSelection(0)
            }
        }

        override fun onSectionStart(editor: KoalaEditTextView) {
            // Blocks are joined only when a text block comes directly before. After a media block,
            // or at the top of the column, nothing happens.
            val previous = findEditorItem(container, editor) as? KoalaEditTextView ?: return
            val edit = editText(previous) ?: return
            // Example: "ab" followed by "cd" becomes "abcd" with the cursor at 2, where the two
            // texts meet.
            val join = edit.length()
            edit.text?.append(editText(editor)?.text ?: "")
            container.removeView(editor)
            refreshItems()
            edit.requestFocus()
            edit.setSelection(join.coerceAtMost(edit.length()))
        }

        override fun onLinkChanged(editor: KoalaEditTextView, linkData: LinkData) {
            val view = KoalaLinkView(context, linkData)
            view.setOnLinkClickListener(linkListener)
            // A link found in a text block becomes a link card placed right after that block;
            // addItem then adds a closing text if needed.
            addItem(view, container.indexOfChild(editor) + 1)
        }
    }

    /**
     * Each text block keeps its field under edit_text. When it is missing the result is null, and
     * every caller then skips that block.
     */
    private fun editText(item: KoalaEditTextView): KoalaEditText? = item.findViewById(R.id.edit_text)

    /** Adds a text block with [content] (its HTML is turned into text); [disableAutoFocus] keeps the cursor where it is. */
    fun addText(content: String, disableAutoFocus: Boolean = false): KoalaEditTextView {
        // trimEnd drops the line breaks fromHtml leaves after block tags, so "<p>hi</p>" gives
        // "hi" without a trailing newline.
        val item = newTextItem(HtmlCompat.fromHtml(content, HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd())
        val last = container.getChildAt(container.childCount - 1)
        // The closing empty text is reused for the first text added after it.
        if (last is KoalaEditTextView && editText(last)?.text.isNullOrEmpty() && container.childCount > 0 && last !== currentFocusView) {
            container.removeView(last)
        }
        addItem(item)
        if (!disableAutoFocus) editText(item)?.requestFocus()
        return item
    }

    /** A paragraph; [center] centres it. */
    fun addParagraph(html: String, center: Boolean = false, hasCursorPos: Boolean = false) {
        // A style of 0 leaves the typeface as it is.
        styledText(html, if (center) Gravity.CENTER else Gravity.START, 0)
    }

    /** A quote. */
    fun addQuote(html: String, hasCursorPos: Boolean) {
        styledText(html, Gravity.START, Typeface.ITALIC)?.apply {
            // The section is set before refreshSection, so the block draws it as a quote.
            section = KoalaEditTextView.EditorTokens.quoteSection()
            refreshSection()
        }
    }

    /** An item of an ordered list. */
    fun addOrderedListItem(html: String, hasCursorPos: Boolean) {
        styledText(html, Gravity.START, 0)?.apply {
            section = KoalaEditTextView.EditorTokens.listSection()
            // listKind is 1 for ordered items and 2 for unordered ones, as the two list calls set
            // it.
            listKind = 1
            refreshSection()
        }
    }

    /** A first-level heading. */
    fun addHeading1(html: String, center: Boolean, hasCursorPos: Boolean) {
        // The heading level is set after the text is added; no refreshSection follows.
        styledText(html, if (center) Gravity.CENTER else Gravity.START, Typeface.BOLD)?.heading = 1
    }

    /** An item of an unordered list. */
    fun addUnorderedListItem(html: String, hasCursorPos: Boolean) {
        styledText(html, Gravity.START, 0)?.apply {
            section = KoalaEditTextView.EditorTokens.listSection()
            listKind = 2
            refreshSection()
        }
    }

    /** A second-level heading. */
    fun addHeading2(html: String, center: Boolean, hasCursorPos: Boolean) {
        styledText(html, if (center) Gravity.CENTER else Gravity.START, Typeface.BOLD)?.heading = 2
    }

    private fun styledText(html: String, gravity: Int, style: Int): KoalaEditTextView? {
        val item = addText(html, disableAutoFocus = true)
        editText(item)?.let {
            // CENTER_VERTICAL is always added, so the vertical placement stays the same whatever
            // horizontal gravity is chosen.
            it.gravity = gravity or Gravity.CENTER_VERTICAL
            if (style != 0) it.setTypeface(it.typeface, style)
        }
        return item
    }

    fun addImage(data: FileData, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        addItem(KoalaImageView(context, data, imageListener), insertIndex(isNew))
        if (focus) focusAfter(allViews.lastOrNull())
    }

    fun addImages(list: List<FileData>, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        // The images keep the list's order from a single start position. With a start of 2, three
        // images go to 2, 3 and 4, because each add moves the next position down by one.
        var index = insertIndex(isNew)
        list.forEach {
            addItem(KoalaImageView(context, it, imageListener), index)
            index++
        }
    }

    fun addVideo(data: FileData, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        addItem(KoalaVideoView(context, data, videoListener), insertIndex(isNew))
    }

    fun addAudio(data: FileData, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        addItem(KoalaAudioView(context, data, audioListener), insertIndex(isNew))
    }

    fun addAudioView(data: FileData, focus: Boolean, saveHtml: Boolean, isNew: Boolean) {
        addAudio(data, focus, saveHtml, isNew)
    }

    fun addFile(data: FileData, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        addItem(KoalaFileView(context, data, fileListener), insertIndex(isNew))
    }

    fun addLink(data: LinkData, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        val view = KoalaLinkView(context, data)
        view.setOnLinkClickListener(linkListener)
        addItem(view, insertIndex(isNew))
    }

    fun addVideoLink(data: LinkData, focus: Boolean = false, saveHtml: Boolean = false, isNew: Boolean = true) {
        val view = KoalaHtmlVideoView(context, data)
        view.setOnHtmlVideoClickListener(htmlVideoListener)
        view.tag = data
        addItem(view, insertIndex(isNew))
    }

    /** An image (a topic's attachment being edited). */
    fun appendImage(data: FileData, needEditMenu: Boolean, hasCursorPos: Boolean) = addImage(data, isNew = false)

    /** A video. */
    fun appendVideo(data: FileData, needEditMenu: Boolean, hasCursorPos: Boolean) = addVideo(data, isNew = false)

    /** An audio. */
    fun appendAudio(data: FileData, needEditMenu: Boolean, hasCursorPos: Boolean) = addAudio(data, isNew = false)

    /** A file. */
    fun appendFile(data: FileData, needEditMenu: Boolean, hasCursorPos: Boolean) = addFile(data, isNew = false)

    /** A web video. */
    fun appendVideoLink(data: LinkData, needEditMenu: Boolean, hasCursorPos: Boolean) = addVideoLink(data, isNew = false)

    /** A link card. */
    fun appendLink(data: LinkData, needEditMenu: Boolean, hasCursorPos: Boolean) = addLink(data, isNew = false)

    /** A vote. */
    fun appendVote(vote: Vote, needEditMenu: Boolean, hasCursorPos: Boolean) {
        // insertIndex(false) ignores the cursor and places the block before a closing empty text,
        // or at the end. Blocks added one after another while a topic loads therefore keep their
        // order.
        addItem(KoalaVoteView(context, vote), insertIndex(false))
    }

    /** A goods item. */
    fun appendGoods(goods: GoodsInfo, needEditMenu: Boolean, hasCursorPos: Boolean) {
        addItem(KoalaGoodsView(context, goods), insertIndex(false))
    }

    /** Inserts a text block with [text] at [index] (typed next to a media block). */
    fun insertText(text: String, index: Int) {
        // Unlike addItem, this does not call closeWithText; the new block is text itself. The
        // cursor is put at the end of the new text.
        val item = newTextItem(text)
        container.addView(item, index.coerceIn(0, container.childCount))
        refreshItems()
        editText(item)?.apply {
            requestFocus()
            setSelection(length())
        }
    }

    /** Replaces the block with the cursor's place by a text block holding [html] (a link card turned into a link in the text). */
    fun insertHtmlAt(html: String) {
        // The text goes to the cursor's position. toString drops the spans, and trim removes
        // spaces and line breaks at both ends.
        insertText(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).toString().trim(), insertIndex(true))
    }

    /** Inserts a text block made from [html] at block [index]. */
    fun insertHtmlAt(html: String, index: Int) {
        // Spans are kept here, and the new block does not take focus.
        val item = newTextItem(HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT).trimEnd())
        container.addView(item, index.coerceIn(0, container.childCount))
        refreshItems()
    }

    fun insertMention(mention: EditorAtInfo) = insertAt(mention)

    /**
     * The header of a score note, above the blocks: the topic being scored (a tap on it runs
     * [topicClickListener]) and the score (0 to 5 whole stars), reported to [scoreListener].
     */
    fun setOnHolderClickListener(
        identifier: String,
        topic: Topic?,
        topicClickListener: View.OnClickListener,
        scoreListener: KoalaExtView.Callbacks.OnScoreChangeListener
    ) {
        // The header goes into the container's parent, just before the column, so it scrolls with
        // the blocks. If the column has no parent, nothing is added.
        val column = container.parent as? ViewGroup ?: return
        column.findViewWithTag<View>(SCORE_HEADER_TAG)?.let { column.removeView(it) }
        // Example: at density 2.0 the sides get 32 px and the top and bottom get 16 px.
        val padding = (16 * resources.displayMetrics.density).toInt()
        val header = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            tag = SCORE_HEADER_TAG
            setPadding(padding, padding / 2, padding, padding / 2)
        }
        header.addView(AppCompatTextView(context).apply {
            text = topic?.title ?: ""
            maxLines = 2
            setOnClickListener(topicClickListener)
        })
        header.addView(RatingBar(context).apply {
            numStars = 5
            // A step of 1 allows only whole stars, 0 to 5.
            stepSize = 1f
            setOnRatingBarChangeListener { _, rating, fromUser ->
                pickedScore = rating
                // Changes made in code update pickedScore without telling scoreListener.
                if (fromUser) scoreListener.onScoreChange(rating.toDouble())
            }
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        column.addView(header, column.indexOfChild(container))
    }

    /** Types a mention of [info] at the cursor. */
    fun insertAt(info: EditorAtInfo) {
        // recentFocusEdit falls back to the last text block. A new text block is added only when
        // the column has none.
        val item = recentFocusEdit ?: addText("", disableAutoFocus = true)
        val edit = editText(item) ?: return
        // With no selection (-1) the mention goes at the start of the text.
        val start = edit.selectionStart.coerceAtLeast(0)
        val text = "@" + info.userName
        edit.text?.let {
            it.insert(start, text)
            // Example: "@anna" inserted at 3 gets a span over 3 to 8. EXCLUSIVE_EXCLUSIVE keeps
            // text typed right before or after the mention out of it.
            it.setSpan(KoalaEditTextView.EditTextStyle.AtomicSpan(info), start, start + text.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    /** Starts a mention: the screen opens its member list. */
    fun startMention() {
        toolbarCallback?.onAtClick()
    }

    /** Asks the screen for an image to add at the cursor. */
    fun insertImage() {
        // The screen receives the position where the image would go, not a tapped block.
        imageListener?.showImageDialog(insertIndex(true))
    }

    private fun focusAfter(item: EditorItem?) {
        // Focus moves only when the next block is a text block; otherwise nothing happens.
        val view = item as? View ?: return
        (container.getChildAt(container.indexOfChild(view) + 1) as? KoalaEditTextView)?.let { editText(it)?.requestFocus() }
    }

    fun focusFirstView() {
        textItems.firstOrNull()?.let { editText(it)?.requestFocus() }
    }

    // ---- removing ----

    fun removeItemAt(index: Int) {
        // An index outside the column, such as -1 for a view that is not in it, is ignored.
        if (index in 0 until container.childCount) {
            container.removeViewAt(index)
            mergeTexts()
        }
    }

    /** Takes the block at [index] out; with [mergeTexts] false the caller puts a block in its place itself. */
    fun removeItemAt(index: Int, mergeTexts: Boolean) {
        if (mergeTexts) {
            removeItemAt(index)
        } else if (index in 0 until container.childCount) {
            container.removeViewAt(index)
            // Clearing the stale focus stops the removed block from being used as the cursor's
            // place.
            if (currentFocusView?.parent !== container) currentFocusView = null
        }
    }

    /** The blocks' other names for removeItemAt(index, mergeTexts). */
    fun refreshItemAt(index: Int, mergeTexts: Boolean) = removeItemAt(index, mergeTexts)

    fun setItemState(index: Int, mergeTexts: Boolean) = removeItemAt(index, mergeTexts)

    fun clearAt(index: Int, mergeTexts: Boolean) = removeItemAt(index, mergeTexts)

    fun addBlankAt(index: Int, mergeTexts: Boolean) = removeItemAt(index, mergeTexts)

    fun removeFileAt(index: Int) = removeItemAt(index)

    fun removeAtCursor(index: Int) = removeItemAt(index)

    fun removeFromSelectionStart(index: Int) = removeItemAt(index)

    fun removeToSelectionEnd(index: Int) = removeItemAt(index)

    fun removeParagraph(index: Int) = removeItemAt(index)

    fun removeContent(view: View?) {
        // A view that is not in the column gives -1, which removeItemAt ignores.
        view?.let { removeItemAt(container.indexOfChild(it)) }
    }

    /** After a media block is gone, two empty texts in a row become one. */
    private fun mergeTexts() {
        // The walk goes from the end backwards, so removing index i leaves the lower indexes
        // valid. Example: [text "a", image, text ""] with the image removed becomes [text "a",
        // text ""], and then [text "a"].
        var i = container.childCount - 1
        while (i > 0) {
            val current = container.getChildAt(i)
            val previous = container.getChildAt(i - 1)
            // Only an empty text that follows another text is removed. A text with content after
            // an empty one stays.
            if (current is KoalaEditTextView && previous is KoalaEditTextView && editText(current)?.text.isNullOrEmpty()) {
                container.removeViewAt(i)
            }
            i--
        }
        if (currentFocusView?.parent !== container) currentFocusView = null
        closeWithText()
        refreshItems()
    }

    /** Empties the editor (its title too). */
    fun removeAllItems() {
        // The column is left with no blocks at all, not even a closing text, until initIfEmpty or
        // an add. The score header sits outside the column and stays.
        container.removeAllViews()
        currentFocusView = null
    }

    /** Starts the column again with one empty text block. */
    fun initIfEmpty() {
        if (container.childCount == 0) initEditor()
    }

    fun clearContent() {
        removeAllItems()
        initIfEmpty()
    }

    fun setContent(html: String) {
        removeAllItems()
        // The whole HTML becomes one text block, which also closes the column.
        addText(html, disableAutoFocus = true)
    }

    fun setHtml(html: String) = setContent(html)

    /** Ends an edit that is under way: the keyboard goes and the blocks keep what was typed. */
    fun flushEditor() {
        // Focus leaves the child that held it, but currentFocusView still points to that block.
        clearFocus()
        refreshItems()
    }

    fun endEdit() = flushEditor()

    fun refreshState() = refreshItems()

    fun setEditable() {
        editable = true
        // The blocks already present are enabled here; blocks made later read editable.
        textItems.forEach { editText(it)?.isEnabled = true }
    }

    /** Order mode: every block shows its drag handle. */
    fun setOrderMode(enabled: Boolean) {
        // Only EditorItem blocks are switched; the score header and the title are not affected.
        allViews.forEach { it.setDragMode(enabled) }
    }

    fun destroy() {
        container.removeAllViews()
    }

    // ---- text styles of the text with the cursor ----

    private fun styleSelection(style: Int) {
        // Nothing is styled when the selection is empty or missing.
        val edit = recentFocusEdit?.let { editText(it) } ?: return
        val text = edit.text ?: return
        val start = edit.selectionStart
        val end = edit.selectionEnd
        if (start < 0 || end <= start) return
        // getSpans returns every span that overlaps the selection. A match removes each one whole,
        // including any part outside the selection; with no match, one span is set over exactly
        // the selection.
        val spans = text.getSpans(start, end, StyleSpan::class.java).filter { it.style == style }
        if (spans.isNotEmpty()) {
            spans.forEach { text.removeSpan(it) }
        } else {
            // EXCLUSIVE_INCLUSIVE lets text typed right at the selection's end take the style, but
            // not text typed before its start.
            text.setSpan(StyleSpan(style), start, end, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }
        // The screen receives the Typeface style that was toggled, whether it was added or
        // removed.
        toolbarCallback?.onStyleChanged(style)
    }

    fun toggleBold() = styleSelection(Typeface.BOLD)

    fun toggleItalic() = styleSelection(Typeface.ITALIC)

    fun clearFormat() {
        val edit = recentFocusEdit?.let { editText(it) } ?: return
        val text = edit.text ?: return
        // Only StyleSpans are removed, so mentions and other spans stay, and the alignment goes
        // back to the start.
        text.getSpans(0, text.length, StyleSpan::class.java).forEach { text.removeSpan(it) }
        edit.gravity = Gravity.START or Gravity.CENTER_VERTICAL
    }

    private fun align(gravity: Int) {
        recentFocusEdit?.let { editText(it)?.gravity = gravity or Gravity.CENTER_VERTICAL }
    }

    fun alignLeft() = align(Gravity.START)

    /**
     * CENTER_HORIZONTAL is what toggleGravity compares against to decide whether the text is
     * centred.
     */
    fun alignCenter() = align(Gravity.CENTER_HORIZONTAL)

    fun alignRight() = align(Gravity.END)

    /** Centres the text with the cursor, or puts it back to the left. */
    fun toggleGravity() {
        val edit = recentFocusEdit?.let { editText(it) } ?: return
        // The mask drops the CENTER_VERTICAL bit that align always adds, so a centred text still
        // matches. Centred text goes back to START, and anything else is centred.
        align(if (edit.gravity and Gravity.HORIZONTAL_GRAVITY_MASK == Gravity.CENTER_HORIZONTAL) Gravity.START else Gravity.CENTER_HORIZONTAL)
    }
}
