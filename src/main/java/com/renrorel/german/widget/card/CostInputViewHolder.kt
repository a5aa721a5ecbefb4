/*
 * Binds a SettingItemEdit to the inputCost amount field of a list row. An enabled item gets an
 * editable field with the default hint. A disabled item gets a dimmed field whose hint is the
 * formatted content, or the default hint when there is no content. Content that is not empty is
 * written in formatted and the cursor is put at its end. A single FormattingTextWatcher is
 * attached per holder, and its callback posts an UpdateAmountEvent with the field text after the
 * number formatting is removed.
 */
package com.renrorel.german.widget.card

import android.content.Context
import android.view.View
import com.renrorel.german.R
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.model.SettingItemEdit
import com.renrorel.german.ui.home.coterie.setting.UpdateAmountEvent
import com.renrorel.german.utils.formatAmount
import com.renrorel.german.utils.removeNumberFormat as parseAmount
import com.renrorel.german.widget.FormattingTextWatcher
import com.werb.library.MoreViewHolder
import kotlinx.android.synthetic.main.layout_setting_edit_view_holder.*
import org.greenrobot.eventbus.EventBus

class CostInputViewHolder(containerView: View) : MoreViewHolder<SettingItemEdit>(containerView) {

    private val context: Context = containerView.context

    private var watcher: FormattingTextWatcher? = null

    override fun bindData(data: SettingItemEdit, payloads: List<Any>) {
        if (data.isEnable) {
            inputCost.isEnabled = true
            inputCost.setTextColor(context.color(R.color.color_858585))
            inputCost.hint = context.string(R.string.join_space_money_ts_hint)
            inputCost.requestLayout()
            // Puts the cursor after any text the field already holds.
            inputCost.setSelection(inputCost.text.toString().length)
        } else {
            inputCost.isEnabled = false
            inputCost.setTextColor(context.color(R.color.color_99858585))
            inputCost.hint = if (data.content.isNullOrEmpty()) {
                context.string(R.string.join_space_money_ts_hint)
            } else {
                data.content!!.formatAmount()
            }
            inputCost.requestLayout()
        }

        val content = data.content
        // With null or empty content, the field keeps whatever text it already had, including text
        // from an earlier bind of this reused holder.
        if (!content.isNullOrEmpty()) {
            inputCost.setText(data.content!!.formatAmount())
            inputCost.setSelection(inputCost.text.toString().length)
        }
        // The watcher is created only on the first bind, so rebinding the holder does not stack
        // listeners on the field.
        if (watcher == null) {
            watcher = FormattingTextWatcher(inputCost) {
                EventBus.getDefault().post(UpdateAmountEvent(
                        inputCost.text.toString().parseAmount()
                ))
            }
            inputCost.addTextChangedListener(watcher)
        }
    }

}
