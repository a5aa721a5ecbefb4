/*
 * Binds an editable condition row: the condition name is split around an "X" placeholder into a
 * leading and a trailing label, with a numeric input between them. Each edit is written back into
 * the bound condition and posted on the EventBus as a ConditionItem. Focusing the input publishes
 * the condition to the activity-scoped ChatSettingViewModel. The model's check flag picks the
 * highlighted background and requests focus, and its enable flag gates input and text colors.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.lifecycle.ViewModelProviders
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.safeFirst as firstSafe
import com.renrorel.german.extension.color
import com.renrorel.german.extension.mipmapDrawable as getMipmapDrawable
import com.renrorel.german.extension.safeLast as lastSafe
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.im.setting.ChatSettingViewModel
import com.renrorel.german.widget.WatcherListEditText
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID
import org.greenrobot.eventbus.EventBus

/**
 * Row that shows a condition name split around an editable value limit.
 */
@LayoutID(R.layout.layout_edit_rule)
class EditRuleViewHolder(containerView: View) : MoreViewHolder<EditRule>(containerView) {

    /**
     * The holder's context must be an AppCompatActivity or the cast fails at construction. Scoping
     * to the activity gives every row the same ViewModel instance.
     */
    private val viewModel = ViewModelProviders.of(
        containerView.context as AppCompatActivity, ChatSettingViewModel.ViewModelFactory()
    ).get(ChatSettingViewModel::class.java)

    override fun bindData(
        data: EditRule,
        payloads: List<Any>
    ) {
        // Keeps RecyclerView from recycling this holder, so the watcher and focus listener set
        // below stay with this row and its data.
        setIsRecyclable(false)
        // For example "More than X yuan" splits to "More than " and " yuan". A name without X
        // yields a one-element list, and that element is both the first and the last.
        val names = data.data.conditionName.split("X")
        containerView.findViewById<AppCompatTextView>(R.id.startText).text =
            names.firstSafe()

        containerView.findViewById<AppCompatTextView>(R.id.endText).text = names.lastSafe()

        if (data.check) {
            containerView.findViewById<WatcherListEditText>(R.id.textCount).requestFocus()
            containerView.findViewById<FrameLayout>(R.id.checkBG).background =
                MyApp.instance.getMipmapDrawable(
                    R.drawable.default_create_info_selected_button
                )
        } else {
            containerView.findViewById<FrameLayout>(R.id.checkBG)
                .setBackgroundResource(R.drawable.default_create_info_select_button)
        }

        // A limit of 0 shows an empty field rather than "0", and the line view is toggled by
        // whether the text is empty.
        val text = if (data.data.valueLimit == 0) "" else "${data.data.valueLimit}"
        containerView.findViewById<View>(R.id.line).setVisible(text.isEmpty())
        // Old watchers are cleared before the text is set and a new one is added, so a rebind does
        // not post events for stale data; setText below posts nothing.
        containerView.findViewById<WatcherListEditText>(R.id.textCount).removeAllTextWatchers()
        containerView.findViewById<WatcherListEditText>(R.id.textCount).setText(text)
        containerView.findViewById<WatcherListEditText>(R.id.textCount).addTextChangedListener(
            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    containerView.findViewById<View>(ViewIds.line)
                        .setVisible(s.isNullOrEmpty())
                    // The bound condition is changed in place before posting, so the posted item
                    // and the row share one object. Text that does not parse as an Int, including
                    // an empty field, stores 0; "25" stores 25.
                    EventBus.getDefault().post(ConditionItem(data.data.apply {
                        valueLimit = try {
                            s.toString().toInt()
                        } catch (e: Exception) {
                            0
                        }
                    }, data.check))
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {
                }

            }
        )
        containerView.findViewById<WatcherListEditText>(R.id.textCount)
            .onFocusChangeListener = object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View?, hasFocus: Boolean) {
                if (hasFocus) {
                    // postValue hands the condition to the LiveData asynchronously, so observers
                    // see it after this callback returns.
                    viewModel.selectedCondition.postValue(data.data)
                }
            }
        }
        containerView.isEnabled = data.enable
        containerView.findViewById<WatcherListEditText>(R.id.textCount).isEnabled = data.enable
        if (data.enable) {
            containerView.findViewById<AppCompatTextView>(R.id.startText)
                .setTextColor(color(R.color.colorContentText))
            containerView.findViewById<AppCompatTextView>(R.id.endText)
                .setTextColor(color(R.color.colorContentText))
        } else {
            containerView.findViewById<AppCompatTextView>(R.id.endText)
                .setTextColor(color(R.color.colorAssistText))
            containerView.findViewById<AppCompatTextView>(R.id.startText)
                .setTextColor(color(R.color.colorAssistText))
        }

        // Storing the model in the tag lets the click handler registered next find out which row
        // was tapped.
        containerView.tag = data
        addOnClickListener(containerView)
    }

}
