/*
 * Lets subclass activities react to the soft keyboard by watching global layout passes on the view
 * with id keyboardRoot. After a subclass calls initKeyboardListener, each layout pass compares the
 * root view's height with the visible window frame plus the system bars. The difference is
 * reported through onKeyboardShown or onKeyboardHidden. onDestroy detaches the listener only if it
 * was attached, and findViewCached memoizes findViewById lookups by id.
 */
package com.renrorel.german.ui.editor

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.renrorel.german.R
import com.renrorel.german.ui.base.AppBaseActivity

import java.util.HashMap

abstract class AbsKeyBoardActivity : AppBaseActivity() {

    /**
     * This flag stops the listener from being added twice. It also marks rootLayout as
     * initialized, so onDestroy never reads the lateinit field before it is set.
     */
    private var layoutListening = false
    private lateinit var rootLayout: ViewGroup
    private var viewCache: HashMap<Int, View?>? = null

    protected fun initKeyboardListener() {

        if (layoutListening) {
            return;
        }

        // The content view must already contain keyboardRoot, because the non-null ViewGroup field
        // cannot hold a missing view.
        rootLayout = findViewById(R.id.keyboardRoot)

        rootLayout.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

        layoutListening = true
    }

    private val layoutListener = object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {

            // 获取底部navigation bar的高度
            val barHeightResId =
                resources.getIdentifier("navigation_bar_height", "dimen", "android")
            val navigationBarHeight: Int = if (barHeightResId > 0) {
                resources.getDimensionPixelSize(barHeightResId)
            } else {
                0
            }

            // 获取状态栏高度
            val statusHeightResId = resources.getIdentifier(
                "status_bar_height", "dimen",
                "android"
            )
            val statusBarHeight: Int = if (statusHeightResId > 0) {
                resources.getDimensionPixelSize(statusHeightResId)
            } else {
                0
            }

            val displayFrame = Rect()
            window.decorView.getWindowVisibleDisplayFrame(displayFrame)

            // For example, a root height of 2400, a status bar of 80, a navigation bar of 140 and
            // a visible frame of 1400 give 2400 - 1620 = 780. That value goes to
            // onKeyboardShown(780). A frame of 2180 gives 0, which counts as hidden.
            val rootInvisibleHeight = rootLayout.rootView.height - (statusBarHeight + navigationBarHeight + displayFrame.height())

            // This runs on every layout pass, so subclasses can receive the same shown or hidden
            // callback repeatedly, not only when the state changes.
            if (rootInvisibleHeight <= 0) {
                // 键盘被隐藏
                onKeyboardHidden()
            } else {
                // 键盘被显示
                onKeyboardShown(rootInvisibleHeight)
            }
        }
    }

    override fun onDestroy() {
        if (layoutListening) {
            rootLayout.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        }
        super.onDestroy()
    }

    abstract fun onKeyboardShown(rootInvisibleHeight: Int)

    abstract fun onKeyboardHidden()

    open fun findViewCached(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A null from the map means either never looked up or stored as null. Ids that resolved to
        // null are therefore searched again on every call.
        var view: View? = viewCache!![id]

        if (view == null) {
            view = findViewById<View>(id)
            viewCache!![id] = view
        }

        return view
    }
}
