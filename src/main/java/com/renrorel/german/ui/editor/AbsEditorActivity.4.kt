package com.renrorel.german.ui.editor

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.getColor2
import com.renrorel.german.extension.getString3
import com.renrorel.german.extension.toSafeShortLinkText
import com.renrorel.german.model.Division
import com.renrorel.german.model.Line
import com.renrorel.german.ui.editor.main.EditorItem
import com.renrorel.german.ui.editor.main.KoalaEditTextView
import com.renrorel.german.ui.editor.main.KoalaLinkView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.widget.card.TextHolder
import com.renrorel.german.widget.dialog.AskDialog
import kotlinx.coroutines.CoroutineScope

abstract class AbsEditorActivity : AbsKeyBoardActivity(),
        CoroutineScope,
        KoalaRichEditorView.Callbacks.EditorItemListener,
        KoalaRichEditorView.Callbacks.EditorActionCallback,
        KoalaRichEditorView.Callbacks.EditorStateCallback,
        KoalaRichEditorView.Callbacks.EditorContentCallback,
        KoalaRichEditorView.Callbacks.EditorMediaCallback,
        KoalaRichEditorView.Callbacks.EditorSaveCallback {

    /**
     * This dialog is built in initDialog. It must be called before the dialog is read, or the
     * lateinit access throws.
     */
    protected lateinit var dropChangesDialog: AskDialog
    private lateinit var autoReplaceDialog: AskDialog
    private lateinit var askDialog2: AskDialog

    private var editTextListener: KoalaEditTextView.EditTextStyle.DragMenuItem? = null

    /**
     * Builds every bottom menu and ask dialog the editor uses. Each menu list ends with a Line and
     * a cancel entry, and a Division is inserted just before those two. The positions handled by
     * each click listener therefore match only the entries that come before the divider.
     */
    open fun initDialog() {
        val photoMenus = mutableListOf<Any>(
                getString3(R.string.take_photo),
                getString3(R.string.album),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        val photoClickListener = ImageSourceClickListener(this)
        getPhotoDialog().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, photoClickListener))
            c()
            // divider placed above the separator line and the cancel entry
            photoMenus.add(photoMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(photoMenus)
        }

        val fileMenus = mutableListOf<Any>(
                getString3(R.string.modify_order),
                getString3(R.string.delete_file),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        // Positions 0 and 1 are the two action rows. The divider, line and cancel rows fall
        // through the when, so tapping them only dismisses the dialog.
        val fileClickListener = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                // The dialog is dismissed before any action runs. The state-loss variant is used
                // so that dismissing never throws if the activity has already saved its state.
                getFileDialog().dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        // Entering order mode always follows the same steps: hide the editor
                        // chrome, refresh the window flags, enter the mode, then turn the publish
                        // button into a confirm button. All five menus with a modify-order entry
                        // repeat these steps.
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = getString3(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(getColor2(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        // The chrome is shown again before the removal, because a delete leaves
                        // any order mode the menu might have come from.
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeFileAt(getFileIndex())
                    }
                }
            }
        }
        getFileDialog().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, fileClickListener))
            c()
            // Here the list has four entries, so the Division lands at index 2. The order becomes
            // modify order, delete, Division, Line, cancel.
            fileMenus.add(fileMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(fileMenus)
        }

        val linkMenus = mutableListOf<Any>(
                getString3(R.string.modify_order),
                getString3(R.string.modify_link_change_text),
                getString3(R.string.edit),
                getString3(R.string.delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        // This menu has six entries, so the action rows are positions 0 to 3. The Division is
        // inserted at index 4, ahead of the Line and cancel rows.
        val linkClickListener = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                getLinkDialog2().dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = getString3(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(getColor2(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        val headerStyle: EditorItem? = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(getScrollPosition())
                        // Only a link card can be turned into inline text. For any other item, or
                        // a null one, this entry does nothing.
                        if (headerStyle is KoalaLinkView) {
                            // replace the link card with an inline html link
                            findViewById<KoalaRichEditorView>(R.id.editor).removeItemAt(getScrollPosition())
                            // The anchor text is the link's own text when it has one. Otherwise it
                            // falls back to the shortened form of the URL.
                            findViewById<KoalaRichEditorView>(R.id.editor).insertHtmlAt("<a href=\"${headerStyle.linkData.url}\">${headerStyle.linkData.text
                                    ?: headerStyle.linkData.url.toSafeShortLinkText()}</a>", getScrollPosition())
                        }
                    }
                    2 -> {
                        val headerStyle: EditorItem? = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(getScrollPosition())
                        // A null item means nothing sits at the scroll position, so the edit
                        // handler is not called. A non-View item reaches the handler as null
                        // because of the safe cast.
                        if (headerStyle != null) {
                            onInsertLinkClickListener.onClick(headerStyle as? View)
                        }
                    }
                    3 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeItemAt(getScrollPosition())
                    }
                }
            }
        }
        getLinkDialog2().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, linkClickListener))
            c()
            linkMenus.add(linkMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(linkMenus)
        }

        val htmlVideoMenus = mutableListOf<Any>(
                getString3(R.string.modify_order),
                getString3(R.string.edit_link),
                getString3(R.string.delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        val htmlVideoClickListener = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                getHtmlVideoDialog2().dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = getString3(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(getColor2(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        // This menu uses the last cursor position rather than the scroll position.
                        // Both the edit entry and the delete entry read that same position.
                        val item: EditorItem? = findViewById<KoalaRichEditorView>(R.id.editor).getItemAt(getLastCursorPos())
                        if (item != null) {
                            audioClickListener.onClick(item as? View)
                        }
                    }
                    2 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeAtCursor(getLastCursorPos())
                    }
                }
            }
        }
        getHtmlVideoDialog2().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, htmlVideoClickListener))
            c()
            htmlVideoMenus.add(htmlVideoMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(htmlVideoMenus)
        }

        val imageMenus = mutableListOf<Any>(
                getString3(R.string.modify_order),
                getString3(R.string.delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        val imageClickListener = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                getImageDialog2().dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = getString3(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(getColor2(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeFromSelectionStart(getSelectionStart())
                    }
                }
            }
        }
        getImageDialog2().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, imageClickListener))
            c()
            imageMenus.add(imageMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(imageMenus)
        }

        val videoMenus = mutableListOf<Any>(
                getString3(R.string.modify_order),
                getString3(R.string.delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        val videoClickListener = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                getVideoDialog2().dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = getString3(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(getColor2(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeToSelectionEnd(getSelectionEnd())
                    }
                }
            }
        }
        getVideoDialog2().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, videoClickListener))
            c()
            videoMenus.add(videoMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(videoMenus)
        }

        val videoFailedMenus = mutableListOf<Any>(
                getString3(R.string.new_upload),
                getString3(R.string.delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        // The upload-failed menu has no order mode. Position 0 retries the upload and position 1
        // removes the item. Neither step touches the chrome visibility.
        val videoFailedClickListener = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                getVideoFailedDialog2().dismissAllowingStateLoss()
                when (position) {
                    0 -> startUpload()
                    1 -> findViewById<KoalaRichEditorView>(R.id.editor).removeToSelectionEnd(getSelectionEnd())
                }
            }
        }
        getVideoFailedDialog2().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, videoFailedClickListener))
            c()
            videoFailedMenus.add(videoFailedMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(videoFailedMenus)
        }

        val audioMenus = mutableListOf<Any>(
                getString3(R.string.modify_order),
                getString3(R.string.delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        val audioClickListener2 = object : com.werb.library.a.a_2 {
            override fun a(view: View, position: Int) {
                getAudioDialog2().dismissAllowingStateLoss()
                when (position) {
                    0 -> {
                        setEditorChromeVisibility(View.GONE)
                        updateWindowFlags()
                        enterOrderMode()
                        findViewById<AppCompatTextView>(R.id.publish).text = getString3(R.string.sure)
                        findViewById<AppCompatTextView>(R.id.publish).setTextColor(getColor2(R.color.colorTitleTextLevel1))
                    }
                    1 -> {
                        setEditorChromeVisibility(View.VISIBLE)
                        findViewById<KoalaRichEditorView>(R.id.editor).removeParagraph(getParagraphIndex())
                    }
                }
            }
        }
        getAudioDialog2().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, audioClickListener2))
            c()
            audioMenus.add(audioMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(audioMenus)
        }

        // Confirming the drop-changes dialog refreshes the window flags before it finishes the
        // activity, so the flags are updated while the activity is still alive.
        dropChangesDialog = AskDialog.instance().apply {
            setTitle(getString3(R.string.drop_changes))
            sureClick {
                updateWindowFlags()
                finish()
            }
        }

        val draftMenus = mutableListOf<Any>(
                getString3(R.string.draft_save),
                getString3(R.string.draft_delete),
                Line(1, dp2px(3f)),
                getString3(R.string.cancel)
        )
        // Position 0 saves the draft and position 1 deletes it and finishes. The remaining rows
        // only dismiss the dialog.
        val draftClickListener = object : com.werb.library.a.a_2 { // listen text item click
            override fun a(view: View, position: Int) {
                onPageStarted().dismissAllowingStateLoss()
                when (position) {
                    0 -> onPrepare()
                    1 -> deleteDraftAndFinish()
                }
            }
        }
        onPageStarted().adapter.run {
            a(com.werb.library.d.e(R.layout.widget_menu_dialog_list_item, TextHolder::class.java, draftClickListener))
            c()
            draftMenus.add(draftMenus.size - 2, Division(0, MyApp.getContext().dp2px(10f)))
            b(draftMenus)
        }

        // Both buttons continue the insert. The flag passed along decides whether empty lines get
        // replaced, so neither answer cancels the insert.
        autoReplaceDialog = AskDialog.instance().apply {
            setTitle(getString3(R.string.need_auto_replace_empty_line))
            sureClick(getString3(R.string.need)) {
                insertContents(true)
            }
            cancelClick(getString3(R.string.no_need)) {
                insertContents(false)
            }
        }
        askDialog2 = AskDialog.instance().apply {
            setTitle(getString3(R.string.upload_error))
            // The upload error dialog shows a single button, because it only acknowledges the
            // error and offers no choice.
            setSingleButton(true)
        }
    }
}
