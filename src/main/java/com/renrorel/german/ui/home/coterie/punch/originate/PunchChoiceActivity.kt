/*
 * Lets the user choose between two options for one punch setting, picked by the "type" extra: a
 * deadline ("date"), a daily time window ("time") or a rank ("join"). onCreate reads the extras
 * and builds the header and the single TimePickerView. It then restores an earlier choice from the
 * "data" extra and wires the click handlers. Choosing the first option clears the value. Choosing
 * the second option and confirming a picker stores a new value. Each result is sent to
 * PunchViewModel when a stored punch setting exists and is posted on EventBus only on success;
 * otherwise the event is posted at once.
 */
package com.renrorel.german.ui.home.coterie.punch.originate

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchDeadlineEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchRankEvent
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTimeRangeEvent
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.getString
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.builder.TimePickerBuilder
import com.renrorel.german.widget.pickerview.listener.DatePickListener
import com.renrorel.german.widget.pickerview.listener.OnLayoutCustomListener
import com.renrorel.german.widget.pickerview.listener.TimeSelectCallback
import com.renrorel.german.widget.pickerview.view.TimePickerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlinx.android.synthetic.main.acitivity_punch_choice.*
import org.greenrobot.eventbus.EventBus

class PunchChoiceActivity : AppBaseActivity() {
    /**
     * One picker shared by every pick target. It is assigned only in setupTimePicker or
     * setupDatePicker, so it exists only for the "time" and "date" types.
     */
    private lateinit var pvTime: TimePickerView
    /**
     * Falls back to an empty identifier when the extra is missing, so the SingleCoterieCache
     * lookups get "" rather than null.
     */
    private val identifier by lazy {
        intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: ""
    }
    /**
     * Chosen deadline as formatted by formatYear, or empty when there is none.
     */
    private var deadlineDate = ""
    private var startTime = ""
    private var endTime = ""
    /**
     * "1" means the first option is chosen and "0" the second; the value is sent through
     * requestRankApi.
     */
    private var rank = "1"
    private var type = "date"
    /**
     * Which field the picker writes to: "start", "end" or "deadline". It is set by the click
     * handlers before pvTime.show().
     */
    private var pickTarget = ""
    /**
     * Value of startTime or endTime from before the picker opened; the picker's cancel button
     * restores it.
     */
    private var timeBeforePick = ""
    /**
     * Stored punch setting. When it is empty, no view model call is made and every result event is
     * posted straight away.
     */
    private var punchSetting = ""

    private val punchViewModel by lazy {
        ViewModelProvider(this).get(PunchViewModel::class.java)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.acitivity_punch_choice)

        // type must be read before setupHeader, because setupHeader branches on it to choose the
        // labels and which picker to build.
        intent?.getStringExtra("type")?.let {
            type = it
        }
        "type = $type".logErrorDefaultTag()
        setupHeader()
        // Tints the three value texts with the coterie's theme colour when one is cached.
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        coterie?.space?.theme_color?.let {
            val colorInt = it.color()
            deadline.setTextColor(colorInt)
            time_end.setTextColor(colorInt)
            time_start.setTextColor(colorInt)
        }

        punchSetting = this.getString(PunchSettingActivity.punchSettingKey(), "")

        // Restores an earlier choice after setupHeader has already selected the first option by
        // default. A value equal to the first option's label leaves that default in place.
        intent?.getStringExtra("data")?.let {
            if (it.isNotEmpty()) {
                "intent?.getStringExtra = $it".logErrorDefaultTag()
                when (type) {
                    "date" -> {

                        // Any text other than the "long active" label is taken as a concrete
                        // deadline: it is shown, the second option is checked and the date row is
                        // revealed.
                        if (it != string(this, R.string.long_active)) {
                            deadline.text = it
                            firstSelect.visibility = View.INVISIBLE
                            secondSelect.visibility = View.VISIBLE
                            choice_date.visibility = View.VISIBLE
                            deadlineDate = it
                        }
                    }
                    "time" -> {
                        if (it != string(this, R.string.all_day_any_time)) {
                            // Expects two five-character times with one separator character
                            // between them. For example, an 11-character value gives the start
                            // from indices 0 to 4 and the end from index 6 onward.
                            val start = it.substring(0, 5)
                            time_start.text = start
                            startTime = start
                            val end = it.substring(6)
                            time_end.text = end
                            endTime = end
                            firstSelect.visibility = View.INVISIBLE
                            secondSelect.visibility = View.VISIBLE
                            choice_time.visibility = View.VISIBLE
                        }
                    }
                    "join" -> {

                        // Any value other than the "join" label selects the second option and sets
                        // rank to "0" without calling the API.
                        if (it != string(this, R.string.admin_rank_join)) {
                            firstSelect.visibility = View.INVISIBLE
                            secondSelect.visibility = View.VISIBLE
                            rank = "0"
                        }
                    }
                }
            }
        }

        // Stores the target and the current start value before opening, so the cancel handler in
        // setupTimePicker can undo the live updates made by onTimeSelect.
        time_start.setOnClickListener {
            pickTarget = "start"
            timeBeforePick = startTime
            pvTime.show()
        }
        time_end.setOnClickListener {
            pickTarget = "end"
            timeBeforePick = endTime
            pvTime.show()
        }

        // Seeds an empty deadline with today. Otherwise the finish-button check in setupDatePicker
        // would compare an empty string, which sorts before any date and shows the limit error.
        deadline.setOnClickListener {
            pickTarget = "deadline"
            if (deadlineDate.isEmpty()) {
                deadlineDate = TimeFormatUtils.formatYmd(System.currentTimeMillis())
            }
            pvTime.show()

        }

        first.setOnClickListener(ChoiceClickListener())
        // Selects the second option. For "join" the rank is persisted at once; for "time" and
        // "date" only the input row is revealed, and saving waits for a confirmed pick.
        second.setOnClickListener {
            secondSelect.visibility = View.VISIBLE
            firstSelect.visibility = View.INVISIBLE
            when (type) {
                "time" -> choice_time.visibility = View.VISIBLE
                "join" -> {
                    rank = "0"
                    requestRankApi()
                }
                "date" -> choice_date.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Sends the rank through setPunchInfo's endTime parameter. PunchRankEvent is posted only in
     * the success callback when a setting exists, and immediately otherwise.
     */
    private fun requestRankApi() {
        if (punchSetting.isNotEmpty()) {
            // start time and status keep their default values here
            punchViewModel.setPunchInfo(identifier,
                punchSetting,
                endTime = rank,
                success = {
                    EventBus.getDefault().post(PunchRankEvent(rank))
                })
        } else {
            EventBus.getDefault().post(PunchRankEvent(rank))
        }
    }

    private fun setupHeader() {
        // The check icon is created once and shared by both selection markers.
        val icon = getSvgDrawable(this, R.drawable.svg_right_icon)
        when (type) {
            "join" -> {
                val coterie = SingleCoterieCache.instance.getCoterie(identifier)
                // Uses admin_rank when the cached coterie reports an open area. It uses
                // admin_rank2 otherwise, including when the coterie is not cached.
                midTitle.text =
                    this.string(
                        if (coterie?.isOpenArea() == true) R.string.admin_rank else R.string.admin_rank2
                    )
                firstText.text = string(this, R.string.admin_rank_join)
                secondText.text = string(this, R.string.admin_rank_not)
            }
            "time" -> {
                firstText.text = string(this, R.string.all_day_any_time)
                midTitle.text = string(this, R.string.punch_time)
                secondText.text = string(this, R.string.point_time)
                // Only the "time" and "date" branches build pvTime; the "join" branch leaves it
                // unassigned.
                setupTimePicker()
            }
            "date" -> {
                firstText.text = string(this, R.string.long_active)
                midTitle.text = string(this, R.string.activity_duration)
                secondText.text = string(this, R.string.point_deadline)
                setupDatePicker()
            }
        }

        toolbar.navigationIcon = getSvgDrawable(this, R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }
        // The icons are tinted and the default selection (first visible, second hidden) is set
        // only when the coterie has a theme colour.
        SingleCoterieCache.instance.getCoterie(identifier)?.space?.theme_color?.let {
            icon.setColorFilter(
                it.color(),
                PorterDuff.Mode.SRC_IN
            )
            firstSelect.setImageDrawable(icon)
            secondSelect.setImageDrawable(icon)
            secondSelect.visibility = View.INVISIBLE
            firstSelect.visibility = View.VISIBLE
        }
    }

    /**
     * Handles the first option, which resets the screen. It checks the first marker, hides both
     * input rows, puts the placeholder text back in every value field, then clears the stored
     * value for the current type and reports it.
     */
    private inner class ChoiceClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            secondSelect.visibility = View.INVISIBLE
            firstSelect.visibility = View.VISIBLE
            choice_date.visibility = View.GONE
            choice_time.visibility = View.GONE
            time_start.text = string(this@PunchChoiceActivity, R.string.please_choice)
            time_end.text = string(this@PunchChoiceActivity, R.string.please_choice)
            deadline.text = string(this@PunchChoiceActivity, R.string.please_choice)
            when (type) {
                "time" -> {
                    startTime = ""
                    endTime = ""
                    // Calendar months start at zero, so this is 11 August 2018 at 00:00:00. That
                    // is the same start as in setupTimePicker, so the next open shows 00:00.
                    val now = Calendar.getInstance()
                    now.set(2018, 7, 11, 0, 0, 0)
                    pvTime.setDate(now)
                    if (punchSetting.isNotEmpty()) {
                        // Both times were cleared just above, so this always evaluates to "1"
                        // here.
                        val status = if (startTime.isNotEmpty() && endTime.isNotEmpty()) {
                            "0"
                        } else {
                            "1"
                        }
                        // The PunchTimeRangeEvent carries two empty strings in both branches.
                        punchViewModel.setPunchDayTime(identifier,
                            punchSetting,
                            startTime,
                            endTime,
                            status,
                            success = {
                                EventBus.getDefault().post(PunchTimeRangeEvent(startTime, endTime))
                            })

                    } else {
                        EventBus.getDefault().post(PunchTimeRangeEvent(startTime, endTime))
                    }
                }
                "join" -> {
                    rank = "1"
                    requestRankApi()
                }
                "date" -> {
                    // deadlineDate is cleared first, so the status below is "0" and
                    // convertChineseToDash receives an empty string.
                    deadlineDate = ""
                    pvTime.setDate(Calendar.getInstance())
                    if (punchSetting.isNotEmpty()) {
                        punchViewModel.setPunchExpiry(identifier,
                            punchSetting,
                            TimeFormatUtils.convertChineseToDash(deadlineDate),
                            status = if (deadlineDate == "") {
                                "0"
                            } else {
                                "1"
                            },
                            success = {
                                EventBus.getDefault().post(PunchDeadlineEvent(deadlineDate))
                            })
                    } else {
                        EventBus.getDefault().post(PunchDeadlineEvent(deadlineDate))
                    }
                }
            }
        }

    }

    private fun setupDatePicker() {
        // Allowed range runs from 1 January 2018 to 1 January 2222, because Calendar months start
        // at zero.
        val startDate = Calendar.getInstance()
        startDate.set(2018, 0, 1)

        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)
        pvTime = TimePickerBuilder(this, DeadlinePickListener()).setCustomLayout(
            R.layout.pickerview_custom_time,
            object : OnLayoutCustomListener {
                override fun onLayout(v: View) {
                    v.findViewById<AppCompatTextView>(R.id.tv_finish).setOnClickListener {
                        val currentDate = Date(System.currentTimeMillis())
                        val currentTime = formatYear(currentDate)

                        // Compares the two formatted strings lexicographically. deadlineDate holds
                        // the wheel's latest value from onTimeSelect, or the value seeded by the
                        // deadline click. A value sorting before today keeps the picker open and
                        // shows the limit message.
                        if (deadlineDate < currentTime) {
                            v.findViewById<AppCompatTextView>(R.id.end_cant_start).run {
                                visibility = View.VISIBLE
                                text = string(this@PunchChoiceActivity, R.string.point_deadline_limit
                                    )
                            }
                            return@setOnClickListener
                        }

                        // Clears any earlier error, then hands the picked value back and closes.
                        // The error is hidden again after dismiss so the next open starts clean.
                        v.findViewById<AppCompatTextView>(R.id.end_cant_start).visibility = View.GONE
                        pvTime.returnData()
                        pvTime.dismiss()
                        v.findViewById<AppCompatTextView>(R.id.end_cant_start).visibility = View.GONE
                    }

                    // Cancel only closes the picker. deadlineDate keeps whatever onTimeSelect last
                    // wrote, since no earlier value is saved for the deadline target.
                    v.findViewById<AppCompatTextView>(R.id.tv_cancel).setOnClickListener {
                        pvTime.dismiss()
                        v.findViewById<AppCompatTextView>(R.id.end_cant_start).visibility = View.GONE
                    }
                }
            }).setTimeSelectCallback(object : TimeSelectCallback {
            override fun onTimeSelect(date: Date) {
                deadlineDate = formatYear(date)
            }
        })
            .setType(booleanArrayOf(true, true, true, false, false, false))
            .setLabels("", "", "", "", "", "")
            .setTextColorCenter(color(this, R.color.color_EDEDED))
            .setContentTextSize(20)
            .setLineSpacing(1.6f)
            .setDate(Calendar.getInstance())
            .setDateRange(startDate, endDate)
            .setOutsideCancelable(false)
            .build()
        // Together with setOutsideCancelable(false), the picker closes only through the custom
        // finish and cancel buttons, where validation and restoring take place.
        pvTime.setCancelable(false)
    }

    /**
     * Receives the confirmed deadline. It shows and stores the date via formatYear, then persists
     * it with setPunchExpiry or posts PunchDeadlineEvent directly. The status is "0" for an empty
     * deadline and "1" otherwise.
     */
    private inner class DeadlinePickListener : DatePickListener {
        override fun onPick(date: Date, v: View?) {
            deadline.text = formatYear(date)

            deadlineDate = formatYear(date)
            if (punchSetting.isNotEmpty()) {
                punchViewModel.setPunchExpiry(identifier,
                    punchSetting,
                    TimeFormatUtils.convertChineseToDash(deadlineDate),
                    status = if (deadlineDate == "") {
                        "0"
                    } else {
                        "1"
                    },
                    success = {
                        EventBus.getDefault().post(PunchDeadlineEvent(deadlineDate))
                    })
            } else {
                EventBus.getDefault().post(PunchDeadlineEvent(deadlineDate))
            }
        }

    }


    private fun setupTimePicker() {
        val startDate = Calendar.getInstance()
        // 11 August 2018 at midnight is both the lower bound and the initial date. Only the fourth
        // and fifth type flags are on for this picker.
        startDate.set(2018, 7, 11, 0, 0, 0)

        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)
        pvTime = TimePickerBuilder(this, TimeRangePickListener())
            .setCustomLayout(R.layout.pickerview_custom_time, object : OnLayoutCustomListener {
                override fun onLayout(v: View) {
                    v.findViewById<AppCompatTextView>(R.id.tv_finish).setOnClickListener {

                        // Lets the pick through unless both times are set and the end string sorts
                        // before the start string; equal times are accepted.
                        if (endTime.isNotEmpty() && startTime.isNotEmpty() && endTime < startTime) {
                            v.findViewById<AppCompatTextView>(R.id.end_cant_start).run {
                                visibility = View.VISIBLE
                                text = string(this@PunchChoiceActivity, R.string.end_not_early_start)
                            }
                            return@setOnClickListener
                        }
                        v.findViewById<AppCompatTextView>(R.id.end_cant_start).visibility = View.GONE
                        pvTime.returnData()
                        pvTime.dismiss()
                        v.findViewById<AppCompatTextView>(R.id.end_cant_start).visibility = View.GONE
                    }
                    // Undoes the live writes from onTimeSelect by putting back the value saved
                    // when the field was tapped. A "deadline" target is ignored here.
                    v.findViewById<AppCompatTextView>(R.id.tv_cancel).setOnClickListener {
                        when (pickTarget) {
                            "start" -> startTime = timeBeforePick
                            "end" -> endTime = timeBeforePick
                        }
                        pvTime.dismiss()
                        v.findViewById<AppCompatTextView>(R.id.end_cant_start).visibility = View.GONE
                    }

                }

            })
            .setTimeSelectCallback(object : TimeSelectCallback {
                // Updates the chosen field on every selection, before confirmation. This is why
                // cancel has to restore timeBeforePick.
                override fun onTimeSelect(date: Date) {
                    when (pickTarget) {
                        "start" -> startTime = TimeFormatUtils.formatDateHm(date)
                        "end" -> endTime = TimeFormatUtils.formatDateHm(date)
                    }
                }
            })
            .setType(booleanArrayOf(false, false, false, true, true, false))
            .setLabels("", "", "", "", "", "")
            .setTextColorCenter(color(this, R.color.color_EDEDED))
            .setContentTextSize(20)
            .setLineSpacing(1.6f)
            .setDate(startDate)
            .setDateRange(startDate, endDate)
            .setOutsideCancelable(false)
            .build()
        pvTime.setCancelable(false)
    }

    /**
     * Applies a confirmed time to the start or end field shown by pickTarget. The range is saved
     * or posted only once both ends are filled, always with status "0".
     */
    private inner class TimeRangePickListener : DatePickListener {
        override fun onPick(date: Date, v: View?) {
            when (pickTarget) {
                "start" -> {
                    time_start.text = TimeFormatUtils.formatDateHm(date)
                    startTime = TimeFormatUtils.formatDateHm(date)
                }
                "end" -> {
                    time_end.text = TimeFormatUtils.formatDateHm(date)
                    endTime = TimeFormatUtils.formatDateHm(date)
                }
            }
            if (startTime.isNotEmpty() && endTime.isNotEmpty()) {
                if (punchSetting.isNotEmpty()) {
                    punchViewModel.setPunchDayTime(identifier,
                        punchSetting,
                        startTime,
                        endTime,
                        status = "0",
                        success = {
                            EventBus.getDefault().post(PunchTimeRangeEvent(startTime, endTime))
                        })

                } else {
                    EventBus.getDefault().post(PunchTimeRangeEvent(startTime, endTime))
                }
            }
        }

    }

    /**
     * Formats with the pattern from the yearFormat string resource in Locale.CHINA. Every stored
     * and compared deadline goes through this format.
     */
    private fun formatYear(date: Date): String {
        val dateFormat = SimpleDateFormat(string(this, R.string.yearFormat), Locale.CHINA)
        return dateFormat.format(date)
    }

    /**
     * Routes back navigation through finish so the slide-out animation below is applied.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Plays the exit animations on every finish, the reverse of the enter pair used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

    companion object {

        /**
         * Sets the identifier, "data" and "type" extras that onCreate reads. data should be the
         * current value text, or the first option's label when nothing is set.
         */
        fun start(activity: Activity, identifier: String, type: String, data: String) {
            val intent = Intent(activity, PunchChoiceActivity::class.java)
            intent.putExtra(KeyConstants.keys.identifierKey(), identifier)
            intent.putExtra("data", data)
            intent.putExtra("type", type)
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
