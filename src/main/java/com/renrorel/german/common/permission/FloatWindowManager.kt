/*
 * Owns a single overlay view and a factory for making it again. showWindow is the one place that
 * adds a view: it removes any earlier one, gives draggable views their layout params, and sets
 * floatView together with isWindowShowing. hide only makes the view gone, removeView takes it off
 * the window manager but keeps the provider, and dismissWindow forgets the provider as well.
 */
package com.renrorel.german.common.permission

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.renrorel.german.MyApp
import com.renrorel.german.R

/**
 * The one float window over the app (live, audio and course players shrunk to a bubble). It is a
 * system overlay, so it needs the "display over other apps" permission; without it
 * applyOrShowFloatWindow asks the user to grant it in the settings.
 */
class FloatWindowManager private constructor() {

    /**
     * True from showing a view until it is removed, also while it is hidden.
     */
    var isWindowShowing = false
        private set

    /**
     * Read only where isWindowShowing is true, and showWindow sets that flag only after assigning
     * this field, so the lateinit is never read while unset.
     */
    lateinit var floatView: View
        private set

    private var viewProvider: (() -> View)? = null

    private val windowManager: WindowManager
        get() = MyApp.instance.getSystemService(Context.WINDOW_SERVICE) as WindowManager

    /**
     * Before API 23 the overlay permission is granted at install, so only newer devices are
     * checked.
     */
    private fun checkPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)

    /**
     * Shows the view the factory makes when the permission is granted (true). Otherwise asks the user
     * (false): agreeing opens the permission settings and runs onResult's callback, declining runs
     * onFloatWindowClosed's.
     */
    fun applyOrShowFloatWindow(activity: Activity, cloudViewFactory: () -> View): Boolean {
        // Clears callbacks left over from an earlier prompt, so onResult and onFloatWindowClosed
        // must be registered after this call and before the user answers.
        PermissionManager.getInstance().clear()
        if (checkPermission(activity)) {
            showWindow(cloudViewFactory())
            return true
        }
        AlertDialog.Builder(activity)
            .setMessage(R.string.float_window_permission_tip)
            .setPositiveButton(R.string.confirm) { _, _ ->
                activity.startActivity(
                    Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.packageName))
                )
                val callback = PermissionManager.getInstance().resultCallback
                // The callback is taken before clearing and run after it, so a callback that
                // registers a new request doesn't have it wiped.
                PermissionManager.getInstance().clear()
                callback?.invoke()
            }
            .setNegativeButton(R.string.cancel) { _, _ ->
                val callback = PermissionManager.getInstance().closedCallback
                PermissionManager.getInstance().clear()
                callback?.invoke()
            }
            .show()
        return false
    }

    fun onResult(callback: () -> Unit) {
        PermissionManager.getInstance().resultCallback = callback
    }

    fun onFloatWindowClosed(callback: () -> Unit) {
        PermissionManager.getInstance().closedCallback = callback
    }

    /**
     * Shows the provider's view when the permission is granted; a view already showing stays.
     */
    fun show(activity: Activity, provider: () -> View) {
        // Without the permission nothing is shown, and unlike applyOrShowFloatWindow, the user is
        // not asked.
        if (isWindowShowing || !checkPermission(activity)) {
            if (isWindowShowing) floatView.visibility = View.VISIBLE
            return
        }
        showWindow(provider())
    }

    /**
     * Shows the hidden view again, or a new one from the view provider when there is none.
     */
    fun show() {
        if (isWindowShowing) {
            floatView.visibility = View.VISIBLE
        } else {
            val provider = viewProvider ?: return
            if (checkPermission(MyApp.instance)) showWindow(provider())
        }
    }

    fun setViewProvider(provider: () -> View) {
        viewProvider = provider
    }

    private fun showWindow(view: View) {
        // A second view replaces the first, so at most one overlay is ever added.
        if (isWindowShowing) removeView()
        val params = WindowManager.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            else @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
            PixelFormat.TRANSLUCENT
        )
        // With this gravity, x and y count from the bottom-right corner; the window never takes
        // focus and passes touches outside it through to the app.
        params.gravity = Gravity.END or Gravity.BOTTOM
        (view as? AVCallFloatView)?.windowParams = params
        (view.parent as? ViewGroup)?.removeView(view)
        // A view still inside another parent can't become a window's root, which is why it is
        // detached just before.
        windowManager.addView(view, params)
        view.visibility = View.VISIBLE
        floatView = view
        isWindowShowing = true
    }

    fun hide() {
        // GONE keeps the window added, so isWindowShowing stays true and show() only has to make
        // it visible again.
        if (isWindowShowing) floatView.visibility = View.GONE
    }

    fun hideFloatWindow() {
        hide()
    }

    /**
     * Takes the view off the screen; the view provider stays for a later show().
     */
    fun removeView() {
        if (!isWindowShowing) return
        // Removing a view that the window manager doesn't hold throws, so a view that is already
        // detached is only marked as gone.
        if (floatView.isAttachedToWindow) windowManager.removeView(floatView)
        isWindowShowing = false
    }

    /**
     * Closes the float window for good.
     */
    fun dismissWindow() {
        removeView()
        viewProvider = null
    }

    /**
     * Forgets a window that is no longer on screen and any pending permission request.
     */
    fun reset() {
        // Catches a window that left the screen some other way, so the next show builds a new one
        // instead of only changing visibility.
        if (isWindowShowing && !floatView.isAttachedToWindow) isWindowShowing = false
        PermissionManager.getInstance().clear()
    }

    companion object {
        private val manager by lazy { FloatWindowManager() }

        @JvmStatic
        fun getInstance(): FloatWindowManager = manager

        val instance: FloatWindowManager
            @JvmName("instance") get() = manager
    }
}
