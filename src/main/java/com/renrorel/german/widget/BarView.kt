/*
 * Shows one vote option as a rounded row with a fill bar, the option name, a member count and a
 * percent label. bind must run first, because it stores the option that updateColors reads later
 * and it places the name either centred or at the start. After that, setPercent (through
 * updateResult) animates the bar fill and slides the centred name toward the start over one
 * second. setPercentAligned (through showResult) sets the fill width and the start alignment at
 * once instead. Both call updateColors, which picks colours by whether this option is the user's
 * choice and fills in the percent and count texts.
 */
package com.renrorel.german.widget

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.R.id.author
import com.renrorel.german.R.id.authorLine
import com.renrorel.german.R.id.authorPercent
import com.renrorel.german.R.id.bg
import com.renrorel.german.R.id.num
import com.renrorel.german.R.id.text
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisibleOrGone
import com.renrorel.german.model.VoteOption
import com.renrorel.german.utils.MoneyUtils
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag

/**
 * 描述：投票选项进度条
 */
class BarView : RelativeLayout {

    /**
     * Set only by bind; updateColors dereferences it with !!, so calling setPercent or
     * setPercentAligned before bind throws.
     */
    private var option: VoteOption? = null
    private val normalBackground: GradientDrawable

    private val selectedBackground: GradientDrawable

    /**
     * Inset of the name from the row's start edge, used both as a margin and to shorten the slide
     * distance in setPercent.
     */
    private val startMargin = dp2pxFloat(16f)

    /**
     * Fill colour of the bar when this option is the chosen one; it must be set before setPercent
     * or setPercentAligned to take effect.
     */
    var selectColor = color(R.color.colorVoteBarSelect)

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?)
            : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int)
            : super(context, attrs, defStyleAttr)

    init {
        normalBackground = context.createGradientDrawable(
                dp2pxFloat(16f),
                color(R.color.colorVoteBar)
        )

        selectedBackground = context.createGradientDrawable(
                dp2pxFloat(16f),
                color(R.color.colorVoteBar)
        )

        // The child views looked up below by id (bg, text, num, author, authorPercent, authorLine)
        // all come from this layout, so it must inflate before any method runs.
        inflate(context, R.layout.layout_bar_view, this)

        background = normalBackground
    }

    /**
     * Needs a laid-out view, because both animations scale by measuredWidth; at width 0 the bar
     * stays empty.
     */
    fun setPercent(progress: Float, isChoice: Boolean, isAuthor: Boolean) {
        "setPercent progress = $progress isChoice = $isChoice isAuthor = $isAuthor".logErrorDefaultTag()
        updateColors(isChoice, progress)

        val animator2 = createAnimator(progress)
        animator2.addUpdateListener {
            // The animator runs 0 to progress, so the fill grows to that fraction of this row's
            // measured width, e.g. 0.3 of 900px ends at 270px.
            val l = (it.animatedValue as Float) * measuredWidth
            findViewById<Bar>(bg).setProgress(l)
        }
        animator2.duration = 1000
        animator2.start()

        // Measures the name unconstrained to get its natural width before the slide distance is
        // worked out.
        findViewById<AppCompatTextView>(text).measure(0, 0)
        // Distance from a centred name to the start margin: with row 1000px, name 200px and a 48px
        // margin, (1000 − 200) / 2 − 48 = 352px, applied below as translationX going to −352.
        val layoutWidth = (measuredWidth.toFloat() - findViewById<AppCompatTextView>(text).measuredWidth) / 2 - startMargin

        val animator = createAnimator(layoutWidth)
        animator.addUpdateListener {
            val l = (it.animatedValue as Float)
            findViewById<AppCompatTextView>(text).translationX = -l
        }
        animator.duration = 1000
        // For the author the name stays where it is and only the bar animates.
        if (!isAuthor) {
            animator.start()
        }
    }

    fun setPercentAligned(progress: Float, isChoice: Boolean, isAuthor: Boolean) {
        updateColors(isChoice, progress)
        "setPercent2 progress = $progress this.measuredWidth = $measuredWidth isChoice = $isChoice".logErrorDefaultTag()
        // The fill width comes from the screen width minus 26dp on each side, not from this view's
        // measuredWidth, so it does not wait for layout.
        findViewById<Bar>(bg).setProgress(progress * (MyApp.instance.getScreenWidth() - dp2pxFloat(26f) * 2))
        (findViewById<AppCompatTextView>(text).layoutParams as LayoutParams).apply {
            addRule(ALIGN_PARENT_START)
            marginStart = startMargin.toInt()
        }
    }

    /**
     * Shared by both percent paths: caps the name at 40% of the screen and applies selected or
     * unselected colours to the background, bar and texts.
     */
    private fun updateColors(isChoice: Boolean, progress: Float) {
        findViewById<AppCompatTextView>(text).apply {
            maxWidth = (context.getScreenWidth() * .4f).toInt()
        }

        if (isChoice) {
            background = selectedBackground
            findViewById<Bar>(bg).setColor(this.selectColor)
        } else {
            background = normalBackground
            findViewById<Bar>(bg).setColor(color(R.color.colorVoteBarUnSelect))
        }

        // progress is a fraction, so 0.25 is passed on as "25.0" before MoneyUtils formats it into
        // the percent string.
        findViewById<AppCompatTextView>(authorPercent).text = String.format(string(R.string.percent_x), MoneyUtils.formatNumber((progress * 100).toString()))

        findViewById<AppCompatTextView>(num).setVisibleOrGone(true)

        if (isChoice) {
            findViewById<AppCompatTextView>(num).setTextColor(color(R.color.colorTitleTextLevel2))
            findViewById<AppCompatTextView>(text).setTextColor(color(R.color.colorTitleTextLevel2))
            findViewById<AppCompatTextView>(authorPercent).setTextColor(color(R.color.colorTitleTextLevel2))
            findViewById<View>(authorLine).setBackgroundColor(color(R.color.colorTitleTextLevel2))
        } else {
            findViewById<AppCompatTextView>(num).setTextColor(color(R.color.colorAssistText))
            findViewById<AppCompatTextView>(text).setTextColor(color(R.color.colorAssistText))
            findViewById<AppCompatTextView>(authorPercent).setTextColor(color(R.color.colorAssistText))
            findViewById<View>(authorLine).setBackgroundColor(color(R.color.colorAssistText))
        }

        // Rewrites the count from the stored option, which is why bind has to come first.
        findViewById<AppCompatTextView>(num).text = String.format(string(R.string.how_many_people), option!!.memberCount.toString())
    }

    /**
     * Resets the row to its unvoted look: plain bar colour, with the author block and count shown
     * only when isChoice is true.
     */
    fun bind(opt: VoteOption, isChoice: Boolean = false, percent: Float = 0f) {
        "opt = $opt percent = $percent".logErrorDefaultTag()
        option = opt
        findViewById<AppCompatTextView>(text).text = opt.name
        findViewById<AppCompatTextView>(num).text = String.format(string(R.string.how_many_people), opt.memberCount.toString())
        findViewById<LinearLayout>(author).setVisibleOrGone(isChoice)
        findViewById<AppCompatTextView>(authorPercent).text = String.format(string(R.string.percent_x), MoneyUtils.formatNumber((percent * 100).toString()))
        findViewById<Bar>(bg).setColor(color(R.color.colorVoteBar))
        findViewById<AppCompatTextView>(num).setVisibleOrGone(isChoice)
        // A chosen option is start-aligned at once; any other option is centred, and setPercent
        // later slides it to the start.
        if (isChoice) {
            findViewById<AppCompatTextView>(text).apply {
                maxWidth = (context.getScreenWidth() * .4f).toInt()
                (layoutParams as LayoutParams).apply {
                    addRule(ALIGN_PARENT_START)
                    marginStart = startMargin.toInt()
                }
            }
        } else {
            findViewById<AppCompatTextView>(text).apply {
                (layoutParams as LayoutParams).addRule(CENTER_IN_PARENT)
            }
        }
    }

    /**
     * Animates from 0 to the given end value; used for both the bar width and the slide distance.
     */
    private fun createAnimator(layoutWidth: Float): ValueAnimator {
        return ValueAnimator.ofFloat(0f, layoutWidth)
    }

    /** The result after a vote is cast or cancelled: the bar animates to [progress]. */
    fun updateResult(progress: Float, isChoice: Boolean, isAuthor: Boolean) = setPercent(progress, isChoice, isAuthor)

    /** The result when the vote is first shown: the bar is drawn at [progress] at once. */
    fun showResult(progress: Float, isChoice: Boolean, isAuthor: Boolean) = setPercentAligned(progress, isChoice, isAuthor)
}
