/*
 * Detects soft keyboard visibility for the window hosting this layout by listening to global
 * layout changes and comparing the visible display frame with the screen height.
 * setKeyboardListener stores a callback and registers the layout listener, and
 * clearKeyboardListener removes both. Only changes of the shown state are reported, and the last
 * height measured while shown is remembered.
 */
package com.renrorel.german.widget

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Rect
import android.util.AttributeSet
import android.view.ViewTreeObserver
import android.widget.FrameLayout

import com.renrorel.german.utils.screenHeight as getScreenHeight

import kotlin.math.abs

class KeyboardListenerLayout : FrameLayout {
    //全局Layout变化监听器，键盘弹出收起时View高度、位置都会变化，会调用此监听器
    private val globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener =
        KeyboardVisibilityListener()

    companion object {
        //键盘显示、隐藏的回调
        interface OnKeyboardChangedListener {
            fun onKeyboardStateChanged(isShown: Boolean, keyboardHeight: Int)
        }
    }

    //键盘高度，屏幕坐标系
    private var keyboardHeight = 0

    //键盘是否显示
    private var keyboardShow = false

    //键盘变化监听器
    private var listener: OnKeyboardChangedListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    )

    /**
     * Follows ContextWrapper base contexts until an Activity is found, and returns null when the
     * chain ends without one.
     */
    private fun findActivity(context: Context): Activity? {
        return if (context is Activity) {
            context
        } else {
            if (context is ContextWrapper) {
                findActivity(context.baseContext)
            } else {
                null
            }
        }
    }

    private inner class KeyboardVisibilityListener : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            //获取Activity窗口的可见区域
            val rect = Rect()
            findActivity(context)?.window?.decorView?.getWindowVisibleDisplayFrame(
                rect
            )

            //屏幕高度减去可见区域的底部即为键盘高度
            val keyboardHeight = (context.getScreenHeight() - rect.bottom)
            // A gap larger than one fifth of the screen counts as a keyboard: on a 2000-pixel
            // screen a bottom of 1200 gives 800 and counts as shown, while 1950 gives 50 and
            // counts as hidden.
            val isVisible = abs(keyboardHeight) > context.getScreenHeight() / 5
            if (isVisible) {
                this@KeyboardListenerLayout.keyboardHeight = keyboardHeight
            }
            // The callback fires only when the state changes and receives the local height, so on
            // hiding it gets the small remaining gap (50 above), while the field keeps the last
            // shown height.
            if (keyboardShow != isVisible) {
                keyboardShow = isVisible
                listener?.onKeyboardStateChanged(isVisible, keyboardHeight)
            }
        }

    }

    fun setKeyboardListener(listener: OnKeyboardChangedListener) {
        this.listener = listener
        // Each call adds the same listener instance to the tree observer.
        viewTreeObserver.addOnGlobalLayoutListener(globalLayoutListener)
        //无论软键盘是否弹出，都添加监听，只在执行回调时控制不同状态下的逻辑
    }

    fun clearKeyboardListener() {
        listener = null
        viewTreeObserver.removeOnGlobalLayoutListener(globalLayoutListener)
    }
}
