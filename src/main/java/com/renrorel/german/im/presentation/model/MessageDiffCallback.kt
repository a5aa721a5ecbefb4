/*
 * Decides, for an old and a new message list, which entries are the same message and whether their
 * shown contents changed. Only BaseViewMessage pairs can match: identity is msgId, and contents
 * are send state, read count, time, user and checkbox visibility.
 */
package com.renrorel.german.im.presentation.model

import com.werb.library.link.XDiffCallback

class MessageDiffCallback(
    private val checkBoxLayout: Boolean,
    oldItem: List<*>,
    newItem: List<*>
) : XDiffCallback(oldItem as List<Any>, newItem as List<Any>) {

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItem[oldItemPosition]
        val new = newItem[newItemPosition]
        if (old is BaseViewMessage && new is BaseViewMessage) {
            // Stamps the new item with the current checkBoxLayout, so a change of that flag counts
            // as a contents change against the old item.
            new.checkBoxVisible = checkBoxLayout
            return old.msgId == new.msgId
        }
        return false
    }

    override fun getNewListSize(): Int {
        return newItem.size
    }

    override fun getOldListSize(): Int {
        return oldItem.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldItem[oldItemPosition]
        val new = newItem[newItemPosition]
        return if (old is BaseViewMessage && new is BaseViewMessage) {
            old.success.name == new.success.name &&
                old.readcount == new.readcount &&
                old.time == new.time &&
                old.user == new.user &&
                old.checkBoxVisible == new.checkBoxVisible
        } else false
    }
}
