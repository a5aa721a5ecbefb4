/*
 * Shows the details of one bill received through the launch intent: a signed amount with its
 * currency, an optional second status or amount line, and a stack of rows rebuilt inside `layout`.
 * `showBill` is the single rendering path. It runs once with the intent's bill in onCreate, then
 * again with a bill fetched by `walletViewModel.loadBillDetail` when a linked-bill or
 * refund-record row is tapped or a refund succeeds. The apply-refund row opens `VipRefundDialog`.
 * Refund success arrives through `vipViewModel.numberResultData`, which the activity observes.
 * Launch through `Launcher.start` so its enter animation pairs with the exit animation in
 * `finish`.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Intent
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.po.Bill
import com.renrorel.german.model.po.RefundStatus
import com.renrorel.german.model.vo.BillDetail
import com.renrorel.german.network.viewmodel.BillViewModel
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.utils.MoneyUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.VipRefundDialog
import kotlinx.android.synthetic.main.activity_my_bill_detail.*

class MyBillDetailActivity : AppBaseActivity() {
    companion object Launcher {
        // Start Activity
        fun start(activity: Activity?, bill: Bill) {
            val intent = Intent(activity, MyBillDetailActivity::class.java)
            // The "bill" key must match the one read in onCreate, where the extra is read back
            // with getSerializableExtra.
            intent.putExtra("bill", bill)
            activity?.startActivity(intent)
            // These slide-in animations are reversed by the overridden finish below.
            activity?.overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
        }
    }

    // Lazy, so the ViewModel is first fetched inside onCreate, when the observer is registered.
    private val vipViewModel by lazy {
        ViewModelProviders.of(this).get(VipViewModel::class.java)
    }

    // `loadBillDetail(number) { bill -> }` is the only fetch used here, and its callback result is
    // passed straight to showBill.
    private val walletViewModel by lazy {
        ViewModelProvider(this).get(BillViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_bill_detail)

        // `midTitle`, `toolbar` and `layout` are synthetic references into
        // activity_my_bill_detail, so they are usable only after setContentView.
        midTitle.setText(R.string.bill_detail)
        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener { finish() }

        // Cast to nullable, so a missing extra gives null and showBill draws nothing.
        val bill = intent.getSerializableExtra("bill") as Bill?
        showBill(bill)

        // 注册退款观察者
        vipViewModel.numberResultData.observe(this, androidx.lifecycle.Observer {
            // Only a value of true counts as success. The reload then uses the number of the bill
            // from the intent and redraws every row, so the refund state shown comes from the
            // fresh bill.
            if (it == true) {
                ToastUtils.show(string(this@MyBillDetailActivity, R.string.refund_succeed))
                if (bill != null) {
                    val number = bill?.number
                    if (number != null) {
                        walletViewModel.loadBillDetail(number) {
                            showBill(it)
                        }
                    }
                }
            }
        })
    }

    // A null bill returns without touching the views, so whatever is already on screen stays.
    private fun showBill(bill: Bill?) {
        if (bill != null) {
            val total = MoneyUtils.format(bill.total)
            // The sign picks the style. A total of "12.5" is above 0, so it gets a "+" and the
            // 0CD0B4 colour. "-30", "0" or an unparsable string (read as 0.0) are shown unchanged
            // in colorAccent.
            if ((bill.total.toDoubleOrNull() ?: 0.0) > 0) {
                utopiaMoney1.text = "+$total"   // 收入
                utopiaMoney1.setTextColor(color(this@MyBillDetailActivity, R.color.color_0CD0B4))
            } else {
                utopiaMoney1.text = total   // 支出
                utopiaMoney1.setTextColor(color(this@MyBillDetailActivity, R.color.colorAccent))
            }
            // account_type is compared with the text of a string resource. Any other value,
            // including null, gets the utopia_bei label and shell icon.
            if (bill.account_type == string(this@MyBillDetailActivity, R.string.utopia_bi)) {
                utopiaMoney1TypeTv.text = string(this@MyBillDetailActivity, R.string.utopia_bi)
                utopiaMoney1TypeIv.setImageResource(R.drawable.ic_uvw_coin)
            } else {
                utopiaMoney1TypeTv.text = string(this@MyBillDetailActivity, R.string.utopia_bei)
                utopiaMoney1TypeIv.setImageResource(R.drawable.ic_uvw_shell)
            }
            // Only one case fills the second line, checked in this order: withdraw_status, then
            // the other_total/other_account_type pair (both non-empty), then a non-empty
            // refunded_status. Otherwise the line is INVISIBLE, which keeps its space.
            if (bill.withdraw_status != null) {
                utopiaMoney2LL.visibility = View.VISIBLE
                utopiaMoney2Type.text = bill.withdraw_status
            } else if ((bill.other_total != null && bill.other_total.isNotEmpty() && bill.other_account_type != null && bill.other_account_type.isNotEmpty())) {
                utopiaMoney2LL.visibility = View.VISIBLE
                utopiaMoney2.visibility = View.VISIBLE
                utopiaMoney2.text = MoneyUtils.format(bill.other_total)
                utopiaMoney2.setTextColor(color(this@MyBillDetailActivity, R.color.colorAccent))
                utopiaMoney2Type.text = bill.other_account_type
            } else if (bill.refunded_status != null && bill.refunded_status.isNotEmpty()) {
                utopiaMoney2LL.visibility = View.VISIBLE
                utopiaMoney2.visibility = View.GONE
                utopiaMoney2Type.text = bill.refunded_status
            } else {
                utopiaMoney2LL.visibility = View.INVISIBLE
            }
            // Clears earlier rows so repeated calls don't stack. Rows are then added in a fixed
            // order: type, time, number, remark, then one action or link row.
            layout.removeAllViews()
            // BillType
            addDetailRow(BillDetail(string(this@MyBillDetailActivity, R.string.bill_type), bill.business_type))
            // BillTime
            val updatedTime = bill.updated_at * 1000L
            // updated_at is multiplied by 1000 before formatting, e.g. 1500 becomes 1_500_000 ms.
            // The Long literal keeps the product in Long.
            val dateTime = TimeFormatUtils.formatYmdHms(updatedTime)
            addDetailRow(BillDetail(string(this@MyBillDetailActivity, R.string.bill_time), dateTime))
            // MyBillNo
            addDetailRow(BillDetail(string(this@MyBillDetailActivity, R.string.bill_no), if (bill.withdraw_number != null && bill.withdraw_number.isNotEmpty()) bill.withdraw_number else bill.number))
            // Remark
            addDetailRow(BillDetail(string(this@MyBillDetailActivity, R.string.bill_desc), bill.remarks ?: ""))
            // Both deadline states show the apply-refund row, but only in_refund_deadline sets
            // allowRefund in the dialog.
            if (bill.refund_status == RefundStatus.in_refund_deadline.name || bill.refund_status == RefundStatus.out_refund_deadline.name) {
                addApplyRefundRow(bill) // ApplyRefund 申请退款
            } else {
                // associated_number links to another bill. With refundedAt set, it is shown as a
                // refund record with its time; otherwise it is shown as the original-bill link.
                if (bill.associated_number != null) {
                    if (bill.refundedAt != null) {
                        // 退款记录
                        addRefundRow(
                                BillDetail(
                                        string(this@MyBillDetailActivity, R.string.refund_record),
                                        string(this@MyBillDetailActivity, R.string.refunded)
                                ),
                                bill.associated_number,
                                bill.refundedAt!!
                        )
                    } else   // OriginalBill 查看原始账单
                        addBillRow(BillDetail(string(this@MyBillDetailActivity, R.string.original_bill), string(this@MyBillDetailActivity, R.string.view_original_bill)), bill.associated_number)
                } else {
                    // attachToRoot is true here, so inflate returns `layout` itself. The two
                    // lookups below therefore search the whole container and hide the first
                    // billDivider and billArrow found. The row has no text or click handler.
                    val view = LayoutInflater.from(this@MyBillDetailActivity).inflate(R.layout.layout_bill_detail_bill_item, layout, true)
                    view.findViewById<View>(R.id.billDivider).visibility = View.INVISIBLE
                    view.findViewById<AppCompatImageView>(R.id.billArrow).visibility = View.INVISIBLE
                }
            }
        }
    }

    // Inflated unattached so the parent's layout params apply, then added explicitly.
    private fun addDetailRow(rowData: BillDetail) {
        val view = LayoutInflater.from(this@MyBillDetailActivity).inflate(R.layout.layout_bill_detail_item, layout, false)
        view.findViewById<AppCompatTextView>(R.id.title).text = rowData.title
        view.findViewById<AppCompatTextView>(R.id.desc).text = rowData.desc
        layout.addView(view)
    }

    // A null billNo leaves the click doing nothing. Otherwise the tap loads the linked bill and
    // redraws the screen in place. The activity is not restarted, so back leaves the screen rather
    // than returning to the previous bill.
    private fun addBillRow(rowData: BillDetail, billNo: String?) {
        val view = LayoutInflater.from(this@MyBillDetailActivity).inflate(R.layout.layout_bill_detail_bill_item, layout, false)
        layout.addView(view)
        view.findViewById<AppCompatTextView>(R.id.billTitle).text = rowData.title
        view.findViewById<AppCompatTextView>(R.id.billDesc).text = rowData.desc
        view.setOnClickListener {
            if (billNo != null) {
                walletViewModel.loadBillDetail(billNo) {
                    layout.removeAllViews()
                    showBill(it)
                }
            }
        }
    }

    // Tapping behaves like the bill row. refundTime is formatted as given, without the ×1000
    // applied to updated_at.
    private fun addRefundRow(rowData: BillDetail, billNo: String?, refundTime: Long) {
        val view = LayoutInflater.from(this@MyBillDetailActivity).inflate(R.layout.layout_bill_detail_refund_item, layout, false)
        layout.addView(view)
        view.findViewById<AppCompatTextView>(R.id.refundTitle).text = rowData.title
        view.findViewById<AppCompatTextView>(R.id.refundDesc).text = rowData.desc
        view.findViewById<AppCompatTextView>(R.id.refundTime).text = TimeFormatUtils.formatYmdHms(refundTime)
        view.setOnClickListener {
            if (billNo != null) {
                walletViewModel.loadBillDetail(billNo) {
                    layout.removeAllViews()
                    showBill(it)
                }
            }
        }
        val bottomDivider = view.findViewById<ImageView>(R.id.bottomDivider)
        // mutate() lets the tint change only this divider's drawable, not others sharing its
        // state. The safe calls skip tinting when the view or its background is absent.
        bottomDivider?.background?.mutate()?.colorFilter = PorterDuffColorFilter(color(this@MyBillDetailActivity, R.color.colorCardBgLevel2), PorterDuff.Mode.SRC_IN)
    }

    // The dialog is configured from this bill before show. orderId is the bill number, which is
    // the number the observer in onCreate later reloads.
    private fun addApplyRefundRow(bill: Bill) {
        val view = LayoutInflater.from(this@MyBillDetailActivity).inflate(R.layout.layout_bill_detail_bill_item, layout, false)
        layout.addView(view)
        view.findViewById<AppCompatTextView>(R.id.billTitle).text = string(this@MyBillDetailActivity, R.string.apply_refund)
        view.setOnClickListener {
            VipRefundDialog.newInstance().also {
                it.orderId = bill.number
                it.refundDesc = bill.vip_month_num ?: ""
                // Shows the absolute whole-number total: "-30" becomes "30", while "12.5" or
                // null-free non-integers give "0".
                it.biText = bill.total.toIntOrNull()?.let { Math.abs(it).toString() } ?: "0"
                it.allowRefund = bill.refund_status == RefundStatus.in_refund_deadline.name
            }.show(supportFragmentManager, VipRefundDialog::class.java.simpleName)
        }
    }

    // Overridden so both the toolbar back button and any other finish play the reverse slide.
    override fun finish() {
        super.finish()
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
