/*
 * Swaps between two stacked labels inflated from a layout, likeDefault for the not-liked state and
 * likeCount for the liked state. animateLike slides and fades likeDefault up and out while
 * likeCount slides up and fades in from below, and animateUnlike runs the reverse. showLike
 * applies either state at once by passing a duration of 0, which switches visibility directly
 * instead of animating. liked records the last state applied, and every child lookup goes through
 * findCachedView, which remembers each view after the first findViewById.
 */
package com.renrorel.german.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.TranslateAnimation
import android.widget.FrameLayout

import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.visible

class ScrollText : FrameLayout {

    /**
     * Stays null until animateLike, animateUnlike or showLike has run once.
     */
    var liked: Boolean? = null
        private set

    constructor(context: Context?) : super(context) {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_view_scroll_text, this, true)
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        LayoutInflater.from(getContext()).inflate(R.layout.widget_view_scroll_text, this, true)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        setMeasuredDimension(measuredWidth, measuredHeight)
    }

    /**
     * Both labels get the same size, since either one can be the visible one.
     */
    fun setTextSize(size: Float) {
        (findCachedView(R.id.likeCount) as AppCompatTextView).textSize = size
        (findCachedView(R.id.likeDefault) as AppCompatTextView).textSize = size
    }

    fun showLike(like: String, likeColor: Int, toLike: Boolean) {
        if (toLike) {
            animateLike(like, likeColor, duration = 0)
        } else {
            animateUnlike(like, likeColor, duration = 0)
        }
    }

    /**
     * The count's text and color are set before any animation, so it already shows the new value
     * when it slides in. With a duration of 0, only the two visibility flags are switched through
     * the visible extension.
     */
    fun animateLike(like: String, likeColor: Int, duration: Long = 300) {
        (findCachedView(R.id.likeCount) as AppCompatTextView).setTextColor(likeColor)
        (findCachedView(R.id.likeCount) as AppCompatTextView).text = like
        if (duration != 0L) {
            // The heights are read at call time, so a view that is not yet laid out has height 0
            // and the change becomes a pure fade. For example, at a height of 40 px likeDefault
            // moves from 0 to -40 while likeCount moves from 40 to 0.
            val defaultTranslate = TranslateAnimation(0f, 0f, 0f, -(findCachedView(R.id.likeDefault) as AppCompatTextView).height.toFloat())
            val defaultAlpha = AlphaAnimation(1f, 0f)
            val hideLike = AnimationSet(false)
            hideLike.addAnimation(defaultAlpha)
            hideLike.addAnimation(defaultTranslate)
            // likeCount is made visible as soon as the animation starts so it can slide in.
            // likeDefault becomes INVISIBLE only at the end, which keeps its space in the layout.
            hideLike.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    (findCachedView(R.id.likeDefault) as AppCompatTextView).visibility = View.INVISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                    (findCachedView(R.id.likeCount) as AppCompatTextView).visibility = View.VISIBLE
                }
            })
            hideLike.duration = duration
            val likeTranslate = TranslateAnimation(0f, 0f,
                    (findCachedView(R.id.likeCount) as AppCompatTextView).height.toFloat(), 0f)
            val likeCountAlpha = AlphaAnimation(0f, 1f)
            val showLike = AnimationSet(false)
            showLike.addAnimation(likeTranslate)
            showLike.addAnimation(likeCountAlpha)
            showLike.setDuration(duration)
            (findCachedView(R.id.likeDefault) as AppCompatTextView).startAnimation(hideLike)
            (findCachedView(R.id.likeCount) as AppCompatTextView).startAnimation(showLike)
        } else {
            (findCachedView(R.id.likeCount) as AppCompatTextView).visible = true
            (findCachedView(R.id.likeDefault) as AppCompatTextView).visible = false
        }
        this.liked = true
    }

    /**
     * Mirror of animateLike: the default label gets the new text and color and returns, while the
     * count label leaves downward.
     */
    fun animateUnlike(unlike: String, unlikeColor: Int, duration: Long = 300) {
        (findCachedView(R.id.likeDefault) as AppCompatTextView).setTextColor(unlikeColor)
        (findCachedView(R.id.likeDefault) as AppCompatTextView).text = unlike
        if (duration != 0L) {
            // likeDefault slides down from one height above to its place, and likeCount moves from
            // its place to one height below while fading out.
            val defaultTranslate = TranslateAnimation(0f, 0f, -(findCachedView(R.id.likeDefault) as AppCompatTextView).height.toFloat(), 0f)
            val defaultAlpha = AlphaAnimation(0f, 1f)
            val showLike = AnimationSet(false)
            showLike.addAnimation(defaultAlpha)
            showLike.addAnimation(defaultTranslate)
            showLike.setDuration(duration)
            val likeTranslate = TranslateAnimation(0f, 0f, 0f, (findCachedView(R.id.likeCount) as AppCompatTextView).height.toFloat())
            val likeCountAlpha = AlphaAnimation(1f, 0f)
            val hideLike = AnimationSet(false)
            hideLike.addAnimation(likeTranslate)
            hideLike.addAnimation(likeCountAlpha)
            hideLike.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(animation: Animation) {}

                override fun onAnimationEnd(animation: Animation) {
                    (findCachedView(R.id.likeCount) as AppCompatTextView).visibility = View.INVISIBLE
                }

                override fun onAnimationStart(animation: Animation) {
                    (findCachedView(R.id.likeDefault) as AppCompatTextView).visibility = View.VISIBLE
                }
            })
            hideLike.duration = duration
            (findCachedView(R.id.likeDefault) as AppCompatTextView).startAnimation(showLike)
            (findCachedView(R.id.likeCount) as AppCompatTextView).startAnimation(hideLike)
        } else {
            (findCachedView(R.id.likeDefault) as AppCompatTextView).visible = true
            (findCachedView(R.id.likeCount) as AppCompatTextView).visible = false
        }
        this.liked = false
    }
    /**
     * Created lazily on the first lookup and keyed by view id.
     */
    private var viewCache: HashMap<Int, View?>? = null

    fun findCachedView(id: Int): View? {
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null reads the same as a miss, so an id that was not found is looked up again
        // on each call.
        var view = viewCache!![id]
        if (view == null) {
            view = findViewById(id)
            viewCache!![id] = view
        }
        return view
    }
}
