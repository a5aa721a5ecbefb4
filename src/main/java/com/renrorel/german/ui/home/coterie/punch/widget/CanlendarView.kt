/*
 * A vertical calendar panel for punch-in activities: a title bar with previous, next, today and
 * jump controls, a week header, a divider, a MonthView inside a MonthParentView, and a
 * remaining-opportunity row with a punch button. bindData stores the response's settings in fields
 * and passes the theme color, selected day and activity range into MonthView. MonthView's
 * month-change and date-pick callbacks read those fields to decide whether the remaining row is
 * shown. The date-pick path also writes the picked day into the punch button's tags, and the
 * button's click reads them back to build the editor's timestamp after membership, time-range and
 * permission checks.
 */
package com.renrorel.german.ui.home.coterie.punch.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.api.request.PunchCalendarResponse
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.model.Coterie
import com.renrorel.german.model.Permissions
import com.renrorel.german.model.SpaceActivity
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.NewEditorActivity
import com.renrorel.german.ui.editor.main.TypeEditorExtModel
import com.renrorel.german.ui.home.coterie.feed.viewmodel.PermissionsViewModel
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.showJoinSpaceDialog
import com.renrorel.german.widget.builder.TimePickerBuilder
import com.renrorel.german.widget.picker.listener.DatePickListener
import com.renrorel.german.widget.picker.listener.OnLayoutCustomListener
import com.renrorel.german.widget.pickerview.view.TimePickerView
import com.renrorel.german.widget.punch.PunchCheckView
import java.util.Calendar
import java.util.GregorianCalendar

class CanlendarView : LinearLayout, View.OnClickListener {

    private val timeText: TextView
    private val todayText: TextView
    private val monthView: MonthView
    private val jumpText: TextView
    /**
     * Built on the first showPicker call and reused on every later call.
     */
    private var picker: TimePickerView? = null
    private val remainingLayout: View
    private val remainingText: TextView
    private val punchButton: PunchCheckView
    /**
     * Set by bindData; a punch-button click returns early while it is still null.
     */
    private var space: SpaceActivity? = null
    private var coterie: Coterie? = null
    /**
     * Compared with noLimitType and monthType; any other value, null included, gets the weekly
     * label.
     */
    private var calendarMode: String? = null
    private var rangeText: String? = null
    /**
     * Zero hides the remaining row, a negative count shows the endless text, and a positive count
     * is printed as it is.
     */
    private var remainingOpportunity: Int = 0
    private var punchEnabled: Boolean = false
    private var punchAvailable: Boolean = false
    /**
     * Empty until bindData runs, and it is also the key for SingleCoterieCache lookups in onClick.
     */
    private var coterieIdentifier: String = ""

    /**
     * The children are added in order, so the vertical stack is title bar, week bar, divider,
     * month area and then the remaining row.
     */
    constructor(context: Context) : super(context) {
        orientation = LinearLayout.VERTICAL

        // Inflated without attaching so that the child views can be looked up before it is added
        // explicitly below.
        val titleBar = LayoutInflater.from(context).inflate(R.layout.layout_coterie_punch_calendar_title_bar, this, false)
        timeText = titleBar.findViewById(R.id.title_time)

        todayText = titleBar.findViewById(R.id.title_today)
        todayText.setOnClickListener(this)

        titleBar.findViewById<View>(R.id.title_pre).setOnClickListener(this)
        titleBar.findViewById<View>(R.id.title_next).setOnClickListener(this)

        jumpText = titleBar.findViewById(R.id.title_jump)
        jumpText.setOnClickListener(this)
        addView(titleBar)

        // This form of inflate attaches the layout to this view directly, so nothing is returned
        // for later use.
        inflate(context, R.layout.layout_coterie_punch_calendar_week_bar, this)

        inflate(context, R.layout.layout_view_line2, this)

        val monthParentView = MonthParentView(context)
        monthView = MonthView(context, this)
        // On every month change the title shows the month and day, and the remaining row is
        // recomputed for the selected day.
        monthView.setOnDateChangeListener(object : MonthView.OnMonthChangedListener {
            override fun onMonthChanged(month: Int, day: Int) {
                timeText.text = String.format(context.getString(R.string.punch_calendar_time), month, day)

                updateRemainingOpportunity()
            }
        })
        // The same params object is used both for MonthView inside its parent and for the parent
        // inside this layout.
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        monthParentView.addView(monthView, params)
        addView(monthParentView, params)

        inflate(context, R.layout.layout_coterie_punch_calendar_remaining_opportunity, this)
        // These lookups search the whole hierarchy, so the ids must not also appear in the title
        // or week bar layouts.
        remainingLayout = findViewById(R.id.punch_calendar_remaining_layout)
        remainingText = findViewById(R.id.punch_calendar_remaining_opportunity_cout)
        punchButton = findViewById(R.id.punch_calendar_remaining_opportunity_btn)
        punchButton.setOnClickListener(this)
    }

    /**
     * Builds the same hierarchy as the one-argument constructor; this is the form the layout
     * inflater calls when the view is declared in XML.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        orientation = LinearLayout.VERTICAL

        val titleBar = LayoutInflater.from(context).inflate(R.layout.layout_coterie_punch_calendar_title_bar, this, false)
        timeText = titleBar.findViewById(R.id.title_time)

        todayText = titleBar.findViewById(R.id.title_today)
        todayText.setOnClickListener(this)

        titleBar.findViewById<View>(R.id.title_pre).setOnClickListener(this)
        titleBar.findViewById<View>(R.id.title_next).setOnClickListener(this)

        jumpText = titleBar.findViewById(R.id.title_jump)
        jumpText.setOnClickListener(this)
        addView(titleBar)

        inflate(context, R.layout.layout_coterie_punch_calendar_week_bar, this)

        inflate(context, R.layout.layout_view_line2, this)

        val monthParentView = MonthParentView(context)
        monthView = MonthView(context, this)
        monthView.setOnDateChangeListener(object : MonthView.OnMonthChangedListener {
            override fun onMonthChanged(month: Int, day: Int) {
                timeText.text = String.format(context.getString(R.string.punch_calendar_time), month, day)

                updateRemainingOpportunity()
            }
        })
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        monthParentView.addView(monthView, params)
        addView(monthParentView, params)

        inflate(context, R.layout.layout_coterie_punch_calendar_remaining_opportunity, this)
        remainingLayout = findViewById(R.id.punch_calendar_remaining_layout)
        remainingText = findViewById(R.id.punch_calendar_remaining_opportunity_cout)
        punchButton = findViewById(R.id.punch_calendar_remaining_opportunity_btn)
        punchButton.setOnClickListener(this)
    }

    /**
     * Builds the same hierarchy again, with a default style attribute passed to the superclass.
     */
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        orientation = LinearLayout.VERTICAL

        val titleBar = LayoutInflater.from(context).inflate(R.layout.layout_coterie_punch_calendar_title_bar, this, false)
        timeText = titleBar.findViewById(R.id.title_time)

        todayText = titleBar.findViewById(R.id.title_today)
        todayText.setOnClickListener(this)

        titleBar.findViewById<View>(R.id.title_pre).setOnClickListener(this)
        titleBar.findViewById<View>(R.id.title_next).setOnClickListener(this)

        jumpText = titleBar.findViewById(R.id.title_jump)
        jumpText.setOnClickListener(this)
        addView(titleBar)

        inflate(context, R.layout.layout_coterie_punch_calendar_week_bar, this)

        inflate(context, R.layout.layout_view_line2, this)

        val monthParentView = MonthParentView(context)
        monthView = MonthView(context, this)
        monthView.setOnDateChangeListener(object : MonthView.OnMonthChangedListener {
            override fun onMonthChanged(month: Int, day: Int) {
                timeText.text = String.format(context.getString(R.string.punch_calendar_time), month, day)

                updateRemainingOpportunity()
            }
        })
        val params = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
        monthParentView.addView(monthView, params)
        addView(monthParentView, params)

        inflate(context, R.layout.layout_coterie_punch_calendar_remaining_opportunity, this)
        remainingLayout = findViewById(R.id.punch_calendar_remaining_layout)
        remainingText = findViewById(R.id.punch_calendar_remaining_opportunity_cout)
        punchButton = findViewById(R.id.punch_calendar_remaining_opportunity_btn)
        punchButton.setOnClickListener(this)
    }

    /**
     * The row shows only when punching is enabled, the count is nonzero, the page is punchable and
     * CalendarManager's selected day has dayStatus 1. For example, a count of 3 in "Month" mode
     * prints the month label with "3". A count of 5 in "NoLimit" mode, or a count of -1 in any
     * mode, prints the endless text.
     */
    private fun updateRemainingOpportunity() {
        val dayItem = CalendarManager.getInstance().selectedDay
        if (punchEnabled && remainingOpportunity != 0 && dayItem?.dayStatus == 1 && punchAvailable) {
            if (remainingOpportunity < 0 || TextUtils.equals(calendarMode, noLimitType)) {
                remainingText.text = context.getString(R.string.punch_calendar_remaining_opportunity_endless)
            } else {
                var timeLimit = context.getString(R.string.punch_calendar_week)
                if (TextUtils.equals(calendarMode, monthType)) {
                    timeLimit = context.getString(R.string.punch_calendar_month)
                }
                remainingText.text = String.format(context.getString(R.string.punch_calendar_remaining_opportunity), timeLimit, "" + remainingOpportunity)
            }

            remainingLayout.visibility = View.VISIBLE
            // The punch button is re-bound in fill mode each time the row becomes visible.
            punchButton.bindCheckState(coterieIdentifier, null, PunchCheckView.CheckType.PUNCH_FILL, PunchCheckView.CheckPosition.PUNCH_FILL, null, null)


        } else {
            remainingLayout.visibility = View.GONE
        }
    }

    /**
     * When force is true, or when nothing is selected yet, the response's own year, month and day
     * become the selection. Otherwise the day already held by CalendarManager is kept across
     * refreshes.
     */
    fun bindData(identifier: String, data: PunchCalendarResponse, force: Boolean) {
        coterieIdentifier = identifier
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        val color = coterie?.space?.theme_color
        // A missing theme color, or a coterie missing from the cache, falls back to colorAccent.
        // The same fallback is used for jumpText and for MonthView.
        todayText.setTextColor(color?.color() ?: color(R.color.colorAccent))
        jumpText.setTextColor(color?.color() ?: color(R.color.colorAccent))

        val today = DayItem()
        var selectedDay: DayItem? = CalendarManager.getInstance().selectedDay
        if (selectedDay == null || force) {
            selectedDay = today
            selectedDay.year = data.year
            selectedDay.month = data.month
            selectedDay.day = data.day
        }
        // The empty branch keeps the response's end time only when expiryType is nonzero and the
        // text is present.
        var endOfActivity = data.activityEndTime
        // Without an expiry the activity is treated as open-ended
        if (!(data.expiryType == 0 || TextUtils.isEmpty(endOfActivity))) {
        } else {
            // A far-future end date lets MonthView treat every day after the start as inside the
            // activity.
            endOfActivity = "9999-12-31"
        }
        space = data.spaceActivity
        this.coterie = data.coterie
        // Stored fields are read later by the month-change and date-pick callbacks, not by this
        // method itself.
        calendarMode = data.surplusType
        rangeText = data.partitionId
        remainingOpportunity = data.surplusCount
        punchEnabled = data.isAllowFill
        punchAvailable = data.isMyCalendarPage

        monthView.setPunchData(color?.color() ?: color(R.color.colorAccent),
                selectedDay,
                data.activityStartTime,
                endOfActivity,
                data)
    }

    /**
     * The title buttons only drive MonthView; its callbacks then update the title text and the
     * remaining row.
     */
    override fun onClick(view: View) {
        when (view.id) {
            R.id.title_pre -> monthView.slideMonth(false)
            R.id.title_next -> monthView.slideMonth(true)
            R.id.title_today -> monthView.selectToday()
            R.id.title_jump -> showPicker()
            R.id.punch_calendar_remaining_opportunity_btn -> {
                val coterie = SingleCoterieCache.instance.getCoterie(coterieIdentifier)
                // A user who is not a member, when preview is "all", is asked to join instead of
                // getting the editor. This uses the coterie stored by bindData.
                if (coterie?.me == null && this.coterie!!.preview == "all") {
                    context.showJoinSpaceDialog(coterieIdentifier)
                    return
                }

                // Failures inside this block, such as a failed tag cast, are printed and the click
                // does nothing.
                try {
                    if (space == null) {
                        return
                    }
                    // When isInDakaRange() is false, a toast appears and nothing opens.
                    if (!space!!.isInDakaRange()) {
                        ToastUtils.showToast(MyApp.instance, MyApp.instance.getString(R.string.not_in_punch_time))
                        return
                    }

                    // The tags come from setOnDatePickedListener and its callback; the month is
                    // stored 1-based.
                    val year = view.getTag(R.id.tag_calendar_year) as Int
                    val month = view.getTag(R.id.tag_calendar_month) as Int
                    val day = view.getTag(R.id.tag_calendar_day) as Int
                    // A new GregorianCalendar starts at the current instant, and set changes only
                    // the date, so the time of day stays the current clock time.
                    val calendar = GregorianCalendar()

                    // Calendar months are zero-based, so a tag month of 3 becomes index 2, March.
                    calendar.set(year, month - 1, day)
                    val assemblyId = space!!.id
                    // The value is in seconds: 1,700,000,000,456 ms becomes "1700000000".
                    val timePoint = (calendar.timeInMillis / 1000).toString()

                    val extModel = TypeEditorExtModel(assemblyId, "", "", "1", "", timePoint, "")

                    //判断权限
                    val activity = context
                    // The editor opens only when the context is an AppBaseActivity and the
                    // punch_card_participation check passes; in any other case the click ends
                    // silently.
                    if (activity is AppBaseActivity) {
                        val permissionViewModel = ViewModelProviders.of(activity as FragmentActivity, PermissionsViewModel.PermissionsViewModelFactory()).get(PermissionsViewModel::class.java) as PermissionsViewModel
                        permissionViewModel.check(identifier = this.coterie!!.identifier, partitionId = space!!.partitionId, permission = Permissions.punch_card_participation.name) {
                            // The result comes back to the activity under the editor request code.
                            NewEditorActivity.start(context, "PUNCH_EDITOR", this.coterie, null, null, space, extModel, null, RequestCodes.Codes.editorRequestCode())
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * The currently selected day is copied into the button tags right away, so a click works
     * before the user picks any date.
     */
    fun setOnDatePickedListener(onDatePickedListener: OnDatePickedListener) {
        val selectedDayItem = monthView.getSelectedDayItem()
        selectedDayItem?.let {
            punchButton.setTag(R.id.tag_calendar_year, it.year)
            punchButton.setTag(R.id.tag_calendar_month, it.month)
            punchButton.setTag(R.id.tag_calendar_day, it.day)
        }

        monthView.setOnDatePickedListener(object : MonthView.OnDatePickedListener {
            override fun onDatePicked(year: Int, month: Int, day: Int, type: Int, punchState: Int) {
                punchButton.setTag(R.id.tag_calendar_year, year)
                punchButton.setTag(R.id.tag_calendar_month, month)
                punchButton.setTag(R.id.tag_calendar_day, day)
                // Type 5 recomputes the row from the callback's punchState rather than
                // CalendarManager's dayStatus, and is forwarded to the caller as type 1.
                if (type == 5) {
                    if (punchEnabled && remainingOpportunity != 0 && punchState == 1 && punchAvailable) {
                        if (remainingOpportunity < 0 || TextUtils.equals(calendarMode, noLimitType)) {
                            remainingText.text = context.getString(R.string.punch_calendar_remaining_opportunity_endless)
                        } else {
                            var timeLimit = context.getString(R.string.punch_calendar_week)
                            if (TextUtils.equals(calendarMode, monthType)) {
                                timeLimit = context.getString(R.string.punch_calendar_month)
                            }
                            remainingText.text = String.format(context.getString(R.string.punch_calendar_remaining_opportunity), timeLimit, "" + remainingOpportunity)
                        }

                        remainingLayout.visibility = View.VISIBLE
                        punchButton.bindCheckState(coterieIdentifier, null, PunchCheckView.CheckType.PUNCH_FILL, PunchCheckView.CheckPosition.PUNCH_FILL, null, null)
                    } else {
                        remainingLayout.visibility = View.GONE
                    }

                    onDatePickedListener.onDatePicked(year, month, day, 1)
                } else {
                    // Type 4 hides the row. All other types leave it unchanged, and every type
                    // except 5 is forwarded as it is.
                    if (type == 4) {
                        remainingLayout.visibility = View.GONE
                    }

                    onDatePickedListener.onDatePicked(year, month, day, type)
                }
            }
        })

    }

    /**
     * Receives the picked date, with the month 1-based, and the type code forwarded by
     * setOnDatePickedListener.
     */
    interface OnDatePickedListener {
        fun onDatePicked(year: Int, month: Int, day: Int, type: Int)
    }

    /**
     * Opens a year-month-day picker whose chosen date becomes MonthView's selection.
     */
    private fun showPicker() {
        if (picker == null) {
            picker = TimePickerBuilder(context, DatePickListener { date, v ->
                val currentDate = Calendar.getInstance()
                currentDate.time = date
                val day = DayItem()
                day.year = currentDate.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, while DayItem months are 1-based; for example,
                // MONTH 0 becomes 1.
                day.month = currentDate.get(Calendar.MONTH) + 1
                day.day = currentDate.get(Calendar.DAY_OF_MONTH)
                monthView.selectDay(day)
            }).setLayoutRes(R.layout.pickerview_custom_time, object : OnLayoutCustomListener {
                override fun customLayout(v: View?) {
                    v!!.findViewById<View>(R.id.tv_finish).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    // returnData sends the current wheel date to the
                                    // DatePickListener above before the dialog closes.
                                    picker!!.returnData()
                                    picker!!.dismiss()
                                }
                            })

                    v.findViewById<View>(R.id.tv_cancel).setOnClickListener(
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    picker!!.dismiss()
                                }
                            })

                    v.findViewById<View>(R.id.tv_cancel)
                }
            })
                    .setType(booleanArrayOf(true, true, true, false, false, false))
                    .setLabel("", "", "", "", "", "")
                    .setDividerColor(color(R.color.colorLineBg))
                    .setContentTextSize(20)
                    .setLineSpacingMultiplier(1.6f)
                    .setCenterLabel(false)
                    .build()
            // With cancel turned off, only the finish and cancel buttons can close the picker.
            picker!!.setCancelable(false)
        }
        // Each time the picker opens, it is preset to CalendarManager's selectDay text, parsed
        // strictly as a year-month-day date.
        val calendar = Calendar.getInstance()
        val selectedDateText = CalendarManager.getInstance().selectDay
        calendar.time = TimeFormatUtils.parseYmdDateStrict(selectedDateText)
        picker!!.setDate(calendar)
        picker!!.show()
    }

    /**
     * These are the surplusType values that pick the endless text or the month label; both are
     * mutable vars.
     */
    companion object {
        var noLimitType = "NoLimit"
        var monthType = "Month"
    }
}
