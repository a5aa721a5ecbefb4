/*
 * Edits whether missed punches may be replenished and, when allowed, caps how many times per week
 * or month. onCreate parses the current rule from the "desc" extra into the switch, the check
 * icons and two state strings: limitEnabled ("0"/"1") and limitValue ("-1", "Week:n" or
 * "Month:n"). The switch, the three option rows and the number picker all rewrite those strings
 * and then call requestApi. requestApi saves through PunchViewModel when a stored punch setting
 * exists and posts a PunchAllowTypeEvent either way. The cached coterie's theme color tints the
 * labels, the switch and the check icons.
 */
package com.renrorel.german.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.color as getResColor
import com.renrorel.german.extension.string as getResString
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.extractNumber
import com.renrorel.german.extension.tint as setSwitchColor
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchAllowTypeEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.getString as getPrefString
import com.renrorel.german.widget.builder.OptionsPickerBuilder
import com.renrorel.german.widget.pickerview.listener.ChoiceListener
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener
import com.renrorel.german.widget.pickerview.listener.OnOptionsSelectListener
import com.renrorel.german.widget.pickerview.view.OptionsPickerView
import kotlinx.android.synthetic.main.activity_replenish_punch.*
import org.greenrobot.eventbus.EventBus

class AllowReplenishPunchActivity : AppBaseActivity() {
    /**
     * Falls back to an empty string when the extra is absent; it keys both the coterie cache
     * lookup and the save call.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: ""
    }
    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }
    /**
     * Rebuilt on every week or month tap before show(); the picker's finish and cancel buttons
     * read this field when clicked, by which time it is assigned.
     */
    private lateinit var pvOptions: OptionsPickerView<Int>
    /**
     * "-1" means no cap; "Week:0" and "Month:0" are set while the picker is open and before a
     * number is confirmed.
     */
    private var limitValue = "-1"
    /**
     * Sent as the strings "0" (disabled) or "1" (enabled), not as a boolean.
     */
    private var limitEnabled = "0"
    /**
     * Chooses how onOptionsSelect encodes the picked number; it stays empty until the week or
     * month row is tapped.
     */
    private var unitType = ""
    /**
     * Filled in onCreate from preferences; while empty, requestApi skips the network call and only
     * posts the event.
     */
    private var punchSetting = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_replenish_punch)
        // Runs before desc is parsed, so the icons it hides can then be shown again for the stored
        // rule.
        onPageFinished()
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        coterie?.let {
            it.space?.theme_color?.let { color ->
                val int = color.color()
                week_limit.setTextColor(int)
                month_limit.setTextColor(int)
                switchTab.setSwitchColor(int, false)
            }
        }
        punchSetting = this.getPrefString(PunchSettingActivity.punchSettingKey(), "")
        val punchType = intent?.getStringExtra("desc")
        punchType?.let {
            // A desc equal to the not_allow text means disabled; any other non-null desc means
            // enabled. A null desc leaves the switch at its layout state and the fields at their
            // defaults.
            if (it == getResString(this, R.string.not_allow)) {
                switchTab.isChecked = false
                limitEnabled = "0"
            } else {
                switchTab.isChecked = true
                punch_times_limit.visibility = View.VISIBLE
                punch_times_limit_text.visibility = View.VISIBLE
                limitEnabled = "1"
                when {
                    it.contains(MyApp.instance.getResString(R.string.pickerview_month)) -> {
                        thirdSelect.visibility = View.VISIBLE
                        // The month test runs first, and the number found in desc becomes the
                        // month cap.
                        val unitValue = it.extractNumber().toString()
                        month_limit.text = unitValue
                        limitValue = "Month:$unitValue"
                    }
                    it.contains(MyApp.instance.getResString(R.string.pickerview_week)) -> {
                        secondSelect.visibility = View.VISIBLE
                        // Takes only the single character second from the end, so just one digit
                        // is read; the week picker offers 1 to 7, which fits in one digit.
                        val unitValue = it[it.length - 2].toString()
                        week_limit.text = unitValue
                        limitValue = "Week:$unitValue"
                    }
                    else -> {
                        // Enabled with neither unit means no cap: the first row is checked and
                        // limitValue stays "-1".
                        firstSelect.visibility = View.VISIBLE
                    }
                }

            }

        }
        // Attached after the initial isChecked assignment, so restoring the stored state does not
        // trigger a save.
        switchTab.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                punch_times_limit.visibility = View.VISIBLE
                punch_times_limit_text.visibility = View.VISIBLE
                limitEnabled = "1"
                // Rereads the original desc. If it was disallowed, enabling clicks the first row,
                // which selects no cap and saves. Otherwise it saves with the current limitValue.
                // A null desc saves nothing here.
                val select = intent?.getStringExtra("desc")
                select?.let {
                    if (it == getResString(this, R.string.not_allow)) {
                        first.performClick()
                    } else {
                        requestApi()
                    }
                }
            } else {
                punch_times_limit.visibility = View.GONE
                punch_times_limit_text.visibility = View.GONE
                limitEnabled = "0"
                requestApi()
            }
        }

        // Selects "no cap" and resets both labels to the prompt text before saving.
        first.setOnClickListener {
            firstSelect.visibility = View.VISIBLE
            secondSelect.visibility = View.INVISIBLE
            thirdSelect.visibility = View.INVISIBLE
            limitValue = "-1"
            month_limit.text = getResString(this, R.string.please_choice)
            week_limit.text = getResString(this, R.string.please_choice)
            requestApi()
        }
        second.setOnClickListener {
            firstSelect.visibility = View.INVISIBLE
            secondSelect.visibility = View.VISIBLE
            thirdSelect.visibility = View.INVISIBLE
            unitType = "week"
            // Saved only when a number is confirmed; cancelling the picker leaves this value in
            // memory, and the next requestApi sends it.
            limitValue = "Week:0"
            val list = mutableListOf<Int>()
            for (i in 1..7) {
                list.add(i)
            }
            // Rebuilds the picker because unitType has just changed, and buildOptionsPicker binds
            // the list only for "week" or "month".
            buildOptionsPicker(list)
            pvOptions.show()
        }
        third.setOnClickListener {
            firstSelect.visibility = View.INVISIBLE
            secondSelect.visibility = View.INVISIBLE
            thirdSelect.visibility = View.VISIBLE
            unitType = "month"
            limitValue = "Month:0"
            val list = mutableListOf<Int>()
            for (i in 1..31) {
                list.add(i)
            }
            buildOptionsPicker(list)
            pvOptions.show()
        }
    }

    /**
     * All three icons share one drawable instance, so a single color filter tints them all.
     */
    private fun onPageFinished() {
        val backIcon = getSvgDrawable(this, R.drawable.svg_right_icon)
        midTitle.text = getResString(this, R.string.allow_replenish_punch)
        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        coterie?.let {
            it.space?.theme_color?.let { color ->
                backIcon.setColorFilter(color.color(), PorterDuff.Mode.SRC_IN)
                firstSelect.setImageDrawable(backIcon)
                secondSelect.setImageDrawable(backIcon)
                thirdSelect.setImageDrawable(backIcon)
                firstSelect.visibility = View.INVISIBLE
                secondSelect.visibility = View.INVISIBLE
                thirdSelect.visibility = View.INVISIBLE
            }
        }
    }

    /**
     * Changes during scrolling are ignored; only the finish button's confirmation counts.
     */
    private object NoOpOptionsChangeListener : ChoiceListener {
        override fun onOptionsChanged(option1: Int, option2: Int, option3: Int) {
        }
    }

    private fun buildOptionsPicker(list: MutableList<Int>) {
        pvOptions = OptionsPickerBuilder(this, object : OnOptionsSelectListener {
            override fun onOptionsSelect(options1: Int, option2: Int, options3: Int, v: View?) {
                // The picker index is zero-based over a list that starts at 1; for example, index
                // 4 in the month list gives num 5 and "Month:5".
                val num = (options1 + 1)
                when (unitType) {
                    "month" -> {
                        limitValue = "Month:$num"
                        month_limit.text = num.toString()
                        // Resets the other unit's label so only one unit shows a number.
                        week_limit.text = getResString(this@AllowReplenishPunchActivity, R.string.please_choice)
                        requestApi()
                    }
                    "week" -> {
                        limitValue = "Week:$num"
                        week_limit.text = num.toString()
                        month_limit.text = getResString(this@AllowReplenishPunchActivity, R.string.please_choice)
                        requestApi()
                    }
                }
            }
        }).setLayoutRes(R.layout.pickerview_custom_options, object : OnLayoutCustomListener {
            override fun onLayout(v: View?) {
                val nextTv = v!!.findViewById<View>(R.id.tv_finish) as TextView
                val cacelTv = v.findViewById<View>(R.id.tv_cancel) as TextView
                nextTv.setOnClickListener {
                    // returnData reports the current selection to onOptionsSelect, which stores it
                    // and saves, before the picker closes.
                    pvOptions.returnData()
                    pvOptions.dismiss()
                }
                cacelTv.setOnClickListener {
                    pvOptions.dismiss()
                }
            }
        }).setTextSize(20)
                .setDividerColor(this.getResColor(R.color.colorLineBg))
                .setSubmitColor(this.getResColor(R.color.colorTitleTextLevel2))
                .setCancelColor(this.getResColor(R.color.colorTitleTextLevel2))
                .setBgColor(this.getResColor(R.color.colorCardBgLevel1))
                .setTextColorCenter(this.getResColor(R.color.colorTitleTextLevel2))
                .setOptionsSelectChangeListener(NoOpOptionsChangeListener)
                .build<Int>()
        // Both branches bind the list the same way; an empty unitType would leave the picker
        // without data, but the row clicks set it first.
        pvOptions.run {
            when (unitType) {
                "month" -> {
                    this.setPicker(list, false)
                }
                "week" -> {
                    this.setPicker(list, false)
                }
            }
        }
    }

    // Saves through the API when a punch setting exists, otherwise only posts the event.
    private fun requestApi() {
        // In the API branch the event is posted from the callback given to setPunchFillRule, not
        // immediately.
        if (punchSetting.isNotEmpty()) {
            punchViewModel.setPunchFillRule(identifier, punchSetting, limitEnabled, limitValue) {
                EventBus.getDefault().post(PunchAllowTypeEvent(limitEnabled, limitValue))
            }
        } else {
            EventBus.getDefault().post(PunchAllowTypeEvent(limitEnabled, limitValue))
        }
    }

    /**
     * Goes through finish so that the exit animation below also plays on back.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {
        /**
         * Returns the companion itself, so callers can write
         * AllowReplenishPunchActivity.starter.start(...).
         */
        val starter: Companion get() = this
        /**
         * desc carries the current rule text, which onCreate compares with not_allow and parses
         * for a week or month count; the enter animation plays right after launch.
         */
        fun start(activity: Activity, identifier: String, desc: String) {
            val intent = Intent(activity, AllowReplenishPunchActivity::class.java)
            intent.putExtra(KeyConstants.keys.identifierKey(), identifier)
            intent.putExtra("desc", desc)
            activity.startActivity(intent)
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }
}
