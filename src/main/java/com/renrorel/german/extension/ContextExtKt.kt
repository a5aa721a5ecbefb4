/*
 * Kotlin extensions and top-level helpers that convert dp to pixels, read screen size, strings,
 * colors, dimensions and drawables from resources, and build GradientDrawables and Glide requests.
 * Variants without a Context receiver read from MyApp.instance, so they work only once that
 * instance is set. Same-named overloads carry @JvmName so their static JVM signatures don't clash.
 */
@file:JvmName("ContextExtKt")

package com.renrorel.german.extension

import android.app.ActivityManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.TypedValue
import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.RawRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.bumptech.glide.RequestBuilder
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.bumptech.glide.Glide as GlideApp
import com.renrorel.utils.CommonUtils
import com.werb.glideman.CircleBorderTransformation


/**
 * 密度
 */
fun Context.dp2px(dp: Float): Int {
    // Adding 0.5f before truncating rounds positive values half up: 10dp at density 2.75 gives
    // 27.5 + 0.5 = 28.0, so 28.
    return (dp * resources.displayMetrics.density + 0.5f).toInt()
}
fun dp2px(dp: Float): Int {
    return (dp * MyApp.instance.resources.displayMetrics.density + 0.5f).toInt()
}
fun dp2pxFloat(dp: Float): Float {
    // Keeps the fraction: 10dp at density 2.75 returns 27.5 rather than 28.
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, MyApp.instance.resources.displayMetrics)
}
/**
 * Uses this context's display metrics through dp2px2, not the application's.
 */
fun Context.dp2pxFloat(dp: Float): Float = dp2px2(dp)
@JvmName("dp2pxFloatOf")
fun dp2pxFloat(context: Context, dp: Float): Float = context.dp2px2(dp)
/**
 * Renamed because, as a static method, this takes one float exactly like the top-level
 * dp2pxFloat(Float).
 */
@JvmName("floatDp2pxFloat")
fun Float.dp2pxFloat(): Float = dp2pxFloat(this)
/**
 * These property forms go through the top-level functions, so they use MyApp.instance metrics.
 */
val Float.dp2pxFloat: Float get() = dp2pxFloat(this)
val Float.dp2px: Int get() = dp2px(this)
/**
 * Renamed for the same reason: it would compile to the same static dp2px(float) as the top-level
 * function.
 */
@JvmName("floatDp2px")
fun Float.dp2px(): Int = dp2px(this)

fun Context.dp2px2(dp: Float): Float {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)
}


/**
 * 屏幕宽度[getWidth]
 */
fun Context.widthPixels(): Int {
    // In landscape the shorter side is heightPixels, so returning it yields the portrait width;
    // any other orientation value returns 0.
    val dm = resources.displayMetrics
    val orientation = resources.configuration.orientation
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        return dm.heightPixels
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        return dm.widthPixels
    }
    return 0
}


/**
 * 屏幕高度[getHeight]
 */
fun Context.heightPixels(): Int {
    // Mirror of widthPixels: in landscape widthPixels is the longer side, giving the portrait
    // height.
    val dm = resources.displayMetrics
    val orientation = resources.configuration.orientation
    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        return dm.widthPixels
    } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        return dm.heightPixels
    }
    return 0
}

/**
 * @return 宽小于高时返回true
 */
fun Context.isNormalWindow(): Boolean {
    val width = widthPixels()
    val height = heightPixels()
    // Integer division is 0 only when width is smaller than height, e.g. 1080 / 2340 = 0 gives
    // true.
    return width / height == 0
}

/**
 * String
 */
fun Context.string(@StringRes id: Int): String {
    return resources.getString(id)
}

fun Context.stringArray(@ArrayRes id: Int): Array<String> {
    return resources.getStringArray(id)
}

fun string(@StringRes id: Int): String {
    return MyApp.instance.string(id)
}

/**
 * Color
 */
fun Context.color(@ColorRes id: Int): Int {
    return resources.getColor(id)
}

fun color(@ColorRes id: Int): Int {
    return MyApp.instance.color(id)
}

fun String.parseColor(): Int {
    return try {
        // Prepends "#" when missing, so "FF0000" becomes "#FF0000" before parsing.
        val formattedColorStr = if (!this.startsWith("#")) "#$this" else this
        Color.parseColor(formattedColorStr)
    } catch (e: Exception) {
        // Any parse failure, such as "zz" or an empty string, falls back to colorAccent resolved
        // through the application.
        color(R.color.colorAccent)
    }
}

/**
 * 获取真彩色svg图片
 */
fun Context.svgDrawable(@RawRes id: Int): Drawable {
    return CommonUtils.getSvgDrawable(this, id)
}

fun Context.shapeDrawable(id: Int): Drawable = this.resources.getDrawable(id)

fun Context.dimen(@DimenRes id: Int) = this.resources.getDimensionPixelSize(id)

/**
 * @param id Int
 * @return Drawable?
 */
fun Context.mipmapDrawable(@DrawableRes id: Int): Drawable? {
    return ContextCompat.getDrawable(this, id)
}

fun Context.statusBarHeight(): Int {
    // Looks up the platform's own "status_bar_height" dimen by name; getIdentifier gives 0 when it
    // isn't found, so the height is 0.
    val identifier: Int = this.resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (identifier > 0) {
        this.resources.getDimensionPixelSize(identifier)
    } else {
        0
    }
}

/**
 * By default draws a 3f white border; the placeholder drawable itself is what gets loaded, memory
 * and disk caching are skipped, and the caller still has to call into() on the returned builder.
 */
fun Context.glideThumb(
        transformation: BitmapTransformation = CircleBorderTransformation(
                3f,
                this.color(R.color.color_FFFFFF)
        ),
        @DrawableRes placeholderId: Int = R.drawable.quanzi_placeholder_circle
): RequestBuilder<Drawable> {
    return GlideApp.with(this)
            .load(placeholderId)
            .skipMemoryCache(true)
            .diskCacheStrategy(DiskCacheStrategy.NONE)
            .transform(transformation)
}

/**
 * Stroke only; no fill color is set.
 */
fun Context.createGradientDrawable(radius: Float, strokeWidth: Int, strokeColor: Int): GradientDrawable {
    return GradientDrawable().apply {
        this.cornerRadius = radius
        setStroke(strokeWidth, strokeColor)
    }
}

/**
 * 带边框
 */
fun Context.createGradientDrawable(radius: Float, strokeWidth: Int, strokeColor: Int, color: Int): GradientDrawable {
    return GradientDrawable().apply {
        this.cornerRadius = radius
        setColor(color)
        setStroke(strokeWidth, strokeColor)
    }
}

fun Context.createGradientDrawable(radius: Float, color: Int): GradientDrawable {
    return GradientDrawable().apply {
        this.cornerRadius = radius
        setColor(color)
    }
}

/**
 * GradientDrawable expects eight values, x and y radius pairs for top-left, top-right,
 * bottom-right and bottom-left.
 */
fun Context.createGradientDrawable(radiiPx: FloatArray, color: Int): GradientDrawable {
    return GradientDrawable().apply {
        cornerRadii = radiiPx
        setColor(color)
    }
}

fun Context.createGradientDrawable(
        radiiPx: FloatArray,
        colors: IntArray,
        orientation: GradientDrawable.Orientation
): GradientDrawable {
    // The colors are spread along the given orientation, e.g. TOP_BOTTOM runs from the first color
    // to the last.
    return GradientDrawable().apply {
        cornerRadii = radiiPx
        this.colors = colors
        this.orientation = orientation
    }
}

fun Context.createGradientDrawable(radius: Float, colors: IntArray, orientation: GradientDrawable.Orientation): GradientDrawable {
    return GradientDrawable().apply {
        this.cornerRadius = radius
        this.colors = colors
        this.orientation = orientation
    }
}

/**
 * 是否存在本应用的其他任务栈（根Activity不是当前类）
 * @return Boolean
 */
fun Context.isOtherUIExisting(): Boolean {
    try {
        // The receiver's runtime class is compared, so this is meaningful when called on an
        // Activity.
        val className = this.javaClass.name
        val packageName: String = this.packageName
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Inspects at most 10 tasks; it returns true on the first task whose base activity is in
        // this package but of another class.
        val tasksInfo = activityManager.getRunningTasks(10)
        tasksInfo.forEach {
            if (it.baseActivity.className != className && it.baseActivity.packageName == packageName) {
                return true
            }
        }
    } catch (e: Exception) {
        // Any exception is logged and the result falls through to false.
        e.printStackTrace()
    }
    return false
}

fun Context.isDarkMode(): Boolean {
    // Masks uiMode to its night bits, so other mode flags don't affect the check.
    return resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
}

@JvmName("intString")
fun @receiver:StringRes Int.string(): String {
    return string(this)
}

@JvmName("intColor")
fun @receiver:ColorRes Int.color(): Int {
    return color(this)
}
