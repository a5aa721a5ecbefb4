/*
 * Shows a withdrawal screen for a wallet passed in through the intent, checks the typed amount as
 * the user edits it, and submits a withdraw request. The companion start puts the wallet and an
 * optional warning into the intent, and onCreate reads both. onCreate then fills the balance
 * labels, sets the wallet panel height, listens for the keyboard, installs the amount watcher and
 * wires the two click listeners. The listeners read the activity's walletResponse and money field.
 * The screen closes itself when an "unbind_alipay" event arrives from KeyValueStore.
 */
package com.renrorel.german.ui.me

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.View
import android.view.WindowManager

import com.renrorel.german.R
import com.renrorel.german.KeyValueStore
import com.renrorel.german.api.request.BindAlipayRequest
import com.renrorel.german.api.request.MyWalletResponse
import com.renrorel.german.api.request.formatGrouped
import com.renrorel.german.extension.safeText as inputText
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.network.ServerThrowable
import com.renrorel.german.network.netWorkSchedulers as applyNetSchedulers
import com.renrorel.german.network.autoDispose as bindToActivityLifecycle
import com.renrorel.german.network.handleResponse
import com.renrorel.german.network.loading as withLoading
import com.renrorel.german.network.req.WalletRequests
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.editor.AbsKeyBoardActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.dialog.AskDialog

import kotlinx.android.synthetic.main.activity_withdraw.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WithdrawActivity : AbsKeyBoardActivity() {

    /**
     * Read once from the "value" extra with a non-null cast, so the activity cannot open without a
     * MyWalletResponse from start.
     */
    private val walletResponse by lazy {
        intent?.getSerializableExtra("value") as MyWalletResponse
    }
    /**
     * Upper limit for the amount field: withdrawableBalance converted with toInt, so any
     * fractional part is dropped.
     */
    private val max by lazy {
        walletResponse.withdrawableBalance.toInt()
    }

    companion object {
        /**
         * The warning is only added to the intent when it is non-null; onCreate later shows it as
         * a toast.
         */
        fun start(activity: Activity, wallet: MyWalletResponse, warning: String? = null) {
            val intent = Intent(activity, WithdrawActivity::class.java)
            intent.putExtra("value", wallet)
            warning?.let {
                intent.putExtra("warning", it)
            }

            activity.apply {
                startActivity(intent)
                // The enter animation here pairs with the exit animation set in finish.
                overridePendingTransition(R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_withdraw)
        // clearFloatAudio must run after setContentView because it writes the synthetic views, and
        // its span setup needs the label text it has just set.
        onPageFinished()
        clearFloatAudio()
        adjustWalletHeight()
        initKeyboardListener()
        toolbar.setBackgroundColor(color(this, R.color.colorToolBarBg))

        money.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Every branch sets the warning text and the button state together, so the button
                // is never left enabled beside an error message.
                if (s.isNullOrEmpty()) {
                    warning.text = ""
                    withdraw.isEnabled = false
                    withdraw.alpha = 0.4f
                } else if (s.startsWith("0")) {
                    warning.text = string(R.string.withdraw_input_right_please)
                    withdraw.isEnabled = false
                    withdraw.alpha = 0.4f
                } else {
                    (s.toString().toIntOrNull() ?: Int.MAX_VALUE).run {
                        if (this in 0..99) {
                            warning.text = string(R.string.withdraw_input_low)
                            withdraw.isEnabled = false
                            withdraw.alpha = 0.4f
                        } else if (100 > this || max < this) {
                            warning.text = string(R.string.withdraw_input_high)
                            withdraw.isEnabled = false
                            withdraw.alpha = 0.4f
                        } else {
                            // A valid amount is shown divided by 100. For example, with max 500,
                            // "250" is accepted and the label is formatted with 2.5.
                            warning.text = String.format(string(R.string.withdraw_get), s.toString().toDouble() / 100)
                            withdraw.isEnabled = true
                            withdraw.alpha = 1f
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        intent?.getStringExtra("warning")?.let {
            ToastUtils.showWarning(it)
        }

        changeAccount.setOnClickListener(ChangeAccountClickListener(this))
        withdraw.setOnClickListener(WithdrawClickListener(this))
        // Bound to the activity lifecycle so the subscription ends with the screen.
        KeyValueStore.observe<Any>("unbind_alipay").subscribe {
            finish()
        }.bindToActivityLifecycle(this)
    }

    override fun onKeyboardShown(keyboardHeight: Int) {
        bottom.visibility = View.GONE
        // 10000 is simply far past the content height, so the view scrolls to the bottom and the
        // field stays visible above the keyboard.
        scrollView.smoothScrollTo(0, 10000)
    }

    override fun onKeyboardHidden() {
        // Waits 100 ms on the main thread before showing the bottom bar again.
        GlobalScope.launch(Dispatchers.Main) {
            delay(100)
            bottom.visibility = View.VISIBLE
        }
    }

    private class ChangeAccountClickListener(private val activity: WithdrawActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            val fragmentManager = activity.supportFragmentManager
            AskDialog.newInstance().let { dialog ->
                dialog.title = activity.string(R.string.add_space_to_home_info)
                dialog.message = activity.string(R.string.change_withdraw_account_confirm)
                dialog.sureClick(activity.string(R.string.yeah)) {
                    // Passes the current account and name to the bind screen, with empty strings
                    // when they are null.
                    BindAliPayActivity.launch(activity, BindAlipayRequest(activity.walletResponse?.alipayAccount
                            ?: "", activity.walletResponse?.alipayName ?: ""))
                }
                dialog.show(fragmentManager, AskDialog::class.java.simpleName)
            }
        }
    }

    private class WithdrawClickListener(private val activity: WithdrawActivity) : View.OnClickListener {
        override fun onClick(v: View?) {
            // toInt is not guarded here; the button is only enabled when the watcher accepted a
            // whole number from 100 to max.
            val amount = activity.money.inputText().trim()
            WalletRequests.requestWithdraw(amount.toString().toInt())
                    .applyNetSchedulers()
                    .withLoading(activity)
                    .compose(handleResponse(apiReport = true, showToast = false))
                    .subscribe({
                        // Sets the refreshWallet flag before leaving, then opens the success
                        // screen with the response and closes this one.
                        KeyValueStore.put("refreshWallet", true)
                        WithdrawSuccessActivity.start(activity, it)
                        activity.finish()
                    }, {
                        (it as? ServerThrowable)?.error?.let { error ->
                            val detail = error.error
                            if (detail != null) {
                                // Only these two server codes offer to re-bind the account; any
                                // other code shows the server's message as a toast.
                                if (detail.code == "real_name_mismatch" ||
                                        detail.code == "alipay_account_invalid") {
                                    val fragmentManager = activity.supportFragmentManager
                                    AskDialog.newInstance().let { dialog ->
                                        dialog.title = activity.string(R.string.withdraw_failed)
                                        dialog.message = activity.string(R.string.change_withdraw_failed)
                                        dialog.cancelText = activity.string(R.string.confirm)
                                        dialog.sureClick(activity.string(R.string.go_update)) {
                                            BindAliPayActivity.launch(activity, BindAlipayRequest(activity.walletResponse?.alipayAccount
                                                    ?: "", activity.walletResponse?.alipayName ?: ""))
                                        }
                                        dialog.show(fragmentManager, AskDialog::class.java.simpleName)
                                    }
                                } else {
                                    ToastUtils.show(detail.message)
                                }
                            }
                        }
                    })
        }


    }

    private fun onPageFinished() {
        midTitle.text = string(R.string.money_out)
        toolbar.setNavigationIcon(R.drawable.svg_back_dark)
        toolbar.setNavigationOnClickListener { finish() }

        walletQuestion.setOnClickListener {
            // The current time in milliseconds is appended to the help URL, so each open requests
            // a different address.
            BrowserActivity.start(this@WithdrawActivity, "${AppUrlConfig.walletQa}${System.currentTimeMillis()}")
        }
    }

    private fun clearFloatAudio() {
        // Fills the balance, withdrawable and pending labels, and sets the max-hint text before
        // setupMaxSpan styles it.
        money_bi.text = walletResponse.balance.formatGrouped()
        canUse.text = walletResponse.withdrawableBalance.formatGrouped()
        waitUse.text = walletResponse.pendingInBalance.formatGrouped()
        payAccount.text = walletResponse.alipayAccount
        withdrawMax.text = String.format(string(R.string.withdraw_max), walletResponse.withdrawableBalance.formatGrouped())

        setupAgreementSpan()
        setupMaxSpan()
    }

    /**
     * 通过判断倍率微调钱包组件高度
     */
    private fun adjustWalletHeight() {
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val metrics = DisplayMetrics()
        wm.defaultDisplay.getMetrics(metrics)

        // The correction factor is 3 divided by the screen density, used only for densities
        // strictly between 2 and 3. For example, density 2.75 gives a factor of about 1.09.
        // Densities of 2 or less, or 3 and above, keep a factor of 1.
        val density: Double = 3.0 / metrics.density
        val result = if (metrics.density > 2 && metrics.density < 3) density.toFloat() else 1.0f

        // 204 dp is converted with dp2px, then multiplied by the factor.
        val dp = this.dp2px(204f) * result

        wallet.layoutParams.height = dp.toInt()
    }

    override fun finish() {
        super.finish()
        // Reverses the slide used in start. Every finish path, including the toolbar back button,
        // gets this exit animation.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current,
                R.anim.activity_anim_current_to_right)
    }

    private fun setupMaxSpan() {
        val text = withdrawMax.text
        val spanText = SpannableStringBuilder(text)
        val colorSpan = ForegroundColorSpan(color(this, R.color.colorAccent))
        // Colors the last 4 characters of the formatted max text, so the string must have at least
        // 4 characters.
        spanText.setSpan(colorSpan, spanText.length - 4, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickableSpan = object : ClickableSpan() {
            // Left empty so the span adds no link color or underline; only the foreground span
            // colors the text.
            override fun updateDrawState(ds: TextPaint?) {
            }

            override fun onClick(widget: View?) {
                // Fills the field with max and puts the cursor at the end; this setText also runs
                // the amount watcher.
                money.setText(max.toString())
                money.setSelection(max.toString().length)
            }
        }
        spanText.setSpan(clickableSpan, spanText.length - 4, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        withdrawMax.text = spanText
        // LinkMovementMethod is needed for the clickable span to receive taps.
        withdrawMax.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun setupAgreementSpan() {
        val text = agree.text
        val spanText = SpannableStringBuilder(text)
        val foregroundColor = color(this, R.color.color_758C94)
        val colorSpan = ForegroundColorSpan(foregroundColor)
        // Colors the last 8 characters of the agreement label, so the string must have at least 8
        // characters.
        spanText.setSpan(colorSpan, spanText.length - 8, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val clickableSpan = object : ClickableSpan() {
            override fun updateDrawState(ds: TextPaint?) {
                // Sets only the color and does not call super, so the link keeps the gray tone and
                // has no underline.
                ds?.color = foregroundColor
            }

            override fun onClick(widget: View?) {
                // Opens the withdraw agreement page in the in-app browser.
                BrowserActivity.start(this@WithdrawActivity, AppUrlConfig.walletWithdraw)
            }
        }
        spanText.setSpan(clickableSpan, spanText.length - 8, spanText.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        agree.text = spanText
        agree.movementMethod = LinkMovementMethod.getInstance()
    }
}
