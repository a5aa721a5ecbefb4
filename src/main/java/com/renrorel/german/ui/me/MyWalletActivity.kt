/*
 * Shows the wallet screen: it loads the user's wallet from the server, shows its amounts and sends
 * top-up, withdraw, exchange, bill and help taps to the matching dialog or screen. onCreate runs
 * onPageError for the toolbar and links, starts the fetch in onPageStarted, wires the three action
 * buttons, subscribes to two KeyValueStore keys that refresh the data, and ends with
 * onPageFinished, which rescales the header layout. The wallet field holds the latest response and
 * is written by the fetch, by a successful exchange and by the "refreshWalletWithRes" event. Every
 * write goes through updateViews, which also applies the frozen-account styling.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.R as ViewIds
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.emoji.widget.EmojiAppCompatTextView

import com.renrorel.german.KeyValueStore
import com.renrorel.german.R
import com.renrorel.german.api.request.MyWalletResponse
import com.renrorel.german.api.request.formatGrouped
import com.renrorel.german.api.request.formatMoney
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.WalletRequests
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.ui.login.BindPhoneActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.logScreenMetrics
import com.renrorel.german.utils.redirectToBindPhoneIfNeeded
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.dialog.RechargeDialog
import com.renrorel.german.widget.dialog.WalletExchangeDialog

import io.reactivex.disposables.Disposable
import io.reactivex.Observer

class MyWalletActivity : AppBaseActivity() {

    companion object {

        /**
         * Opens this screen with a slide-in transition; finish plays the matching reverse
         * animation pair.
         */
        fun start(activity: Activity?) {
            Intent(activity, MyWalletActivity::class.java).apply {
                activity?.startActivity(this)
                activity?.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    /**
     * Stays null until the first response arrives, so taps before then see no wallet: withdraw
     * falls to the limit toast because isWithdrawable == true fails, and exchange offers a balance
     * of 0.
     */
    private var wallet: MyWalletResponse? = null
    /**
     * Set to a fresh dialog on every top-up tap; earlier instances are not kept.
     */
    private var rechargeDialog: RechargeDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_wallet)

        // Sets up only static views and listeners, so it does not depend on wallet data having
        // loaded.
        onPageError()

        logScreenMetrics()

        // The response arrives asynchronously, so the listeners below must allow for wallet still
        // being null.
        onPageStarted()

        findViewById<AppCompatTextView>(ViewIds.id.money_in).setOnClickListener {
            // When this helper returns true, the tap goes no further and no dialog is shown.
            if (redirectToBindPhoneIfNeeded(this@MyWalletActivity)) {
                return@setOnClickListener
            }
            
            rechargeDialog = RechargeDialog().apply {
                show(supportFragmentManager, "rechargeDialog")
            }
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_out).setOnClickListener {

            if (redirectToBindPhoneIfNeeded(this@MyWalletActivity)) {
                return@setOnClickListener
            }
            // Checks run in this order: not withdrawable shows the limit toast; a withdrawable
            // balance under 100 shows a one-button notice; a missing session phone number prompts
            // phone binding; a missing Alipay account opens the bind screen; otherwise the
            // withdraw screen opens. For example, 99.5 shows the notice and 100 goes on to the
            // phone check.
            if (wallet?.isWithdrawable == true) {

                // The comparison binds looser than the Elvis operator, so this reads as (balance
                // ?: 0.0) < 100 and a null balance counts as 0.0.
                if (wallet?.withdrawableBalance ?: 0.0 < 100) {
                    AskDialog.create().apply {
                        singleButton = true
                        title = string(this@MyWalletActivity, R.string.withdraw_min)
                        show(supportFragmentManager, AskDialog::class.java.simpleName)
                    }
                } else {
                    // Reads the phone number from SessionStore, not from the wallet response, and
                    // its confirm button opens BindPhoneActivity with the value 4.
                    if (SessionStore.user?.phone_number.isNullOrEmpty()) {
                        AskDialog.create().apply {
                            title = string(this@MyWalletActivity, R.string.bind_phone_num)
                            message = this@MyWalletActivity.string(R.string.bind_phone_num_safe)
                            sureClick(string(this@MyWalletActivity, R.string.go_bind_phone)) {
                                BindPhoneActivity.start(this@MyWalletActivity, 4)
                            }
                            show(supportFragmentManager, AskDialog::class.java.simpleName)
                        }
                    } else {

                        if (wallet?.alipayAccount.isNullOrEmpty()) {
                            BindAliPayActivity.launch( this@MyWalletActivity)
                        } else {
                            // wallet is non-null here, because the isWithdrawable == true check
                            // above can only pass once a response is stored.
                            WithdrawActivity.start(this@MyWalletActivity, wallet!!)
                        }
                    }
                }
            } else {
                ToastUtils.showToast(string(this@MyWalletActivity, R.string.withdraw_limit))
            }
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_change).setOnClickListener {
            supportFragmentManager.let {
                WalletExchangeDialog().apply {
                    // toInt truncates, so a withdrawable balance of 150.75 gives the dialog 150.
                    balance = wallet?.withdrawableBalance?.toInt() ?: 0
                    // Receives the amount chosen in the dialog and posts it. On success the
                    // returned wallet replaces the stored one and the views are redrawn, the same
                    // path as the initial fetch.
                    setOnExchangeListener {
                        "exchangeMoney = $it".logErrorDefaultTag()
                        WalletRequests
                                .exchangeMoney(it)
                                .compose(RxTransformers.delayedLoadingTransformer())
                                .compose(RxTransformers.handleResponse())
                                .subscribe(object : Observer<MyWalletResponse> {
                                    override fun onSubscribe(d: Disposable) {
                                        // Passes the subscription to be bound to this activity's
                                        // lifecycle, as every subscription on this screen does.
                                        RxTransformers.bindToActivityLifecycle(d, this@MyWalletActivity)
                                    }

                                    override fun onComplete() {
                                    }

                                    override fun onError(e: Throwable) {
                                    }

                                    override fun onNext(t: MyWalletResponse) {
                                        ToastUtils.showSuccessToast(string(this@MyWalletActivity, R.string.exchange_success))
                                        wallet = t
                                        updateViews(t)
                                    }

                                })
                    }
                    show(it, "exchangeMoneyDialog")
                }
            }
        }
        // Lets other code push a complete MyWalletResponse, which replaces the state with no
        // request. The cast throws ClassCastException if anything else is posted under this key.
        KeyValueStore.observe<Any>("refreshWalletWithRes")
                .subscribe {
                    val walletResponse: MyWalletResponse = it as MyWalletResponse
                    wallet = walletResponse
                    updateViews(walletResponse)
                }.apply {
                    RxTransformers.bindToActivityLifecycle(this, this@MyWalletActivity)
                }
        // A true value starts a new fetch through onPageStarted; false is ignored, and a
        // non-Boolean payload fails the cast.
        KeyValueStore.observe<Any>("refreshWallet")
                .subscribe {
                    if (it as Boolean) {
                        onPageStarted()
                    }
                }.apply {
                    RxTransformers.bindToActivityLifecycle(this, this@MyWalletActivity)
                }

        // Layout scaling depends only on display metrics, so it can run before any wallet data
        // arrives.
        onPageFinished()
    }

    /**
     * Sets the toolbar back arrow to finish, makes the title text open the bill screen behind the
     * same phone-binding check, and wires the help link.
     */
    private fun onPageError() {
        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationIcon(R.drawable.svg_back_dark)
        findViewById<Toolbar>(ViewIds.id.toolbar).setNavigationOnClickListener {
            finish()
        }
        findViewById<EmojiAppCompatTextView>(ViewIds.id.midDesc).setText(R.string.bill)
        findViewById<EmojiAppCompatTextView>(R.id.midDesc).setTextColor(this.color(R.color.colorToolBarText))
        findViewById<EmojiAppCompatTextView>(ViewIds.id.midDesc).setOnClickListener {
            if (redirectToBindPhoneIfNeeded(this@MyWalletActivity)) {
                return@setOnClickListener
            }
            MyBillActivity.start(this)
        }
        findViewById<AppCompatTextView>(ViewIds.id.walletQuestion).setOnClickListener {
            // The empty string adds nothing: the current time in milliseconds is appended directly
            // to walletQa, so each open loads a different URL.
            BrowserActivity.start(this@MyWalletActivity, AppUrlConfig.walletQa + "" + System.currentTimeMillis())
        }
    }

    /**
     * Called from onCreate and from each true "refreshWallet" event. It shows a loading indicator
     * through delayedLoadingTransformer and unwraps the response with handleResponse, and each
     * delivered item is stored and rendered.
     */
    private fun onPageStarted() {

        WalletRequests.getMyWallet()
                .compose(RxTransformers.delayedLoadingTransformer())
                .compose(RxTransformers.handleResponse())
                .subscribe(object : Observer<MyWalletResponse> {
                    override fun onNext(t: MyWalletResponse) {
                        wallet = t
                        updateViews(t)
                    }

                    override fun onComplete() {
                    }

                    override fun onSubscribe(d: Disposable) {
                        RxTransformers.bindToActivityLifecycle(d, this@MyWalletActivity)
                    }

                    override fun onError(e: Throwable) {
                    }

                })
    }

    /**
     * Token is shown with formatMoney and the three balances with formatGrouped. A frozen account
     * makes the top-up, withdraw and exchange buttons non-clickable, shows the frozen label and
     * swaps in greyed backgrounds and text colours; otherwise the normal styling is restored, so
     * calling this again after unfreezing resets the view.
     */
    private fun updateViews(t: MyWalletResponse) {
        findViewById<AppCompatTextView>(R.id.money_bei).text = t.token.formatMoney()
        findViewById<AppCompatTextView>(R.id.money_bi).text = t.balance.formatGrouped()
        findViewById<AppCompatTextView>(R.id.money_use).text = t.withdrawableBalance.formatGrouped()
        findViewById<AppCompatTextView>(R.id.money_wait).text = t.pendingInBalance.formatGrouped()
        // Runs after the click listeners were set, so this clickable value is the one that
        // applies.
        findViewById<AppCompatTextView>(ViewIds.id.money_in).isClickable = !t.isFrozen
        findViewById<AppCompatTextView>(ViewIds.id.money_out).isClickable = !t.isFrozen
        findViewById<AppCompatTextView>(ViewIds.id.money_change).isClickable = !t.isFrozen
        if (!t.isFrozen) {
            findViewById<AppCompatTextView>(ViewIds.id.account_frozen).setVisible(false)
            findViewById<ConstraintLayout>(ViewIds.id.wallet).setBackgroundResource(R.drawable.new_wallet_bg)
            findViewById<AppCompatTextView>(ViewIds.id.money_in).setBackgroundResource(R.drawable.default_round_corner_bg_white_16)
            findViewById<AppCompatTextView>(R.id.money_in).setTextColor(this.color(R.color.colorAccent))
            findViewById<AppCompatTextView>(ViewIds.id.money_out).setBackgroundResource(R.drawable.default_round_corner_bg_white_16)
            findViewById<AppCompatTextView>(R.id.money_out).setTextColor(this.color(R.color.colorAccent))
            findViewById<AppCompatTextView>(ViewIds.id.money_change).setBackgroundResource(R.drawable.money_change_bg)
        } else {
            findViewById<AppCompatTextView>(ViewIds.id.account_frozen).setVisible(true)
            findViewById<ConstraintLayout>(ViewIds.id.wallet).setBackgroundResource(R.drawable.new_wallet_bg_gary)
            findViewById<AppCompatTextView>(ViewIds.id.money_in).setBackgroundResource(R.drawable.default_round_corner_bg_90_white_16)
            findViewById<AppCompatTextView>(R.id.money_in).setTextColor(this.color(R.color.color_ADADAD))
            findViewById<AppCompatTextView>(ViewIds.id.money_out).setBackgroundResource(R.drawable.default_round_corner_bg_90_white_16)
            findViewById<AppCompatTextView>(R.id.money_out).setTextColor(this.color(R.color.color_ADADAD))
            findViewById<AppCompatTextView>(ViewIds.id.money_change).setBackgroundResource(R.drawable.money_change_bg_alpha_13)
        }
    }

    /**
     * Plays the reverse of the animations used in start, so leaving mirrors entering.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current, R
                .anim.activity_anim_current_to_right
        )
    }

    /**
     * Scales the header by one factor. Density strictly between 2 and 3 gives 3 / density, and any
     * other density, including exactly 2 or 3, gives 1. At density 2.75 the scale is about 1.0909,
     * so 308dp (847px) becomes about 924px, the same pixel height as at density 3. Every margin,
     * padding and text size below is multiplied by the same factor.
     */
    private fun onPageFinished() {

        val dm = DisplayMetrics()
        val wm = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(dm)

        var scale = 1f
        if (2 < dm.density && dm.density < 3.0) {
            scale = (3.0 / dm.density).toFloat()
        }
        "screenWidth = ${this.getScreenWidth()} scale = $scale".logErrorDefaultTag()
        // dp2px converts at the device density before scaling, so the result is in pixels as a
        // float.
        val bgHeight = dp2px(this, 308f) * scale
        "bgHeight = $bgHeight".logErrorDefaultTag()


        findViewById<ConstraintLayout>(ViewIds.id.wallet).let {
            val layoutParams =
                it.layoutParams
            // Truncated to whole pixels when assigned.
            layoutParams.height = bgHeight.toInt()
            it.layoutParams = layoutParams
        }
        findViewById<AppCompatTextView>(ViewIds.id.money_bei_name).let {
            // The cast requires the parent layout to give this view margin params; any other
            // params type throws ClassCastException.
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(this, 40 * scale), dp2px(this, 42 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
            // Text size is set in dip units times scale, so 14 becomes about 15.27 at density
            // 2.75.
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale)
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_bei).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 17 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 * scale)
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_in).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            // This is the only view given a bottom margin, 39 scaled; the top margin is 15.
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 15 * scale), dp2px(this, 0 * scale), dp2px(this, 39 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale)
            // The top-up button gets 19 on the left and right, 6 on top and 5 below, all scaled;
            // the withdraw button uses the same values.
            it.setPadding(dp2px(this, 19 * scale), dp2px(this, 6 * scale), dp2px(this, 19 * scale), dp2px(this, 5 * scale))
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_bi_name).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            // The 80 top margin, scaled, separates the second amount label from the top-up button
            // above.
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 80 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale)
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_bi).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 22 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22 * scale)
        }

        findViewById<AppCompatTextView>(ViewIds.id.money_out).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 18 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale)
            it.setPadding(dp2px(this, 19 * scale), dp2px(this, 6 * scale), dp2px(this, 19 * scale), dp2px(this, 5 * scale))
        }

        // The wait and use rows get the same scaled top margin of 26, but their text sizes are not
        // set here.
        findViewById<LinearLayout>(ViewIds.id.wait).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 26 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
        }

        findViewById<LinearLayout>(ViewIds.id.use).let {
            val layoutParams =
                    it.layoutParams as ViewGroup.MarginLayoutParams
            layoutParams.setMargins(dp2px(this, 0 * scale), dp2px(this, 26 * scale), dp2px(this, 0 * scale), dp2px(this, 0 * scale))       //4个参数按顺序分别是左上右下
            it.layoutParams = layoutParams
        }

        // The exchange button keeps its margins from the layout, and only its padding (17 on each
        // side) and text size are scaled.
        findViewById<AppCompatTextView>(ViewIds.id.money_change).let {
            it.setPadding(dp2px(this, 17 * scale), dp2px(this, 6 * scale), dp2px(this, 17 * scale), dp2px(this, 5 * scale))
            it.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale)
        }

        // The last three labels only have their text sizes scaled: 14 for the pending amount and
        // 12 for the two captions.
        findViewById<AppCompatTextView>(ViewIds.id.money_wait).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14 * scale)

        findViewById<AppCompatTextView>(ViewIds.id.wait_deal).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scale)

        findViewById<AppCompatTextView>(ViewIds.id.can_use).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * scale)

    }
}
