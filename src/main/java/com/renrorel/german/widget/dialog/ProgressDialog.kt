/*
 * A modal upload progress bar. Its content is built once in init, callers feed fractions through
 * setProgress, and show resets the bar to empty each time it appears.
 */
package com.renrorel.german.widget.dialog

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import com.renrorel.german.extension.dp2px

/**
 * Upload progress dialog of the editors: a horizontal bar filled by [setProgress] (0..1, the
 * share of the attachments uploaded so far). It cannot be cancelled by the user.
 */
class ProgressDialog(context: Context) : Dialog(context) {

    private val bar = ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
        max = 100
        progress = 0
    }

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        val padding = context.dp2px(24f)
        setContentView(LinearLayout(context).apply {
            gravity = Gravity.CENTER
            setPadding(padding, padding, padding, padding)
            addView(bar, LinearLayout.LayoutParams(context.dp2px(220f), LinearLayout.LayoutParams.WRAP_CONTENT))
        })
    }

    fun setProgress(progress: Float) {
        // The fraction is clamped, then scaled to the bar's max of 100: 0.37 gives 37, 1.5 gives
        // 100 and -0.2 gives 0.
        bar.progress = (progress.coerceIn(0f, 1f) * 100).toInt()
    }

    override fun show() {
        // The reset means a reused dialog never opens showing the previous upload's fill.
        bar.progress = 0
        super.show()
    }
}
