/*
 * A bottom-anchored dialog, as wide as the screen, where the user enters a coin amount to
 * exchange. The amount is capped at availableCoin and passed to amountListener on submit. A text
 * watcher on the input drives the rest of the view: it empties the field when there is no balance,
 * toggles the hint, the preview group and the submit button, and clamps amounts above the balance.
 * availableCoin should be set before the content view is built, because the info line reads it
 * only once at that point. The keyboard opens after a short delay and is hidden again on dismiss.
 */
package com.renrorel.german.widget.dialog

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Group
import androidx.emoji.widget.EmojiAppCompatEditText
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.utils.formatNumber
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.removeNumberFormat
import com.renrorel.german.utils.showSoft as showSoftInputFromView
import com.renrorel.german.widget.SingleCharTextWatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class WalletExchangeDialog : BaseFragmentDialog() {

    private lateinit var root: View

    // 用户可用来兑换的积分数量
    var availableCoin: Int = 0

    /**
     * Gets the entered amount with its number formatting removed, parsed as a Double. It is only
     * called from submit, and only when the field is not empty.
     */
    var amountListener: ((Double) -> Unit)? = null

    init {
        backgroundEnabled = true
        width = MyApp.instance.getScreenWidth()
        gravity = Gravity.BOTTOM
        windowAnimations = R.style.DialogAnimation
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = inflater.inflate(R.layout.widget_wallet_exchange_dialog, null)

        root.findViewById<FrameLayout>(ViewIds.close).setOnClickListener {
            dismiss()
        }

        // Blocks re-entry. setText("") fires the watcher again, and while the flag is false that
        // nested call skips clearing the field a second time.
        var inputFlag = true
        val input = root.findViewById<EmojiAppCompatEditText>(ViewIds.inputEdT)
        val hintStr1 = MyApp.instance.string(R.string.wallet_exchange_input_hint_1)
        val hintStr2 = MyApp.instance.string(R.string.wallet_exchange_input_hint_2)
        // The hint has two sizes: hintStr1 is drawn at 17dp and the rest at 13dp. For example,
        // with a 4-character hintStr1, characters 0–3 get 17dp.
        val hint = SpannableString(hintStr1 + hintStr2)
        hint.setSpan(
            AbsoluteSizeSpan(17, true),
            0,
            hintStr1.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        hint.setSpan(
            AbsoluteSizeSpan(13, true),
            hintStr1.length,
            hint.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        input.hint = hint

        // A zero balance, or a lone "0" as the first character, empties the field, so an amount
        // can never start with zero.
        input.addTextChangedListener(SingleCharTextWatcher(input) { str ->
            if (availableCoin <= 0 || str == "0") {
                if (inputFlag) {
                    inputFlag = false
                    input.setText("")
                    inputFlag = true
                }
                return@SingleCharTextWatcher
            }
            "MoneyWatch".logErrorDefaultTag()
            // With empty text the hint comes back, the preview is hidden and submit is disabled
            // and dimmed to 40% alpha.
            if (str.isBlank() || (str.length == 1 && str.toInt() == 0)) {
                input.hint = hint
                input.gravity = Gravity.CENTER_VERTICAL
                root.findViewById<Group>(ViewIds.moneyChangeView).visibility = View.INVISIBLE
                root.findViewById<AppCompatTextView>(ViewIds.submit).alpha = 0.4f
                root.findViewById<AppCompatTextView>(ViewIds.submit).isEnabled = false
            } else {
                // The hint is cleared only on the first real character. After that the text is
                // centred.
                if (input.hint.isNotBlank()) {
                    input.hint = ""
                    input.gravity = Gravity.CENTER
                }
                // The preview shows the typed string exactly as it is, formatting included.
                root.findViewById<AppCompatTextView>(ViewIds.displayShell).text = str
                root.findViewById<Group>(ViewIds.moneyChangeView).visibility = View.VISIBLE
                root.findViewById<AppCompatTextView>(ViewIds.submit).alpha = 1f
                root.findViewById<AppCompatTextView>(ViewIds.submit).isEnabled = true
            }

            // Over-balance clamp. With availableCoin 500 and "800" typed, the field is replaced
            // with the formatted "500". That setText runs the watcher again, and this time the
            // value is within the limit.
            if (str.isNotEmpty() && str.removeNumberFormat().toInt() > availableCoin) {
                root.findViewById<EmojiAppCompatEditText>(ViewIds.inputEdT)
                    .setText(availableCoin.toString().formatNumber())
            }
        })

        root.findViewById<AppCompatTextView>(ViewIds.exChangeInfo).text =
            MyApp.instance.string(R.string.available_coin).format(availableCoin)

        // Fills in the raw, unformatted balance. The watcher then updates the preview and the
        // submit state.
        root.findViewById<AppCompatTextView>(ViewIds.exChangeAll).setOnClickListener {
            if (availableCoin > 0) {
                root.findViewById<EmojiAppCompatEditText>(ViewIds.inputEdT)
                    .setText(availableCoin.toString())
            }
        }

        root.findViewById<AppCompatTextView>(ViewIds.submit).setOnClickListener {
            // Empty text does nothing, so the dialog stays open.
            requireView().findViewById<EmojiAppCompatEditText>(ViewIds.inputEdT).text.toString()
                .run {
                    if (isNotEmpty()) {
                        amountListener?.invoke(removeNumberFormat().toDouble())
                        dismiss()
                    }
                }
        }

        // 延迟后弹出键盘
        GlobalScope.launch(Dispatchers.Main) {
            delay(250)
            root.findViewById<EmojiAppCompatEditText>(ViewIds.inputEdT).showSoftInputFromView()
        }

        return root
    }

    /**
     * The launched coroutine is dispatched onto the main thread, so hideKeyboard runs after
     * super.dismiss() has returned.
     */
    override fun dismiss() {
        GlobalScope.launch(Dispatchers.Main) {
            delay(0)
            hideKeyboard(root)
        }
        super.dismiss()
    }

    /**
     * Hides the keyboard for the root view's window, then sets the activity window to keep its
     * soft input always hidden. That mode stays on the activity after the dialog is gone.
     */
    private fun hideKeyboard(v: View) {
        val imm: InputMethodManager =
            attachedContext.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(v.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
