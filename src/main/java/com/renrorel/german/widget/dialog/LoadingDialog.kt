/*
 * A spinner dialog that blocks the screen. On first show, onCreate makes it uncancellable, clears
 * the window background and centres a 48 dp indeterminate ProgressBar in a FrameLayout.
 */
package com.renrorel.german.widget.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.renrorel.german.extension.dp2px

/**
 * The dialog [Loading] shows: a spinning progress indicator in the middle of a transparent
 * window; it cannot be cancelled by the user.
 */
class LoadingDialog(context: Context) : Dialog(context) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        // A transparent window background leaves only the spinner visible over the screen.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // dp2px turns 48 dp into pixels for both the bar's width and height.
        val size = context.dp2px(48f)
        setContentView(FrameLayout(context).apply {
            addView(ProgressBar(context).apply { isIndeterminate = true }, FrameLayout.LayoutParams(size, size, Gravity.CENTER))
        })
    }
}
