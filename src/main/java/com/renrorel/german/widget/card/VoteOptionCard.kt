/*
 * Binds one VoteOption to an editable row. After bindData attaches the option, the text watcher
 * writes every edit back into that same VoteOption object and posts its new length with the limit
 * on the EventBus. Gaining focus posts the current length too, so listeners learn the state of the
 * row the user is in. The field is enabled and the remove view shown only when the injected ENABLE
 * flag is true.
 */
package com.renrorel.german.widget.card

import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.model.VoteOption
import com.werb.library.MoreViewHolder
import com.werb.library.annotation.MoreInject
import com.werb.library.link.LayoutID
import org.greenrobot.eventbus.EventBus

/**
 * One option row of the vote editor (AddVoteActivity): the option's name, edited in place (at most
 * 20 characters; each change posts a CheckVoteCompleteEvent with the length), and a remove button
 * that goes to the registration's click listener. A saved vote ("ENABLE" false) cannot be edited.
 */
@LayoutID(R.layout.layout_vote_option_item)
class VoteOptionCard(containerView: View) : MoreViewHolder<VoteOption>(containerView) {

    @MoreInject("ENABLE")
    private var enabled = false

    private val nameEdit: AppCompatEditText = containerView.findViewById(R.id.name)
    private val removeView: AppCompatImageView = containerView.findViewById(R.id.remove)
    private var option: VoteOption? = null

    init {
        nameEdit.filters = arrayOf(InputFilter.LengthFilter(MAX_LENGTH))
        nameEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                // Option is null while bindData calls setText, so that echo is neither written
                // back nor posted.
                val current = option ?: return
                current.name = s?.toString() ?: ""
                EventBus.getDefault().post(CheckVoteCompleteEvent(current.name.length, MAX_LENGTH))
            }
        })
        nameEdit.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) EventBus.getDefault().post(CheckVoteCompleteEvent(nameEdit.length(), MAX_LENGTH))
        }
    }

    override fun bindData(data: VoteOption, payloads: List<Any>) {
        // Clearing option first keeps setText from writing the new name into the VoteOption this
        // recycled row showed before.
        option = null
        nameEdit.setText(data.name)
        option = data
        nameEdit.isEnabled = enabled
        // GONE rather than INVISIBLE, so a saved vote's rows leave no gap where the button was.
        removeView.visibility = if (enabled) View.VISIBLE else View.GONE
        addOnClickListener(removeView)
    }

    companion object {
        private const val MAX_LENGTH = 20
    }
}
