/*
 * An image block that starts loading its picture with Glide as soon as it is built. It uses the
 * uploaded url when there is one, and otherwise the local path. recycleImage and restoreImage let
 * a scrolling container drop the bitmap and load it again, and recycled records which state the
 * block is in, so isImageRecycled can keep a caller from clearing or reloading twice. Taps work as
 * in the file block: the picture reports the block's index to callback, and the side areas draw a
 * caret.
 */
package com.renrorel.german.ui.editor.main

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.renrorel.german.R

/**
 * An image block of the rich editor. A tap on the picture reports the block's index to [callback]
 * (the screen's image menu); the areas left and right of it put the cursor before or after it.
 * While scrolled far out of sight its bitmap is let go ([recycleImage]) and loaded again when it
 * comes back ([restoreImage]).
 */
@SuppressLint("ViewConstructor")
class KoalaImageView(
    context: Context,
    var fileData: FileData,
    var callback: KoalaRichEditorView.Callbacks.EditorActionCallback?
) : FrameLayout(context), EditorItem {

    /**
     * True from recycleImage until the next load starts.
     */
    private var recycled = false

    init {
        LayoutInflater.from(context).inflate(R.layout.item_editor_image_view, this, true)
        findViewById<AppCompatImageView>(R.id.image).setOnClickListener {
            (parent as? ViewGroup)?.let { callback?.showImageDialog(it.indexOfChild(this)) }
        }
        findViewById<View>(R.id.image_left_area).setOnClickListener { showCursor(left = true) }
        findViewById<View>(R.id.image_right_area).setOnClickListener { showCursor(left = false) }
        loadImage()
    }

    private fun loadImage() {
        // An empty url, as before the upload ends, falls back to the local path. Once the upload
        // has finished, the remote copy is shown even if the local file is still there.
        val source = if (fileData.fileUrl.isNullOrEmpty()) fileData.filePath else fileData.fileUrl
        Glide.with(this).load(source).into(findViewById(R.id.image))
        // The flag is cleared when the request starts, not when the picture arrives.
        recycled = false
    }

    /** Shows the caret on one side of the picture and hides it on the other. */
    private fun showCursor(left: Boolean) {
        findViewById<TextCursor>(R.id.image_left_line).visibility = if (left) View.VISIBLE else View.GONE
        findViewById<TextCursor>(R.id.image_right_line).visibility = if (left) View.GONE else View.VISIBLE
    }

    fun isImageRecycled(): Boolean = recycled

    fun recycleImage() {
        // Clearing cancels any load still under way for this view and releases what Glide gave it,
        // so the view shows no picture until restoreImage.
        Glide.with(this).clear(findViewById<AppCompatImageView>(R.id.image))
        recycled = true
    }

    fun restoreImage() {
        loadImage()
    }

    override fun setDragMode(enabled: Boolean) {
        findViewById<AppCompatImageView>(R.id.image_icon_drag).visibility = if (enabled) View.VISIBLE else View.GONE
        // A disabled picture does not run its click listener, so in order mode a tap does not open
        // the image menu.
        findViewById<AppCompatImageView>(R.id.image).isEnabled = !enabled
    }
}
