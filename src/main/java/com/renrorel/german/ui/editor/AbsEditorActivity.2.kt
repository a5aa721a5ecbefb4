package com.renrorel.german.ui.editor

import android.graphics.Rect
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renrorel.german.R
import com.renrorel.german.ViewIds
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getString3
import com.renrorel.german.extension.getSvgDrawable
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Label
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaHtmlVideoView
import com.renrorel.german.ui.editor.main.KoalaLinkView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.ui.editor.viewmodel.TopicEditorViewModel
import com.renrorel.german.ui.media.audio.AudioRecordDialog
import com.renrorel.german.network.viewmodel.LabelViewModel
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.DSLEditDialog
import com.renrorel.german.widget.dialog.ProgressDialog
import kotlinx.coroutines.CoroutineScope

// Base editor screen: holds the lazily created dialogs, data, click listeners,
// adapter listeners and item decorations shared by the concrete editors.
abstract class AbsEditorActivity : AbsKeyBoardActivity(), KoalaRichEditorView.Callbacks.EditorItemListener, KoalaRichEditorView.Callbacks.EditorActionCallback, KoalaRichEditorView.Callbacks.EditorStateCallback, KoalaRichEditorView.Callbacks.EditorContentCallback, KoalaRichEditorView.Callbacks.EditorMediaCallback, KoalaRichEditorView.Callbacks.EditorSaveCallback, CoroutineScope {

    private var extraData: Any? = null

    private val videoDialog: HtmlVideoDialog by lazy {
        HtmlVideoDialog()
    }

    private val audioRecordDialog by lazy {
        AudioRecordDialog(this)
    }

    private val progressDialog by lazy {
        ProgressDialog(this)
    }

    protected val labelAdapter: com.werb.library.a_2 by lazy {
        com.werb.library.a_2()
    }

    private var captureFileName: String = ""

    private val needUploadFiles by lazy {
        ArrayList<String>()
    }

    private val indexFiles by lazy {
        ArrayList<String>()
    }

    private val uploadListener by lazy {
        UploadCallback(this@AbsEditorActivity)
    }

    protected val coterie: Coterie? by lazy {
        // Null when the extra is absent. Callers read coterie?.identifier and fall back to an
        // empty string or skip the action.
        intent.getSerializableExtra(KeyConstants.ExtraKeys.coterieKey()) as Coterie?
    }

    private val defaultLabel by lazy {
        intent.getSerializableExtra(KeyConstants.ExtraKeys.defaultLabelKey()) as Label?
    }

    /**
     * Starts true, so the content counts as changed before any edit is made.
     */
    private var dirty: Boolean = true

    protected val tempContentList by lazy {
        ArrayList<String>()
    }

    /**
     * -1 in these positions means no position has been recorded yet.
     */
    private var cursorPosition: Int = -1
    private var lastCursorEnd: Int = -1
    private var htmlVideoIndex: Int = -1
    private var audioIndex: Int = -1
    private var audioCount: Int = -1
    private var linkIndex: Int = -1
    /**
     * (-1, -1) means no text selection is tied to a pending link edit.
     */
    private var selectionRange: Pair<Int, Int> = Pair(-1, -1)

    private val topicModel by lazy {
        ViewModelProvider(this).get(TopicEditorViewModel::class.java)
    }

    private val draftList = mutableListOf("huawei", "xiaomi", "oppo", "vivo", "meizu", "smartisan")

    private val backClickListener = View.OnClickListener {
        onBackPressed()
    }

    private val italicClickListener : View.OnClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleItalic()
    }

    private val boldClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleBold()
    }

    private val strikeClickListener = View.OnClickListener {
        onStrikeClick()
    }

    private val alignLeftClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).alignLeft()
    }

    private val alignCenterClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).alignCenter()
    }

    private val alignRightClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).alignRight()
    }

    private val clearFormatClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).clearFormat()
    }

    private val gravityListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleGravity()
    }

    private val italicClickListener2: View.OnClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).toggleItalic()
    }

    private val imageClickListener = View.OnClickListener {
        findViewById<KoalaRichEditorView>(ViewIds.id.editor).insertImage()
    }

    private val insertLinkClickListener = View.OnClickListener {
        var linkTitle: String? = null
        var linkUrl: String? = null
        it?.let { view ->
            when(view) {
                is KoalaLinkView -> {
                    linkTitle = view.linkData?.linkTitle
                    linkUrl = view.linkData?.linkUrl
                }
                else -> {
                    val oldView = findViewById<KoalaRichEditorView>(ViewIds.id.editor).currentFocusView
                    if (oldView is KoalaEditTextView) {
                        linkTitle = oldView.selectionLinkData?.linkTitle
                        linkUrl = oldView.selectionLinkData?.linkUrl
                        // The selection range is recorded only when the focused text already
                        // carries a link title, so that editing an existing link knows which span
                        // to replace. Otherwise the earlier selectionRange is kept.
                        if (!linkTitle.isNullOrEmpty()) {
                            val selectionStart = oldView.selectionStart
                            val selectionEnd = oldView.selectionEnd
                            selectionRange = Pair(selectionStart, selectionEnd)
                        }
                    }
                    setScrollPosition(-1)
                }
            }
        }
        // Without a coterie identifier the link screen never opens, though the selection state
        // above has already been updated.
        coterie?.identifier?.let { identifier ->
            AddLinkUrlActivity.start(this, identifier, if (linkTitle.isNullOrEmpty()) getString3(this@AbsEditorActivity, R.string.insert_link) else getString3(this@AbsEditorActivity, R.string.editor_link), linkUrl ?: "", linkTitle ?: "")
        }
    }

    private val audioClickListener = View.OnClickListener {
        var htmlUrl = ""
        var htmlTitle = ""
        if (it is KoalaHtmlVideoView) {
            htmlUrl = it.linkData.linkUrl
            htmlTitle = it.linkData.linkTitle ?: ""
        }
        // Unlike the link listener, this opens even without a coterie and passes an empty
        // identifier. When the clicked view is not a KoalaHtmlVideoView, the URL and title are
        // empty.
        AddVideoUrlActivity.start(this, coterie?.identifier ?: "",
                htmlUrl, htmlTitle)
    }

    private val alignListener = View.OnClickListener {
        it.clearFocus()
    }

    private val moreMenuClickListener = View.OnClickListener {
        // isShown() is false when any ancestor is hidden, not only when recycleMore itself is
        // GONE.
        val moreVisibility = findViewById<RecyclerView>(ViewIds.id.recycleMore).isShown()
        if (moreVisibility) {
            findViewById<AppCompatImageView>(ViewIds.id.font_menu_more_icon).setBackground(getSvgDrawable(this@AbsEditorActivity, R.drawable.svg_editor_more))
            findViewById<RecyclerView>(ViewIds.id.recycleMore).setVisibility(View.GONE)
            // Closing the menu clicks the editor to hand focus back to it.
            findViewById<KoalaRichEditorView>(ViewIds.id.editor).performClick()
        } else {
            findViewById<AppCompatImageView>(ViewIds.id.font_menu_more_icon).setBackground(getSvgDrawable(this@AbsEditorActivity, R.drawable.svg_editor_more_color_green))
            findViewById<RecyclerView>(ViewIds.id.recycleMore).setVisibility(View.VISIBLE)
            this.updateWindowFlags()
        }
    }

    private val redoClickListener = View.OnClickListener {
    }
    private val addLabelClickListener = View.OnClickListener {
        this.toggleFontMenu()
    }

    private val editorCallback = object : KoalaRichEditorView.Callbacks.ToolbarCallback {
        override fun onStyleChanged(position: Int) {
            this@AbsEditorActivity.updateFontStyleIcons(position)
        }

        override fun onAtClick() {
            this@AbsEditorActivity.openAtUserPage()
        }

        override fun onLinkClick(span: KoalaEditTextView.EditTextStyle.DragMenuItem) {
            setEditTextListener(span)
            AddLinkUrlActivity.start(this@AbsEditorActivity, coterie?.identifier ?: "", getString3(this@AbsEditorActivity, R.string.editor_link), span.linkData.linkUrl, span.linkData.linkTitle ?: "")
        }
    }

    private val editorStateCallback = object : KoalaRichEditorView.Callbacks.LinesCallback {
        override fun onListChanged(list: List<String>) {
            // Replaces rather than appends, so tempContentList always mirrors the latest list from
            // the editor before insertContents(false) reads it.
            this@AbsEditorActivity.tempContentList.clear()
            this@AbsEditorActivity.tempContentList.addAll(list)
            insertContents(false)
        }
    }

    private val imageAdapter = object : com.werb.library.a.a_2() {
        override fun a(view: View, position: Int) {
            super.a(view, position)
            when (view.id) {
                R.id.labelContain -> {
                    // Toggles first and then counts every Label with isClicked set, so the count
                    // includes this item's new state. With maxLabelCount 3 and three already
                    // chosen, selecting a fourth gives 4, which is over the limit and is undone.
                    labelAdapter.a()[position].let { it as? Label }?.apply {
                        isClicked = !isClicked
                        val result = labelAdapter.a().filter { (it as? Label)?.isClicked == true }
                        if (result.size > maxLabelCount) {
                            // Over the limit: undo the toggle and tell the user
                            isClicked = !isClicked
                            ToastUtils.show(this@AbsEditorActivity, String.format(getString3(this@AbsEditorActivity, R.string.labels_max_size), maxLabelCount.toString()))
                        } else {
                            // The last "add label" item shows how many labels are selected
                            labelAdapter.a().run {
                                // Walks the list backwards so the AddLabelModel nearest the end is
                                // the one updated. If no AddLabelModel is present the block yields
                                // null and no count is set.
                                for (index in indices.reversed()) {
                                    if (get(index) is AddLabelModel) {
                                        return@run get(index) as? AddLabelModel
                                    }
                                }
                                null
                            }?.updateSelectedCount(result.size)
                            labelAdapter.notifyDataSetChanged()
                        }
                        // Runs after every toggle, whether it was kept or undone.
                        onResume2()
                    }
                }
            }
        }
    }

    private val addLabelAdapter = object : com.werb.library.a.a_2() {
        override fun a(view: View, position: Int) {
            super.a(view, position)
            // Uses "<" where the toggle check uses ">", so the add dialog opens only while at
            // least one slot is free. With maxLabelCount 0 it never opens and the toast always
            // shows.
            if (labelAdapter.a().filter { (it as? Label)?.isClicked == true }.size < maxLabelCount)
                DSLEditDialog.newInstance().apply {
                    setTitle(getString3(this@AbsEditorActivity, R.string.add_label_title))
                    // The coterie's theme colour is used when available, with colorAccent as the
                    // fallback.
                    setTextColor(coterie?.theme_color?.color() ?: getColor2(this@AbsEditorActivity, R.color.colorAccent))
                    setSureAction(listener = {
                        dismiss()
                    })
                }.show(supportFragmentManager, DSLEditDialog::class.java.simpleName)
            else ToastUtils.show(this@AbsEditorActivity, String.format(getString3(this@AbsEditorActivity, R.string.labels_max_size), maxLabelCount.toString()))
        }
    }

    private val labelViewModel by lazy {
        ViewModelProvider(this@AbsEditorActivity).get(LabelViewModel::class.java)
    }

    // Wider outer margins for the first and last label
    private val labelItemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            parent.adapter.let {
                // A RecyclerView with no adapter gets no offsets beyond the ones from super.
                if (it == null) return@let
                // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1) for a view that
                // is being removed. That matches neither end, so the view falls through to the
                // middle-item margins.
                val index = parent.getChildAdapterPosition(view)
                // With a single item, index 0 matches the first branch before the last-item
                // branch, so it gets a 10dp left and a 5dp right margin.
                when (index) {
                    0 -> outRect.set(dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f))
                    it.itemCount - 1 -> outRect.set(dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 10f))
                    else -> outRect.set(dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f), dp2px(this@AbsEditorActivity, 5f), dp2px(this@AbsEditorActivity, 10f))
                }
            }
        }
    }

    private val bottomItemDecoration: RecyclerView.ItemDecoration = object : RecyclerView.ItemDecoration() {
        override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
            super.getItemOffsets(outRect, view, parent, state)
            // The right margin is 30dp only when the adapter holds exactly one item, giving it
            // equal margins on both sides; otherwise it is 15dp. A null adapter never equals 1, so
            // it also gets 15dp.
            outRect.set(dp2px(parent.context, 30f), 0, parent.adapter?.itemCount.let { if (it == 1) dp2px(parent.context, 30f) else dp2px(parent.context, 15f) }, 0)
        }
    }

    companion object {
        /**
         * Maximum number of labels that can be selected.
         */
        var maxLabelCount: Int = 0

        private var maxTextLength: Int = 0
    }
}
