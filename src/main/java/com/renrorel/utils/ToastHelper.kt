/*
 * Shows warning and success toasts through NewToast, each kind with its own icon and tint, and
 * skips a repeat while the same message is still showing. Each method checks first, then launches
 * on the main dispatcher after 50 ms. There it stores the new toast and its message in weak
 * references, which the next call reads for its duplicate check.
 */
package com.renrorel.utils

import java.lang.ref.WeakReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.renrorel.german.R

object ToastHelper {

// 存储当前显示的Toast实例
private var currentToast: WeakReference<NewToast> = WeakReference(null)
/**
 * Once either weak reference is cleared, get() returns null and the duplicate check lets the next
 * message through.
 */
private var currentMessage: WeakReference<String> = WeakReference(null)

fun showWarning(msg: String) {
    if (msg.isEmpty()) {
        return
    }
    // 检查是否已经显示相同的Toast
    val existingToast = currentToast.get()
    if (existingToast?.isShowing() == true && currentMessage.get() == msg) {
        return
    }
    GlobalScope.launch(Dispatchers.Main) {
        delay(50)
        val toast = NewToast()
        currentToast = WeakReference(toast)
        currentMessage = WeakReference(msg)

        toast.setIconRes(R.drawable.svg_warning)
        toast.showText(msg)
        toast.setBackgroundTint(R.color.colorWarn)
        toast.show()
    }
}

fun showSuccess(msg: String) {
    if (msg.isEmpty()) {
        return
    }
    // 检查是否已经显示相同的Toast
    val existingToast = currentToast.get()
    if (existingToast?.isShowing() == true && currentMessage.get() == msg) {
        return
    }

    GlobalScope.launch(Dispatchers.Main) {
        delay(50)
        val toast = NewToast()
        currentToast = WeakReference(toast)
        currentMessage = WeakReference(msg)

        toast.setIconRes(R.drawable.svg_success)
        msg?.let { toast.showText(it) }
        toast.setBackgroundTint(R.color.color_00D99D)
        toast.show()
    }
}
}
