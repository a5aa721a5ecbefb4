/*
 * Routes every plain toast call to show. show drops null or empty text and posts a ToastView on
 * the main dispatcher, so it can be called from any thread. Success calls go to
 * ToastHelper.showSuccess, and warning, error and fail calls go to ToastHelper.showWarning.
 */
package com.renrorel.german.utils

import android.content.Context
import com.renrorel.utils.ToastHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * 提示：普通提示用 ToastView（显示在当前 Activity 顶部），成功和警告用 ToastHelper 的样式。
 * The context argument is accepted for the callers' sake; the toast always attaches to the top activity.
 */
object ToastUtils {

    fun show(tip: CharSequence?) {
        if (tip.isNullOrEmpty()) {
            return
        }
        GlobalScope.launch(Dispatchers.Main) {
            // The tip is turned into a String before the view gets it, so span styling in the tip
            // does not reach the toast.
            ToastView().apply { setMessage(tip.toString()) }.show(null)
        }
    }

    fun show(context: Context?, tip: CharSequence?) = show(tip)

    fun showToast(msg: CharSequence?) = show(msg)

    fun showToast(context: Context?, msg: CharSequence?) = show(msg)

    fun toast(msg: CharSequence?) = show(msg)

    fun toast(context: Context?, msg: CharSequence?) = show(msg)

    fun showText(msg: CharSequence?) = show(msg)

    fun showInfo(msg: CharSequence?) = show(msg)

    fun showShort(context: Context?, msg: CharSequence?) = show(msg)

    fun showMessage(context: Context?, msg: CharSequence?) = show(msg)

    fun showWithContext(context: Context?, msg: CharSequence?) = show(msg)

    fun showContextToast(context: Context?, msg: CharSequence?) = show(msg)

    /**
     * Unlike show, null is passed on as an empty string rather than dropped. The call is made
     * directly, not posted to the main dispatcher.
     */
    fun showSuccess(msg: CharSequence?) = ToastHelper.showSuccess(msg?.toString() ?: "")

    fun showSuccess(context: Context?, msg: CharSequence?) = showSuccess(msg)

    fun showSuccessToast(msg: CharSequence?) = showSuccess(msg)

    fun showSuccessToast(context: Context?, msg: CharSequence?) = showSuccess(msg)

    fun showSuccessMessage(msg: CharSequence?) = showSuccess(msg)

    fun showWarning(msg: CharSequence?) = ToastHelper.showWarning(msg?.toString() ?: "")

    /**
     * Errors and failures use the warning style.
     */
    fun showError(msg: CharSequence?) = showWarning(msg)

    fun showError(context: Context?, msg: CharSequence?) = showWarning(msg)

    fun showFail(context: Context?, msg: CharSequence?) = showWarning(msg)
}
