/*
 * An emoji-capable edit text that watches the back key before the input method sees it: on release
 * it logs, runs the default handling, and then reports the event as not handled.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.KeyEvent

import androidx.emoji.widget.EmojiAppCompatEditText

class KeyDownEditView : EmojiAppCompatEditText{
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )


    override fun onKeyPreIme(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            Log.i("main_activity","键盘向下 ")
            super.onKeyPreIme(keyCode, event)
            // Returns false whatever super returned, so the back release still goes on to the
            // input method.
            return false
        }
        return super.onKeyPreIme(keyCode, event)
    }


}
