/*
 * Shows a centered dialog where the user picks a day or month unit and types a count, then asks
 * for a second confirmation before handing a GiveVipRequest to confirmListener. onViewCreated
 * wires the unit radio group to swap the description text and clear the count, while a text
 * watcher enables the confirm button only for positive whole numbers. Checking rbDay after both
 * listeners are attached runs the unit handler once, so the initial description and empty count
 * are set through the same path. On confirm the count is checked against a per-unit ceiling, the
 * request is built, an AskDialog is shown on the activity's fragment manager, and this dialog is
 * dismissed straight away.
 */
package com.renrorel.german.widget.dialog

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatRadioButton
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.api.request.GiveVipCell
import com.renrorel.german.api.request.GiveVipRequest
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.utils.ToastUtils

class GiveVipDialog : BaseFragmentDialog() {

    companion object {
        fun create() = createDialog()
        fun newInstance() = createDialog()
        fun createDialog(): GiveVipDialog {
            return GiveVipDialog()
        }
    }

    // Receives the request once the user has confirmed it in the follow-up dialog
    var confirmListener: ((GiveVipRequest) -> Unit)? = null

    init {
        width = MyApp.instance.dp2px(298F)
        gravity = Gravity.CENTER
        backgroundEnabled = true
    }

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_give_vip, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // The count field starts empty, so confirm starts disabled; only the watcher below turns
        // it on.
        requireView().findViewById<AppCompatTextView>(R.id.tvConfirmGive).isEnabled = false

        requireView().findViewById<RadioGroup>(R.id.rgGiveVip).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.rbDay -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tvGiveVipDesc).text =
                        string(R.string.give_vip_desc_by_day)
                }
                R.id.rbMonth -> {
                    requireView().findViewById<AppCompatTextView>(R.id.tvGiveVipDesc).text =
                        string(R.string.give_vip_desc_by_month)
                }
            }
            // Clearing the count on every unit switch fires the watcher with empty text, which
            // disables confirm, so a number typed for one unit is never carried over to the other.
            requireView().findViewById<AppCompatEditText>(R.id.etNum).setText("")
        }

        requireView().findViewById<AppCompatEditText>(R.id.etNum).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Empty text keeps confirm disabled; toInt() would throw on empty input, and a
                // value beyond Int range also keeps confirm disabled.
                if (s.toString().isNotEmpty()) {
                    requireView().findViewById<AppCompatTextView>(R.id.tvConfirmGive).isEnabled =
                        (s.toString().toIntOrNull() ?: 0) > 0
                } else {
                    requireView().findViewById<AppCompatTextView>(R.id.tvConfirmGive).isEnabled = false
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

        })

        // Checked only after both listeners are registered, so the unit handler runs and fills
        // tvGiveVipDesc instead of leaving the layout's default text.
        requireView().findViewById<AppCompatRadioButton>(R.id.rbDay).isChecked = true

        requireView().findViewById<AppCompatTextView>(R.id.tvConfirmGive).setOnClickListener(ConfirmClickListener(this))

    }

    /**
     * Reads every input through the dialog's view at click time rather than caching values, so it
     * sees whatever the user last selected and typed.
     */
    private class ConfirmClickListener(private val giveVipDialog: GiveVipDialog) :View.OnClickListener{
        override fun onClick(view: View?) {
            // 校验
            if (giveVipDialog.requireView().findViewById<AppCompatRadioButton>(R.id.rbDay).isChecked) {
                // Example: 400 with days checked shows the warning toast and returns with the
                // dialog still open, while 365 passes on to the month check and then to building
                // the request.
                val num = giveVipDialog.requireView().findViewById<AppCompatEditText>(R.id.etNum).text.toString().toInt()
                if (num > 365) {
                    ToastUtils.show(string(R.string.give_vip_error_warning))
                    return
                }

            }

            if (giveVipDialog.requireView().findViewById<AppCompatRadioButton>(R.id.rbMonth).isChecked) {
                val num = giveVipDialog.requireView().findViewById<AppCompatEditText>(R.id.etNum).text.toString().toInt()
                if (num > 12) {
                    ToastUtils.show(string(R.string.give_vip_error_warning))
                    return
                }
            }


            val num = giveVipDialog.requireView().findViewById<AppCompatEditText>(R.id.etNum).text.toString().toInt()
            // Any state other than rbDay checked maps to MONTH, matching the two radio buttons the
            // validation above checks.
            val cell = if (giveVipDialog.requireView().findViewById<AppCompatRadioButton>(R.id.rbDay).isChecked) {
                GiveVipCell.DAY.value
            } else {
                GiveVipCell.MONTH.value
            }

            val giveVipRequest = GiveVipRequest(num, cell)


            // The host context must be an AppCompatActivity for this cast; the activity's manager
            // is used because this dialog is dismissed right after showing the AskDialog.
            val fragmentManager = (giveVipDialog.context as AppCompatActivity).supportFragmentManager

            AskDialog.create().apply {
                title = string(R.string.give_vip_confirm_message)
                sureClick {
                    // The request is captured here, but confirmListener is read only when the user
                    // accepts, so a listener set or replaced before then is the one that receives
                    // it.
                    giveVipDialog.confirmListener?.invoke(giveVipRequest)
                }
                show(fragmentManager, AskDialog::class.java.simpleName)
            }

            // Runs without waiting for the AskDialog, so declining there drops the request and
            // does not reopen this dialog.
            giveVipDialog.dismiss()
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


}
