/*
 * Draws a check-in button whose look depends on a check state and a placement, coloured from the
 * theme of a cached coterie space. The constructor inflates a fixed layout into this FrameLayout,
 * and bindCheckState then shows, hides, tints, sizes and pads the children it looks up through
 * findCachedView, which keeps found views in viewCache. lastCheckType carries state between calls,
 * so a repeated bind with the same type is skipped unless forced or NOT_IN_CHECK_TIME. Whenever a
 * SpaceActivity is passed, the no-check-time row also gets a listener that opens
 * PunchSettingActivity. The two nested enums name the check states and the placements.
 */
package com.renrorel.german.widget.punch

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.annotation.Keep
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.dimen as getDimenPixelSize
import com.renrorel.german.extension.shapeDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.setDrawableTint
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity

/**
 * Children come from R.layout.widget_view_punch_check, inflated in init, so the view is ready to
 * bind once it has been constructed.
 */
class PunchCheckView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Keys are view ids from R.id; values are the views found under this layout.
     */
    private var viewCache: HashMap<Int, View?>? = null

    /**
     * Type applied by the last bind that ran to its end; it is set only at the end of the
     * rebinding branch, so a bind that returns early leaves the previous value.
     */
    private var lastCheckType: CheckType? = null

    /**
     * These sizes are computed once per view at construction by dp2px on MyApp.instance, then
     * reused as padding in bindCheckState.
     */
    private val verticalPadding = MyApp.instance.dp2px(3f)

    private val smallSpacing = MyApp.instance.dp2px(4f)

    private val featureStartPadding = MyApp.instance.dp2px(8f)

    private val dp9Size = MyApp.instance.dp2px(9f)

    private val dp10Size = MyApp.instance.dp2px(10f)

    private val endPadding = MyApp.instance.dp2px(11f)

    private val dp12Size = MyApp.instance.dp2px(12f)

    private val subjectStartPadding = MyApp.instance.dp2px(19f)

    private val detailPadding = MyApp.instance.dp2px(20f)

    private val subjectEndPadding = MyApp.instance.dp2px(22f)

    private val dp25Size = MyApp.instance.dp2px(25f)

    private val dp28Size = MyApp.instance.dp2px(28f)

    private val dp48Size = MyApp.instance.dp2px(48f)

    /**
     * One drawable per view, shared by the SINGLE_NOT_CHECK, SINGLE_CHECKED and PUNCH_FILL
     * branches, each of which tints it with its own colour before setting it on checkIcon.
     */
    private val checkDrawable = MyApp.instance.getSvgDrawable(R.drawable.svg_punch_check)

    init {
        // Inflation must happen here, before any bindCheckState call, or findCachedView would find
        // no children.
        initView()
    }

    private fun initView() {
        // Inflates into this FrameLayout, so every R.id lookup searches this layout's children.
        LayoutInflater.from(context).inflate(R.layout.widget_view_punch_check, this)
    }

    /**
     * On click, starts PunchSettingActivity with the stored identifier and activity; the view's
     * context is cast to Activity, so the cast throws if the view was created with a non-Activity
     * context.
     */
    private class SettingClickListener(val activity: SpaceActivity, val punchView: PunchCheckView, val identifier: String) : View.OnClickListener {
        override fun onClick(view: View?) {
            PunchSettingActivity.start(punchView.context as Activity, identifier, activity)
        }

    }

    /**
     * Styles the children for one checkType and checkPosition. It reads the coterie for identifier
     * from SingleCoterieCache, derives the colours, and then either skips the styling or runs one
     * branch of the outer when, followed by one branch of an inner when on checkPosition.
     * punchTime is read only for NOT_IN_CHECK_TIME and fillText only for PUNCH_FILL. The click
     * listener step at the end runs even when the styling is skipped.
     */
    fun bindCheckState(
        identifier: String,
        activity: SpaceActivity?,
        checkType: CheckType,
        checkPosition: CheckPosition,
        punchTime: String? = null,
        fillText: String? = null,
        force: Boolean = false
    ) {
        // When the identifier has no cached entry or the space has no theme, themeColor falls back
        // to R.color.color_FFFFFF and both punchColor and themeColors are null.
        val coterieResponse = SingleCoterieCache.getCoterie(identifier)
        val theme = coterieResponse?.space?.theme_color
        val themeColor = theme?.color() ?: color(R.color.color_FFFFFF)
        val punchColor = theme?.punchColor()
        val themeColors = theme?.covert()
        // The same state is not rebound unless it is NOT_IN_CHECK_TIME or a refresh is forced
        if (lastCheckType == checkType && checkType != CheckType.NOT_IN_CHECK_TIME && !force) {
        } else {
            // Only checkType, not checkPosition, decides the skip. Two calls with SINGLE_CHECKED
            // and force false therefore restyle nothing the second time, even if the position
            // changed. NOT_IN_CHECK_TIME always rebinds so that a new punchTime is shown.
            when (checkType) {
                // Not yet checked in: the time row is hidden, the text and check mark are shown,
                // and the check mark is tinted with the theme colour.
                CheckType.SINGLE_NOT_CHECK -> {
                    (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setVisible(false)
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setVisible(true)
                    (findCachedView(ViewIds.checkLayout) as FrameLayout).setVisible(true)
                    (findCachedView(ViewIds.checkBg) as AppCompatImageView).setBackgroundResource(R.drawable.punch_check_default)
                    // The tinted drawable arrives in the callback and becomes checkIcon's
                    // background.
                    setDrawableTint(checkDrawable, themeColor) {
                        (findCachedView(ViewIds.checkIcon) as AppCompatImageView).background = it
                    }
                    // Each placement sets its own text size, label, padding and background; HIDE
                    // sets none of them, so earlier styling stays.
                    when (checkPosition) {
                        CheckPosition.FEED -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextColor(themeColor)
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                            (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(featureStartPadding, verticalPadding, endPadding, verticalPadding)
                            // A theme punchColor gives a drawable from createGradientDrawable with
                            // a 6 dp float; without one, the static card background resource is
                            // used.
                            if (punchColor != null) {
                                (findCachedView(ViewIds.container) as LinearLayout).background =
                                    context.createGradientDrawable(dp2pxFloat(context, 6f), punchColor)
                            } else {
                                (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_card_bg2)
                            }
                        }
                        // Same steps as FEED but with the punch_go label, 14 sp text, the wider
                        // subject padding and a 17 dp value for the drawable.
                        CheckPosition.FEED_WITH_SUBJECT -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextColor(themeColor)
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch_go)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            if (punchColor != null) {
                                (findCachedView(ViewIds.container) as LinearLayout).background =
                                    context.createGradientDrawable(dp2pxFloat(context, 17f), punchColor)
                            } else {
                                (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                            }
                        }
                        // Uses the theme's colour list as a left-to-right gradient. If themeColors
                        // is null, bindCheckState returns here, so lastCheckType keeps its old
                        // value and the listener step at the end is not reached.
                        CheckPosition.PUNCH_FILL -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextColor(color(R.color.color_FFFFFF))
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch_go)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(R.id.container) as LinearLayout).background = context.createGradientDrawable(dp2pxFloat(context, 16f),
                                themeColors ?: return, GradientDrawable.Orientation.LEFT_RIGHT)
                        }
                        // Changes the check mark margin and size and the container height. No
                        // other branch resets these values, so after a DETAIL bind they stay on
                        // this view when it is later bound with another position.
                        CheckPosition.DETAIL -> {
                            ((findCachedView(ViewIds.checkLayout) as FrameLayout).layoutParams as? ViewGroup.MarginLayoutParams)?.marginEnd = dp2px(5f)
                            (findCachedView(ViewIds.checkBg) as AppCompatImageView).layoutParams.apply {
                                // Both sides are set to 16 dp, and the top margin is cleared when
                                // the params carry margins.
                                this.width = dp2px(16f)
                                this.height = dp2px(16f)
                                (this as? ViewGroup.MarginLayoutParams)?.topMargin = 0
                            }
                            (findCachedView(ViewIds.container) as LinearLayout).layoutParams.height = dp2px(38f)
                            (findCachedView(ViewIds.checkBg) as AppCompatImageView).setBackgroundResource(R.drawable.ic_punch_new_default)
                            (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch_go)
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextColor(color(R.color.color_FFFFFF))
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(detailPadding, 0, detailPadding, 0)
                            (findCachedView(R.id.container) as LinearLayout).background = context.createGradientDrawable(dp2pxFloat(context, 19f),
                                themeColors ?: return, GradientDrawable.Orientation.LEFT_RIGHT)
                        }
                        // Leaves everything as it is, including the visibility set above.
                        CheckPosition.HIDE -> {
                        }
                    }

                }
                // Already checked in: the check mark is tinted with the fixed colour
                // R.color.color_D5D5D5 instead of the theme colour, and the label and content-text
                // colour are set before the placement step.
                CheckType.SINGLE_CHECKED -> {
                    (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setVisible(false)
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setVisible(true)
                    (findCachedView(ViewIds.checkLayout) as FrameLayout).setVisible(true)
                    (findCachedView(ViewIds.checkBg) as AppCompatImageView).setBackgroundResource(R.drawable.punch_check_ed)
                    setDrawableTint(checkDrawable, color(R.color.color_D5D5D5)) {
                        (findCachedView(ViewIds.checkIcon) as AppCompatImageView).background = it
                    }
                    (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punched)
                    (findCachedView(R.id.punchText) as AppCompatTextView).setTextColor(MyApp.instance.color(R.color.colorContentText))
                    // Placements only change size, padding and background here; the colours set
                    // above stay the same in every case.
                    when (checkPosition) {
                        CheckPosition.FEED -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(featureStartPadding, verticalPadding, endPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg2)
                        }
                        // Both placements share one style, unlike SINGLE_NOT_CHECK, where they
                        // differ.
                        CheckPosition.FEED_WITH_SUBJECT, CheckPosition.PUNCH_FILL -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        // No padding is set here, so the container keeps whatever padding the last
                        // bind gave it.
                        CheckPosition.DETAIL -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        CheckPosition.HIDE -> {
                        }
                    }

                }
                // Multiple check-ins load a fresh svg_mult_check drawable on each bind and set it
                // without tint, unlike the shared checkDrawable.
                CheckType.MULTIPLE_CHECK -> {
                    (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setVisible(false)
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setVisible(true)
                    (findCachedView(ViewIds.checkLayout) as FrameLayout).setVisible(true)
                    (findCachedView(ViewIds.checkBg) as AppCompatImageView).setBackgroundResource(R.drawable.punch_check_default)
                    (findCachedView(R.id.checkIcon) as AppCompatImageView).background = MyApp.instance.getSvgDrawable(R.drawable.svg_mult_check)
                    (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch)
                    (findCachedView(R.id.punchText) as AppCompatTextView).setTextColor(MyApp.instance.color(R.color.colorContentText))
                    // Each placement except HIDE sets the same subject padding, and none of them
                    // changes the text size.
                    when (checkPosition) {
                        CheckPosition.FEED -> {
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg2)
                        }
                        // Replaces the punch label set above with punch_go; the colour is set
                        // again to the same value.
                        CheckPosition.FEED_WITH_SUBJECT -> {
                            (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch_go)
                            (findCachedView(R.id.punchText) as AppCompatTextView).setTextColor(MyApp.instance.color(R.color.colorContentText))
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        CheckPosition.PUNCH_FILL -> {
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        CheckPosition.DETAIL -> {
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        CheckPosition.HIDE -> {
                        }
                    }
                }
                // Outside check-in time: the label and check mark are hidden, and the time row is
                // shown only when punchTime is non-null. A null punchTime hides the whole row, so
                // only the container background is left.
                CheckType.NOT_IN_CHECK_TIME -> {
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setVisible(false)
                    (findCachedView(ViewIds.checkLayout) as FrameLayout).setVisible(false)
                    if (punchTime != null) {
                        (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setVisible(true)
                        (findCachedView(ViewIds.punchTime) as AppCompatTextView).text = punchTime
                    } else {
                        (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setVisible(false)
                    }
                    // The text size is still set here on the hidden label, so it is already in
                    // place when a later bind shows the label again.
                    when (checkPosition) {
                        CheckPosition.FEED -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15f)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(featureStartPadding, verticalPadding, endPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg2)
                        }
                        CheckPosition.FEED_WITH_SUBJECT, CheckPosition.PUNCH_FILL -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                            (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                                subjectStartPadding, verticalPadding, subjectEndPadding, verticalPadding)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        // As in the other DETAIL cases without a layout change, the padding is
                        // left from the previous bind.
                        CheckPosition.DETAIL -> {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f)
                            (findCachedView(ViewIds.container) as LinearLayout).background = context.shapeDrawable(R.drawable.widget_view_coterie_button_bg)
                        }
                        CheckPosition.HIDE -> {
                        }
                    }
                }
                // The PUNCH_FILL type never reads checkPosition; it styles the container the same
                // way for every placement.
                CheckType.PUNCH_FILL -> {
                    (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setVisible(false)
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setVisible(true)
                    (findCachedView(ViewIds.checkLayout) as FrameLayout).setVisible(true)
                    (findCachedView(ViewIds.checkBg) as AppCompatImageView).setBackgroundResource(R.drawable.ic_punch_check_bg)
                    setDrawableTint(checkDrawable, themeColor) {
                        (findCachedView(ViewIds.checkIcon) as AppCompatImageView).background = it
                    }
                    (findCachedView(R.id.punchText) as AppCompatTextView).text = MyApp.instance.string(R.string.punch_note_fill)
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextColor(color(R.color.color_FFFFFF))
                    (findCachedView(ViewIds.punchText) as AppCompatTextView).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
                    // Blank text counts as absent; for example, a fillText of spaces takes the
                    // else branch and hides fill_punch_text.
                    if (!fillText.isNullOrBlank()) {
                            (findCachedView(ViewIds.punchText) as AppCompatTextView).alpha = 0.9f
                            (findCachedView(ViewIds.fill_punch_text) as AppCompatTextView).alpha = 0.9f
                            (findCachedView(ViewIds.fill_punch_text) as AppCompatTextView).visibility = View.VISIBLE
                            (findCachedView(ViewIds.fill_punch_text) as AppCompatTextView).text = fillText
                            (findCachedView(ViewIds.fill_punch_text) as AppCompatTextView).setTextColor(color(R.color.color_FFFFFF))
                            (findCachedView(R.id.container) as LinearLayout).minimumWidth = context.getDimenPixelSize(R.dimen.dimen_186)
                            (findCachedView(R.id.container) as LinearLayout).background = context.createGradientDrawable(dp2pxFloat(context, 24f),
                                themeColors ?: return, GradientDrawable.Orientation.LEFT_RIGHT)
                    }
                    else{
                        (findCachedView(ViewIds.fill_punch_text) as AppCompatTextView).visibility = View.GONE
                        (findCachedView(ViewIds.container) as LinearLayout).setPadding(
                            subjectEndPadding, verticalPadding, subjectEndPadding, verticalPadding)
                        (findCachedView(R.id.container) as LinearLayout).background = context.createGradientDrawable(dp2pxFloat(context, 16f),
                            themeColors ?: return, GradientDrawable.Orientation.LEFT_RIGHT)
                    }

                }
            }
            // Reached only when no branch returned early, so the next call compares against this
            // type.
            lastCheckType = checkType
        }
        // The listener is replaced on each call with a non-null activity. A null activity leaves
        // any listener from an earlier call in place.
        activity?.let {
            (findCachedView(ViewIds.noCheckTimeLayout) as LinearLayout).setOnClickListener(SettingClickListener(it, this, identifier))
        }
    }

    // Looks a child view up once and keeps the result, a missing view included
    fun findCachedView(i: Int): View? {
        // The map is created lazily on the first lookup and lives as long as the view.
        if (viewCache == null) {
            viewCache = HashMap()
        }
        // A stored null is treated like a missing entry, so an id with no matching child is looked
        // up again on every call.
        return viewCache!![i] ?: findViewById<View>(i).also {
            viewCache!![i] = it
        }
    }

    @Keep
    enum class CheckType {
        /**
         * 需要签到 单次
         */
        SINGLE_NOT_CHECK,

        /**
         * 已签到
         */
        SINGLE_CHECKED,

        /***
         * 多次签到
         */
        MULTIPLE_CHECK,

        /**
         * 不在签到时间
         */
        NOT_IN_CHECK_TIME,

       /**备注签到
        *
        */
        PUNCH_FILL
    }

    /**
     * Placements that select the inner when branch for every check type except PUNCH_FILL. HIDE
     * changes nothing in any branch, and this PUNCH_FILL is a placement, separate from the
     * CheckType of the same name.
     */
    @Keep
    enum class CheckPosition {
        /**
         * 时间列表（动态列表）
         */
        FEED,

        /**
         * 时间列表（附带关联主题的动态列表）
         */
        FEED_WITH_SUBJECT,

        /**
         * 详情
         */
        DETAIL,

        /***
         * 不展示签到按钮
         */
        HIDE,

        /**
         * 有备注式的签到
         */
        PUNCH_FILL
    }
}
