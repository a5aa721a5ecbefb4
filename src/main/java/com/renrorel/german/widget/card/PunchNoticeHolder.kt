/*
 * Shows one punch-reminder row: a titled switch and, while it is on, a time label that opens an
 * hour-and-minute picker. Switch toggles and picker choices go to PunchViewModel.setPunchNotice,
 * with flag "1" plus a time or "0" with an empty time. A request is sent only when a space token
 * is saved in preferences. The switch and time label are themed and wired only when the cached
 * coterie for the injected identifier has a theme color, and a blocked space also swallows touches
 * on the switch. showPicker must run before the label is tapped, since it assigns pvTime.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SwitchCompat
import androidx.emoji.widget.EmojiAppCompatTextView
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.tint as applyThemeColor
import com.renrorel.german.extension.color as getColorRes
import com.renrorel.german.extension.string as getStringRes
import com.renrorel.german.model.SettingPunchItemSwitch
import com.renrorel.german.network.viewmodel.PunchViewModel
import com.renrorel.german.ui.home.coterie.punch.PunchSettingActivity
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getString as getPrefString
import com.renrorel.german.widget.builder.TimePickerBuilder
import com.renrorel.german.widget.picker.listener.DatePickListener
import com.renrorel.german.widget.pickerview.view.TimePickerView
import com.werb.library.MoreViewHolder
import java.util.Calendar
import com.werb.library.annotation.MoreInject

class PunchNoticeHolder(containerView: View) : MoreViewHolder<SettingPunchItemSwitch>(containerView) {

    /**
     * Assigned only inside showPicker; each call replaces it with a new picker tied to the given
     * label.
     */
    private lateinit var pvTime: TimePickerView

    private val context: Context

    init {
        context = containerView.context
    }

    @MoreInject("identifier")
    var coterieId: String = ""
        private set

    override fun bindData(data: SettingPunchItemSwitch, payloads: List<Any>) {

        containerView.findViewById<EmojiAppCompatTextView>(R.id.titleText)?.text = data.title
        containerView.findViewById<SwitchCompat>(R.id.switchTab)?.isChecked = data.check
        // A checked item shows the time row and passes data.time to the picker, so that text must
        // already have the HH:mm shape showPicker parses.
        if (data.check) {
            containerView.findViewById<LinearLayout>(R.id.linearNoticeTime)?.visibility = View.VISIBLE
            containerView.findViewById<AppCompatTextView>(R.id.punch_notice_time)?.text = data.time
            containerView.findViewById<AppCompatTextView>(R.id.punch_notice_time)?.let { showPicker(it) }
        } else {
            containerView.findViewById<LinearLayout>(R.id.linearNoticeTime)?.visibility = View.GONE

        }

        val theme_color = SingleCoterieCache.getCoterie(coterieId)?.space?.theme_color?.color()
        // Without a theme color the row stays as bound above: no enabling, tinting, blocked-touch
        // guard or toggle listener is set.
        if (theme_color != null) {

            val single = SingleCoterieCache.getCoterie(coterieId)

            // For a blocked space the touch listener returns true for every event, so the switch
            // never receives them and cannot toggle. Lifting the finger shows a toast instead.
            if (single?.space != null && single.space?.blocked!!) {

                containerView.findViewById<SwitchCompat>(R.id.switchTab).setOnTouchListener { _, event ->
                    if (event.action == MotionEvent.ACTION_UP) {
                        ToastUtils.show(context, context.getStringRes(R.string.try_after_unblocked))
                    }
                    true
                }
            }
            containerView.findViewById<SwitchCompat>(R.id.switchTab).isEnabled = true
            containerView.findViewById<AppCompatTextView>(R.id.punch_notice_time).isEnabled = true
            containerView.findViewById<AppCompatTextView>(R.id.punch_notice_time).setTextColor(theme_color)
            containerView.findViewById<SwitchCompat>(R.id.switchTab)?.applyThemeColor(theme_color, false)
            // Turning on sends whatever text the time label shows at that moment as the reminder
            // time; turning off sends an empty time.
            containerView.findViewById<SwitchCompat>(R.id.switchTab)?.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    containerView.findViewById<LinearLayout>(R.id.linearNoticeTime)?.visibility = View.VISIBLE

                    containerView.findViewById<AppCompatTextView>(R.id.punch_notice_time)?.apply {
                        showPicker(this)
                    }
                    // 设置打卡提醒
                    val spaceToken = context.getPrefString(PunchSettingActivity.getSpaceTokenKey(), "")
                    // With an empty saved token no request is sent, though the row is still shown
                    // or hidden.
                    if (spaceToken.isNotEmpty()) {
                        punchViewModel.setPunchNotice(coterieId, spaceToken, "1", containerView.findViewById<AppCompatTextView>(R.id.punch_notice_time)?.text.toString())
                    }

                } else {
                    containerView.findViewById<LinearLayout>(R.id.linearNoticeTime)?.visibility = View.GONE
                    val spaceToken = context.getPrefString(PunchSettingActivity.getSpaceTokenKey(), "")
                    if (spaceToken.isNotEmpty()) {
                        punchViewModel.setPunchNotice(coterieId, spaceToken, "0", "")
                    }
                }
            }
        }

    }

    /**
     * Lazy, so the ViewModel is fetched on first use. The context must be an AppCompatActivity,
     * and a provider scoped to it returns the same PunchViewModel to every holder in that
     * activity.
     */
    private val punchViewModel: PunchViewModel by lazy {
        (containerView.context as AppCompatActivity).run {
            ViewModelProvider(this).get(PunchViewModel::class.java)
        }
    }

    private fun showPicker(tv: AppCompatTextView) {
        //弹出时间选择器
        tv.setOnClickListener { pvTime.show() }
        // the text is expected in the form "HH:mm"
        val hour = tv.text.toString().substring(0, 2)
        // For "08:30", hour is "08", parsed to 8, and minute is everything after the colon, "30",
        // parsed to 30. Text of any other shape makes the parsing throw.
        val minute = tv.text.toString().substring(3)
        val selectedDate = Calendar.getInstance()
        // Only the hour and minute come from the label; the fixed day just gives the Calendar a
        // full date.
        selectedDate.set(2018, 7, 17, Integer.parseInt(hour), Integer.parseInt(minute))
        val endDate = Calendar.getInstance()
        endDate.set(2222, 0, 1)
        //时间选择器
        pvTime = TimePickerBuilder(context, DatePickListener { date, v ->
            val spaceToken = context.getPrefString(PunchSettingActivity.getSpaceTokenKey(), "")
            // The picked time is sent with flag "1". The label text changes only inside the lambda
            // passed to setPunchNotice, not right away.
            if (spaceToken.isNotEmpty()) {
                punchViewModel.setPunchNotice(coterieId, spaceToken, "1", TimeFormatUtils.formatDateHm(date)) { tv.text = TimeFormatUtils.formatDateHm(date) }
            }
        })
                .setLayoutRes(R.layout.pickerview_custom_time) {
                    val tvFinish = it.findViewById<AppCompatTextView>(R.id.tv_finish)
                    val tvCancle = it.findViewById<AppCompatTextView>(R.id.tv_cancel)
                    // Finish calls confirm before dismiss, so the selection is confirmed while the
                    // picker is still open.
                    tvFinish.setOnClickListener {
                        pvTime.confirm()
                        pvTime.dismiss()
                    }
                    tvCancle.setOnClickListener { pvTime.dismiss() }

                }
                .setType(booleanArrayOf(false, false, false, true, true, false))
                .setLabel("", "", "", "", "", "")
                .setDividerColor(getColorRes(R.color.color_EDEDED))
                .setContentTextSize(20)
                .setLineSpacingMultiplier(1.6f) //设置间距
                .setDate(selectedDate)
                .setRangeDate(selectedDate, endDate)
                .setCyclic(false)
                .build()
        pvTime.setCancelable(false)
    }
}
