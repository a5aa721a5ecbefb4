/*
 * Shows a header background sized from the screen width. A colour layer and an image layer get the
 * same placeholder drawable, and the image layer then loads a remote picture with a cross-fade.
 * During pull-to-refresh the height grows and a mask fades in.
 */
package com.renrorel.german.widget.loading

import com.renrorel.german.R as ViewIds
import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.bumptech.glide.Glide
import com.renrorel.german.R
import com.renrorel.german.utils.screenWidth
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class AnnoyingBackground : FrameLayout {
    private var url = ""

    constructor(context: Context?) : super(context) {
        initView()
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        initView()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.widget_view_annoying_bg, this, true)
    }

    fun setBackgroundImage(imageUrl: String?, drawable: Drawable) {
        findViewById<AppCompatImageView>(ViewIds.id.bgColor).background = drawable
        findViewById<AppCompatImageView>(ViewIds.id.bg).background = drawable
        Glide.with(context)
            .load(imageUrl ?: "")
            .transition(
                DrawableTransitionOptions().crossFade()
            )
            .into(findViewById<AppCompatImageView>(ViewIds.id.bg))
    }

    fun getBg(): AppCompatImageView = findViewById(ViewIds.id.bg)

    fun getBgColor(): AppCompatImageView = findViewById(ViewIds.id.bgColor)

    /**
     * The height is half the screen width plus offset, and the mask alpha is 0.2 times fraction;
     * for example, width 1080, offset 60 and fraction 0.5 give 600 px and 0.1. layoutParams must
     * already exist, so the view must be in a parent.
     */
    fun applyRefreshOffset(offset: Int, fraction: Float) {
        val layoutParams = layoutParams
        layoutParams.height = screenWidth(context) / 2 + offset
        this.layoutParams = layoutParams
        findViewById<View>(ViewIds.id.refreshMask).alpha = 0.2f * fraction
    }
}
