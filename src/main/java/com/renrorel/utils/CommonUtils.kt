/*
 * Extension helpers and plain wrappers for common Android UI tasks: converting dp to pixels,
 * reading string, color and drawable resources, reading the status bar height, toggling view
 * visibility and sizing views. The Context and View extensions do the work. The plain functions
 * near the end forward to them for callers that don't use extension syntax. The ...App variants
 * read resources through getAppContext() instead of a caller's Context.
 */
package com.renrorel.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.TypedValue
import android.view.View
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import java.io.FileOutputStream
import java.io.IOException

object CommonUtils {


val Context.statusBarHeight: Int
    get() {
        var statusBarHeight = 0
        // The height is looked up by name among the framework's dimen resources, and the getter
        // returns 0 when no such id exists.
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId)
        }
        return statusBarHeight
    }

fun Context.dp2px(dipValue: Float): Int {
    val scale = resources.displayMetrics.density
    // Adding 0.5 before truncating rounds to the nearest pixel: 10dp at density 2.75 gives 27.5 +
    // 0.5 = 28.0, so 28 px.
    return (dipValue * scale + 0.5f).toInt()
}

fun dipToPxApp(dipValue: Float): Int {
    val scale = getAppContext().resources.displayMetrics.density
    return (dipValue * scale + 0.5f).toInt()
}

fun dipToPxFloatApp(dipValue: Float): Float {
    // Unlike dipToPxApp this keeps the fraction, so 10dp at density 2.75 stays 27.5.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, getAppContext().resources.displayMetrics)
}

fun Context.dp2px2(dipValue: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, this.resources.displayMetrics)
}

fun Context.svgDrawable(id: Int): Drawable {
    return try {
        // A null result or any thrown exception falls back to a plain resources.getDrawable lookup
        // for the same id.
        val drawable = VectorDrawableCompat.create(resources, id, null)
        drawable ?: resources.getDrawable(id)
    } catch (e: Exception) {
        e.printStackTrace()
        resources.getDrawable(id)
    }
}

fun Context.string(id: Int): String {
    return resources.getString(id)
}

fun getAppStringRes(resId: Int): String {
    return getAppContext().string(resId)
}

fun Context.color(resId: Int): Int {
    return resources.getColor(resId)
}

fun getAppColorRes(resId: Int): Int {
    return getAppContext().color(resId)
}

// Only writes in debuggable builds
@Throws(IOException::class)
fun writeLogFile(brand: String) {
    if (!isDebuggable()) return
    val path = Environment.getExternalStorageDirectory().absolutePath
    val storagePath = "$path/log.txt"
    // Opened without append mode, so each call replaces log.txt with only the latest string.
    val fos = FileOutputStream(storagePath)
    fos.write(brand.toByteArray())
    fos.close()
}

fun isDebuggable(): Boolean {
    var debuggable = false
    try {
        val pInfo: ApplicationInfo = getAppContext().getApplicationInfo()
        // Any exception leaves the result false, so a failed lookup reads as non-debuggable.
        debuggable =
            0 != (pInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE)
    } catch (e: Exception) {
    }
    return debuggable
}

fun View.isVisibility(visible: Boolean) {
    if (visible && visibility != View.VISIBLE) visibility = View.VISIBLE
    // Hiding only acts on a VISIBLE view, so an INVISIBLE view stays INVISIBLE instead of becoming
    // GONE.
    if (!visible && visibility == View.VISIBLE) visibility = View.GONE
}

fun View.isVisibility2(visible: Boolean) {
    if (visible && visibility != View.VISIBLE) visibility = View.VISIBLE
    // Same guard, but hiding keeps the view's layout space, and a GONE view stays GONE.
    if (!visible && visibility == View.VISIBLE) visibility = View.INVISIBLE
}

fun View.size(height: Int) {
    val params = layoutParams
    params.height = height
    // Width and height both take the one value, giving a square box.
    params.width = height
}

fun logIgnored(msg: String) {}

fun dipToPx(context: Context, dipValue: Float) = context.dp2px(dipValue)

fun dipToPxFloat(context: Context, dipValue: Float) = context.dp2px2(dipValue)

/**
 * The statusBarHeight getter already compiles to getStatusBarHeight(Context), so this wrapper
 * needs another JVM name to avoid a signature clash.
 */
@JvmName("statusBarHeightOf")
fun getStatusBarHeight(context: Context) = context.statusBarHeight

fun getSvgDrawable(context: Context, id: Int) = context.svgDrawable(id)

fun setVisibleOrInvisible(view: View, visible: Boolean) = view.isVisibility2(visible)

fun setViewSize(view: View, size: Int) = view.size(size)

fun log(msg: String) = logIgnored(msg)
}
