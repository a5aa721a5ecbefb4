/*
 * Gives fragments the same keyboard detection: a global layout listener subtracts the status bar,
 * navigation bar and visible window frame heights from the root view's height. A positive
 * remainder goes to onKeyboardShown and anything else to onKeyboardHidden. Nothing is reported
 * while rootLayout is null. onDestroy removes the listener only when layoutListening is set.
 * findCachedView memoizes lookups inside the fragment's view, and onDestroyView empties that cache
 * so a recreated view never gets views from the old hierarchy.
 */
package com.renrorel.german.ui.editor

import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

import com.renrorel.german.ui.base.AppBaseFragment

import java.util.HashMap

abstract class AbsKeyBoardFragment : AppBaseFragment() {

    private var layoutListening = false
    private var rootLayout: ViewGroup? = null
    private var viewCache: HashMap<Int, View?>? = null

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
            // activity is null once the fragment is detached, and then displayFrame stays an empty
            // Rect.
            activity?.window?.decorView?.getWindowVisibleDisplayFrame(displayFrame)
            val layout = rootLayout

            if (layout == null) {
                return
            } else {
                // For example, a root height of 1920, a status bar of 60, a navigation bar of 120
                // and a frame of 1000 give 1920 - 1180 = 740, which is reported as shown.
                val rootInvisibleHeight =
                    layout.rootView.height - (statusBarHeight + navigationBarHeight + displayFrame.height())

                if (rootInvisibleHeight <= 0) {
                    // 键盘被隐藏
                    onKeyboardHidden()
                } else {
                    // 键盘被显示
                    onKeyboardShown(rootInvisibleHeight)
                }
            }
        }
    }

    override fun onDestroy() {
        if (layoutListening) {
            // Safe calls are needed because rootLayout is nullable even when the flag is true.
            rootLayout?.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
        }
        super.onDestroy()
    }

    abstract fun onKeyboardHidden()

    abstract fun onKeyboardShown(rootInvisibleHeight: Int)

    open fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        var view = viewCache!![id]
        if (view == null) {
            // Before the view exists or after it is destroyed, this returns null without caching
            // anything, so a later call retries the lookup.
            val mainView = getView() ?: return null
            view = mainView.findViewById(id)
            viewCache!![id] = view
        }

        return view
    }

    open fun clearViewCache() {
        viewCache?.clear()
    }

    /**
     * Cached views belong to the hierarchy just destroyed. Clearing the cache forces fresh lookups
     * in the next view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
