/*
 * Draws a horizontally scrollable level track: a rounded progress bar, one icon and experience
 * label per level rule, and a hint bubble above the bar's filled end. Every constructor calls
 * setupViews, which builds the inner FrameLayout, the styled bar and the hidden hint, and fixes
 * stepWidth. updateLevel then places the bar and the level row from a MyLevelResponse. It can be
 * called again, because it first removes the bar and the level row it added before. Level i sits i
 * steps to the right, so every gap between levels has the same width whatever its experience span.
 */
package com.renrorel.german.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ProgressBar

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.response.MyLevelResponse
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.utils.levelBigIconUrl
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.widget.glide.GlideLoader

class GradeView : HorizontalScrollView {

    constructor(context: Context) : super(context) {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        setupViews()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        isFillViewport = true
        isHorizontalScrollBarEnabled = false
        setupViews()
    }

    private lateinit var layout: FrameLayout

    private lateinit var levelLayout: FrameLayout

    private lateinit var progressBar: ProgressBar

    private lateinit var hint: View

    /**
     * Distance in pixels between neighbouring level marks, set once in setupViews so that five
     * steps span the screen width less 50dp.
     */
    private var stepWidth = 0f


    private fun setupViews() {
        layout = FrameLayout(context)
        stepWidth = (MyApp.instance.getScreenWidth() - context.dp2px(50f)) / 5f
        progressBar =
            ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal).apply {
                val greyColor = MyApp.instance.color(R.color.color_FFF2CE_20)
                val cornerRadios = context.dp2px(15f).toFloat()
                val bgShape =
                    GradientDrawable().apply { cornerRadius = cornerRadios; setColor(greyColor) }
                val orangeColor = MyApp.instance.color(R.color.color_F7BE43)
                val progressShape =
                    GradientDrawable().apply { cornerRadius = cornerRadios; setColor(orangeColor) }
                val d1: Drawable = ColorDrawable(Color.TRANSPARENT)
                // The bar's progress sets this layer's level, which clips it horizontally from the
                // start edge; the -1 height scale leaves its height unscaled.
                val d2 = ScaleDrawable(progressShape, Gravity.START, 1f, -1f)
                val layerDrawable = LayerDrawable(arrayOf(bgShape, d1, d2))
                // These ids tell ProgressBar which layer is background, secondary progress and
                // progress, so only the orange layer follows the progress value and the
                // transparent layer keeps secondary progress invisible.
                layerDrawable.setId(0, android.R.id.background)
                layerDrawable.setId(1, android.R.id.secondaryProgress)
                layerDrawable.setId(2, android.R.id.progress)
                progressDrawable = layerDrawable
            }

        // The hint is added first, so it is drawn beneath the bar and the level row, which
        // updateLevel adds after it.
        hint = LayoutInflater.from(context).inflate(R.layout.layout_grade_hint, null).apply {
            visibility = View.INVISIBLE
        }
        layout.addView(hint, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ))

        // Holds one view per level rule; it is attached to layout only in updateLevel.
        levelLayout = FrameLayout(context)

        addView(layout)
    }

    fun updateLevel(myLeavlResponse: MyLevelResponse) {
        // addView rejects a child that already has a parent, so both views are detached before
        // being re-added; removeView does nothing on the first call, when they are not yet
        // children.
        layout.removeView(progressBar)
        layout.removeView(levelLayout)

        // The bar spans one step fewer than there are rules, e.g. 4 rules give 3 steps.
        val lp = FrameLayout.LayoutParams(
            (stepWidth * (myLeavlResponse.level_rules.size - 1)).toInt(),
            context.dp2px(2f)
        )
        lp.leftMargin = context.dp2px(22f) + stepWidth.toInt()
        lp.topMargin = context.dp2px(32f)
        layout.addView(progressBar, lp)

        // The bar is empty with no rules or no level, full once level reaches the rule count, and
        // otherwise interpolated below.
        if (myLeavlResponse.level_rules.isNullOrEmpty() || myLeavlResponse.level < 1) {
            progressBar.max = 100
            progressBar.progress = 0
        } else if (myLeavlResponse.level >= myLeavlResponse.level_rules.size) {
            progressBar.max = 100
            progressBar.progress = 100
        } else {
            // If no rule matches the level, the last rule is used, and if none matches level + 1
            // the next level falls back to the current one.
            val currentLevel = myLeavlResponse.level_rules.firstOrNull { it.level == myLeavlResponse.level } ?: myLeavlResponse.level_rules.last()
            val nextLevel = myLeavlResponse.level_rules.firstOrNull { it.level == myLeavlResponse.level + 1 } ?: currentLevel
            val currentLevelLeftExp = currentLevel.suffer
            val nextLevelLeftExp = nextLevel.suffer
            // Example: suffer values 0, 100, 300, 600 with level 2 and 200 experience give (200 -
            // 100) / (300 - 100) = 0.5 of the way to level 3.
            val currentLevelInnerProgress = (myLeavlResponse.experiences - currentLevelLeftExp).toFloat() / (nextLevelLeftExp - currentLevelLeftExp)
            val stepCount = myLeavlResponse.level_rules.last().suffer.toInt()
            // Each level segment gets an equal share of the last suffer value: with the numbers
            // above, 600 / 3 = 200 per segment, so currentProgress = 200 * 0.5 + 200 * 1 = 300 of
            // 600, which is half the bar.
            val progress = stepCount.toFloat() / (myLeavlResponse.level_rules.size - 1)
            val currentProgress = progress * currentLevelInnerProgress + progress * (myLeavlResponse.level - 1)
            // Max and progress are both scaled by 100 so that the fraction survives the Int
            // conversion; here that gives 30000 of 60000.
            progressBar.max = stepCount * 100
            progressBar.progress = (currentProgress * 100).toInt()
            if (myLeavlResponse.level != myLeavlResponse.level_rules.last().level) {//最后一个等级 不显示hint
                //更新hint位置
                val lp = hint.layoutParams as FrameLayout.LayoutParams
                // The hint is placed at the filled end of the bar (progress/max of its width),
                // moved 4dp left and one step right.
                lp.leftMargin =
                    (progressBar.layoutParams.width.toFloat() * (progressBar.progress.toFloat() / progressBar.max)).toInt() - context.dp2px(
                        4f
                    ) + stepWidth.toInt()
                val hintTextView = hint.findViewById<AppCompatTextView>(R.id.gradeHint)
                // Shows the experience still needed for the next level; with the numbers above
                // that is 300 - 200 = 100.
                hintTextView.text =
                    String.format(
                        MyApp.instance.string(R.string.grade_hint),
                        myLeavlResponse.level_rules.first { it.level == myLeavlResponse.level + 1 }.suffer - myLeavlResponse.experiences
                    )
                hint.visibility = View.VISIBLE
            }
        }
        levelLayout.removeAllViews()
        for (levelRule in myLeavlResponse.level_rules) {
            // indexOf returns the position of the first element equal to levelRule.
            val index = myLeavlResponse.level_rules.indexOf(levelRule)
            val view =
                LayoutInflater.from(context).inflate(R.layout.layout_grades_and_exp, null)
            view.findViewById<AppCompatTextView>(R.id.gradeExpText).text =
                levelRule.suffer.toString()

            // The icon URL comes from the 1-based list position, not from levelRule.level.
            GlideLoader.with(MyApp.instance)
                .load(levelBigIconUrl(index + 1))
                .into(view.findViewById<AppCompatImageView>(R.id.levelIcon))

            // Levels above the user's current level are dimmed.
            if (myLeavlResponse.level < levelRule.level) {
                view.findViewById<AppCompatImageView>(R.id.levelIcon).alpha = 0.6f
                view.findViewById<AppCompatTextView>(R.id.gradeExpText).alpha = 0.7f
            } else {
                view.findViewById<AppCompatImageView>(R.id.levelIcon).alpha = 1f
                view.findViewById<AppCompatTextView>(R.id.gradeExpText).alpha = 1f
            }

            val levelLp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                if (index == 0) {
                    leftMargin = context.dp2px(10f) + stepWidth.toInt()
                } else {
                    // The view is measured so that a label wider than the 30dp icon slot can be
                    // centred on its mark.
                    view.measure(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT)
                    //当view的宽度大于 30dp 时，position = (view宽度 - 30dp) / 2
                    //否则 position = 0
                    val position =
                        if (view.measuredWidth > context.dp2px(30f))
                            ((view.measuredWidth - context.dp2px(30f))) / 2
                        else
                            0
                    // Example with a 60px step, density 1 and a 50px wide view at index 2:
                    // position = (50 - 30) / 2 = 10, so leftMargin = 120 - 10 + 10 + 60 = 180.
                    leftMargin = stepWidth.toInt() * index - position + context.dp2px(10f) + stepWidth.toInt()
                }
                gravity = Gravity.CENTER_VERTICAL
            }
            levelLayout.addView(view, levelLp)
        }

        val llp = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        llp.topMargin = context.dp2px(17f)

        layout.addView(levelLayout, llp)

        // Posting moves the scroll to a later main-thread message; it scrolls level - 1 steps,
        // e.g. two steps for level 3.
        Handler(Looper.getMainLooper()).post {
            scrollTo((stepWidth * (myLeavlResponse.level - 1)).toInt(), 0)
        }

    }

}
