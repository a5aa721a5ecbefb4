/*
 * Shows a like icon that switches between an unliked drawable and a tinted liked drawable, and can
 * play a Lottie animation over it. Each constructor inflates the same layout and moves the
 * animation to its first frame. The icon-size methods pick which drawables later calls use, and
 * updateLikeState sets the static icon. playLikeAnimation hides that icon while the animation
 * runs, then shows it again, liked and tinted, when the animation ends.
 */
package com.renrorel.german.widget.loading

import com.renrorel.german.R as ViewIds
import android.animation.Animator
import android.content.Context
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.SimpleColorFilter
import com.airbnb.lottie.model.KeyPath
import com.airbnb.lottie.value.LottieValueCallback
import com.renrorel.german.R
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.svgDrawable as getSvgDrawable

class LikeAnimView : FrameLayout {
    constructor(context: Context) : super(context) {
        // The layout is inflated without a parent, so layout_* attributes on its root are dropped
        // and this FrameLayout's default layout params apply when it is added.
        addView(LayoutInflater.from(context).inflate(R.layout.widget_view_like_anim, null))
        // Progress 0 holds the animation on its first frame until playLikeAnimation starts it.
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).progress = 0f
    }

    /**
     * Used for XML inflation; it does the same setup as the one-argument constructor.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        addView(LayoutInflater.from(context).inflate(R.layout.widget_view_like_anim, null))
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).progress = 0f
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        addView(LayoutInflater.from(context).inflate(R.layout.widget_view_like_anim, null))
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).progress = 0f
    }

    /**
     * Starts with the normal-size icons until useBigIcons or useSmallIcons replaces both
     * drawables.
     */
    private var likedDrawable: Drawable = context.getSvgDrawable(R.drawable.svg_liked)

    private var likeDrawable: Drawable = context.getSvgDrawable(R.drawable.svg_like)

    /**
     * Only the drawables change here; the background already shown stays until the next
     * updateLikeState call or animation end.
     */
    fun useBigIcons() {
        likedDrawable = context.getSvgDrawable(R.drawable.svg_liked_big)
        likeDrawable = context.getSvgDrawable(R.drawable.svg_like_big)
    }

    fun useSmallIcons() {
        likedDrawable = context.getSvgDrawable(R.drawable.svg_liked_small)
        likeDrawable = context.getSvgDrawable(R.drawable.svg_like_small)
        // Also sets the animation view to 14 by 23 dp and moves it down 2 dp, and moves the static
        // icon down 3 dp, each converted to pixels by dp2px and written into the existing layout
        // params.
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).layoutParams.width =
            context.dp2px(14f)
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).layoutParams.height =
            context.dp2px(23f)
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).translationY =
            context.dp2px(2f).toFloat()
        findViewById<AppCompatImageView>(ViewIds.id.likeImage).translationY =
            context.dp2px(3f).toFloat()
    }

    fun updateLikeState(liked: Boolean, color: Int) {
        // A color of -1 shows the unliked drawable even when liked is true, so no tint is applied
        // in that case.
        if (!liked || color == -1) {
            findViewById<AppCompatImageView>(ViewIds.id.likeImage).background = likeDrawable
        } else {
            // The filter is set on the shared drawable object itself, so the tint stays on it for
            // later uses, including the animation end.
            likedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
            findViewById<AppCompatImageView>(ViewIds.id.likeImage).background = likedDrawable
        }
    }

    /**
     * color tints every layer under the "liked" key path and the final liked icon. block runs from
     * update frames once the animated value reaches progress. For example, with progress 0.5 it
     * runs on every frame whose value is 0.5 or more, not just once.
     */
    fun playLikeAnimation(color: Int, progress: Float, block: () -> Unit) {
        val filter = SimpleColorFilter(color)
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).addValueCallback(
            KeyPath("liked", "**"),
            LottieProperty.COLOR_FILTER, LottieValueCallback(filter)
        )
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).addAnimatorListener(object :
            Animator.AnimatorListener {
            // While the animation plays, the static icon is hidden and the animation view turns
            // from its current Y angle back to 0 over 333 ms.
            override fun onAnimationStart(animation: Animator) {
                findViewById<AppCompatImageView>(ViewIds.id.likeImage).visibility = View.INVISIBLE
                findViewById<LottieAnimationView>(ViewIds.id.animation_view).animate().rotationY(0f)
                    .setDuration(333).start()
            }

            // The animation resets to frame 0 and flips to -180 degrees at once, so the next start
            // turns it back to 0. The static icon then returns showing the tinted liked drawable.
            override fun onAnimationEnd(animation: Animator) {
                findViewById<AppCompatImageView>(ViewIds.id.likeImage).visibility = View.VISIBLE
                findViewById<LottieAnimationView>(ViewIds.id.animation_view).progress = 0f
                findViewById<LottieAnimationView>(ViewIds.id.animation_view).animate()
                    .rotationY(-180f).setDuration(0).start()
                likedDrawable.setColorFilter(color, PorterDuff.Mode.SRC_IN)
                findViewById<AppCompatImageView>(ViewIds.id.likeImage).background = likedDrawable
            }

            override fun onAnimationCancel(animation: Animator) {}
            override fun onAnimationRepeat(animation: Animator) {}
        })
        // Earlier update listeners are cleared first, so only this call's block and progress
        // threshold stay active.
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).removeAllUpdateListeners()
        // runs block whenever the animated value has reached the given progress
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).addAnimatorUpdateListener {
            (it.animatedValue as? Float)?.let { value ->
                if (value >= progress) {
                    block()
                }
            }
        }
        findViewById<LottieAnimationView>(ViewIds.id.animation_view).playAnimation()
    }

}
