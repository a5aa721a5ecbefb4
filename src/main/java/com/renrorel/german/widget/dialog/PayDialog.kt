/*
 * Shows a bottom payment dialog that splits a price between two wallet balances, bei and bi, and
 * then either reports that split or opens a recharge dialog. The wallet is fetched when the dialog
 * is built and again on every "refreshWallet" event. Each reply fills payInfo and, once the view
 * exists, goes through showWallet to updatePayState, which sets the texts, the bi row's
 * visibility, the button label and the deductions. payInfo.price and description are read at
 * render time, so they must be set before the view is created or a wallet reply lands. The OK
 * listener picks recharge or pay by reading the button label back.
 */
package com.renrorel.german.widget.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.core.content.res.ResourcesCompat
import com.renrorel.german.MyApp
import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.vo.PayDialogInfo
import com.renrorel.german.network.autoDispose as bindToFragmentLifecycle
import com.renrorel.german.network.defaultTransformer
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.req.WalletRequests
import com.renrorel.german.utils.CustomTypefaceSpan
import com.renrorel.german.utils.screenWidth as getScreenWidth
import kotlinx.android.synthetic.main.layout_pay_dialog.view.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class PayDialog : BaseFragmentDialog() {
    /**
     * When this is null, the formatted text is shown without any typeface or style spans.
     */
    private var typeface: Typeface? = null

    lateinit var rootView: View

    /**
     * Lets createContentView render a wallet reply that arrived before the view was inflated.
     */
    private var walletLoaded = false

    /**
     * price, bei and bi start at zero, and price is never assigned in this class.
     */
    val payInfo = PayDialogInfo(0, 0, 0)

    var description: String? = null

    var onPayCallback: ((Int, Int) -> Unit)? = null

    /**
     * The two deductions change only on the branches where the balances cover the price, and they
     * are the values passed to onPayCallback.
     */
    var beiDeduction: Int = 0
        private set

    var biDeduction: Int = 0
        private set


    /**
     * Runs at construction, so the wallet request starts before the fragment has a view.
     */
    init {
        width = MyApp.instance.getScreenWidth()
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
        typeface = ResourcesCompat.getFont(MyApp.instance, R.font.gotham_medium)
        loadWallet()
        KeyValueStore.observe<Any>("refreshWallet")
            .subscribe {
                loadWallet()
            }
            .bindToFragmentLifecycle(this)
    }


    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
        rootView = inflater.inflate(R.layout.layout_pay_dialog, container, false)
        rootView.payDialogClose.setOnClickListener { dismiss() }
        // Toggling the bi box re-renders the whole state with the new flag.
        rootView.payBiCheck.setOnCheckedChangeListener { _, isChecked -> updatePayState(isChecked) }
        rootView.payDialogOk.setOnClickListener(PayOkClickListener(this))
        if (walletLoaded) showWallet()
        return rootView
    }

    private fun updatePayState(
        isCheck: Boolean
    ) {
        description?.also { rootView.payDialogDesc.text = it }
        rootView.payDialogInfo.text = payInfo.price.toString()
        // Example: price 100, bei 120 means bei alone pays, so beiDeduction is 100 and the bi row
        // is hidden. Price 100, bei 60, bi 50 shows the bi row with min(40, 50) = 40.
        if (payInfo.bei >= payInfo.price) {
            updateBeiInfo(isSupportBei = true, isHasBi = isCheck)
            beiDeduction = payInfo.price
            biDeduction = 0
            setBiViewsVisibility(View.GONE)
            rootView.payDialogOk.text = MyApp.instance.string(R.string.pay_dialog_config)
        } else {
            if (payInfo.bi > 0) {
                setBiViewsVisibility(View.VISIBLE)
                rootView.payDialogBiInfo2.text = minOf(payInfo.price - payInfo.bei, payInfo.bi).toString()
            } else {
                setBiViewsVisibility(View.GONE)
            }
            // With the box checked, 60 + 50 >= 100 gives beiDeduction 60 and biDeduction 40.
            // Unchecked, the button switches to recharge and the deductions keep their previous
            // values.
            if (isCheck && payInfo.bei + payInfo.bi >= payInfo.price) {
                updateBeiInfo(isSupportBei = true, isHasBi = isCheck)
                rootView.payDialogOk.text = MyApp.instance.string(R.string.pay_dialog_config)
                beiDeduction = payInfo.bei
                biDeduction = payInfo.price - beiDeduction
            } else {
                updateBeiInfo(isSupportBei = false, isHasBi = isCheck)
                rootView.payDialogOk.text = MyApp.instance.string(R.string.pay_dialog_recharge)
            }
        }
    }

    private fun setBiViewsVisibility(visibility: Int) {
        rootView.payBiCheck.visibility = visibility
        rootView.payDialogBiInfo1.visibility = visibility
        rootView.payDialogBiInfo2.visibility = visibility
        rootView.payDialogBiInfo3.visibility = visibility
        rootView.ivPayDialogBiInfo3Icon.visibility = visibility
        rootView.payDialogBiInfo5.visibility = visibility
    }

    /**
     * On the covered branch, the custom typeface runs from the first occurrence of bei's digits to
     * the end of the text.
     */
    private fun updateBeiInfo(isSupportBei: Boolean, isHasBi: Boolean) {
        if (isSupportBei) {
            val beiInfo = String.format(MyApp.instance.string(R.string.pay_dialog_utopia_bei_info1), payInfo.bei)
            if (typeface != null) {
                val spannableString = SpannableStringBuilder(beiInfo)
                val beiInfoStr = payInfo.bei.toString()
                spannableString.setSpan(
                    CustomTypefaceSpan(
                        typeface!!
                    ), beiInfo.indexOf(beiInfoStr), beiInfo.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                rootView.payDialogBeiInfo.text = spannableString
            } else {
                rootView.payDialogBeiInfo.text = beiInfo
            }
        } else {
            // The amount still owed: price 100, bei 60, bi 30 gives 10 with bi checked and 40
            // without.
            val payAmount = if (isHasBi) {
                payInfo.price - payInfo.bei - payInfo.bi
            } else {
                payInfo.price - payInfo.bei
            }
            val beiInfo = String.format(MyApp.instance.string(R.string.pay_dialog_utopia_bei_info2), payInfo.bei, payAmount)
            if (typeface != null) {
                val spannableString = SpannableStringBuilder(beiInfo)
                val beiInfoStr = payInfo.bei.toString()
                // The colour and bold spans start right after the first occurrence of bei's
                // digits. The typeface span starts at the last occurrence of payAmount's digits,
                // so that span locates the owed amount even when its digits also appear within
                // bei's.
                val payBeiInfo = beiInfo.indexOf(beiInfoStr) + beiInfoStr.length
                val payAmountInfo = payAmount.toString()
                spannableString.setSpan(
                    CustomTypefaceSpan(
                        typeface!!
                    ), beiInfo.lastIndexOf(payAmountInfo), beiInfo.length.minus(1),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    ForegroundColorSpan(MyApp.instance.color(R.color.color_FFC105)), payBeiInfo,
                    beiInfo.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                spannableString.setSpan(
                    StyleSpan(Typeface.BOLD), payBeiInfo, beiInfo.length
                    , Spanned.SPAN_EXCLUSIVE_INCLUSIVE
                )
                rootView.payDialogBeiInfo.text = spannableString
            } else {
                rootView.payDialogBeiInfo.text = beiInfo
            }
        }
    }

    /**
     * Failures are dropped by the empty error handler, so payInfo keeps its earlier or zero
     * balances.
     */
    private fun loadWallet() {
        WalletRequests.getMyWallet()
            .compose(defaultTransformer())
            .compose(handleResponse())
            .subscribe({ myWallet ->
                payInfo.bei = myWallet.token.toInt()
                payInfo.bi = myWallet.withdrawableBalance.toInt()
                walletLoaded = true
                // A reply before createContentView has run is shown once the view is created.
                if (::rootView.isInitialized) showWallet()
            }, {})
            .bindToFragmentLifecycle(this)
    }

    private fun showWallet() {
        // The bi box starts checked only when bei alone falls short and some bi exists. Setting it
        // after rendering fires the checked listener only if the state actually changes.
        val isChecked = payInfo.bei < payInfo.price && payInfo.bi > 0
        updatePayState(isChecked)
        rootView.payBiCheck.isChecked = isChecked
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * A nested class holding the dialog, so it reaches rootView, payInfo and the deductions
     * through that reference.
     */
    private class PayOkClickListener(
        private val payDialog: PayDialog
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            if (payDialog.rootView.payDialogOk.text == MyApp.instance.string(R.string.pay_dialog_recharge)) {
                payDialog.fragmentManager?.also { it1 ->
                    GlobalScope.launch(Dispatchers.Main) {
                        // Waits 300 ms on the main dispatcher before showing RechargeDialog, using
                        // the fragment manager captured at click time.
                        delay(300)
                        RechargeDialog().apply {
                            // Same shortfall as in updateBeiInfo: price 100, bei 60, bi 30 with bi
                            // checked asks for 10.0.
                            amount = if (payDialog.rootView.payBiCheck.isChecked) {
                                (payDialog.payInfo.price - payDialog.payInfo.bei - payDialog.payInfo.bi).toDouble()
                            } else {
                                (payDialog.payInfo.price - payDialog.payInfo.bei).toDouble()
                            }
                        }.show(it1, "rechargeDialog")
                    }
                }
            } else {
                // Passes the bei part first and the bi part second, as the pay branch of
                // updatePayState last set them.
                payDialog.onPayCallback?.invoke(payDialog.beiDeduction, payDialog.biDeduction)
            }
        }
    }


    /** The price and balances shown by the dialog. */
    fun onPageError(): PayDialogInfo = payInfo

    /** [callback] gets the amount paid and the pay type when the member pays. */
    @JvmName("payCallback")
    fun setOnPayCallback(callback: (Int, Int) -> Unit) {
        // Same effect as assigning onPayCallback. The JvmName rename is required because the
        // property's own JVM setter already has the signature setOnPayCallback(Function2).
        onPayCallback = callback
    }

    /**
     * Both factories return a fresh dialog with no arguments, so its state comes only from the
     * properties set afterwards.
     */
    companion object {
        fun newInstance(): PayDialog {
            return PayDialog()
        }
        fun create() = newInstance()
    }
}
