/*
 * Shows a small copy popup centred above a TextView and tints that view while the popup is open.
 * show() records the text to copy, the anchor and the colour to restore, then positions the popup.
 * Tapping the popup writes the stored text to the clipboard. On any dismissal (tap, outside touch
 * or a new show), the dismiss listener restores the anchor's background from that stored state.
 */
package com.renrorel.german.widget

import android.content.ClipboardManager
import android.content.Context
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.widget.PopupWindow
import android.widget.TextView
import androidx.annotation.ColorInt
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import java.lang.ref.SoftReference

class PasteCopyPopup(context: Context) {

    private val popup = PopupWindow(context)
    private val width: Int by lazy { context.dp2px(62f) }
    private val height: Int by lazy { context.dp2px(42f)}
    /**
     * Held softly, so if the view has been collected the dismiss listener restores nothing.
     */
    private var anchorRef: SoftReference<TextView> = SoftReference(null)
    private var copyText:CharSequence = ""
    @ColorInt
    private var backgroundColor:Int = 0

    init {
        popup.contentView = LayoutInflater.from(context).inflate(R.layout.popupwindow_paste, null)
        popup.width = width
        popup.height = height
        popup.contentView.setOnClickListener {
            val manager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // With empty text a tap does nothing and the popup stays open.
            if (copyText.isNotEmpty()) {
                manager.text = copyText
                popup.dismiss()
            }
        }
        popup.setBackgroundDrawable(BitmapDrawable())
        popup.isTouchable = true
        popup.isFocusable = false
        popup.isOutsideTouchable = true
        // Returning false leaves the touch unconsumed, so it still reaches the window after an
        // outside touch has dismissed the popup.
        popup.setTouchInterceptor { _, event ->
            if (event.action == MotionEvent.ACTION_OUTSIDE) {
                popup.dismiss()
            }
            false
        }

        popup.setOnDismissListener {
            anchorRef.get()?.setBackgroundColor(backgroundColor)
        }
    }

    fun show(tv: TextView, identifier: String, copyText: CharSequence = tv.text, @ColorInt color: Int = 0, @ColorInt backgroundColor: Int = 0) {
        // Dismissing before the fields are reassigned lets the listener restore the previous
        // anchor with its own colour, not the new one.
        if (popup.isShowing) {
            popup.dismiss()
        }
        var textColor = color
        if (color == 0) {
            // With no explicit colour the coterie lookup is tried, and a null anywhere along the
            // chain leaves 0.
            textColor = SingleCoterieCache.getCoterie(identifier)?.space?.theme_color?.color("32") ?: textColor
        }
        this.backgroundColor = backgroundColor
        this.copyText = copyText
        this.anchorRef = SoftReference(tv)
        tv.setBackgroundColor(textColor)

        val location = intArrayOf(0, 0)
        tv.getLocationInWindow(location)
        try {
            // On API 24 the popup is placed in window coordinates; elsewhere offsets are relative
            // to the anchor's bottom-left. For a 200px-wide anchor and a 124px popup, x is 100 -
            // 62 = 38, centring it.
            if (Build.VERSION.SDK_INT == 24) {
                val x = location[0] + tv.width / 2 - width / 2
                val y = location[1] - height
                popup.showAtLocation(tv, Gravity.NO_GRAVITY, x, y)
                popup.update()
            } else {
                val x = tv.width / 2 - width / 2
                // Moving up by the anchor's height and the popup's height places the popup
                // directly above the view.
                val y = -tv.height - height
                popup.showAsDropDown(tv, x, y)
            }
        } catch (e: Exception) {
            // failures to show the popup are ignored
        }
    }

}
