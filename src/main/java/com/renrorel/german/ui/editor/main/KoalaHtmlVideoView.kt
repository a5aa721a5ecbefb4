/*
 * Shows a preview card for a linked video inside a rich-text editor, filling a title, URL and
 * thumbnail from a LinkData and letting the user put a text cursor before or after the card.
 * Tapping the left or right area focuses the key-receiving container and sets cursorState.
 * updateCursors turns that state into visible cursor lines and a posted keyboard request. Key
 * events on the focused container then become text insertions or deletions through the enclosing
 * KoalaRichEditorView. setDragMode, startDrag and stopDrag switch between the normal look and a
 * drag look with a shadow background and a drag icon. The focus, key, layout and scroll listeners
 * are added in onAttachedToWindow and removed in onDetachedFromWindow, so they run only while the
 * view is attached.
 */
package com.renrorel.german.ui.editor.main

import android.content.Context
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewParent
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.safeText as textOf
import com.renrorel.german.model.LinkData
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.widget.InputConnRelativeLayout
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.utils.showSoft as showSoftKeyboard

/**
 * HTML 视频预览
 */
class KoalaHtmlVideoView(context: Context, linkData: LinkData) : FrameLayout(context), EditorItem {
    /**
     * Assigned in init before setupViews reads it, and replaced by each later bindLinkData call.
     */
    lateinit var linkData: LinkData

    /**
     * True while the editor is in drag mode. It blocks left and right taps, top-margin restores,
     * focus scrolling and key handling.
     */
    private var dragging = false

    /**
     * Recomputed on every intercepted event while the drag icon is visible. When true, this view
     * claims the touch in onInterceptTouchEvent and then declines it in onTouchEvent, so neither
     * the children nor this view handle it.
     */
    private var touchOnDragIcon = false

    // 左边, 右边, 无光标
    private var cursorState = 0

    /**
     * Holds one callback at a time, and null removes it. The center tap and any long press report
     * this view's index in its parent through it.
     */
    private var htmlVideoClickListener: KoalaRichEditorView.Callbacks.EditorStateCallback? = null

    /**
     * Replaces any earlier callback.
     */
    fun setOnHtmlVideoClickListener(htmlVideoClickListener: KoalaRichEditorView.Callbacks.EditorStateCallback?) {
        this.htmlVideoClickListener = htmlVideoClickListener
    }

    /**
     * Ignored during drag. Otherwise it focuses the container so keyListener receives keys, and
     * marks the cursor as sitting before the card (state 1).
     */
    private val leftClickListener = OnClickListener {
        if (dragging)
            return@OnClickListener
        val video_view = findViewById<InputConnRelativeLayout>(R.id.html_video_container)
        video_view.requestFocus()
        cursorState = 1
        updateCursors()
    }

    /**
     * Same as the left listener, but state 2 puts the cursor after the card.
     */
    private val rightClickListener = OnClickListener {
        if (dragging)
            return@OnClickListener
        val video_view = findViewById<InputConnRelativeLayout>(R.id.html_video_container)
        video_view.requestFocus()
        cursorState = 2
        updateCursors()
    }
    /**
     * Not gated by dragging. It clears any cursor, then reports this card's index to the callback.
     */
    private val centerClickListener = OnClickListener {
        cursorState = 0
        updateCursors()
        htmlVideoClickListener?.run {
            onItemClick((parent as ViewGroup).indexOfChild(this@KoalaHtmlVideoView))
        }
    }

    /**
     * Shared by all three areas. It returns true so the long press consumes the gesture and no
     * click fires on release.
     */
    private val longClickListener = OnLongClickListener {
        cursorState = 0
        updateCursors()
        htmlVideoClickListener?.run {
            onItemClick((parent as ViewGroup).indexOfChild(this@KoalaHtmlVideoView))
        }
        true
    }

    /**
     * linkData must be assigned before setupViews, because setupViews binds this.linkData.
     */
    init {
        this.linkData = linkData
        setupViews()
    }

    private fun setupViews() {
        // With attachToRoot set to true, the inflated views become children of this FrameLayout,
        // which is why the findViewById calls on this view find them.
        LayoutInflater.from(context).inflate(R.layout.item_editor_html_video_view, this, true)
        findViewById<View>(R.id.html_video_left_area).setOnClickListener(leftClickListener)
        findViewById<View>(R.id.html_video_right_area).setOnClickListener(rightClickListener)
        findViewById<View>(R.id.html_video_center_area).setOnClickListener(centerClickListener)

        findViewById<View>(R.id.html_video_left_area).setOnLongClickListener(longClickListener)
        findViewById<View>(R.id.html_video_right_area).setOnLongClickListener(longClickListener)
        findViewById<View>(R.id.html_video_center_area).setOnLongClickListener(longClickListener)

        // Fills the title, URL and thumbnail from the data passed to the constructor.
        bindLinkData(this.linkData)
    }

    /**
     * Maps cursorState to the line views: 1 shows only the left line, 2 shows only the right line,
     * and 0 hides both. Visibility is written only when it changes, which avoids needless
     * relayouts. A nonzero state posts the keyboard request so it runs after the current click has
     * finished.
     */
    private fun updateCursors() {
        val leftLineState = if (cursorState == 1) View.VISIBLE else View.GONE
        findViewById<View>(R.id.html_video_left_line).run {
            if (visibility != leftLineState) {
                visibility = leftLineState
            }
        }

        val rightLineState = if (cursorState == 2) View.VISIBLE else View.GONE
        findViewById<View>(R.id.html_video_right_line).run {
            if (visibility != rightLineState) {
                visibility = rightLineState
            }
        }

        if (cursorState != 0) {
            post { showSoftKeyboard() }
        }
    }

    /**
     * Skipped while dragging, because drag mode sets its own top margin (ninePatchTopMargin).
     * Otherwise it restores margin12. Reassigning layoutParams is what makes the change take
     * effect.
     */
    private fun updateContentMargin() {
        if (dragging)
            return
        val bodyLayout = findViewById<ConstraintLayout>(R.id.html_video_content_bg)
        val layoutParams = bodyLayout.layoutParams as MarginLayoutParams
        layoutParams.topMargin = margin12
        bodyLayout.layoutParams = layoutParams
    }

    /**
     * Called through EditorItem, and defers to the same drag guard.
     */
    override fun refreshMargin() {
        updateContentMargin()
    }

    /**
     * The ViewTreeObserver listeners belong to the window, so each one added here has a matching
     * removal on detach.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<InputConnRelativeLayout>(R.id.html_video_container).onFocusChangeListener = focusListener
        findViewById<InputConnRelativeLayout>(R.id.html_video_container).setOnKeyListener(keyListener)
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollListener)

        updateContentMargin()
    }

    /**
     * Removes exactly what onAttachedToWindow added, before the superclass detaches.
     */
    override fun onDetachedFromWindow() {
        findViewById<InputConnRelativeLayout>(R.id.html_video_container).onFocusChangeListener = null
        findViewById<InputConnRelativeLayout>(R.id.html_video_container).setOnKeyListener(null)
        viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDetachedFromWindow()
    }

    /**
     * Clears any cursor first. Entering drag makes the container unfocusable so it gets no cursor
     * or keys, applies the shadow with lrMargin sides and ninePatchTopMargin top, and swaps the
     * touch areas for the drag icon. Leaving drag reverses this. Because dragging is already false
     * here, updateContentMargin is not skipped. Padding is zeroed explicitly after the background
     * is cleared.
     */
    override fun setDragMode(dragging: Boolean) {
        this.dragging = dragging
        cursorState = 0
        updateCursors()

        if (dragging) {
            findViewById<InputConnRelativeLayout>(R.id.html_video_container).isFocusable = false
            findViewById<InputConnRelativeLayout>(R.id.html_video_container).isFocusableInTouchMode = false
            findViewById<ConstraintLayout>(R.id.html_video_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
            findViewById<ConstraintLayout>(R.id.html_video_content_bg).run {
                val layoutParams = this.layoutParams as MarginLayoutParams
                layoutParams.leftMargin = lrMargin
                layoutParams.rightMargin = lrMargin
                this.layoutParams = layoutParams
            }

            findViewById<ConstraintLayout>(R.id.html_video_content_bg).run {
                val layoutParams = this.layoutParams as MarginLayoutParams
                layoutParams.topMargin = ninePatchTopMargin
                this.layoutParams = layoutParams
            }

            findViewById<AppCompatImageView>(R.id.html_video_icon_drag).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.html_video_touch_container).visibility = View.GONE
        } else {
            updateContentMargin()
            findViewById<InputConnRelativeLayout>(R.id.html_video_container).isFocusable = true
            findViewById<InputConnRelativeLayout>(R.id.html_video_container).isFocusableInTouchMode = true
            findViewById<ConstraintLayout>(R.id.html_video_content_bg).setBackgroundResource(0)
            findViewById<ConstraintLayout>(R.id.html_video_content_bg).setPadding(0, 0, 0, 0)
            findViewById<ConstraintLayout>(R.id.html_video_content_bg).run {
                val layoutParams = this.layoutParams as MarginLayoutParams
                layoutParams.leftMargin = defaultLrMargin
                layoutParams.rightMargin = defaultLrMargin
                this.layoutParams = layoutParams
            }

            findViewById<AppCompatImageView>(R.id.html_video_icon_drag).visibility = View.GONE
            findViewById<LinearLayout>(R.id.html_video_touch_container).visibility = View.VISIBLE
            invalidate()
        }
    }

    /**
     * Acts only while the drag icon is visible. A touch point on the icon makes this view take the
     * gesture away from its children; any other point falls through to normal dispatch.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        if (findViewById<AppCompatImageView>(R.id.html_video_icon_drag).visibility == View.VISIBLE) {
            touchOnDragIcon =
                isPointInsideView(ev, findViewById<AppCompatImageView>(R.id.html_video_icon_drag))
            if (touchOnDragIcon) {
                return true
            }
        }
        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Shows the selected icon and the shadow, then passes the parent and this card to
     * hideDragIcons.
     */
    fun startDrag() {
        findViewById<AppCompatImageView>(R.id.html_video_icon_drag).setImageDrawable(
            loadDrawable(
                R.drawable.svg_drag_icon_selected
            )
        )
        findViewById<ConstraintLayout>(R.id.html_video_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        hideDragIcons(parent as ViewGroup, this)
    }

    /**
     * Restores the plain icon but keeps the drag shadow, since drag mode itself is still on.
     */
    fun stopDrag() {
        findViewById<AppCompatImageView>(R.id.html_video_icon_drag).setImageDrawable(
            loadDrawable(
                R.drawable.svg_drag_icon
            )
        )
        findViewById<ConstraintLayout>(R.id.html_video_content_bg).setBackgroundResource(R.drawable.dragging_shadow)
        showDragIcons(parent as ViewGroup)
    }

    /**
     * Keeps html_video_space as tall as the container. A zero height, such as before the first
     * layout, is skipped so the space is never collapsed to 0. For example, a 480 px container
     * with the space at 0 sets the space to 480; later passes at 480 change nothing.
     */
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        val layout = findViewById<InputConnRelativeLayout>(R.id.html_video_container)
        val measuredHeight = layout.height
        if (measuredHeight == 0) {
            return@OnGlobalLayoutListener
        }

        val spaceView = findViewById<View>(R.id.html_video_space)
        val layoutParams = spaceView.layoutParams
        if (layoutParams.height != measuredHeight) {
            layoutParams.height = measuredHeight
            findViewById<View>(R.id.html_video_space).layoutParams = layoutParams
        }
    }

    /**
     * Screen height is read once at construction and is not updated afterwards.
     */
    private val scrollThreshold: Int = getScreenHeight(context)

    /**
     * Hides the container when it is far off screen: its top is more than two screen heights below
     * the window top, or its bottom is more than one screen height above it. With a 2000 px
     * screen, a top of 4100 hides it (4100 > 4000). A top of -2600 with a height of 500 also hides
     * it (-2100 < -2000), while a top of -2400 with a height of 500 keeps it visible.
     */
    private val scrollListener = ViewTreeObserver.OnScrollChangedListener {
        val location = IntArray(2)
        getLocationInWindow(location)
        val top = location[1]
        if (top > scrollThreshold * 2 || top + height < -scrollThreshold) {
            val video_view = findViewById<InputConnRelativeLayout>(R.id.html_video_container)
            if (video_view.visibility != GONE) {
                findViewById<InputConnRelativeLayout>(R.id.html_video_container).visibility = GONE
            }
        } else {
            val video_view = findViewById<InputConnRelativeLayout>(R.id.html_video_container)
            if (video_view.visibility != VISIBLE) {
                findViewById<InputConnRelativeLayout>(R.id.html_video_container).visibility = VISIBLE
            }
        }
    }

    /**
     * Losing focus, or gaining it during drag, clears the cursor. Gaining focus otherwise posts a
     * check that runs after the current event. The check measures the gap between the card's
     * bottom and the EditorContainer's bottom. If that gap is under 50 dp, it scrolls to the
     * container bottom plus 50 dp; for example, bottoms at 3000 and 2980 leave 20 px, which
     * triggers the scroll.
     */
    private val focusListener = OnFocusChangeListener { v, hasFocus ->
        if (hasFocus && !dragging) {
            post(object : Runnable {
                override fun run() {
                    val container = parent
                    if (container !is EditorContainer) {
                        return
                    }
                    val bottom = container.bottom - this@KoalaHtmlVideoView.bottom
                    if (bottom < context.dp2px(50f) && hasFocus) {
                        val scrollView = container.findScrollView(container.parent)
                        scrollView?.smoothScrollTo(0, container.bottom + context.dp2px(50f))
                    }
                }
            })
        } else {
            cursorState = 0
            updateCursors()
        }
    }

    /**
     * Back and modifier keys return false so the system handles them. Every other key is consumed
     * even when ignored: when there is no cursor, during drag, or for actions other than DOWN and
     * MULTIPLE, so ACTION_UP never repeats an edit.
     */
    private val keyListener = OnKeyListener { _, keyCode, event ->
        if (keyCode == KeyEvent.KEYCODE_BACK || KeyEvent.isModifierKey(keyCode)) {
            return@OnKeyListener false
        }

        if (cursorState == 0 || dragging) {
            return@OnKeyListener true
        }

        if (event.action != KeyEvent.ACTION_DOWN && event.action != KeyEvent.ACTION_MULTIPLE) {
            return@OnKeyListener true
        }
        // Edits before the card use this index, and edits after it use index + 1.
        val index = (parent as ViewGroup).indexOfChild(this)

        // With the cursor on the left, the key acts on the item KoalaRichEditorView.findItem
        // returns. For a KoalaEditTextView, a locked item, a nonzero section or non-empty text
        // gets focus with the caret at its end; an empty, unlocked section-0 item is removed
        // instead. For the other item types, their right area is clicked, which moves the cursor
        // onto that item.
        if (keyCode == KeyEvent.KEYCODE_DEL) {
            if (cursorState == 1) {
                val srcItem = KoalaRichEditorView.findItem((parent as ViewGroup), this)
                if (srcItem != null) {
                    if (srcItem is KoalaEditTextView) {
                        if (srcItem.isFocusLocked || srcItem.section != 0) {
                            (srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).requestFocus()
                            (srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).setSelection((srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).length())
                        } else if ((srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).textOf().isEmpty()) {
                            (srcItem.parent as ViewGroup).removeView(srcItem as View)
                        } else {
                            (srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).requestFocus()
                            (srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).setSelection((srcItem as View).findViewById<KoalaEditText>(R.id.edit_text).length())
                        }
                        return@OnKeyListener true
                    }
                    if (srcItem is KoalaImageView) {
                        (srcItem as View).findViewById<View>(R.id.image_right_area).performClick()
                    } else if (srcItem is KoalaVideoView) {
                        (srcItem as View).findViewById<View>(R.id.video_right_area).performClick()
                    } else if (srcItem is KoalaAudioView) {
                        (srcItem as View).findViewById<View>(R.id.audio_right_area).performClick()
                    } else if (srcItem is KoalaFileView) {
                        (srcItem as View).findViewById<View>(R.id.file_right_area).performClick()
                    } else if (srcItem is KoalaLinkView) {
                        (srcItem as View).findViewById<View>(R.id.link_right_area).performClick()
                    } else if (srcItem is KoalaHtmlVideoView) {
                        (srcItem as View).findViewById<View>(R.id.html_video_right_area).performClick()
                    }
                }
            } else if (cursorState == 2) {
                // With the cursor on the right, the card at this index goes through the local
                // clearAt wrapper.
                clearAt(index)
            } else {
                findViewById<View>(R.id.html_video_right_area).performClick()
            }
        } else if (keyCode == KeyEvent.KEYCODE_ENTER) {
            // Enter inserts an empty text item before the card (index) or after it (index + 1).
            when (cursorState) {
                1 -> insertText("", index)
                2 -> insertText("", index + 1)
                else -> findViewById<View>(R.id.html_video_right_area).performClick()
            }
        } else {
            // A known keycode uses unicodeChar, where 0 (for example an arrow key) leaves key
            // null, so nothing is inserted. KEYCODE_UNKNOWN takes the string in event.characters
            // instead. For example, typing 'a' with the cursor on the right at index 3 calls
            // insertText("a", 4).
            var key: String? = null
            if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
                val unicodeChar = event.unicodeChar
                if (unicodeChar != 0) {
                    key = unicodeChar.toChar().toString()
                }
            } else {
                val chars = event.characters
                if (chars != null) {
                    key = chars.toString()
                }
            }

            key?.let {
                when (cursorState) {
                    1 -> insertText(it, index)
                    2 -> insertText(it, index + 1)
                    else -> findViewById<View>(R.id.html_video_right_area).performClick()
                }
            }
        }
        // The key is consumed whether or not an edit happened.
        true
    }

    /**
     * Walks up the parent chain to the first KoalaRichEditorView. It returns null once the chain
     * ends, and the callers then do nothing.
     */
    private fun findEditorView(container: ViewParent?): KoalaRichEditorView? {
        return if (container == null) {
            null
        } else if (container is KoalaRichEditorView) {
            container
        } else {
            findEditorView(container.parent)
        }
    }

    /**
     * Silently does nothing when no editor ancestor exists.
     */
    private fun insertText(text: String, index: Int) {
        findEditorView(parent)?.insertText(text, index)
    }

    /**
     * Calls the editor's clearAt for this index with false, then inserts an empty text item at the
     * same index.
     */
    private fun clearAt(index: Int) {
        findEditorView(parent)?.run {
            clearAt(index, false)
            insertText("", index)
        }
    }

    /**
     * Declines events while a touch began on the drag icon, so they are not treated as clicks
     * here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (touchOnDragIcon) {
            return false
        }
        return super.onTouchEvent(event)
    }

    /**
     * The constructor assigns linkData, so this returns true for every constructed instance.
     */
    fun hasLinkData(): Boolean {
        return ::linkData.isInitialized
    }

    /**
     * Rebinds the card's text. GlideLoader loads the image URL center-cropped into videoThumb, the
     * same view passed to load.
     */
    fun bindLinkData(linkData: LinkData) {
        this.linkData = linkData
        findViewById<AppCompatTextView>(R.id.title).text = linkData.linkTitle
        findViewById<AppCompatTextView>(R.id.url).text = linkData.linkUrl

        GlideLoader.load(findViewById<AppCompatImageView>(R.id.videoThumb))
            .loadUrl(linkData.linkImageUrl)
            .setTransFormToGlideTransform(CenterCrop())
            .into(findViewById<AppCompatImageView>(R.id.videoThumb))
    }

}
