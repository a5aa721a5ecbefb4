/*
 * Provides the shared frame for a non-text block in the rich editor. It inflates a common layout,
 * puts the subclass's content view inside content_bg, and surrounds it with left, right and center
 * tap areas. Tapping a side sets editState to 1 or 2, shows that side's TextCursor, focuses the
 * container and raises the soft keyboard. The container's key listener then turns typed
 * characters, Enter and Delete into insertions or removals around this block through the enclosing
 * KoalaRichEditorView. setDragMode switches between editing and drag styling, and the focus, key,
 * layout and scroll listeners exist only between onAttachedToWindow and onDetachedFromWindow.
 */
package com.renrorel.german.ui.editor.main

import com.renrorel.german.R as ViewIds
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
import androidx.constraintlayout.widget.ConstraintLayout

import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.safeText as getTextContent
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.widget.InputConnRelativeLayout
import com.renrorel.german.utils.showSoft as showSoftKeyboard

abstract class KBaseView(
    context: Context
) : FrameLayout(context), EditorItem {

    companion object {
    }

    /**
     * Receives the block when the center area is clicked or any area is long-pressed; when it is
     * null, those gestures only reset the edit state.
     */
    abstract val onContentClickListener: KoalaRichEditorView.Callbacks.OnContentClickListener?
    abstract fun getContentView(): View

    /**
     * True between setDragMode(true) and setDragMode(false); side taps are ignored and key input
     * is swallowed while it is set.
     */
    private var dragging = false
    /**
     * Side taps first request focus on the container so that its key listener, installed on
     * attach, receives keyboard input for this block.
     */
    private val leftClickListener = View.OnClickListener { v ->
        if (dragging) return@OnClickListener
        findViewById<InputConnRelativeLayout>(ViewIds.id.container)
            .requestFocus()
        editState = 1
        updateCursors()
    }
    private val rightClickListener = View.OnClickListener { v ->
        if (dragging) return@OnClickListener
        findViewById<InputConnRelativeLayout>(ViewIds.id.container)
            .requestFocus()
        editState = 2
        updateCursors()
    }
    private val centerClickListener = View.OnClickListener {
        editState = 0
        updateCursors()
        onContentClickListener?.onContentClick(this)
    }
    /**
     * Returning true consumes the long press so the area's click listener does not fire as well;
     * like a center click it leaves edit mode before notifying the callback.
     */
    private val longClickListener = View.OnLongClickListener { v ->
        editState = 0
        updateCursors()
        onContentClickListener?.onContentClick(this)
        true
    }

    /**
     * The assignment to dragging comes first so that updateTopMargin, which returns early while
     * dragging, still applies the normal top margin in the disabled branch; editState is reset in
     * both cases, which hides both cursors.
     */
    override fun setDragMode(enabled: Boolean) {
        dragging = enabled
        editState = 0
        updateCursors()
        if (enabled) {
            // An unfocusable container cannot take keyboard input while the block is being
            // arranged.
            findViewById<InputConnRelativeLayout>(ViewIds.id.container)
                .isFocusable = false
            findViewById<InputConnRelativeLayout>(ViewIds.id.container)
                .isFocusableInTouchMode = false
            findViewById<ConstraintLayout>(ViewIds.id.content_bg)
                .setBackgroundResource(R.drawable.dragging_shadow)
            findViewById<ConstraintLayout>(ViewIds.id.content_bg)
                .run {
                    // The cast requires content_bg's layout params to be MarginLayoutParams; the
                    // side and top margins for drag mode come from getLrMargin and
                    // getNinePatchTopMargin.
                    layoutParams = (layoutParams as MarginLayoutParams).apply {
                        leftMargin = getLrMargin(this@KBaseView)
                        rightMargin = getLrMargin(this@KBaseView)
                        topMargin = getNinePatchTopMargin(this@KBaseView)
                    }
                }
            // Showing the drag icon also turns on touch interception, since onInterceptTouchEvent
            // checks this visibility.
            findViewById<AppCompatImageView>(ViewIds.id.icon_drag).visibility = View.VISIBLE
            findViewById<LinearLayout>(ViewIds.id.touch_container).visibility = View.GONE
        } else {
            updateTopMargin()
            findViewById<InputConnRelativeLayout>(ViewIds.id.container)
                .isFocusable = true
            findViewById<InputConnRelativeLayout>(ViewIds.id.container)
                .isFocusableInTouchMode = true
            findViewById<ConstraintLayout>(ViewIds.id.content_bg)
                .setBackgroundResource(0)
            findViewById<ConstraintLayout>(ViewIds.id.content_bg)
                .setPadding(0, 0, 0, 0)
            // Only the side margins are restored here; the top margin was already reset by
            // updateTopMargin above.
            findViewById<ConstraintLayout>(ViewIds.id.content_bg)
                .run {
                    layoutParams = (layoutParams as MarginLayoutParams).apply {
                        leftMargin = getDefaultLrMargin(this@KBaseView)
                        rightMargin = getDefaultLrMargin(this@KBaseView)
                    }
                }
            findViewById<AppCompatImageView>(ViewIds.id.icon_drag).visibility = View.GONE
            findViewById<LinearLayout>(ViewIds.id.touch_container).visibility = View.VISIBLE
            invalidate()
        }
    }

    /**
     * Skipped while dragging so that a later refreshMargin or attach does not overwrite the top
     * margin set for drag mode.
     */
    private fun updateTopMargin() {
        if (dragging) return
        findViewById<ConstraintLayout>(ViewIds.id.content_bg)
            .run {
                layoutParams = (layoutParams as MarginLayoutParams).apply {
                    topMargin = getMargin12(this@KBaseView)
                }
            }
    }

    override fun refreshMargin() {
        updateTopMargin()
    }

    /**
     * While the drag icon is visible, a touch inside it is intercepted so the children never see
     * it; intercepted keeps its last value whenever the icon is hidden, and onTouchEvent reads it.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        val iv = findViewById<AppCompatImageView>(ViewIds.id.icon_drag)
        if (iv.visibility == View.VISIBLE) {
            intercepted = isPointInsideView(ev, iv)
            if (intercepted) return intercepted
        }

        return super.onInterceptTouchEvent(ev)
    }

    /**
     * Swaps in the selected drag icon and calls hideDragIcons on the parent with this block; the
     * cast requires the view to be attached to a ViewGroup.
     */
    fun startDragging() {
        findViewById<AppCompatImageView>(ViewIds.id.icon_drag).setImageDrawable(
            loadDrawable(R.drawable.svg_drag_icon_selected)
        )
        findViewById<ConstraintLayout>(ViewIds.id.content_bg)
            .setBackgroundResource(R.drawable.dragging_shadow)
        (parent as ViewGroup).hideDragIcons(this)
    }

    /**
     * Restores the unselected icon and calls showDragIcons on the parent; like startDragging it
     * needs a ViewGroup parent.
     */
    fun cancelDragging() {
        findViewById<AppCompatImageView>(ViewIds.id.icon_drag).setImageDrawable(
            loadDrawable(R.drawable.svg_drag_icon)
        )
        findViewById<ConstraintLayout>(ViewIds.id.content_bg)
            .setBackgroundResource(R.drawable.dragging_shadow)
        (parent as ViewGroup).showDragIcons()
    }

    /*
     * 当前编辑态：
     * 0: 非编辑态
     * 1: 左编辑，键盘输入作用在左侧
     * 2: 右编辑，键盘输入作用在右侧
     */
    private var intercepted = false
    private var editState = 0

    /**
     * Index 0 places the subclass's view before the children already inflated into content_bg; it
     * fills the width and wraps its height.
     */
    private fun addContentView() {
        findViewById<ConstraintLayout>(ViewIds.id.content_bg)
            .addView(
                getContentView(), 0,
                ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            )
    }

    /**
     * The click listeners used here are declared above this block, so they are already
     * initialized; getContentView is called during construction, before any subclass property
     * initializers have run.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.item_editor_kbase_view, this, true)
        findViewById<View>(ViewIds.id.left_area).setOnClickListener(leftClickListener)
        findViewById<View>(ViewIds.id.right_area).setOnClickListener(rightClickListener)
        findViewById<View>(ViewIds.id.center_area).setOnClickListener(centerClickListener)
        findViewById<View>(ViewIds.id.left_area).setOnLongClickListener(longClickListener)
        findViewById<View>(ViewIds.id.right_area).setOnLongClickListener(longClickListener)
        findViewById<View>(ViewIds.id.center_area).setOnLongClickListener(longClickListener)

        addContentView()
    }

    /**
     * The keyboard is raised only in states 1 and 2, and from a posted runnable, so it runs after
     * the current event, once the side tap's focus request has taken effect.
     */
    private fun updateCursors() {
        findViewById<TextCursor>(ViewIds.id.left_line)
            .apply {
                val visibility = if (editState == 1) View.VISIBLE else View.GONE
                if (this.visibility != visibility) {
                    this.visibility = visibility
                }
            }
        findViewById<TextCursor>(ViewIds.id.right_line)
            .apply {
                val visibility = if (editState == 2) View.VISIBLE else View.GONE
                if (this.visibility != visibility) {
                    this.visibility = visibility
                }
            }
        if (editState != 0) {
            post {
                this@KBaseView.showSoftKeyboard()
            }
        }
    }

    /**
     * Screen height in pixels, used by the scroll listener as the unit of distance from the
     * window.
     */
    private val threshold = getScreenHeight(context)
    /**
     * Keeps the space view exactly as tall as the container; a zero container height, as before
     * the first layout, leaves the space at its previous height.
     */
    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            val containerHeight = findViewById<InputConnRelativeLayout>(ViewIds.id.container)
                .height
            if (containerHeight == 0) return
            val space = findViewById<View>(ViewIds.id.space)
            val layoutParams = space.layoutParams
            if (layoutParams.height != containerHeight) {
                layoutParams.height = containerHeight
                space.layoutParams = layoutParams
            }
        }
    }

    /**
     * Hides the container when the block is far off screen and shows it again when it returns.
     * With a 2000 px screen, a top at y 4500 (over 4000) or a bottom at y -2100 (under -2000)
     * hides it, while a top at 1500 shows it.
     */
    private val scrollListener: ViewTreeObserver.OnScrollChangedListener =
        object : ViewTreeObserver.OnScrollChangedListener {
            override fun onScrollChanged() {
                val point = IntArray(2)
                getLocationInWindow(point)
                if (point[1] > threshold * 2 || (point[1] + height) < -(threshold)) {
                    if (findViewById<InputConnRelativeLayout>(ViewIds.id.container).visibility != View.GONE) {
                        findViewById<InputConnRelativeLayout>(ViewIds.id.container).visibility =
                            View.GONE
                    }
                } else {
                    if (findViewById<InputConnRelativeLayout>(ViewIds.id.container).visibility != View.VISIBLE)
                        findViewById<InputConnRelativeLayout>(ViewIds.id.container).visibility =
                            View.VISIBLE
                }
            }
        }
    /**
     * On gaining focus outside drag mode, the posted check runs after the current layout pass:
     * when this block's bottom is within 50 dp of the EditorContainer's bottom, the scroll view
     * found from the container's parent scrolls to 50 dp past that bottom.
     */
    private val focusListener = object : View.OnFocusChangeListener {
        override fun onFocusChange(v: View?, hasFocus: Boolean) {
            if (hasFocus && !dragging) {
                post(object : Runnable {
                    override fun run() {
                        val parent = parent as? EditorContainer
                        if (parent != null) {
                            if (parent.bottom - bottom < dp2px(context, 50f) && hasFocus) {
                                parent.findScrollView(parent.parent)?.smoothScrollTo(
                                    0,
                                    parent.bottom + dp2px(context, 50f)
                                )
                            }
                        }
                    }
                })
            } else {
                // Losing focus, or any focus change while dragging, returns to editState 0 and
                // hides the cursors.
                editState = 0
                updateCursors()
            }
        }
    }
    /**
     * Back and modifier keys return false so they are passed on to other handlers. Every other key
     * is consumed, but it acts only when a side is in edit mode, the block is not dragging, and
     * the action is ACTION_DOWN or ACTION_MULTIPLE.
     */
    private val keyListener = object : View.OnKeyListener {
        override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
            if (keyCode == KeyEvent.KEYCODE_BACK ||
                KeyEvent.isModifierKey(keyCode)
            ) return false
            if (editState == 0 || dragging) return true
            if (event!!.action != KeyEvent.ACTION_DOWN &&
                event.action != KeyEvent.ACTION_MULTIPLE
            ) return true
            // index is this block's position among its parent's children; state 1 works at that
            // position and state 2 at the one after it.
            val index = (parent as ViewGroup).indexOfChild(this@KBaseView)
            when (keyCode) {
                KeyEvent.KEYCODE_DEL -> {
                    when (editState) {
                        1 -> {
                            run {
                                // Delete on the left side acts on the item that findItem returns
                                // for this block; a null result ends the run block with no change.
                                val item = KoalaRichEditorView.Callbacks.findItem(
                                    parent as ViewGroup,
                                    this@KBaseView
                                ) ?: return@run
                                // Non-text items get a click on their right area; for a KBaseView
                                // that click sets its editState to 2 and shows its right cursor,
                                // which moves editing to that block.
                                when (item) {
                                    is KoalaEditTextView -> {
                                        // A locked text item, or one whose section is not 0, is
                                        // never removed; it only takes focus with the cursor at
                                        // its end.
                                        if (item.isLocked() || item.section != 0) {
                                            item.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                                .apply {
                                                    requestFocus()
                                                    setSelection(length())
                                                }
                                        } else {
                                            val empty =
                                                (item as View).findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                                    .getTextContent().isEmpty()
                                            // An empty text item is removed from its parent; a
                                            // non-empty one takes focus with the cursor at the end
                                            // of its text.
                                            if (empty) {
                                                (item.parent as ViewGroup).removeView(item as View)
                                            } else {
                                                item.findViewById<KoalaEditText>(ViewIds.id.edit_text)
                                                    .apply {
                                                        requestFocus()
                                                        setSelection(length())
                                                    }
                                            }
                                        }
                                    }

                                    is KoalaImageView -> {
                                        (item as View).findViewById<View>(ViewIds.id.image_right_area)
                                            .performClick()
                                    }

                                    is KoalaVideoView -> {
                                        (item as View).findViewById<View>(ViewIds.id.video_right_area)
                                            .performClick()
                                    }

                                    is KoalaAudioView -> {
                                        (item as View).findViewById<View>(ViewIds.id.audio_right_area)
                                            .performClick()
                                    }

                                    is KoalaFileView -> {
                                        (item as View).findViewById<View>(ViewIds.id.file_right_area)
                                            .performClick()
                                    }

                                    is KoalaLinkView -> {
                                        (item as View).findViewById<View>(ViewIds.id.link_right_area)
                                            .performClick()
                                    }

                                    is KoalaHtmlVideoView -> {
                                        (item as View).findViewById<View>(ViewIds.id.html_video_right_area)
                                            .performClick()
                                    }

                                    is KBaseView -> {
                                        (item as View).findViewById<View>(ViewIds.id.right_area)
                                            .performClick()
                                    }
                                }
                            }

                        }

                        2 -> {
                            // Delete on the right side acts on this block itself, at its own
                            // index.
                            removeItemAt(index)
                        }

                        else -> {
                            findViewById<View>(ViewIds.id.video_right_area)
                                .performClick()
                        }
                    }

                }

                // Enter inserts an empty text item before this block in state 1 or after it in
                // state 2.
                KeyEvent.KEYCODE_ENTER -> {
                    when (editState) {
                        1 -> {
                            insertTextToEditor("", index)
                        }

                        2 -> {
                            insertTextToEditor("", index + 1)
                        }

                        else -> {
                            findViewById<View>(ViewIds.id.video_right_area)
                                .performClick()
                        }
                    }
                }

                else -> {
                    // A non-zero keyCode uses the key's Unicode character, and a zero result, as
                    // for arrow keys, gives null, so nothing is inserted. keyCode 0 is
                    // KEYCODE_UNKNOWN, whose ACTION_MULTIPLE events carry a whole string in
                    // characters. Typing a in state 2 at index 3 calls insertText with a and 4.
                    val str = if (keyCode != 0) {
                        event.unicodeChar.takeIf { it != 0 }?.toChar()?.toString()
                    } else {
                        event.characters?.toString()
                    }
                    if (str != null) {
                        when (editState) {
                            1 -> {
                                insertTextToEditor(str, index)
                            }

                            2 -> {
                                insertTextToEditor(str, index + 1)
                            }

                            else -> {
                                findViewById<View>(ViewIds.id.video_right_area)
                                    .performClick()
                            }
                        }
                    }
                }
            }

            return true
        }
    }

    /**
     * Registers the listeners that onDetachedFromWindow removes; updateTopMargin is applied on
     * each attach unless the block is dragging.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<InputConnRelativeLayout>(ViewIds.id.container)
            .onFocusChangeListener = this.focusListener
        findViewById<InputConnRelativeLayout>(ViewIds.id.container)
            .setOnKeyListener(this.keyListener)
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
        viewTreeObserver.addOnScrollChangedListener(scrollListener)
        updateTopMargin()
    }

    /**
     * Unregisters everything added in onAttachedToWindow before the superclass detaches, so none
     * of these listeners remain attached after the view leaves the window.
     */
    override fun onDetachedFromWindow() {
        findViewById<InputConnRelativeLayout>(ViewIds.id.container)
            .onFocusChangeListener = null
        findViewById<InputConnRelativeLayout>(ViewIds.id.container).setOnKeyListener(null)
        viewTreeObserver.removeOnGlobalLayoutListener(this.layoutListener)
        viewTreeObserver.removeOnScrollChangedListener(scrollListener)
        super.onDetachedFromWindow()
    }

    /**
     * Walks up the ancestors recursively and returns the first KoalaRichEditorView, or null when
     * the chain ends without one.
     */
    private fun findEditorView(parent: ViewParent?): KoalaRichEditorView? {
        return parent?.run {
            if (this is KoalaRichEditorView)
                this
            else findEditorView(this.parent)
        }
    }

    /**
     * Does nothing when no KoalaRichEditorView encloses this block.
     */
    private fun insertTextToEditor(textContent: String, indexInContainer: Int) {
        findEditorView(this.parent)?.insertText(textContent, indexInContainer)
    }

    private fun removeItemAt(indexInContainer: Int) {
        findEditorView(this.parent)?.apply {
            // The block at this index is taken out and an empty text line put in its place.
            refreshItemAt(indexInContainer,false)
            insertText("", indexInContainer)
        }
    }

    /**
     * Once a touch on the drag icon has been intercepted this returns false, so the gesture goes
     * to the ancestors instead of being handled here.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return !intercepted && super.onTouchEvent(event)
    }
}
