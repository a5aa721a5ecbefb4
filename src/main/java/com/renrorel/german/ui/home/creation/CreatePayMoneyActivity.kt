/*
 * Collects a join fee for a space being created, adds it to the creation request passed in the
 * intent, and posts that request. onCreate reads the serialized PostCreateSpaceRequest and
 * attaches a watcher to the money field. The watcher checks each edit and enables the finish
 * button through updateDescEnabled only while the formatted amount is valid. Tapping finish writes
 * the amount and refund flag onto the same request object and hands it to createSpace. createSpace
 * attaches the icon bytes if present and executes the POST, and its callback broadcasts the
 * created Coterie and opens the home screen.
 */
package com.renrorel.german.ui.home.creation

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle

import androidx.core.content.ContextCompat

import com.renrorel.german.NewHomeActivity
import com.renrorel.german.R
import com.renrorel.german.api.request.PostCreateSpaceRequest
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isNotFastClick as isNotDoubleClick
import com.renrorel.german.extension.tint as setTint
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.extension.showToast
import com.renrorel.german.model.Coterie
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.home.CoterieHolder
import com.renrorel.german.utils.MoneyUtils
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.widget.FormattingTextWatcher
import com.calnonex.koala.koalahttp.KoalaRequest
import com.calnonex.koala.koalahttp.KoalaTaskListener

import kotlinx.android.synthetic.main.activity_create_pay_money.*
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.RequestBody

import org.greenrobot.eventbus.EventBus

class CreatePayMoneyActivity : AppBaseActivity() {
    private var createRequest: PostCreateSpaceRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast is to a nullable type, so a missing extra leaves createRequest null and a
        // finish tap then only shows the warning toast.
        createRequest = intent.getSerializableExtra("create_request") as PostCreateSpaceRequest?
        setContentView(R.layout.activity_create_pay_money)
        toolbar.setNavigationIcon(R.drawable.svg_back)
        toolbar.setNavigationOnClickListener { finish() }
        midTitle.setText(string(R.string.setting_pay_money))
        midDesc.setText(string(R.string.finish))
        // The finish button starts disabled until the watcher sees a valid amount.
        updateDescEnabled(false)
        switchBtn.setChecked(true)
        // The stored color has '#' prepended before parsing, and the switch is tinted with it only
        // when the request has a color.
        createRequest?.color?.let { switchBtn.setTint(Color.parseColor("#$it"), false) }
        descLayout.setOnClickListener {
            // When isNotDoubleClick returns false, the tap is dropped before any params are added.
            if (!it.isNotDoubleClick()) {
                return@setOnClickListener
            }

            createRequest?.let {
                // The amount is formatted with MoneyUtils.formatAmount, the same formatting the
                // watcher validates, so the value sent matches what enabled the button.
                it.AddParam("join_fee[amount]", MoneyUtils.formatAmount(money.getText().toString()))
                it.AddParam("join_fee[refund]", switchBtn.isChecked.toString())

                createSpace(it)
            } ?: ToastUtils.show(this@CreatePayMoneyActivity, string(R.string.warning_pay_money))
        }
        // Captured and rewritten by the watcher lambda on every text change, so it always reflects
        // the latest input.
        var nextEnable = false
        money.addTextChangedListener(
            FormattingTextWatcher(money) {
                nextEnable = MoneyUtils.isAmountValid(MoneyUtils.formatAmount(it))
                // The toast appears only for non-empty invalid input, and clearing the field
                // disables the button silently.
                if (it.isNotEmpty() && !nextEnable) {
                    ToastUtils.show(this, string(R.string.warning_pay_money))
                }
                // While text is present the hint is blanked and the moneyType label is hidden;
                // both return when the field is emptied.
                money.setHint(if (it.isNotEmpty()) "" else string(R.string.join_space_money_ts_hint))
                moneyType.setVisible(!it.isNotEmpty())
                updateDescEnabled(nextEnable)
            }
        )
    }

    /**
     * Disabling descLayout also blocks its click listener, and the text color is dimmed to match.
     */
    private fun updateDescEnabled(enable: Boolean) {
        descLayout.isEnabled = enable
        midDesc.setTextColor(
            ContextCompat.getColor(
                this@CreatePayMoneyActivity,
                if (enable) {
                    R.color.colorTitleTextLevel1
                } else {
                    R.color.color_4D333333
                }
            )
        )
    }

    private fun createSpace(request: PostCreateSpaceRequest) {
        this.loading(true, false)
        // Icon bytes, when present, go as a PNG part named "icon" with a filename made unique by
        // the current millisecond time.
        request.bytes?.let {
            request.AddAttachment(
                "icon",
                "avatar${System.currentTimeMillis()}.png",
                RequestBody.create(MediaType.parse("image/png"), it)
            )
        }
        KoalaRequest.RequestBuilder().apply {
            setRequest(request)
            setId("create_space")
            setListener(object : KoalaTaskListener<Coterie, PostCreateSpaceRequest>() {
                override fun onResponse(
                    entity: Coterie?,
                    request: PostCreateSpaceRequest?,
                    status: Int,
                    message: String?
                ) {
                    // A non-null entity is treated as success, and a null one shows the server
                    // message instead.
                    entity?.let {
                        // Posting a CoterieHolder lets EventBus subscribers receive the newly
                        // created coterie.
                        EventBus.getDefault().post(CoterieHolder(it))
                        GlobalScope.launch {
                            // Opening the home screen waits 200 ms after the event is posted.
                            delay(200)
                            NewHomeActivity.start(this@CreatePayMoneyActivity)
                        }
                    } ?: message.showToast()
                    // The loading state is cleared in both the success and the failure branch.
                    this@CreatePayMoneyActivity.loading(false)
                }
            })
        }
            .build()
            .executePost()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // When the screen started with RequestCodes.createSpace returns OK, that result is passed
        // up and this screen closes too.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.createSpace) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    companion object {
        fun start(activity: Activity, request: PostCreateSpaceRequest, requestCode: Int) {
            val intent = Intent(activity, CreatePayMoneyActivity::class.java)
            intent.putExtra("create_request", request)
            // A requestCode of -1 means the caller wants no result, so a plain startActivity is
            // used.
            if (requestCode == -1) {
                activity.startActivity(intent)
            } else {
                activity.startActivityForResult(intent, requestCode)
            }
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * Plays the reverse of the slide used by start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }
}
