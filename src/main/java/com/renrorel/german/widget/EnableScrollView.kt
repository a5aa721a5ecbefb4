/*
 * A ScrollView that hides the soft keyboard on every touch and can force its scroll offset to the
 * title height. applyScrollY writes View's scroll field reflectively, and scrollToTop sets
 * scrollLocked, after which applyScrollY returns at once; nothing shown clears the lock. Helper
 * properties measure how much of the editor container lies below the visible area, and view
 * lookups by id go through a lazily built cache.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.widget.ScrollView
import com.renrorel.german.extension.dp2px
import com.renrorel.german.ui.editor.main.EditorContainer
import com.renrorel.german.utils.hideSoft as hideSoftInputFromView
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.R

open class EnableScrollView : ScrollView {
    private val visibleRect: Rect = Rect()
    private var scrollLocked = false
    /**
     * Offset applied by applyScrollY; 51dp unless setTitleHeight changes it.
     */
    private var titleHeight = dp2px(51f)

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    fun setTitleHeight(hei: Int) {
        titleHeight = hei
    }

    fun applyScrollY() {
        if (scrollLocked)
            return
        // Sets the offset by writing View's private scroll field directly rather than calling
        // scrollTo.
        val field = View::class.java.getDeclaredField("mScrollY")
        "scrollTempTop2 before ${field.get(this)}".logErrorDefaultTag()
        field.isAccessible = true
        field.setInt(this, titleHeight)
        field.isAccessible = false
        "scrollTempTop2 after ${field.get(this)}".logErrorDefaultTag()
    }

    fun scrollToTop() {
        // Locks first so later applyScrollY calls cannot move the view back to titleHeight.
        scrollLocked = true
        "scrollZero".logErrorDefaultTag()
        scrollY = 0
    }

    private val needIntercept: Boolean
        get() = containerInVisibleHeight == 0

    val rect: Rect
        get() = visibleRect

    private val containerInVisibleHeight: Int
        get() {
            val view = findCachedView(R.id.koala_rich_editor_container) as EditorContainer
            view.getLocalVisibleRect(visibleRect)
            // Container height below its locally visible rect; e.g. measured 1500 with visible
            // bottom 900 gives 600 hidden pixels, and needIntercept is true only at 0.
            val visibleBottom = (findCachedView(R.id.koala_rich_editor_container) as EditorContainer).measuredHeight - visibleRect.bottom
            return visibleBottom
        }

    private val maxScrollY: Int
        get() = titleHeight + containerInVisibleHeight

    private var viewCache: HashMap<Int, View?>? = null

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        handleTouchEvent(ev)
        return super.onTouchEvent(ev)
    }

    private fun handleTouchEvent(ev: MotionEvent) {
        this.hideSoftInputFromView()
    }

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap<Int, View?>()
        }
        // A null result is stored too, but since get then returns null, such ids are looked up
        // again each call.
        var view: View? = viewCache!!.get(id)
        if (view == null) {
            view = findViewById(id)
            viewCache!!.put(id, view)
        }
        return view
    }
}
