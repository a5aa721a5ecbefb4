/*
 * Gives a RelativeLayout its own InputConnection so that a soft keyboard attached to it reports
 * backspace and enter as key events instead of text edits. onCreateInputConnection returns a
 * KeyInputConnection bound to this layout and created without full-editor support. That connection
 * turns a one-character backward delete into a DEL press and a committed newline into an ENTER
 * press, leaving other calls to BaseInputConnection. The generated events go out through
 * sendKeyEvent, so key handling on the view tree sees them as ordinary key presses.
 */
package com.renrorel.german.widget

import android.content.Context
import android.os.SystemClock
import android.util.AttributeSet
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.BaseInputConnection
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.widget.RelativeLayout

//自定义一个InputConnRelativeLayout，继承RelativeLayout，重写了onCreateInputConnection方法

class InputConnRelativeLayout : RelativeLayout {
    constructor(context: Context?) : super(context)
    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    //重写onCreateInputConnection方法，返回自定义的InputConnection
    override fun onCreateInputConnection(outAttrs: EditorInfo?): InputConnection {
        // A new connection is made on each call, and outAttrs is left as given.
        return KeyInputConnection(this)
    }

    companion object {
        /**
         * 重写基类InputConnection，把删除、回车转成按键事件
         * */
        class KeyInputConnection(targetView: View) : BaseInputConnection(
            targetView, false
        ) {


            override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
                // Only a delete of exactly one character before the cursor and none after becomes
                // DEL; deleting 2 before, or 1 after, goes to the base implementation.
                return if (beforeLength == 1 && afterLength == 0) {
                    sendKeyPress(KeyEvent.KEYCODE_DEL)
                } else super.deleteSurroundingText(beforeLength, afterLength)
            }

            override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
                // 回车
                return if (text != null && text.toString() == "\n") sendKeyPress(
                    KeyEvent.KEYCODE_ENTER
                ) else super.commitText(
                    text,
                    newCursorPosition
                )
            }

            private fun sendKeyPress(keyEventCode: Int): Boolean {
                // Uptime milliseconds are used because KeyEvent down and event times are measured
                // in that time base.
                val current = SystemClock.uptimeMillis()
                // Sends down and then up with the same timestamp. Both events are always sent, and
                // the key press is reported as handled.
                sendKeyEvent(
                    KeyEvent(
                        current,
                        current,
                        KeyEvent.ACTION_DOWN,
                        keyEventCode,
                        0,
                        0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD,
                        0,
                        KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                    )
                )
                sendKeyEvent(
                    KeyEvent(
                        current,
                        current,
                        KeyEvent.ACTION_UP,
                        keyEventCode,
                        0,
                        0,
                        KeyCharacterMap.VIRTUAL_KEYBOARD,
                        0,
                        KeyEvent.FLAG_SOFT_KEYBOARD or KeyEvent.FLAG_KEEP_TOUCH_MODE
                    )
                )
                return true
            }
        }
    }
}
