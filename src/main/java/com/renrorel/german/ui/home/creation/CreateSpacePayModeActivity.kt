/*
 * Lets the user pick one of two join-fee modes for a space-creation request that arrives as a
 * Serializable intent extra. payMode holds the choice, and applyPayMode is the one place that
 * changes it together with both option layouts. PADDING means nothing is picked and keeps the next
 * label disabled. Tapping next adds the mode's constant name to the request under "join_fee[mode]"
 * and forwards the request to CreatePayMoneyActivity. The check background of the picked option is
 * tinted with the request's color. An OK result returned with the shared request code is passed
 * back, and this screen closes.
 */
package com.renrorel.german.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.PostCreateSpaceRequest
import com.renrorel.german.extension.TimeFormatUtils.formatDateRangeOneYear
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.RequestCodes
import kotlinx.android.synthetic.main.activity_create_pay_mode.*

class CreateSpacePayModeActivity : AppBaseActivity() {

    companion object {
        /**
         * A requestCode of -1 starts the screen without waiting for a result; any other value
         * starts it for a result.
         */
        fun start(activity: Activity, request: PostCreateSpaceRequest, requestCode: Int) {
            val intent = Intent(activity, CreateSpacePayModeActivity::class.java)
            intent.putExtra("create_request", request)
            if (requestCode == -1) {
                activity.startActivity(intent)
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
            activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    private var request: PostCreateSpaceRequest? = null
    // The constant name is what gets sent, so "period" or "deadline" reaches the request as
    // written here; PADDING is never sent.
    enum class PayMode{
        period,
        deadline,
        PADDING
    }

    private var payMode = PayMode.PADDING

    // One Drawable held by this activity; the tint is set on it in onCreate, and it is set as the
    // background of whichever check is picked.
    private val selectedBackground = MyApp.instance.getMipmapDrawable(R.drawable.default_round_corner_bg_red)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the extra is missing, request stays null, no tint is applied and the next tap
        // forwards nothing.
        request = intent.getSerializableExtra("create_request") as PostCreateSpaceRequest?
        setContentView(R.layout.activity_create_pay_mode)
        request?.color?.let {
            // The color is stored without a leading '#', e.g. "FF0000" becomes "#FF0000";
            // Color.parseColor throws IllegalArgumentException on a malformed value.
            selectedBackground?.setColorFilter(Color.parseColor("#${it}"), PorterDuff.Mode.SRC_IN)
        }
        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        midTitle.text = string(R.string.pay_mode_title)
        midDesc.text = string(R.string.next_step)

        // Both options reuse the same inner view ids, so each lookup is scoped to its own
        // container.
        val time = payTimeLayout
        time.findViewById<AppCompatTextView>(R.id.fix).text = string(R.string.fixed_time)
        time.findViewById<AppCompatTextView>(R.id.fix_info_time).text = string(R.string.pay_mode_time)
        time.findViewById<AppCompatTextView>(R.id.fix_info).text = string(R.string.pay_mode_time_limit)

        val date = payDateLayout
        date.findViewById<AppCompatTextView>(R.id.fix).text = string(R.string.fixed_date)
        // pay_mode_date is a format string whose placeholder is filled with
        // formatDateRangeOneYear().
        date.findViewById<AppCompatTextView>(R.id.fix_info_time).text = String.format(string(R.string.pay_mode_date), formatDateRangeOneYear())
        date.findViewById<AppCompatTextView>(R.id.fix_info).text = string(R.string.pay_mode_date_limit)

        // Starting with no pick keeps next disabled until the user chooses an option.
        applyPayMode(PayMode.PADDING)
        payTimeLayout.setOnClickListener {
            applyPayMode(PayMode.period)
        }
        payDateLayout.setOnClickListener {
            applyPayMode(PayMode.deadline)
        }

        // midDesc serves as the next button; this check also rejects PADDING.
        midDesc.setOnClickListener {
            if (payMode == PayMode.period || payMode == PayMode.deadline) {
                // A period pick adds join_fee[mode]=period before the request is handed on.
                request?.AddParam("join_fee[mode]", payMode.name)
                request?.let {
                    CreatePayMoneyActivity.start(this, it, RequestCodes.Codes.requestCode)
                }
            }
        }
    }

    // Every branch sets both layouts, so the previous pick is always cleared, e.g. going from
    // period to deadline swaps the backgrounds and which check mark is visible.
    private fun applyPayMode(mode: PayMode) {
        payMode = mode
        when (mode) {
            PayMode.period -> {
                payTimeLayout.setBackgroundResource(R.drawable.pay_info_selected_bg)
                payDateLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
                payTimeLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundDrawable(selectedBackground)
                payDateLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)
                payTimeLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.VISIBLE
                payDateLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                midDesc.isEnabled = true
            }
            PayMode.deadline -> {
                payTimeLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
                payDateLayout.setBackgroundResource(R.drawable.pay_info_selected_bg)
                payTimeLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)
                payDateLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundDrawable(selectedBackground)
                payTimeLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                payDateLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.VISIBLE
                midDesc.isEnabled = true
            }
            PayMode.PADDING -> {
                payTimeLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
                payDateLayout.setBackgroundResource(R.drawable.pay_info_select_bg)
                payTimeLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)
                payDateLayout.findViewById<FrameLayout>(R.id.info_check_bg).setBackgroundResource(R.drawable.default_create_info_select_button)
                payTimeLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                payDateLayout.findViewById<AppCompatImageView>(R.id.info_check).visibility = View.GONE
                midDesc.isEnabled = false
            }
        }

        // The text color is derived from the enabled flag the when block just set, so it has to
        // run after it.
        midDesc.setTextColor(ContextCompat.getColor(this, if (midDesc.isEnabled) R.color.colorTitleTextLevel1 else R.color.color_4D333333))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only an OK result for the shared code is passed up; a cancel from the next screen leaves
        // this one open.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.Codes.requestCode) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    // Each call to finish, including the OK pass-through, plays the reverse slide animation.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }

}
