/*
 * Runs a once-per-second countdown on a TextView. The caller sends a message whose what equals
 * RequestCodes.countDownCode() and whose arg1 is the seconds left. Each handled message updates
 * the view and, while seconds remain, posts the next message after 1000 ms with arg1 one lower. At
 * zero or below, the view is re-enabled with the done text and color, which ends the chain.
 */
package com.renrorel.german.ui.login

import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Message
import android.widget.TextView
import androidx.annotation.StringRes
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.RequestCodes
import java.lang.ref.SoftReference

class CountDownHandler(
        textView: TextView,
        private val colorCount: Int = textView.context.resources.getColor(R.color.color_C3C3C3),
        private val colorDone: Int = textView.context.resources.getColor(R.color.colorContentText),
        private val backgroundCount: Drawable? = null,
        private val backgroundDone: Drawable? = null,
        @StringRes private val textCount: Int = R.string.re_get_verify_code_left_time,
        @StringRes private val textDone: Int = R.string.re_get_verify_code
) : Handler() {

    /**
     * The view is held softly so a pending message chain does not keep it alive; once it is
     * cleared, handleMessage returns without reposting, so the countdown stops.
     */
    private val textViewRef = SoftReference(textView)

    override fun handleMessage(msg: Message?) {
        msg?:return
        val tv = textViewRef.get() ?: return
        // Messages with any other what value are ignored.
        if (msg.what == RequestCodes.countDownCode()) {
            val remainTimeValue = msg.arg1
            if (remainTimeValue > 0) {
                tv.isEnabled = false
                tv.setTextColor(colorCount)
                if (backgroundCount != null) {
                    // A background is replaced only when one was supplied, so null keeps the
                    // view's current background.
                    tv.background = backgroundCount
                }
                // textCount is a format string filled with the seconds left; for example, arg1 5
                // shows 5 and queues a message with arg1 4.
                tv.text = tv.context.resources.getString(textCount, remainTimeValue)

                val ms = Message.obtain()
                ms.arg1 = remainTimeValue - 1
                ms.what = RequestCodes.countDownCode()
                sendMessageDelayed(ms, 1000)
            } else {
                tv.isEnabled = true
                if (backgroundDone != null) {
                    tv.background = backgroundDone
                }
                tv.setTextColor(colorDone)
                tv.text = tv.context.string(textDone)
            }
        }
    }

}
