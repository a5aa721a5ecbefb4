/*
 * Binds a single editable title field. It sets the field's enabled state and hint, and on every
 * text change posts a PunchTitleEvent carrying the field's full current text. The watcher added
 * last is kept in titleWatcher so the next bind can detach it before adding a new one.
 */
package com.renrorel.german.widget.card

import com.renrorel.german.R.id as ViewIds
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import com.renrorel.german.R
import com.renrorel.german.model.ItemEdit
import com.renrorel.german.ui.home.coterie.punch.originate.event.PunchTitleEvent
import com.werb.library.MoreViewHolder
import org.greenrobot.eventbus.EventBus

class ItemEditViewHolder(containerView: View) : MoreViewHolder<ItemEdit>(containerView) {

    /**
     * Null until the first bind; after that it refers to the watcher currently attached to the
     * field.
     */
    private var titleWatcher: TextWatcher? = null

    override fun bindData(
        data: ItemEdit,
        payloads: List<Any>
    ) {
        containerView.findViewById<AppCompatEditText>(R.id.editText).isEnabled = data.isEnable
        containerView.findViewById<AppCompatEditText>(R.id.editText).hint = data.hint

        // The watcher from the previous bind is removed before a new one is added, so a rebound row
        // posts one PunchTitleEvent per change.
        titleWatcher?.let { containerView.findViewById<AppCompatEditText>(R.id.editText).removeTextChangedListener(it) }
        containerView.findViewById<AppCompatEditText>(R.id.editText).addTextChangedListener(

            object : TextWatcher {
                override fun afterTextChanged(s: Editable?) {
                    // The event reads the field itself rather than s, so it carries the whole text
                    // as it stands after the change.
                    EventBus.getDefault().post(
                        PunchTitleEvent(
                            containerView.findViewById<AppCompatEditText>(ViewIds.editText).text.toString()
                        )
                    )
                }

                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int,
                    after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int,
                    count: Int
                ) {
                }
            }.also { titleWatcher = it }
        )
        // Setting a listener makes the field clickable, and the listener itself does nothing.
        containerView.findViewById<AppCompatEditText>(R.id.editText).setOnClickListener(
            NoOpClickListener
        )
    }
}
