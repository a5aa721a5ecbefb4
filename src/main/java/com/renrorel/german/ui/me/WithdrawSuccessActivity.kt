/*
 * Shows the details of a finished withdrawal. start() puts a WithdrawResponse into the intent
 * under "value" and plays an enter animation. onCreate reads it back and fills the amount, time,
 * order number, arrival and remark views. The toolbar arrow and the done button both call finish,
 * which plays the matching exit animation.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.api.response.WithdrawResponse
import com.renrorel.german.extension.TimeFormatUtils.formatYmdHms
import com.renrorel.german.extension.string
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.utils.MoneyUtils

/**
 * 提现详情页
 */
class WithdrawSuccessActivity : AppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw_success)
        setupToolbar()
        // The non-null cast throws if the extra is missing or null, so start must get a non-null
        // item even though its parameter is nullable.
        val item = intent?.getSerializableExtra("value") as WithdrawResponse
        findViewById<AppCompatTextView>(R.id.amount).text = String.format(this.string(R.string.recharge_item_real_money), MoneyUtils.formatMoney(item?.amount))
        // paid_at is converted to Long and multiplied by 1000 before formatting, so 3 becomes
        // 3000.
        findViewById<AppCompatTextView>(ViewIds.id.time).text = item.paid_at.toLong().times(1000).formatYmdHms()

        findViewById<AppCompatTextView>(ViewIds.id.no).text = item.order_no
        findViewById<AppCompatTextView>(ViewIds.id.desc).text = item.order_no
        findViewById<AppCompatTextView>(ViewIds.id.arrive).text = item.arrival_time
        // This second write to desc replaces the order number set above, so desc shows the remark.
        findViewById<AppCompatTextView>(ViewIds.id.desc).text = item.remark
        findViewById<AppCompatTextView>(ViewIds.id.done).setOnClickListener{
            finish()
        }
    }

    private fun setupToolbar() {
        findViewById<EmojiAppCompatTextView>(R.id.midTitle).text = this.string(R.string.withdraw_succeed)
        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationIcon(R.drawable.svg_back)
        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<AppCompatTextView>(ViewIds.id.done).setOnClickListener{
            finish()
        }
    }


    /**
     * Overriding finish applies the exit animation on every path that calls finish, including the
     * toolbar arrow and the done button.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }


    companion object {
        /**
         * 启动这个Activity
         * @param activity 上下文
         * @param item 传递的bean数据
         */
        fun start(activity: Activity, item: WithdrawResponse?) {
            // The enter animation pair is applied right after startActivity and is mirrored by the
            // pair used in finish.
            Intent(activity, WithdrawSuccessActivity::class.java).apply {
                putExtra("value", item)
                activity.startActivity(this)
                activity.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }
    }
}
