/*
 * Lets the user enter an Alipay account and real name, either to bind a new account or to unbind
 * an existing one, and then hands off to RegisterActivity. Callers open it through launch; a
 * BindAlipayRequest passed as the "value" extra switches the screen into a read-only unbind mode.
 * submit sends the trimmed field values with mode 7 for unbinding, or with mode 6 for binding
 * after a confirmation dialog. A result of RESULT_OK carrying the verify request code closes this
 * screen with RESULT_OK. A global layout listener estimates the keyboard height and drives the
 * MotionLayout transitions through the keyboardShown flag.
 */
package com.renrorel.german.ui.me

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.graphics.Rect
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.emoji.widget.EmojiAppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.api.request.BindAlipayRequest
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.safeText
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.login.RegisterActivity
import com.renrorel.german.utils.RequestCodes
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.dialog.AskDialog

class BindAliPayActivity : AppBaseActivity(), TextWatcher {

    /**
     * Holds the last keyboard state that was applied, so the MotionLayout transitions run only
     * when that state actually changes and not on every layout pass.
     */
    private var keyboardShown = false
    /**
     * Set only in onCreate, when a BindAlipayRequest extra is present; submit uses it to choose
     * the unbind path instead of the bind path.
     */
    private var hasExistingBinding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_alipay)
        val dialogView = window.decorView
        // This listener runs on every layout pass, including those caused by the soft keyboard
        // opening or closing.
        dialogView.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val r = Rect()
                window.decorView.getWindowVisibleDisplayFrame(r)
                "dialog.window.decorView : ${r.toShortString()}".logErrorDefaultTag()
                // 屏幕高度减去可见区域底部，即软键盘占用的高度
                val softHeight = getScreenHeight(this@BindAliPayActivity) - r.bottom
                "softHeight = $softHeight".logErrorDefaultTag()
                // The keyboard counts as shown only when the hidden strip is taller than a quarter
                // of the screen. For example, with a 2000 px screen, a visible bottom of 1200
                // gives 800 > 500, so it is shown; a bottom of 1880 gives 120, so it is not.
                val isShow = softHeight > getScreenHeight(this@BindAliPayActivity) / 4
                "isShow = $isShow".logErrorDefaultTag()
                setKeyboardVisible(isShow)
            }
        })

        // The safe cast yields null when the extra is missing or has another type, which leads to
        // the run branch (bind mode).
        val extraValue = (this.intent?.getSerializableExtra("value") as? BindAlipayRequest)
        extraValue?.apply {
            hasExistingBinding = true
            // The text is set before the text watchers are attached further down, so
            // afterTextChanged does not run here; for that reason the button is enabled and styled
            // by hand below.
            findViewById<AppCompatEditText>(ViewIds.account).setText(account)
            findViewById<AppCompatEditText>(ViewIds.name).setText(real_name)
            // Both fields are disabled, so the record being unbound stays exactly as it was passed
            // in.
            findViewById<AppCompatEditText>(ViewIds.account).isEnabled = false
            findViewById<AppCompatEditText>(ViewIds.name).isEnabled = false
            // 如果是已绑定支付宝的用户，显示解绑按钮
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).isEnabled = true
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).setTextColor(
                this@BindAliPayActivity.color(
                    R.color.color_FFFFFF
                )
            )
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).setBackgroundResource(R.drawable.default_round_corner_bg_red)
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).text =
                string(this@BindAliPayActivity, R.string.unbind)
            // The fields cannot be edited in this mode, so the keyboard is kept hidden. Bind mode
            // instead uses ADJUST_RESIZE, which lets the window shrink when the keyboard opens.
            window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN or WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
            )
        } ?: run {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }

        this.intent?.getStringExtra("warning")?.let {
            ToastUtils.show(it)
        }

        findViewById<AppCompatImageView>(ViewIds.back).setOnClickListener { finish() }
        findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).setOnClickListener {
            submit()
        }
        // The keyboard's GO action submits only while the button is enabled, the same condition
        // that clicks on the button depend on. Returning false leaves the action to its default
        // handling.
        findViewById<AppCompatEditText>(ViewIds.name).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_GO) {
                if (findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).isEnabled) {
                    submit()
                }
            }
            return@setOnEditorActionListener false
        }
        findViewById<AppCompatEditText>(ViewIds.account).addTextChangedListener(this)
        findViewById<AppCompatEditText>(ViewIds.name).addTextChangedListener(this)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    /**
     * One watcher serves both fields, so it checks both fields rather than s. For example, account
     * "a" with an empty name gives false. The button is restyled only when its enabled state
     * changes.
     */
    override fun afterTextChanged(s: Editable?) {
        val bEnable =
            (findViewById<AppCompatEditText>(ViewIds.account).text?.length
                ?: 0) > 0 && (findViewById<AppCompatEditText>(ViewIds.name).text?.length
                ?: 0) > 0
        if (bEnable != findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).isEnabled) {
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).isEnabled =
                    bEnable
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).setTextColor(
                this@BindAliPayActivity.color(
                    if (bEnable) R.color.color_FFFFFF else R.color.colorAssistText
                )
            )
            findViewById<EmojiAppCompatTextView>(ViewIds.bindOk).setBackgroundResource(
                if (bEnable) R.drawable.default_round_corner_bg_red else R.drawable.default_round_corner_bg_f4f4f4
            )
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request code, or a result that is not OK, leaves this screen open.
        if (resultCode == Activity.RESULT_OK && requestCode == RequestCodes.verifyRequestCode()) {
            // 直接返回上一页并带回成功结果
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Both paths read the current field text, trimmed. If there is no logged-in user, the country
     * code and phone number are sent as empty strings.
     */
    private fun submit() {
        if (hasExistingBinding) {
            // 跳转到注册页面进行解绑操作
            SessionStore.user.let {
                // Mode 7 goes straight to RegisterActivity with no confirmation step.
                RegisterActivity.start(
                    this,
                    it?.country_code ?: "",
                    it?.phone_number ?: "",
                    7,
                    BindAlipayRequest(
                        findViewById<AppCompatEditText>(ViewIds.account).safeText().trim().toString(),
                        findViewById<AppCompatEditText>(ViewIds.name).safeText().trim().toString(),
                    )
                )
            }
        } else {
            // 弹窗确认信息
            AskDialog.newInstance().apply {
                title = string(this@BindAliPayActivity, R.string.bind_alipay_sure_dialog_tile)
                // The format string is filled with the trimmed account and name, so the user
                // confirms exactly the values that will be sent.
                message = (
                    String.format(
                        this@BindAliPayActivity.string(
                            R.string.bind_alipay_sure_dialog_msg
                        ),
                        findViewById<AppCompatEditText>(ViewIds.account).safeText().trim(),
                        findViewById<AppCompatEditText>(ViewIds.name).safeText().trim()
                    )
                )
                cancelText = this@BindAliPayActivity.string(R.string.bind_alipay_sure_dialog_cancel)
                // RegisterActivity starts with mode 6 only when the user confirms; choosing cancel
                // just dismisses the dialog.
                sureClick {
                    SessionStore.user.let {
                        RegisterActivity.start(
                            this@BindAliPayActivity,
                            it?.country_code ?: "",
                            it?.phone_number ?: "",
                            6,
                            BindAlipayRequest(
                                findViewById<AppCompatEditText>(ViewIds.account).safeText().trim().toString(),
                                findViewById<AppCompatEditText>(ViewIds.name).safeText().trim().toString(),
                            )
                        )
                    }
                }
            }.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * A transition fires only on a change from hidden to shown or from shown to hidden; repeated
     * reports of the same state do nothing.
     */
    private fun setKeyboardVisible(visible: Boolean) {
        if (!keyboardShown && visible) {
            keyboardShown = true
            findViewById<MotionLayout>(ViewIds.motionLayout).transitionToEnd()
        } else if (keyboardShown && !visible) {
            keyboardShown = false
            findViewById<MotionLayout>(ViewIds.motionLayout).transitionToStart()
        }
    }

    /**
     * Because finish is overridden, every way this screen closes, whether the back arrow or a
     * verified result, plays the same exit animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    companion object {
        /**
         * A null item opens the screen in bind mode, and a null warning means no toast is shown.
         * The enter animation is applied on the calling activity right after startActivity.
         */
        fun launch(
            act: Activity,
            item: BindAlipayRequest? = null,
            warning: String? = null
        ) {
            val intent = Intent(act, BindAliPayActivity::class.java)
            item?.let {
                intent.putExtra("value", it)
            }
            warning?.let {
                intent.putExtra("warning", it)
            }
            act.startActivity(intent)
            act.overridePendingTransition(
                R.anim.activity_anim_right_to_current, R.anim.activity_anim_current_to_left_half
            )
        }
    }
}
