/*
 * Every AddLabelModel binds the same way: the item's text becomes "+ " before the add-label
 * string, and the whole item is registered so the adapter's listener receives the tap.
 */
package com.renrorel.german.ui.editor.label

import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.common.photopicker.data.AddLabelModel
import com.werb.library.MoreViewHolder
import com.werb.library.link.LayoutID

/**
 * The "add label" chip at the end of the editors' label row; a tap goes to the registration's
 * click listener (which opens the new-label dialog).
 */
@LayoutID(R.layout.layout_add_labels_default_item)
class AddLabelViewHolder(view: View) : MoreViewHolder<AddLabelModel>(view) {

    override fun bindData(data: AddLabelModel, payloads: List<Any>) {
        val textView = itemView.findViewById<AppCompatTextView>(R.id.text)
        // The model's content is never read, so every bind rebuilds the same text.
        textView.text = "+ " + itemView.context.string(R.string.add_label_title)
        addOnClickListener(itemView)
    }
}
