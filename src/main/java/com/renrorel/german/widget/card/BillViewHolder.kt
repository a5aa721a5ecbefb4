/*
 * Binds one bill row: the business type, a signed amount coloured by its sign, the time with
 * optional remarks, and a secondary line that shows either a refund status or a second amount.
 * Tapping the row fetches the bill's detail through a WalletViewModel shared at activity scope,
 * then opens the detail screen with the result.
 */
package com.renrorel.german.widget.card

import android.annotation.SuppressLint
import android.app.Activity
import android.text.Html
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.po.Bill
import com.renrorel.german.network.viewmodel.WalletViewModel
import com.renrorel.german.ui.me.MyBillDetailActivity
import com.renrorel.german.utils.MoneyUtils
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import kotlinx.android.synthetic.main.layout_my_bill.*

@LayoutID(R.layout.layout_my_bill)
class BillViewHolder(containerView: View) : MoreViewHolder<Bill>(containerView) {


    // Built lazily, so the ViewModel is only looked up when a row is first clicked. The context
    // must be an AppCompatActivity or the cast throws, and every holder in that activity gets the
    // same instance.
    private val walletViewModel by lazy {
        ViewModelProvider(containerView.context as AppCompatActivity).get(WalletViewModel::class.java)
    }

    // Only a strictly positive total gets a plus and the income colour; zero and negative totals
    // show in the accent colour.
    @SuppressLint("SetTextI18n")
    override fun bindData(data: Bill, payloads: List<Any>) {
        addOnClickListener(containerView)
        billType.text = data.business_type
        val money = MoneyUtils.formatMoney(data.total)
        // A total that does not parse counts as 0.0 and takes the else branch. For example, "12.5"
        // shows "+" before the formatted amount, and "-3" shows with no added sign.
        if ((data.total.toDoubleOrNull() ?: 0.0) > 0) {
            billMoney.text = "+$money"
            billMoney.setTextColor(containerView.context.color(R.color.color_0CD0B4))
            billMoneyType.setTextColor(containerView.context.color(R.color.color_0CD0B4))
        } else {
            billMoney.text = money
            billMoney.setTextColor(containerView.context.color(R.color.colorAccent))
            billMoneyType.setTextColor(containerView.context.color(R.color.colorAccent))
        }
        billMoneyType.text = data.account_type

        val remarks = data.remarks

        // Remarks go into a resource format string after the time, and the result is parsed as
        // HTML. Without remarks, the row shows only the time.
        if (!remarks.isNullOrEmpty()) {
            // updated_at is in seconds and is multiplied by 1000 to give milliseconds, so 1700
            // becomes 1700000.
            val timeAndDesc = String.format(MyApp.instance.string(R.string.bill_time_and_desc),
                    TimeFormatUtils.formatYmdHms(data.updated_at * 1000L), data.remarks)
            billTimeAndDesc.text = Html.fromHtml(timeAndDesc)
        } else
            billTimeAndDesc.text = TimeFormatUtils.formatYmdHms(
                    data.updated_at * 1000L)

        val refundedStatus = data.refunded_status

        // A refund status takes precedence over the second amount and always shows in the accent
        // colour.
        if (!refundedStatus.isNullOrEmpty()) {
            billMoneyDesc.setVisible(true)
            billMoneyDesc.text = data.refunded_status
            billMoneyDesc.setTextColor(containerView.context.color(R.color.colorAccent))
        } else {
            val otherTotal = data.other_total
            val otherAccountType = data.other_account_type
            // The second amount shows only when both its total and its account type are non-empty.
            // Otherwise the line is hidden.
            if (!otherTotal.isNullOrEmpty() && !otherAccountType.isNullOrEmpty()) {
                billMoneyDesc.setVisible(true)
                billMoneyDesc.text = "${MoneyUtils.formatMoney(data.other_total)}${data.other_account_type}"

                // Uses the same sign rule as the main amount, so only a value above zero gets the
                // income colour.
                if ((data.other_total.toDoubleOrNull() ?: 0.0) > 0) {
                    billMoneyDesc.setTextColor(containerView.context.color(R.color.color_0CD0B4))

                } else
                    billMoneyDesc.setTextColor(containerView.context.color(R.color.colorAccent))

            } else
                billMoneyDesc.setVisible(false)
        }

        // The detail is loaded by bill number on each tap, and the activity starts from the
        // callback that receives the loaded result.
        containerView.setOnClickListener {
            walletViewModel.loadBillDetail(data.number) {
                MyBillDetailActivity.start(containerView.context as Activity, it)
            }
        }
    }
}
