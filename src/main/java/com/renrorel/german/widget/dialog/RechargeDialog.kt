/*
 * Shows a bottom-sheet recharge dialog: a grid of up to five preset amounts plus one custom entry,
 * a recharge button, and a linked agreement line. Tapping recharge creates an order for the
 * selected item and hands its order string to the payment dispatcher. On reported success, the
 * order is polled until it settles, then this dialog closes and a result dialog opens. The
 * selection index, the item check flags and paySuccess are shared across the click listener, the
 * network callbacks and the bus observers, all of which run against the root view inflated in
 * createContentView.
 */
package com.renrorel.german.widget.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Rect
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import com.renrorel.german.LiveDataBus
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.RechargeItem
import com.renrorel.german.api.request.RechargeItemCustom
import com.renrorel.german.api.request.RechargeListResponse
import com.renrorel.german.api.response.AliPayWarpper
import com.renrorel.german.api.response.GetAliPayInfoResponse
import com.renrorel.german.api.response.OrderQueryResponse
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.calcVisibleRect as getVisibleRect
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.network.RxTransformers
import com.renrorel.german.network.req.WalletRequests
import com.renrorel.german.proxy.pay.PayDispatcher
import com.renrorel.german.pay.PayCallback
import com.renrorel.german.ui.browser.BrowserActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.card.RechargeItemCustomHolder as RechargeCustomViewBinder
import com.renrorel.german.widget.card.RechargeItemHolder as RechargeItemViewBinder
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.layout_recharge_dialog.view.*
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit
import com.werb.library.MoreAdapter
import com.werb.library.action.MoreClickListener

/**
 * The dialog spans the full screen width, sits at the bottom and uses DialogAnimation; the rest of
 * the layout is set up in createContentView.
 */
class RechargeDialog : BaseFragmentDialog() {

    private lateinit var root: View
    private val adapter: MoreAdapter = MoreAdapter()

    /**
     * Grid index of the checked cell: 0..4 are preset items and 5 is the custom item, which always
     * follows the first five presets.
     */
    private var selectedIndex = 0

    /**
     * Holds the full server list, while the grid only ever shows its first five entries; the check
     * flags are changed in place on these item objects.
     */
    private val rechargeItems = MutableLiveData<List<RechargeItem>>()

    private val payMethod = MutableLiveData<String>()

    /**
     * The sixth grid cell, reused on every reload, with only its check flag toggled.
     */
    private val customItem = RechargeItemCustom(
        1, 0.0, 0.0, null, "", false
    )

    /**
     * Amount sent when the custom item is chosen; the init value 0.1 holds until a
     * "recharge_moeny" event arrives.
     */
    private var currentMoney = 0.0
    /**
     * Outcome read by showResultDialog; handlePayResult sets it and order polling overwrites it.
     */
    var paySuccess = false

    /**
     * Threshold for preselecting a list item in loadRechargeList; it must be set before the list
     * arrives.
     */
    var amount = 0.0

    init {
        this.width = MyApp.instance.getScreenWidth()
        gravity = Gravity.BOTTOM
        animationStyle = R.style.DialogAnimation

        currentMoney = 0.1
    }

    /**
     * Rebuilds the whole grid on each new selection so every cell redraws with its updated check
     * state; tapping the selected cell is a no-op.
     */
    private val itemClickListener = object : MoreClickListener() {
        override fun onItemClick(view: View, position: Int) {
            if (position == selectedIndex) {
                return
            }
            selectedIndex = position
            // The recharge button is dimmed and disabled while the custom cell is selected, and
            // restored for a preset.
            if (position == 5) {
                root.recharge.isEnabled = false
                root.recharge.alpha = 0.4f
            } else {
                root.recharge.isEnabled = true
                root.recharge.alpha = 1f
            }

            rechargeItems.value?.forEachIndexed { index, rechargeItem ->
                rechargeItem.check = index == position
            }
            // Clearing first keeps the adapter at six cells, five presets then the custom one, so
            // positions stay aligned with selectedIndex.
            adapter.removeAllData()
            adapter.loadData(rechargeItems.value!!.take(5))

            customItem.check = position == 5
            adapter.loadData(customItem)
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)

        root = inflater.inflate(R.layout.layout_recharge_dialog, container, false)

        setupAgreementText()

        root.wx_pay.setOnClickListener { }

        root.close.setOnClickListener {
            dismissAllowingStateLoss()
        }

        root.ali_pay.setOnClickListener { }

        root.question.setOnClickListener {
            BrowserActivity.launcher.start(context as Activity, AppUrlConfig.walletQa + "" + System.currentTimeMillis())
        }

        root.recharge.setOnClickListener {
            // Without an AppCompatActivity host the tap does nothing, since the payment and result
            // dialogs need one.
            val compat = (context as? AppCompatActivity) ?: return@setOnClickListener
            // A preset uses its server id, falling back to 0 if the list or id is missing; the
            // custom slot always uses 0.
            val selectItemId = if (selectedIndex in 0..4) {
                rechargeItems.value?.get(selectedIndex)?.id
            } else {
                0
            } ?: 0

            // Only id 0 sends an explicit amount: for example, after a "recharge_moeny" value of
            // 500, currentMoney is 5.0 and is sent; a preset sends null.
            WalletRequests.createWxPayOrder(selectItemId, if (selectItemId == 0) currentMoney else null)
                .compose(RxTransformers.delayedLoadingTransformer())
                .compose(RxTransformers.handleResponse())
                .subscribe(object : io.reactivex.Observer<GetAliPayInfoResponse> {
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {

                        // Ties the request to the dialog so it is disposed if the fragment goes
                        // away.
                        RxTransformers.bindToFragmentLifecycle(d, this@RechargeDialog)

                    }

                    override fun onNext(response: GetAliPayInfoResponse) {

                        startAliPay(compat, response)

                    }

                    override fun onError(e: Throwable) {

                    }
                })
        }

        // Both cell types share one listener, so position is the adapter position across presets
        // and the custom cell.
        adapter.register(RechargeItemViewBinder::class.java, itemClickListener)
        adapter.register(RechargeCustomViewBinder::class.java, itemClickListener)
        adapter.attachTo(root.recyclerView)

        // Three columns give two rows for the six cells.
        root.recyclerView.layoutManager = GridLayoutManager(context, 3)

        // A true value shows the beyond view and disables and dims the recharge button; false
        // re-enables it, regardless of which cell is selected.
        LiveDataBus.getLiveData<Boolean>("beyond_recharge").observe(this,
            Observer {
                root.beyond.setVisible(it)
                root.recharge.isEnabled = !it

                if (it) {
                    root.recharge.alpha = 0.4f
                } else {
                    root.recharge.alpha = 1f
                }
            }
        )
        LiveDataBus.getLiveData<Int>("recharge_moeny").observe(this,
            Observer {
                // The bus value is divided by 100, so 250 becomes 2.5.
                currentMoney = it.toDouble() / 100
                it.toString().logErrorDefaultTag()
                "currentMoney = $currentMoney".logErrorDefaultTag()
            }
        )

        // Lift the content above the soft keyboard when it is shown
        dialog?.window?.let { wd ->
            wd.decorView.viewTreeObserver.addOnGlobalLayoutListener {
                // Runs on every layout pass and decides whether the keyboard is up from how much
                // of the screen bottom the visible frame leaves uncovered.
                val rect = Rect()
                wd.decorView.getWindowVisibleDisplayFrame(rect)

                ("dialog.window.decorView : " + rect.toShortString()).logErrorDefaultTag()

                val softHeight = MyApp.instance.getScreenHeight() - rect.bottom
                "softHeight = $softHeight".logErrorDefaultTag()
                // Heights over a quarter of the screen count as a keyboard; with a 2000 px screen
                // and a bottom of 1200, softHeight 800 exceeds 500.
                val isShow = softHeight > MyApp.instance.getScreenHeight() / 4
                "isShow = $isShow".logErrorDefaultTag()

                // Lifts the content only by the part of the keyboard beyond 130 dp: at density 3,
                // 800 − 390 gives a translation of −410 px, and a smaller keyboard gives 0.
                val tmpDes = softHeight.toFloat() - dp2pxFloat(MyApp.instance, 130f)

                val translate = if (tmpDes > 0) -tmpDes else 0f
                "translate = $translate".logErrorDefaultTag()

                if (isShow) {
                    root.content.translationY = translate
                } else {
                    root.content.translationY = 0f
                }
            }
        }

        observeData()

        loadRechargeList()

        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // A finger-down outside the content's on-screen rect closes the dialog; returning false
        // still lets the touch reach other handlers.
        dialog?.window?.decorView?.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                if (event.action == MotionEvent.ACTION_DOWN) {
                    val rect = root.content.getVisibleRect()
                    rect.toShortString().logErrorDefaultTag()
                    if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
                        dismissAllowingStateLoss()
                    }
                }
                return false
            }
        })

        super.onViewCreated(view, savedInstanceState)
    }

    /**
     * Fetches the recharge options and posts them with one item preselected according to amount.
     */
    private fun loadRechargeList() {
        WalletRequests.getRechargeList()
            .compose(RxTransformers.defaultTransformer())
            .compose(RxTransformers.handleResponse())
            .subscribe(object : io.reactivex.Observer<RechargeListResponse> {
                override fun onComplete() {

                }

                override fun onSubscribe(d: Disposable) {

                    RxTransformers.bindToFragmentLifecycle(d, this@RechargeDialog)

                }

                override fun onNext(rechargeListResponse: RechargeListResponse) {

                    // Picks the first item whose token exceeds amount, or the last item once
                    // amount reaches the last token; with tokens 10, 20, 50, amount 15 selects
                    // index 1 and amount 60 selects index 2.
                    for (i in rechargeListResponse.data.indices) {
                        if (rechargeListResponse.data[i].token > amount) {
                            selectedIndex = i
                            // The check flag is set on the response objects themselves before
                            // posting; an empty list posts nothing and leaves the grid empty.
                            rechargeItems.postValue(rechargeListResponse.data.also {
                                it[i].check = true
                            })
                            break
                        }

                        if (amount >= rechargeListResponse.data[rechargeListResponse.data.size - 1].token) {
                            selectedIndex = rechargeListResponse.data.size - 1
                            rechargeItems.postValue(rechargeListResponse.data.also {
                                it[selectedIndex].check = true
                            })
                            break
                        }
                    }
                }

                override fun onError(e: Throwable) {

                }
            })
    }

    /**
     * The activity is held only weakly by the wrapper, and its result callbacks route to
     * handlePayResult; cancel just shows a toast.
     */
    private fun startAliPay(activity: AppCompatActivity, response: GetAliPayInfoResponse) {
        val warpper = AliPayWarpper(WeakReference<Context>(activity),
            response.pay_request?.order_str,
            object : PayCallback {
                override fun onProcessing() {
                }

                override fun onSuccess() {
                    // Only success carries the order number needed for polling.
                    handlePayResult(activity, true, response.order_no)
                }

                override fun onError(code: Int) {
                    handlePayResult(activity, false)
                }

                override fun onCancel() {
                    ToastUtils.show(string(R.string.pay_cancel))
                }
            })
        PayDispatcher.pay(warpper)
    }

    /**
     * A failure just records false; no query runs and no result dialog is shown in that case.
     */
    private fun handlePayResult(activity: AppCompatActivity, success: Boolean = false, order_no: String = "") {
        paySuccess = success
        "dealPayResult = $paySuccess".logErrorDefaultTag()
        if (success) {
            order_no.logErrorDefaultTag()
            queryOrder(order_no, activity)
        }
    }

    /**
     * Passes the current paySuccess to the result dialog, so it must be called after polling has
     * settled the flag.
     */
    private fun showResultDialog(activity: AppCompatActivity) {
        val fm = activity.supportFragmentManager
        val dialog = RechargeResultDialog()
        dialog.success = paySuccess
        dialog.show(fm, "rechargeResult")

    }

    // Polls the order state, then closes this dialog and shows the result
    private fun queryOrder(order: String, activity: AppCompatActivity) {
        var disposable: Disposable? = null
        // Each round waits one second after the response; repeat runs the request at most five
        // times in total.
        WalletRequests.queryOrder(order)
            .compose(RxTransformers.delayedLoadingTransformer())
            .compose(RxTransformers.handleResponse())
            .delay(1000L, TimeUnit.MILLISECONDS)
            .repeat(5)
            .observeOn(AndroidSchedulers.mainThread())
            .doFinally {
                dismissAllowingStateLoss()
                showResultDialog(activity)
            }
            .subscribe(object : io.reactivex.Observer<OrderQueryResponse> {
                override fun onComplete() {
                    "queryOrder onComplete resultFinal = $paySuccess".logErrorDefaultTag()
                }

                override fun onSubscribe(d: Disposable) {
                    "onSubscribe".logErrorDefaultTag()
                    // Resets the flag before polling, so only a "completed" state can turn it back
                    // to true; five rounds of "payment" end as false.
                    paySuccess = false
                    RxTransformers.bindToFragmentLifecycle(d, this@RechargeDialog)
                    disposable = d
                }

                override fun onNext(t: OrderQueryResponse) {
                    "queryOrder onNext ${t.order?.state}".logErrorDefaultTag()
                    // A "completed" or any state other than "payment" stops polling at once by
                    // disposing, which also triggers doFinally; "payment" keeps the next round
                    // coming.
                    if (t.order?.state == "completed") {
                        paySuccess = true
                        disposable?.dispose()
                    } else if (t.order?.state != "payment") {
                        paySuccess = false
                        disposable?.dispose()
                    }
                }

                override fun onError(e: Throwable) {
                    "queryOrder onError".logErrorDefaultTag()
                    paySuccess = false
                }
            })
    }

    private fun observeData() {

        // Swaps the two check icons according to the selected pay method value.
        payMethod.observe(this, Observer {
            if (it == "") {
                root.check_wx.setImageDrawable(MyApp.instance.getSvgDrawable(R.drawable.svg_recharge_uncheck))
                root.check_ali.setImageDrawable(MyApp.instance.getSvgDrawable(R.drawable.svg_recharge_check))
            } else if (it == "") {
                root.check_wx.setImageDrawable(MyApp.instance.getSvgDrawable(R.drawable.svg_recharge_check))
                root.check_ali.setImageDrawable(MyApp.instance.getSvgDrawable(R.drawable.svg_recharge_uncheck))
            }
        })

        // Shows at most the first five items and always appends the custom cell unchecked after
        // them.
        rechargeItems.observe(this, Observer {
            "receive list".logErrorDefaultTag()
            it?.let {

                val list = it.take(5)

                adapter.removeAllData()
                adapter.loadData(list)

                customItem.check = false
                adapter.loadData(customItem)
            }
        })
    }

    override fun dismiss() {
        // Hides the keyboard before the window goes away.
        hideKeyboard()
        super.dismiss()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Clears the "beyond_recharge" bus entry once the dialog is gone.
        LiveDataBus.remove("beyond_recharge")
    }

    /**
     * Turns the last eight characters of the agreement text into a tinted link that opens the
     * recharge terms page; the text must have at least eight characters.
     */
    private fun setupAgreementText() {
        val text1 = root.agree.text
        val typedString: CharSequence = text1
        val ssb = SpannableStringBuilder(typedString)

        val linkColor = color(R.color.color_758C94)
        ssb.setSpan(ForegroundColorSpan(linkColor), ssb.length - 8, ssb.length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        ssb.setSpan(object : ClickableSpan() {
            override fun updateDrawState(textPaint: TextPaint?) {
                textPaint?.color = linkColor
            }

            override fun onClick(widget: View) {
                BrowserActivity.launcher.start(context as Activity, AppUrlConfig.walletRecharge)
            }
        }, ssb.length - 8, ssb.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        root.agree.text = ssb
        // Without LinkMovementMethod, the ClickableSpan would not receive taps.
        root.agree.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object
}
