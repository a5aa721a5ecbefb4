/*
 * Lets the user pick between two membership fee validity modes for a coterie, "period" and
 * "deadline", and shows the matching date range. On create it looks up the coterie in
 * SingleCoterieCache by the identifier from the intent extra. It tints a shared highlight drawable
 * with the space's theme colour. It then marks the current choice from the space's fee mode when
 * the space is paid, or otherwise from a locally stored preference. Each click moves the
 * highlight, stores the choice under the fee type key and posts a TypeEvent on the default
 * EventBus so other screens can follow the new mode.
 */
package com.renrorel.german.ui.home.coterie.setting

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.KindMode
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.AppConfig.CoterieUtils
import com.renrorel.german.utils.KeyConstants.KeyHolder as ExtraKeys
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.putString
import kotlinx.android.synthetic.main.activity_cost_duration.*
import org.greenrobot.eventbus.EventBus

class CostDurationActivity : AppBaseActivity() {

    /**
     * Falls back to an empty string when the intent carries no identifier extra.
     */
    private lateinit var identifier: String
    /**
     * Holds the mode last applied, starting as "period"; it is set from the paid space's fee mode
     * or by either click.
     */
    private var feeType = "period"
    /**
     * True only when a paid space's fee mode is something other than "period". It decides whether
     * switching to fixed time shows changeToFixTimeWarning.
     */
    private var deadlineSelected = false
    /**
     * A single drawable instance serves as the highlight for both buttons. Tinting it once in init
     * means every later assignment shows the themed colour.
     */
    private val selectedBackground =
        MyApp.instance.getMipmapDrawable(R.drawable.default_create_info_selected_button)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cost_duration)
        init()
    }

    @SuppressLint("SetTextI18n")
    private fun init() {
        setupToolbar()

        identifier = intent?.getStringExtra(ExtraKeys.keyIdentifier()) ?: ""

        val space = SingleCoterieCache.instance.getCoterie(identifier)?.space

        // SRC_IN keeps the drawable's shape but paints it entirely in the theme colour.
        space?.theme_color?.let {
            selectedBackground?.setColorFilter(it.color(), PorterDuff.Mode.SRC_IN)
        }

        // Fixed time is highlighted by default; the branches below may move the highlight or clear
        // it.
        svg_cost_fix_time.background = selectedBackground

        val isPay = space?.kind == KindMode.pay.name

        val mode = space?.membership_fee?.mode
        // The space's own fee mode is followed only for paid spaces. Free spaces or a missing mode
        // fall back to the stored preference.
        if (mode != null && isPay) {
            feeType = mode
            when (feeType) {

                "period" -> {

                    // In "period" mode the deadline option is disabled and its texts are dimmed,
                    // so the user cannot switch away from the fixed period.
                    relative_fix_date.isEnabled = false
                    fix_data_txt.setTextColor(color(this, R.color.color_664A4A4A))
                    fixDateDuration.setTextColor(color(this, R.color.color_66F9AA00))
                    fix_data_txt2.setTextColor(color(this, R.color.color_669B9B9B))
                    svg_cost_fix_time.background = selectedBackground
                    svg_cost_fix_date.setBackgroundResource(R.drawable.default_create_info_select_button)
                    info_check1.visibility = View.VISIBLE
                    info_check2.visibility = View.INVISIBLE
                }

                else -> {
                    // Any mode other than "period" is shown as deadline.
                    svg_cost_fix_date.background = selectedBackground
                    svg_cost_fix_time.setBackgroundResource(R.drawable.default_create_info_select_button)
                    info_check2.visibility = View.VISIBLE
                    info_check1.visibility = View.INVISIBLE
                    deadlineSelected = true
                }
            }

        } else {
            // No fee mode to follow: show the choice stored locally, if any
            val saved = this.getString(CoterieUtils.keyFeeType(), "")
            // With nothing stored yet, neither option is highlighted or checked.
            if (saved == "") {
                svg_cost_fix_date.setBackgroundResource(R.drawable.default_create_info_select_button)
                svg_cost_fix_time.setBackgroundResource(R.drawable.default_create_info_select_button)
                info_check1.visibility = View.INVISIBLE
                info_check2.visibility = View.INVISIBLE
            } else if (saved == "period") {
                svg_cost_fix_time.background = selectedBackground
                svg_cost_fix_date.setBackgroundResource(R.drawable.default_create_info_select_button)
                info_check1.visibility = View.VISIBLE
                info_check2.visibility = View.INVISIBLE
            } else {
                // Any stored value other than "" or "period" is shown as deadline.
                svg_cost_fix_date.background = selectedBackground
                svg_cost_fix_time.setBackgroundResource(R.drawable.default_create_info_select_button)
                info_check2.visibility = View.VISIBLE
                info_check1.visibility = View.INVISIBLE
            }
        }

        val datePeriod = space?.membership_fee

        if (datePeriod != null && isPay) {

            // The stored range is used only when both timestamps are non-zero. If either is 0, for
            // example availableAt 0 with expireAt set, the one-year default range is shown
            // instead.
            if (datePeriod.expireAt != 0L && datePeriod.availableAt != 0L) {
                fixDateDuration.text = "${string(R.string.period_data)}${TimeFormatUtils.formatYmdDotShort(
                    datePeriod.availableAt
                )}-${TimeFormatUtils.formatYmdDotShort(datePeriod.expireAt)}"
            } else {
                fixDateDuration.text =
                    "${string(R.string.period_data)}${TimeFormatUtils.formatDateRangeOneYear()}"
            }
        } else {
            fixDateDuration.text = "${string(R.string.period_data)}${TimeFormatUtils.formatDateRangeOneYear()}"
        }

        relative_fix_time.setOnClickListener {
            svg_cost_fix_time.background = selectedBackground
            svg_cost_fix_date.setBackgroundResource(R.drawable.default_create_info_select_button)
            info_check1.visibility = View.VISIBLE
            info_check2.visibility = View.INVISIBLE
            // The warning appears only when the paid space's mode was deadline, not after a
            // deadline choice made in this screen.
            if (deadlineSelected) changeToFixTimeWarning.visibility = View.VISIBLE
            feeType = "period"
            EventBus.getDefault().post(
                TypeEvent("period")
            )

            // Stored so that a later visit without a paid fee mode restores this choice through
            // the fallback branch above.
            putString(this, CoterieUtils.keyFeeType(), "period")
        }
        relative_fix_date.setOnClickListener {
            svg_cost_fix_date.background = selectedBackground
            svg_cost_fix_time.setBackgroundResource(R.drawable.default_create_info_select_button)
            info_check2.visibility = View.VISIBLE
            info_check1.visibility = View.INVISIBLE
            // Choosing deadline always hides the fixed-time warning again.
            changeToFixTimeWarning.visibility = View.INVISIBLE
            feeType = "deadline"
            EventBus.getDefault().post(
                TypeEvent("deadline")
            )

            putString(this, CoterieUtils.keyFeeType(), "deadline")
        }
    }

    /**
     * The back arrow calls finish, so it also plays the reverse slide animation set there.
     */
    private fun setupToolbar() {
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)

        toolbar.setNavigationOnClickListener {
            finish()
        }

        midTitle.text = string(R.string.setting_validity)
    }


    companion object {
        /**
         * The identifier extra is what init uses to find the coterie in the cache.
         * overridePendingTransition must follow startActivity for the slide-in to apply.
         */
        fun start(activity: Activity, identifier: String) {

            activity.startActivity(
                Intent(
                    activity,
                    CostDurationActivity::class.java
                ).putExtra(ExtraKeys.keyIdentifier(), identifier)
            )

            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Overridden so every way of leaving the screen slides it out to the right, mirroring the
     * entry animation in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

}
