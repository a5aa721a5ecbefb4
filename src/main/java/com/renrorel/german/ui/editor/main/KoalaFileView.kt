/*
 * A file block inflated from a layout and filled once from its FileData at construction, so later
 * changes to fileData are not shown. Taps go one of three ways: the middle reports the block's
 * position to callback, and each side area shows its own caret line. setDragMode, which the editor
 * calls for order mode, shows the drag icon and disables the content, so a tap there cannot open
 * the file menu while blocks are being moved.
 */
package com.renrorel.german.ui.editor.main

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R

/**
 * A file block of the rich editor: the file's type, name and size. A tap reports the block's index
 * to [callback] (the screen's file menu); the areas left and right of it put the cursor before or
 * after it.
 */
@SuppressLint("ViewConstructor")
class KoalaFileView(
    context: Context,
    var fileData: FileData,
    var callback: KoalaRichEditorView.Callbacks.EditorContentCallback?
) : FrameLayout(context), EditorItem {

    init {
        LayoutInflater.from(context).inflate(R.layout.item_editor_file_view, this, true)
        findViewById<AppCompatTextView>(R.id.file_type).text = fileData.fileType
        // A title "report" and an extension ".pdf" give "report.pdf". The title is preferred over
        // fileName, and a missing part becomes empty.
        findViewById<AppCompatTextView>(R.id.file_name).text = (fileData.title ?: fileData.fileName ?: "") + (fileData.fileExtension ?: "")
        findViewById<AppCompatTextView>(R.id.file_size).text = fileData.desc
        // The index is read at tap time, so it stays correct after blocks above are added or
        // removed. A block with no parent reports nothing.
        findViewById<View>(R.id.file_content).setOnClickListener {
            (parent as? ViewGroup)?.let { callback?.showFileDialog(it.indexOfChild(this)) }
        }
        // The caret is only drawn here: the block does not take focus, and nothing is reported to
        // the editor.
        findViewById<View>(R.id.file_left_area).setOnClickListener { showCursor(left = true) }
        findViewById<View>(R.id.file_right_area).setOnClickListener { showCursor(left = false) }
    }

    /** Shows the caret on one side of the file and hides it on the other. */
    private fun showCursor(left: Boolean) {
        findViewById<TextCursor>(R.id.file_left_line).visibility = if (left) View.VISIBLE else View.GONE
        findViewById<TextCursor>(R.id.file_right_line).visibility = if (left) View.GONE else View.VISIBLE
    }

    override fun setDragMode(enabled: Boolean) {
        findViewById<AppCompatImageView>(R.id.file_icon_drag).visibility = if (enabled) View.VISIBLE else View.GONE
        findViewById<View>(R.id.file_content).isEnabled = !enabled
    }
}
