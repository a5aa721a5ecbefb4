/*
 * Shows a video's cover frame and duration as an item in the rich editor, and lets the user place
 * a text cursor just before or just after it. Tapping the left or right strip focuses the
 * key-receiving container and shows a cursor line. Key events then go through keyListener, which
 * deletes, inserts text or moves focus using the KoalaRichEditorView found by walking up the
 * parent chain. setDragMode switches the item to a drag look, blocks cursor placement and lets
 * touches on the drag handle be intercepted. Container and view-tree listeners are attached in
 * onAttachedToWindow and removed in onDetachedFromWindow.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.net.Uri
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade
import com.renrorel.german.R
import com.renrorel.german.R.id.*
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.safeText as getTextValue
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.widget.InputConnRelativeLayout
import com.bumptech.glide.Glide as GlideApp

import java.io.File
import com.werb.glideman.RoundTransformation
import com.renrorel.german.utils.showSoft as showSoftKeyboard

/**
 * fileData supplies the cover or file path and the duration shown. When callback is non-null, it
 * receives this view's child index whenever the item is selected by a center tap or a long press.
 */
class KoalaVideoView (
    context: Context,
    var fileData: FileData,
    private val callback: KoalaRichEditorView.Callbacks.EditorSaveCallback?
) : FrameLayout(context), EditorItem {
    /**
     * Set once in init: cover_url when it is non-empty, otherwise fileData.filePath, otherwise
     * empty. It decides where the thumbnail is loaded from.
     */
    var filePath = ""
    var uploadFailed = false

    /**
     * Only checked for existence, to choose between loading a local file URI and loading filePath
     * as a remote URL.
     */
    private val file: File
    /**
     * Screen height in pixels. scrollListener uses it as the band beyond which the container is
     * hidden.
     */
    private val visibilityMargin = context.getScreenHeight()
    /**
     * Chooses which cursor line updateCursorVisibility shows and where keyListener inserts text; 0
     * means no cursor.
     */
    private var dragState = 0 //1.begin, 2. end
    /**
     * True while the editor is reordering items; it disables cursor placement, key handling and
     * top-margin updates.
     */
    private var dragMode = false
    private var isDragging = false

    /**
     * Only while the drag handle is visible (drag mode) does a touch that isPointInsideView
     * reports inside the handle get taken from the children, so the left, center and right areas
     * never see it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (findViewById<AppCompatImageView>(video_icon_drag).visibility == VISIBLE) {
            // Recomputed for every event seen while the handle is visible.
            isDragging = isPointInsideView(ev, findViewById(video_icon_drag))
            if (isDragging) return true
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Returning false declines the touch, so under Android's dispatch it falls back to the
     * parent's onTouchEvent.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (isDragging) {
            // 拖拽中不处理触摸事件
            return false
        }
        return super.onTouchEvent(event)
    }

    /**
     * Inflates with attach set to true, so every findViewById call in this class resolves against
     * this layout; it must run before any child lookup, which is why init calls it first.
     */
    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.item_editor_video_view, this, true)

        // 初始化左、中、右区域的点击事件
        findViewById<View>(video_left_area).setOnClickListener(leftClickListener)
        findViewById<View>(video_right_area).setOnClickListener(rightClickListener)
        findViewById<View>(video_center_area).setOnClickListener(centerClickListener)

        findViewById<View>(video_left_area).setOnLongClickListener(longClickListener)
        findViewById<View>(video_right_area).setOnLongClickListener(longClickListener)
        findViewById<View>(video_center_area).setOnLongClickListener(longClickListener)
        findViewById<AppCompatTextView>(tvVideoDuration).text = TimeFormatUtils.formatMsFromSeconds(fileData.duration)
    }

    /**
     * Places the cursor before the video. Focusing the container routes key events to keyListener
     * and fires focusListener.
     */
    private val leftClickListener = OnClickListener {
        if (!dragMode) {
            findViewById<InputConnRelativeLayout>(video_container).requestFocus()
            dragState = 1
            updateCursorVisibility()
        }
    }

    private val rightClickListener = OnClickListener {
        if (!dragMode) {
            findViewById<InputConnRelativeLayout>(video_container).requestFocus()
            dragState = 2
            updateCursorVisibility()
        }
    }

    /**
     * Clears any cursor and reports this view's index; the cast assumes the view is attached to a
     * ViewGroup.
     */
    private val centerClickListener = OnClickListener {
        dragState = 0
        updateCursorVisibility()
        callback?.onItemSelected((parent as ViewGroup).indexOfChild(this))
    }

    /**
     * Behaves like a center tap and returns true to consume the long press, so no click follows
     * it.
     */
    private val longClickListener = OnLongClickListener {
        dragState = 0
        updateCursorVisibility()
        callback?.onItemSelected((parent as ViewGroup).indexOfChild(this))
        true
    }

    /**
     * Shows at most one of the two cursor lines, and writes visibility only when it changes.
     */
    private fun updateCursorVisibility() {
        val leftVisibility = if (dragState == 1) VISIBLE else GONE
        if (findViewById<TextCursor>(video_left_line).visibility != leftVisibility) {
            findViewById<TextCursor>(video_left_line).visibility = leftVisibility
        }

        val rightVisibility = if (dragState == 2) VISIBLE else GONE
        if (findViewById<TextCursor>(video_right_line).visibility != rightVisibility) {
            findViewById<TextCursor>(video_right_line).visibility = rightVisibility
        }

        // The keyboard request is posted so that it runs after the current click or focus change
        // has finished.
        if (dragState != 0) {
            // 显示键盘
            post { this@KoalaVideoView.showSoftKeyboard() }
        }
    }

    /**
     * When focus arrives outside drag mode, a posted check scrolls if this item's bottom is within
     * 50dp of the EditorContainer's bottom. For example, at 3x density 50dp is 150px: parent
     * bottom 2000 and item bottom 1980 give a distance of 20 < 150, so it scrolls to y 2150.
     * Losing focus, or gaining it in drag mode, clears the cursor.
     */
    private val focusListener = OnFocusChangeListener { _, hasFocus ->
        if (hasFocus && !dragMode) {
            post(object : Runnable {
                override fun run() {
                    val currentView = parent
                    // If the parent is not an EditorContainer, run returns without scrolling.
                    var parentView: EditorContainer? = currentView as? EditorContainer ?: return
                    parentView = parentView!!
                    val distance = parentView.bottom - bottom
                    if (distance < context.dp2px(50f).toInt() && hasFocus) {
                        val scrollView = parentView.findScrollView(parentView.parent)
                        scrollView?.smoothScrollTo(0, parentView.bottom + context.dp2px(50f).toInt())
                    }
                }
            })
        } else {
            dragState = 0
            updateCursorVisibility()
        }
    }

    /**
     * Back and modifier keys return false so the system handles them. Every other key is consumed,
     * even when no cursor is shown.
     */
    private val keyListener = OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK || KeyEvent.isModifierKey(keyCode)) {
            return@OnKeyListener false
        }
        // Acts only when a cursor is shown outside drag mode, and only on ACTION_DOWN or
        // ACTION_MULTIPLE, so key-up events are ignored.
        if (dragState != 0 && !dragMode) {
            if (event.action == KeyEvent.ACTION_DOWN || event.action == KeyEvent.ACTION_MULTIPLE) {
                // Insert position: viewIndex for a cursor before the video, viewIndex + 1 for a
                // cursor after it.
                val viewIndex = (parent as ViewGroup).indexOfChild(this)
                when (keyCode) {
                    KeyEvent.KEYCODE_DEL -> {
                        // With the cursor before the video, delete acts on the item that
                        // KoalaRichEditorView.findEditorItem returns for this view.
                        if (dragState == 1) {
                            val editItem = KoalaRichEditorView.findEditorItem(parent as ViewGroup, this)
                            when (editItem) {
                                is KoalaEditTextView -> {
                                    // A locked text item, or one whose section is non-zero, only
                                    // gets focus with the caret at its end. Otherwise an empty
                                    // text item is removed and a non-empty one gets the caret at
                                    // its end.
                                    if (editItem.isLocked() || editItem.section != 0) {
                                        editItem.findViewById<KoalaEditText>(edit_text).requestFocus()
                                        editItem.findViewById<KoalaEditText>(edit_text).setSelection(
                                            editItem.findViewById<KoalaEditText>(edit_text).length()
                                        )
                                    } else {
                                        val isNeedRemove = editItem.findViewById<KoalaEditText>(edit_text).getTextValue().isEmpty()
                                        if (isNeedRemove) {
                                            (editItem.parent as ViewGroup).removeView(editItem)
                                        } else {
                                            editItem.findViewById<KoalaEditText>(edit_text).requestFocus()
                                            editItem.findViewById<KoalaEditText>(edit_text).setSelection(
                                                editItem.findViewById<KoalaEditText>(edit_text).length()
                                            )
                                        }
                                    }
                                }
                                is KoalaImageView -> {
                                    // Other item types get a click on their right area. For a
                                    // KoalaVideoView that is rightClickListener, which places the
                                    // cursor after that item.
                                    editItem.findViewById<View>(image_right_area).performClick()
                                }
                                is KoalaVideoView -> {
                                    editItem.findViewById<View>(video_right_area).performClick()
                                }
                                is KoalaAudioView -> {
                                    editItem.findViewById<View>(audio_right_area).performClick()
                                }
                                is KoalaFileView -> {
                                    editItem.findViewById<View>(file_right_area).performClick()
                                }
                                is KoalaLinkView -> {
                                    editItem.findViewById<View>(link_right_area).performClick()
                                }
                                is KoalaHtmlVideoView -> {
                                    editItem.findViewById<View>(html_video_right_area).performClick()
                                }
                                is KBaseView -> {
                                    editItem.findViewById<View>(right_area).performClick()
                                }
                            }

                        } else if (dragState == 2) {
                            // With the cursor after the video, delete removes this video and an
                            // empty text item takes its place.
                            removeItem(viewIndex)
                        } else {
                            findViewById<View>(video_right_area).performClick()
                        }
                    }
                    // Enter inserts an empty text item before or after the video, depending on the
                    // cursor side.
                    KeyEvent.KEYCODE_ENTER -> {
                        when (dragState) {
                            1 -> insertText("", viewIndex)
                            2 -> insertText("", viewIndex + 1)
                            else -> findViewById<View>(video_right_area).performClick()
                        }
                    }
                    else -> {
                        // A KEYCODE_UNKNOWN event carries its text in characters (may be null,
                        // then nothing is inserted); other keys give one character from
                        // unicodeChar, or nothing when the key maps to none.
                        val string = if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                            event.unicodeChar.takeIf { it != 0 }?.toChar()?.toString()
                        } else {
                            event.characters?.toString()
                        }
                        // Example: the A key gives unicodeChar 97, so "a" is inserted; with
                        // dragState 2 it goes in at viewIndex + 1.
                        if (string != null) {
                            when (dragState) {
                                1 -> insertText(string, viewIndex)
                                2 -> insertText(string, viewIndex + 1)
                                else -> findViewById<View>(video_right_area).performClick()
                            }
                        }
                    }
                }
            }
        }
        true
    }

    /**
     * A local file that exists is loaded by file URI. Otherwise filePath is loaded only if it
     * starts with "http", and the image is left unset in every other case. Both loads center-crop
     * with rounded corners, request a 0.3 thumbnail and skip the disk cache.
     */
    @Suppress("NULLABILITY_MISMATCH_BASED_ON_JAVA_ANNOTATIONS")
    private fun loadFrameIcon() {
        if (file.exists() && file.isFile) {
            GlideApp.with(context).load(Uri.parse("file://$filePath"))
                .transform(CenterCrop(), RoundTransformation(2.0f))
                .transition(withCrossFade())
                .thumbnail(0.3f)
                .skipMemoryCache(false)
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .dontAnimate()
                .into(findViewById<AppCompatImageView>(frameIcon))
        } else {
            if (filePath.startsWith("http")) {
                GlideApp.with(context).load(filePath)
                    .transform(CenterCrop(), RoundTransformation(2.0f))
                    .transition(withCrossFade())
                    .thumbnail(0.3f)
                    .skipMemoryCache(false)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .dontAnimate()
                    .into(findViewById<AppCompatImageView>(frameIcon))

            }
        }
    }

    /**
     * EditorItem hook that reapplies the normal top margin; it does nothing in drag mode.
     */
    override fun refreshMargin() {
        updateContentMargin()
    }

    /**
     * Listeners are attached only while attached to a window and are paired with the removals in
     * onDetachedFromWindow.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<InputConnRelativeLayout>(video_container).onFocusChangeListener = focusListener
        findViewById<InputConnRelativeLayout>(video_container).setOnKeyListener(keyListener)
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
        // Applies the top margin once the item is attached.
        updateContentMargin()
    }

    override fun onDetachedFromWindow() {
        findViewById<InputConnRelativeLayout>(video_container).onFocusChangeListener = null
        findViewById<InputConnRelativeLayout>(video_container).setOnKeyListener(null)
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDetachedFromWindow()
    }

    /**
     * Keeps video_space as tall as the container whenever the container has a non-zero height. It
     * writes only on change, because assigning layoutParams requests another layout that fires
     * this listener again.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val height = findViewById<InputConnRelativeLayout>(video_container).height
            if (height != 0) {
                val layoutParams = findViewById<View>(video_space).layoutParams
                if (layoutParams.height != height) {
                    layoutParams.height = height
                    findViewById<View>(video_space).layoutParams = layoutParams
                }
            }
        }
    }

    /**
     * Hides the container when it is far off screen. With a screen height of 2000, it is hidden
     * when its top exceeds 4000 or its bottom is below -2000.
     */
    private val scrollListener = object : ViewTreeObserver.OnScrollChangedListener {
        override fun onScrollChanged() {
            val location = IntArray(2)
            getLocationInWindow(location)
            val top = location[1]
            val bottom = top + height
            if (top > visibilityMargin * 2 || bottom < -visibilityMargin) {
                if (findViewById<InputConnRelativeLayout>(video_container).visibility != GONE) {
                    findViewById<InputConnRelativeLayout>(video_container).visibility = GONE
                }
            } else {
                if (findViewById<InputConnRelativeLayout>(video_container).visibility != VISIBLE) {
                    findViewById<InputConnRelativeLayout>(video_container).visibility = VISIBLE
                }
            }
        }
    }

    /**
     * Property initializers run in declaration order, so the listeners above already exist when
     * setupViews registers them. file is built from filePath, and loadFrameIcon needs both file
     * and the inflated views.
     */
    init {
        filePath = fileData.cover_url?.takeIf { it.isNotEmpty() } ?: fileData.filePath ?: ""
        setupViews()
        file = File(filePath)
        loadFrameIcon()
    }

    /**
     * Skipped in drag mode so that the drag top margin set by setDragMode is not overwritten.
     */
    private fun updateContentMargin() {
        if (dragMode) return
        findViewById<RelativeLayout>(video_content_bg).layoutParams =
            (findViewById<RelativeLayout>(video_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                topMargin = normalTopMargin()
            }
    }

    /**
     * Always clears the cursor first. Enabling makes the container unfocusable so no cursor or
     * keys can arrive, applies the shadow and drag margins, shows the handle and hides the touch
     * areas. Disabling reverses this.
     */
    override fun setDragMode(enable: Boolean) {
        dragMode = enable
        dragState = 0
        updateCursorVisibility()
        if (enable) {
            findViewById<InputConnRelativeLayout>(video_container).isFocusable = false
            findViewById<InputConnRelativeLayout>(video_container).isFocusableInTouchMode = false
            findViewById<RelativeLayout>(video_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
            findViewById<RelativeLayout>(video_content_bg).layoutParams =
                (findViewById<RelativeLayout>(video_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = dragHorizontalMargin()
                    rightMargin = dragHorizontalMargin()
                }
            findViewById<RelativeLayout>(video_content_bg).layoutParams =
                (findViewById<RelativeLayout>(video_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                    topMargin = dragTopMargin()
                }
            findViewById<AppCompatImageView>(video_icon_drag).visibility = VISIBLE
            findViewById<LinearLayout>(video_touch_container).visibility = GONE
        } else {
            // dragMode is already false here, so the normal top margin is applied.
            updateContentMargin()
            findViewById<InputConnRelativeLayout>(video_container).isFocusable = true
            findViewById<InputConnRelativeLayout>(video_container).isFocusableInTouchMode = true
            findViewById<RelativeLayout>(video_content_bg).setBackgroundResource(0)
            findViewById<RelativeLayout>(video_content_bg).setPadding(0,0,0,0)
            findViewById<RelativeLayout>(video_content_bg).layoutParams =
                (findViewById<RelativeLayout>(video_content_bg).layoutParams as ViewGroup.MarginLayoutParams).apply {
                    leftMargin = normalHorizontalMargin()
                    rightMargin = normalHorizontalMargin()
                }
            findViewById<AppCompatImageView>(video_icon_drag).visibility = GONE
            findViewById<LinearLayout>(video_touch_container).visibility = VISIBLE
            invalidate()
        }
    }

    /**
     * Shows the selected handle icon and the shadow, then passes the parent and this view to
     * hideDragIcons; the cast needs the view to still be in a ViewGroup.
     */
    fun startDrag() {
        findViewById<AppCompatImageView>(video_icon_drag).setImageDrawable(
            loadDrawable(
                R.drawable.svg_drag_icon_selected
            )
        )
        findViewById<RelativeLayout>(video_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        hideDragIcons(parent as ViewGroup, this)
    }

    /**
     * Restores the unselected handle icon and calls showDragIcons on the parent.
     */
    fun endDrag() {
        findViewById<AppCompatImageView>(video_icon_drag).setImageDrawable(
            loadDrawable(
                R.drawable.svg_drag_icon
            )
        )
        findViewById<RelativeLayout>(video_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        showDragIcons(parent as ViewGroup)
    }

    /**
     * Walks up the ancestors until it finds a KoalaRichEditorView. It returns null at the root,
     * and then insertText and removeItem do nothing.
     */
    private fun findEditor(view: ViewParent?): KoalaRichEditorView? {
        return when (view) {
            null -> null
            is KoalaRichEditorView -> view
            else -> findEditor(view.parent)
        }
    }

    private fun insertText(text: String, pos: Int) {
        findEditor(parent)?.insertText(text, pos)
    }

    private fun removeItem(pos: Int) {
        // removeItemAt runs first, then an empty text item is inserted at the same index to take
        // the video's place.
        findEditor(parent)?.apply { removeItemAt(pos, false); insertText("", pos) }
    }
}
