/*
 * Paints a soft pill-shaped shadow behind the first child as this layout's background. Each draw
 * posts `getDrawable`, which builds the shadow once from the first child's size. The shadow is an
 * off-screen row of three gradient views: a left half-cap, a middle band and a right half-cap.
 * That row is rendered into a bitmap, cached in `shadowDrawable`, and reused on later calls.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.renrorel.german.R
import com.renrorel.german.extension.color

class UnReadShadow @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
    private var shadowDrawable: BitmapDrawable? = null
    private val shadowColor = color(R.color.color_24000000)
    override fun dispatchDraw(canvas: Canvas) {
        // Posted so it runs after the current pass, when the child has real width and height.
        post {
            getDrawable()
        }
        super.dispatchDraw(canvas)
    }

    private fun getDrawable() {
        if (childCount == 0) return
        // Once the bitmap background is set, every later call stops here. If the background was
        // replaced, the cached shadow is reapplied without rebuilding it.
        if (background is BitmapDrawable) {
            return
        } else if (shadowDrawable != null) {
            setBackgroundDrawable(shadowDrawable)
            return
        }
        val firstChildAt = getChildAt(0)
        val childWidth = firstChildAt.width
        val childHeight = firstChildAt.height
        // an empty child cannot back a bitmap
        if (childWidth < childHeight || childHeight == 0) return
        val rootView = LinearLayout(context).apply {
            layoutParams = ViewGroup.LayoutParams(childWidth, childHeight)
            orientation = LinearLayout.HORIZONTAL
        }
        View(context).apply {
            // Each cap is half the height wide. A 200×60 child gets caps of 30, a middle band of
            // 140, and a total of 200.
            layoutParams = ViewGroup.LayoutParams(childHeight / 2, childHeight)
            background = GradientDrawable().apply {
                gradientRadius = childHeight.toFloat() / 2
                colors = intArrayOf(shadowColor, Color.TRANSPARENT)
                gradientType = GradientDrawable.RADIAL_GRADIENT
                // The radial center sits on the cap's right edge with a radius of half the height,
                // so the shadow fades out toward the left, giving a rounded end.
                setGradientCenter(1f, 0.5f)
            }
            rootView.addView(this)
        }
        // A square child gets no middle band, since its two half-height caps already fill the
        // width.
        if (childWidth > childHeight) {
            View(context).apply {
                layoutParams = ViewGroup.LayoutParams(childWidth - childHeight, childHeight)
                background = GradientDrawable().apply {
                    // Fades from transparent at the top through the shadow color in the middle to
                    // transparent at the bottom.
                    colors = intArrayOf(Color.TRANSPARENT, shadowColor, Color.TRANSPARENT)
                    orientation = GradientDrawable.Orientation.TOP_BOTTOM
                    gradientType = GradientDrawable.LINEAR_GRADIENT
                }
                rootView.addView(this)
            }
        }
        View(context).apply {
            layoutParams = ViewGroup.LayoutParams(childHeight / 2, childHeight)
            background = GradientDrawable().apply {
                gradientRadius = childHeight.toFloat() / 2
                colors = intArrayOf(shadowColor, Color.TRANSPARENT)
                gradientType = GradientDrawable.RADIAL_GRADIENT
                setGradientCenter(0f, 0.5f)
            }
            rootView.addView(this)
        }

        rootView.apply {
            // `rootView` is never attached to a window, so it is measured and laid out by hand;
            // `draw` needs these bounds.
            measure(childWidth, childHeight)
            layout(0, 0, childWidth, childHeight)
        }

        // ARGB_4444 stores 16 bits per pixel, half of ARGB_8888.
        val bitmap = Bitmap.createBitmap(childWidth, childHeight, Bitmap.Config.ARGB_4444)
        Canvas(bitmap).let {
            rootView.draw(it)
        }
        // Cached so later posts reuse the bitmap instead of redrawing it.
        shadowDrawable = BitmapDrawable(bitmap)
        setBackgroundDrawable(shadowDrawable)
    }
}
