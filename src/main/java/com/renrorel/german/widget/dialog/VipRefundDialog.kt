/*
 * A bottom sheet dialog that shows VIP refund information and, when a refund is allowed, lets the
 * user request a verification number for an order. The caller sets allowRefund, orderId and biText
 * before the dialog is shown, and onViewCreated reads them once to choose between the refundable
 * and non-refundable layouts. Tapping the refund button sends the order id through the
 * activity-scoped VipViewModel. onActivityCreated observes that model's numberResultData and
 * closes the dialog when it reports true.
 */
package com.renrorel.german.widget.dialog

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.R
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.string
import com.renrorel.german.ui.home.coterie.setting.viewmodel.VipViewModel
import com.renrorel.german.widget.ClickTextView
import com.renrorel.german.widget.VerticalOffsetImageSpan

class VipRefundDialog : BaseFragmentDialog() {

    /**
     * Scoped to the hosting activity, so the dialog shares one VipViewModel instance with that
     * activity; requireActivity throws if the dialog is not attached when this is first read.
     */
    private val vipViewModel by lazy { ViewModelProviders.of(requireActivity()).get(VipViewModel::class.java) }


    /**
     * Read only in onViewCreated, so it must be set before the view is created; changing it later
     * does not update the layout.
     */
    var allowRefund = false

    /**
     * Passed unchanged to sendVerifyNumber, so the empty default is sent if the caller never sets
     * it.
     */
    var orderId = ""

    var refundDesc = ""

    /**
     * Text shown in front of the shell icon.
     */
    var biText = ""

    /**
     * Makes the dialog fill the screen width and sit at the bottom.
     */
    init {
        width = ViewGroup.LayoutParams.MATCH_PARENT
        gravity = Gravity.BOTTOM
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_vip_refund, container, false)
    }

    @SuppressLint("SetTextI18n")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The four 10dp values and four zeros, read as GradientDrawable corner radius pairs, round
        // only the top corners.
        view.findViewById<ConstraintLayout>(R.id.vipRefundRoot).background = requireContext().createGradientDrawable(
            floatArrayOf(
                10f.dp2pxFloat(),
                10f.dp2pxFloat(),
                10f.dp2pxFloat(),
                10f.dp2pxFloat(),
                0f,
                0f,
                0f,
                0f
            ), color = R.color.white_card_bg.color()
        )
        if (allowRefund) {
            view.findViewById<ClickTextView>(R.id.tvAllowRefundTip).text = R.string.refund_vip_tip.string()
            view.findViewById<AppCompatTextView>(R.id.tvRefundBody).text = R.string.vip_refund_sub_title.string()

            // "#" is a placeholder replaced by the shell icon
            val spannableString = SpannableString("$biText#")
            val drawable = requireContext().getMipmapDrawable(R.drawable.ic_uvw_shell)
            drawable?.let {
                it.setBounds(0, 0, 18f.dp2px(), 18f.dp2px());
                // The span covers just the "#" character: for biText "120 ", the text is "120 #"
                // and the span runs from 4 to 5. If the drawable is null, the plain "#" stays
                // visible.
                spannableString.setSpan(VerticalOffsetImageSpan(it, 17), spannableString.indexOf("#"), spannableString.indexOf("#") + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
            view.findViewById<AppCompatTextView>(R.id.tvRefundBi).text = spannableString

            view.findViewById<AppCompatTextView>(R.id.tvGoRefund).setOnClickListener {
                vipViewModel.sendVerifyNumber(orderId)
            }
        } else {
            // With no refund allowed, the two tips are joined by blank lines, and every refund
            // control is hidden.
            view.findViewById<ClickTextView>(R.id.tvAllowRefundTip)
                .text = "${R.string.refund_vip_tip.string()} ${System.lineSeparator()} ${System.lineSeparator()} ${R.string.refund_vip_tip2.string()}"

            view.findViewById<AppCompatTextView>(R.id.tvRefundBody).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.tvRefundBi).visibility = View.GONE
            view.findViewById<AppCompatTextView>(R.id.tvGoRefund).visibility = View.GONE
            view.findViewById<View>(R.id.viewVipBottom).visibility = View.GONE
        }
        view.findViewById<View>(R.id.viewClose).setOnClickListener { dismissAllowingStateLoss() }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // Only a value of true closes the dialog; false or null leaves it open.
        vipViewModel.numberResultData.observe(this, Observer {
            if (it == true) this@VipRefundDialog.dismissAllowingStateLoss()
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        fun newInstance() = VipRefundDialog()
    }
}
