/*
 * Collects Kotlin extension helpers for Android views, drawables, text, animations and image
 * sizing. Most functions act alone: they set a background, visibility, tint, span or animator on
 * the receiver and return. Some of them call each other. The shapeBg overloads back setBadge's
 * outer call and levelMatchColor, isVisibility backs visible, setGone and the visible property,
 * setBadge backs formatNumber, and getViewScreenPosition and createDrawCacheBitmap feed
 * liveAnimation. Three top-level variables are shared state for the whole process:
 * statusBarHeight, navigationBarHeight and lastClickTime.
 */
package com.renrorel.german.extension

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.CycleInterpolator
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.core.view.MarginLayoutParamsCompat
import com.renrorel.german.R
import com.renrorel.german.im.ImConfig
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.home.coterie.setting.MemberDetailActivity
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.formatIntegerShort
import com.renrorel.german.utils.levelBigIconUrl
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.VerticalOffsetImageSpan
import com.renrorel.german.widget.glide.GlideLoader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.util.TypedValue
import com.renrorel.german.extension.color
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.svgDrawable as getSvgDrawable

// Captured on the first layout pass of addKeyboardChangeListener
var statusBarHeight: Int = 0

/**
 * Set together with statusBarHeight, only while statusBarHeight is still 0: it is the root view
 * height minus the bottom of the visible display frame.
 */
var navigationBarHeight: Int = 0

/**
 * Runs invoke once on the next global layout and then removes the listener. The receiver is passed
 * in with its own type, so callers can read measured sizes without casting.
 */
fun <T : View> T.viewTreeObserver(invoke: (T) -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            invoke(this@viewTreeObserver)
            viewTreeObserver.removeOnGlobalLayoutListener(this)
        }
    })
}

/**
 * Builds a screen-coordinate rectangle from the view's on-screen origin and its measured size. For
 * example, origin (40, 120) with size 200×50 gives Rect(40, 120, 240, 170). Before the first
 * measure the size is 0.
 */
fun View.calcVisibleRect(): Rect {
    val screen = intArrayOf(0, 0)
    getLocationOnScreen(screen)
    return Rect(
        screen[0],
        screen[1],
        screen[0] + measuredWidth,
        screen[1] + measuredHeight
    )
}

/**
 * Keeps the RGB channels and replaces only alpha. For example, withAlpha(0xFF3366FF, 0x80) gives
 * 0x803366FF.
 */
fun withAlpha(color: Int, alpha: Int) = Color.argb(
    alpha,
    Color.red(color),
    Color.green(color),
    Color.blue(color)
)


/**
 * The old cache is destroyed before it is rebuilt, so the returned bitmap shows what the view
 * draws now and not an earlier snapshot. It can be null when no cache can be built.
 */
fun View.createDrawCacheBitmap(): Bitmap? {
    isDrawingCacheEnabled = true;
    destroyDrawingCache()
    buildDrawingCache();
    return drawingCache
}

/**
 * The width is measured with this TextView's current paint, so it depends on the text size and
 * typeface set on the view. The float width is truncated toward zero.
 */
fun TextView.textWidth(text: String): Int = paint.measureText(text).toInt()

fun View.shapeBg(radius: Float, color: Int) {
    GradientDrawable().apply {
        cornerRadius = radius
        setColor(color)
    }
    // This line sets the background. The drawable is built by context.createGradientDrawable with
    // a single corner radius and a single fill colour.
    background = context.createGradientDrawable(radius = radius, color = color)
}

fun View.shapeBg(radius: Float, color1: Int, color2: Int) {
    // The two colours run as a left-to-right gradient under the given corner radius.
    background = context.createGradientDrawable(radius, intArrayOf(color1, color2), GradientDrawable.Orientation.LEFT_RIGHT)
}

fun View.shapeBg(
    radius: Float,
    strokeWidth: Int,
    strokeColor: Int,
    fillColor: Int
) {
    background = context.createGradientDrawable(
        strokeWidth = strokeWidth,
        strokeColor = strokeColor,
        color = fillColor,
        radius = radius
    )
}

/**
 * radiiPx holds per-corner radii in pixels, passed to createGradientDrawable.
 */
fun View.shapeBg(radiiPx: FloatArray, color: Int) {
    background =
        context.createGradientDrawable(radiiPx = radiiPx, color = color)
}

/**
 * Both corner settings are optional. When cornerRadii and radius are both given, radius is applied
 * last.
 */
fun View.setGradientBg(
    colors: IntArray,
    cornerRadii: FloatArray? = null,
    orientation: GradientDrawable.Orientation,
    radius: Float? = null
) {
    background = GradientDrawable(
        orientation,
        colors
    ).apply {
        cornerRadii?.let {
            setCornerRadii(it)
        }
        radius?.let { cornerRadius = it }
    }
}

/**
 * Writes visibility only when it must change. When false, only a VISIBLE view becomes GONE, so a
 * view that is already INVISIBLE stays INVISIBLE.
 */
fun View.isVisibility(visible: Boolean) {
    when (visible) {
        true -> if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
        else -> if (visibility == View.VISIBLE) {
            visibility = View.GONE
        }
    }
}

/**
 * Works like isVisibility but hides with INVISIBLE, so the view keeps its layout space. A view
 * that is already GONE stays GONE.
 */
fun View.isVisibility2(visible: Boolean) {
    when (visible) {
        true -> if (visibility != View.VISIBLE) {
            visibility = View.VISIBLE
        }
        else -> if (visibility == View.VISIBLE) {
            visibility = View.INVISIBLE
        }
    }
}

/**
 * The listener is never removed, so block runs on every global layout pass for the life of the
 * view tree. It receives true when the hidden height is no larger than the system bars, which
 * means no keyboard is taking space.
 */
fun View.addKeyboardChangeListener(block: (Boolean) -> Unit) {
    viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            var rect = Rect()
            getWindowVisibleDisplayFrame(rect)
            var screenHeight = rootView.height
            // The bar heights are captured once per process, on the first layout in which
            // statusBarHeight is 0. Every later listener reuses those values.
            if (statusBarHeight == 0) {
                statusBarHeight = rect.top
                navigationBarHeight = screenHeight - rect.bottom
            }
            // This is the height covered by anything outside the visible frame. For example, root
            // 2400, frame 80..2280 gives a frame height of 2200 and a covered height of 200, which
            // is compared with 80 + 120.
            val keypadHeight: Int = screenHeight - rect.height()
            block(keypadHeight <= statusBarHeight + navigationBarHeight)
        }
    })
}

private const val FAST_CLICK_INTERVAL = 800
/**
 * lastClickTime is a single timestamp shared by every view, so a tap on one view within 800 ms of
 * a tap on any other view counts as fast.
 */
private var lastClickTime = 0L
fun View.isNotFastClick(): Boolean {
    val curClickTime = System.currentTimeMillis();
    val isNotFastClick = (curClickTime - lastClickTime) >= FAST_CLICK_INTERVAL
    // The timestamp updates even when the click is rejected. Repeated taps 500 ms apart therefore
    // keep returning false.
    lastClickTime = curClickTime;
    return isNotFastClick
}

/**
 * Wraps the drawable with DrawableCompat so the tint list applies on every API level. The caller
 * must use the returned drawable, not the receiver.
 */
fun Drawable.tintDrawable(colors: ColorStateList): Drawable {
    var wrapDrawable = DrawableCompat.wrap(this@tintDrawable)
    DrawableCompat.setTintList(wrapDrawable, colors)
    return wrapDrawable
}

fun ImageView.levelIcon(userInfo: UserInfo?, cache: Boolean = false) {
    // The view starts INVISIBLE. It becomes visible only for a non-null member whose level is at
    // least 1. Any other input returns early and leaves it invisible.
    visibility = View.INVISIBLE
    userInfo?.let { info ->
        if (info.role != UserRole.member) return
        if (info.level < 1) return
        visibility = View.VISIBLE
        var url = when (cache) {
            false -> formatIntegerShort(info.level)
            else -> info.level.levelBigIconUrl()
        }
        // Any exception from the Glide load is caught and ignored. The view stays VISIBLE even
        // then.
        try {
            GlideLoader.with(this@levelIcon).load(url).into(this@levelIcon)
        } catch (e: Exception) {

        }
    }
}


/**
 * Unwraps ContextWrapper layers through baseContext until an Activity is found. It returns null
 * when the chain ends in a context that is not a wrapper.
 */
fun findActivity(context: Context): Activity? = when (context) {
    is ContextWrapper -> if (context is Activity) context else findActivity(context.baseContext)
    is Activity -> context
    else -> null
}

fun AppCompatEditText.safeEndSelection() {
    // Puts the cursor after the last character. Nothing happens when text is null.
    text?.length?.let { setSelection(it) }
}

fun EditText.safeEndSelection() {
    text?.length?.let { setSelection(it) }
}

/**
 * Never returns null. An empty or null text gives a new empty builder that is not attached to this
 * view, so edits to it do not show.
 */
fun AppCompatEditText.safeText(): Editable = if (text.isNullOrEmpty()) {
    SpannableStringBuilder("")
} else {
    text!!
}

/**
 * Levels are grouped in buckets of five, and 26 or more share the last image. Level 13 falls in
 * 11..15 and gets the green cover. A level of 0 or below matches no branch and leaves the current
 * image.
 */
fun ImageView.levelMatchCoverBg(level: Int) {
    when (level) {
        in 1..5 -> {
            setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_vip_card_bg_cover_exp_grey
                )
            )
        }
        in 6..10 -> {
            setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_vip_card_bg_cover_exp
                )
            )
        }
        in 11..15 -> {
            setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_vip_card_bg_cover_exp_green
                )
            )
        }
        in 16..20 -> {
            setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_vip_card_bg_cover_exp_red
                )
            )
        }
        in 21..25 -> {
            setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_vip_card_bg_cover_exp_purple
                )
            )
        }
        in 26..Int.MAX_VALUE -> {
            setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_vip_card_bg_cover_exp_yellow
                )
            )
        }
    }
}

/**
 * Uses the same level buckets as levelMatchCoverBg. Each bucket sets a text colour and a
 * 14dp-radius fill. A level of 0 or below changes nothing.
 */
fun TextView.levelMatchColor(level: Int) {
    when (level) {
        in 1..5 -> {
            setTextColor(color(R.color.color_8EA0A9))
            shapeBg(
                context.dp2pxFloat(14f),
                color(R.color.color_E4E9EB)
            )
        }
        in 6..10 -> {
            setTextColor(color(R.color.color_5891EE))
            shapeBg(
                context.dp2pxFloat(14f),
                color(R.color.color_D7E5FB)
            )
        }
        in 11..15 -> {
            setTextColor(color(R.color.color_7AB63D))

            shapeBg(
                context.dp2pxFloat(14f),
                color(R.color.color_E0EFC0)
            )
        }
        in 16..20 -> {
            setTextColor(color(R.color.color_EE4964))
            shapeBg(context.dp2pxFloat(14f), color(R.color.color_FBCDCE))
        }
        in 21..25 -> {
            setTextColor(color(R.color.color_B159E0))
            shapeBg(context.dp2pxFloat(14f), color(R.color.color_EDD1FB))
        }
        in 26..Int.MAX_VALUE -> {
            setTextColor(color(R.color.color_D59F2A))
            shapeBg(context.dp2pxFloat(14f), color(R.color.color_FAEDCB))
        }
    }
}

fun TextView.setBadge(badge: String, badgeBgColor: Int? = null) {
    // badge must be empty or parse as an Int. Any other string makes toInt() throw
    // NumberFormatException.
    when {
        badge.isEmpty() -> {
            visibility = View.GONE
        }
        else -> {
            context.run { visibility = View.VISIBLE }
            when {
                // Above 99 the text is capped at "99+". Values 11..99 show the number on a rounded
                // 8dp shape with a 1dp border. Values 1..10, including 10, get an oval instead,
                // and 0 or negative hides the badge.
                badge.toInt() > 99 -> {
                    text = "99+"
                    background = context.createGradientDrawable(
                        radius = context.dp2pxFloat(8f),
                        strokeWidth = context.dp2px(1f),
                        strokeColor = context.color(
                            badgeBgColor ?: R.color.colorWindowBg
                        ),
                        color = color(context, R.color.colorAccent)
                    )
                }
                badge.toInt() > 10 -> {
                    text = badge
                    background = context.createGradientDrawable(
                        radius = context.dp2pxFloat(8f),
                        strokeWidth = context.dp2px(1f),
                        strokeColor = context.color(
                            badgeBgColor ?: R.color.colorWindowBg
                        ),
                        color = color(context, R.color.colorAccent)
                    )
                }
                badge.toInt() > 0 -> {
                    text = badge
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        cornerRadius = dp2pxFloat(8f)
                        setStroke(
                            context.dp2px(1f),
                            color(context, badgeBgColor ?: R.color.colorWindowBg)
                        )
                        setColor(color(context, R.color.colorAccent))
                    }
                }
                else -> {
                    visibility = View.GONE
                }
            }
        }
    }
}

fun TextView.setVipNickName(
    isVip: Boolean,
    nickName: String,
    identifier: String,
    color: Int? = null,
    imageSize: Int = dp2px(12f)
) {
    // For VIP users a trailing "#" is appended as a placeholder. One character carries both the
    // icon image and the click target.
    if (isVip) {
        // LinkMovementMethod is what lets the ClickableSpan receive taps.
        movementMethod = LinkMovementMethod.getInstance()
        setTextColor(color ?: color(R.color.colorAccent))
        val span = SpannableString("$nickName#")
        val drawable = context.getMipmapDrawable(R.drawable.vip_icon)
        drawable?.let {
            it.setBounds(0, 0, imageSize, imageSize)
            val layerDrawable = LayerDrawable(arrayOf(drawable))
            // The 5dp left inset puts a gap between the name and the icon. The outer bounds are
            // widened by the same 5dp so the icon keeps its full imageSize.
            layerDrawable.setLayerInset(0, dp2px(5f), 0, 0, 0)
            layerDrawable.setBounds(0, 0, dp2px(5f) + imageSize, imageSize)
            span.setSpan(
                VerticalOffsetImageSpan(layerDrawable, 16),
                span.length - 1, span.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            // The tap opens the member detail screen only when the context is an Activity and
            // identifier is not empty. Otherwise it does nothing.
            span.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    (context as? Activity)?.run {
                        if (identifier.isNotEmpty()) {
                            MemberDetailActivity.start(this, identifier)
                        }
                    }
                }
            }, span.length - 1, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        text = span
    } else {
        // The movement method is cleared so a plain name no longer handles link taps.
        movementMethod = null
        setTextColor(color ?: color(R.color.colorTitleTextLevel1))
        text = nickName
    }
}

// Fits an image's size into the configured IM display bounds
fun calcFitSize(srcWidth: Int, srcHeight: Int): Pair<Int, Int> {
    val maxImageShowWidth = ImConfig.getMaxImageShowWidth().toInt()
    val minImageShowWidth = ImConfig.getMinImageShowWidth().toInt()

    var imw = srcWidth
    var imh = srcHeight

    // When an image is taller than it is wide and exceeds the maximum, it is scaled to the maximum
    // height. Its width is then raised to at least the minimum. For example, with max 200 and min
    // 60, a 400×800 image becomes 100×200, and 50×800 becomes 60×200 instead of 12×200.
    if (imh > maxImageShowWidth && imh >= imw) {
        imh = maxImageShowWidth
        imw = (imh * (srcWidth.toFloat() / srcHeight)).toInt()
        if (imw < minImageShowWidth) imw = minImageShowWidth
    } else if (imw > maxImageShowWidth) {
        imw = maxImageShowWidth
        imh = (imw * (srcHeight.toFloat() / srcWidth)).toInt()
    } else {
        // A zero side is filled in from the other side, capped at the maximum. With max 200, 0×150
        // becomes 150×150, and 0×0 becomes min×min. Neither zero case divides by the source size.
        if (imw == 0) {
            if (imh == 0) {
                imw = minImageShowWidth
                imh = minImageShowWidth
            } else {
                imw = if (imh < maxImageShowWidth) imh else maxImageShowWidth
            }
        }
        if (imh == 0) {
            if (imw == 0) {
                imw = minImageShowWidth
                imh = minImageShowWidth
            } else {
                imh = if (imw < maxImageShowWidth) imw else maxImageShowWidth
            }
        }
    }
    return Pair(imw, imh)
}

fun WebView.loadJs(js: String, callback: ValueCallback<String>? = null) {
    // Passes an empty callback when none is given, so the script result is discarded.
    evaluateJavascript(js, callback ?: ValueCallback<String> { })
}

fun ProgressBar.setProgressDrawable(themeColor: ThemeColor) {
    val background =
        ColorDrawable(color(R.color.color_FFFFFF))

    // 创建进度样式
    val progress = ClipDrawable(
        GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            themeColor.covert()
        ), Gravity.LEFT, ClipDrawable.HORIZONTAL
    )

    val progressDrawable = LayerDrawable(
        arrayOf(
            background,
            progress
        )
    )
    // ProgressBar finds its layers by these two ids. Without them the clip layer would not follow
    // the progress value.
    progressDrawable.setId(0, android.R.id.background);
    progressDrawable.setId(1, android.R.id.progress);

    this.progressDrawable = progressDrawable
}

/**
 * Returns [x, y] in screen pixels and logs them through logErrorDefaultTag on every call.
 */
fun View.getViewScreenPosition(): IntArray {
    val screen = intArrayOf(0, 0)
    getLocationOnScreen(screen)
    "getLocationOnScreen : x ${screen[0]} y ${screen[1]}".logErrorDefaultTag()
    return screen
}

fun AppCompatImageView.liveAnimation(from: View, to: View) {
    val source = from.getViewScreenPosition()
    val target = to.getViewScreenPosition()
    // The receiver's layoutParams must be MarginLayoutParams, or this cast throws
    // ClassCastException.
    val params = layoutParams as ViewGroup.MarginLayoutParams
    params.apply {
        width = from.measuredWidth
        height = from.measuredHeight
        // Sizes the overlay to the source view and places it at the source's start margin and
        // on-screen y. The overlay then lines up with the source as long as its parent begins at
        // the top of the screen.
        setMargins(
            from.layoutParams.let {
                if (it is ViewGroup.MarginLayoutParams) {
                    MarginLayoutParamsCompat.getMarginStart(it)
                } else 0
            },
            source[1],
            0,
            0
        )
    }
    // The snapshot of the source is shown on the overlay, so the animation moves a picture of the
    // view rather than the view itself.
    from.createDrawCacheBitmap()?.let { bitmap ->
        setImageBitmap(bitmap)
    }
    // This is the offset from target to source, less a 22dp allowance. For example, source (300,
    // 900), target (50, 100) and 22dp = 66px give disX 184 and disY 734, so the overlay moves by
    // (-184, -734).
    val disX = source[0] - target[0] - dp2pxFloat(22f)
    val disY = source[1] - target[1] - dp2pxFloat(22f)
    // With the pivot at the top-left, scaling to 0 shrinks the overlay toward its moving top-left
    // corner.
    pivotX = 0f
    pivotY = 0f
    "disX = ${disX} disY = ${disY}".logErrorDefaultTag()
    val animatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(
                this@liveAnimation,
                "translationX", 0f, -disX
            ),
            ObjectAnimator.ofFloat(
                this@liveAnimation,
                "translationY", 0f, -disY
            ),
            ObjectAnimator.ofFloat(
                this@liveAnimation,
                "scaleX", 1f, 0f
            ),
            ObjectAnimator.ofFloat(
                this@liveAnimation,
                "scaleY", 1f, 0f
            )
        )
        duration = 700
        startDelay = 100
    }
    animatorSet.start()

}

fun AppCompatImageView.duiAnimation() {
    val animatorSet = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(
                this@duiAnimation,
                "scaleX", 1f, 1.4f
            ),
            ObjectAnimator.ofFloat(
                this@duiAnimation,
                "scaleY", 1f, 1.4f
            )
        )
        // CycleInterpolator(0.5) follows sin(π·t), which rises to 1 at mid-run and falls back to
        // 0. Scale therefore goes 1 → 1.4 → 1 over 250 ms and ends at its original size.
        interpolator = CycleInterpolator(0.5f)
        duration = 250
    }
    animatorSet.start()
}

fun SwitchCompat.tint(thumbColor: Int, alpha: Boolean) {
    // Launching on the Main dispatcher runs the tinting in a later main-thread pass, after the
    // current work has finished.
    GlobalScope.launch(Dispatchers.Main) {
        delay(0)
        // Alpha 77 is about 30% opacity. A thumbColor of 0xFF3366FF gives 0x4D3366FF. Despite the
        // name, this colour is used for the checked track.
        val trackUnCheckedColor = Color.argb(
            77,
            Color.red(thumbColor),
            Color.green(thumbColor),
            Color.blue(thumbColor)
        )
        val thumbUnCheckedColor = Color.argb(
            95,
            Color.red(thumbColor),
            Color.green(thumbColor),
            Color.blue(thumbColor)
        )
        // ColorStateList uses the first matching state set. Checked gets the coloured thumb, which
        // is the 95-alpha variant when alpha is true. The empty set that follows catches every
        // other state and gives white.
        if (alpha) {
            DrawableCompat.setTintList(
                thumbDrawable, ColorStateList(
                    arrayOf(
                        intArrayOf(
                            android.R.attr.state_checked
                        ),
                        intArrayOf()
                    ),
                    intArrayOf(
                        thumbUnCheckedColor,
                        color(R.color.color_FFFFFF)
                    )
                )
            )
        } else {
            DrawableCompat.setTintList(
                thumbDrawable, ColorStateList(
                    arrayOf(
                        intArrayOf(
                            android.R.attr.state_checked
                        ),
                        intArrayOf()
                    ),
                    intArrayOf(
                        thumbColor,
                        color(R.color.color_FFFFFF)
                    )
                )
            )
        }
        DrawableCompat.setTintList(
            trackDrawable, ColorStateList(
                arrayOf(
                    intArrayOf(
                        android.R.attr.state_checked
                    ),
                    intArrayOf()
                ),
                intArrayOf(
                    trackUnCheckedColor,
                    color(R.color.color_4D000000)
                )
            )
        )
    }
}

/**
 * The getter is true only for VISIBLE. Setting false goes through isVisibility, so the view
 * becomes GONE, but only if it was VISIBLE.
 */
var View.visible: Boolean
    get() = visibility == View.VISIBLE
    set(value) = isVisibility(value)

fun View.visible(visible: Boolean) {
    isVisibility(visible)
}

/**
 * setGone(true) hides with GONE, and setGone(false) shows the view.
 */
fun View.setGone(gone: Boolean) {
    isVisibility(!gone)
}

fun View.setViewEnabled(enabled: Boolean) {
    isEnabled = enabled
}

fun View.setSelectState(selected: Boolean) {
    isSelected = selected
}

/**
 * Gives the view the theme's touch ripple as background, or no background.
 */
fun View.setRippleEnabled(enabled: Boolean) {
    if (enabled) {
        val value = TypedValue()
        // The theme attribute is resolved with references followed, so value.resourceId points at
        // the ripple drawable itself.
        context.theme.resolveAttribute(android.R.attr.selectableItemBackground, value, true)
        setBackgroundResource(value.resourceId)
    } else {
        // Clearing the background drops any shape set earlier by shapeBg or setGradientBg as well.
        background = null
    }
}

fun TextView.setIndexText(index: Int) {
    text = index.toString()
}

/**
 * Tints a mutated copy of [drawable] and hands it to [block].
 */
fun setDrawableTint(drawable: Drawable, color: Int, block: (Drawable) -> Unit) {
    // mutate() gives the drawable its own state. The tint then stays off other drawables loaded
    // from the same resource.
    val tinted = DrawableCompat.wrap(drawable.mutate())
    DrawableCompat.setTint(tinted, color)
    block(tinted)
}

/**
 * Puts a view back after an animation moved, scaled or faded it.
 */
fun View.resetView() {
    // clearAnimation only stops a view Animation. Property changes made by animators, like those
    // in liveAnimation and duiAnimation, are undone by the explicit resets that follow.
    clearAnimation()
    translationX = 0f
    translationY = 0f
    scaleX = 1f
    scaleY = 1f
    alpha = 1f
}

fun TextView.formatNumber(count: String) {
    // Text that does not parse counts as 0. A null result from formatBadgeCount becomes "", which
    // makes setBadge hide the view.
    setBadge(formatBadgeCount(count.toIntOrNull() ?: 0) ?: "")
}

