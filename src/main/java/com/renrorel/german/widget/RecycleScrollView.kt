/*
 * A scroll view that, once scrolling pauses, frees the images of picture views that are out of
 * sight and restores those that come back into view. Each scroll change cancels any pending
 * message and posts a new one 200 ms later, so the check runs once per pause rather than on every
 * scroll step. The handler walks up the view tree to the enclosing rich editor and checks the
 * visibility of each image view that the editor lists. Pending messages are dropped when the view
 * is detached.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewParent
import com.renrorel.german.R
import com.renrorel.german.ui.editor.main.KoalaImageView
import com.renrorel.german.ui.editor.main.KoalaRichEditorView
import com.renrorel.german.utils.logDebug
import java.lang.ref.SoftReference

class RecycleScrollView : EnableScrollView {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context, attrs, defStyleAttr
    )

    /**
     * Climbs the parent chain from the given parent until it finds the editor, and returns null
     * once it runs past the top.
     */
    private fun findEditorView(parent: ViewParent?): KoalaRichEditorView? {
        if (parent != null) {
            return (parent as? KoalaRichEditorView) ?: findEditorView(parent.parent)
        }
        return null
    }

    /**
     * Bound to the main looper so the handler can read and change views.
     */
    private val scrollHandler: ScrollHandler =
        ScrollHandler(this, Looper.getMainLooper())

    // Recycles images scrolled out of sight and restores those scrolled back in
    inner class ScrollHandler internal constructor(view: RecycleScrollView, looper: Looper?) :
        Handler(looper!!) {
        // The handler holds its view only through a soft reference and does nothing once that
        // reference has been cleared.
        private val scrollViewRef: SoftReference<RecycleScrollView> = SoftReference<RecycleScrollView>(view)
        override fun handleMessage(msg: Message?) {
            super.handleMessage(msg)
            if (scrollViewRef.get() != null) {
                if (msg?.what == scrollMessageWhat) {
                    findEditorView(this@RecycleScrollView.parent).also { editorView ->
                        editorView?.getAllViews()?.forEach { view ->
                            if (view is KoalaImageView) {
                                val rect = Rect()
                                // The result is true when any part of the image view lies within
                                // the visible area.
                                val result = view.getLocalVisibleRect(rect)
                                logDebug(msg = result.toString())
                                if (result && view.isImageRecycled()) {
                                    view.restoreImage()
                                    // This only skips to the next view; the loop carries on.
                                    return@forEach
                                } else if (!result && !view.isImageRecycled()) {
                                    view.recycleImage()
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        // The scroll content layout is added as a child once this view's own XML has been
        // inflated.
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_rich_editor_scroll, this, true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Drops a pending check so it never runs against a detached view.
        scrollHandler.removeMessages(scrollMessageWhat)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        scrollHandler.removeMessages(scrollMessageWhat)
        // Replacing the pending message debounces the check; e.g. scroll events at 0, 50 and 120
        // ms lead to a single check at 320 ms.
        scrollHandler.sendMessageDelayed(Message.obtain().apply {
            this.what = scrollMessageWhat
        }, 200)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
    }

    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
        return super.dispatchKeyEvent(event)
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        return super.dispatchTouchEvent(ev)
    }

    companion object {
        /**
         * The message code is shared by all instances, but removeMessages on each handler only
         * removes that handler's own queued messages.
         */
        private var scrollMessageWhat = 1002
    }
}
