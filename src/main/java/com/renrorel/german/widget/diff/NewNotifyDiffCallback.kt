package com.renrorel.german.widget.diff

import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.isRead
import com.renrorel.german.model.title
import com.werb.library.d.g

/**
 * Notifications match by messageId, and change detection compares title and isRead.
 */
class NewNotifyDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    g(oldItem, newItem) {
    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        return when {
            oldItem is NewNotify && newItem is NewNotify -> oldItem.messageId == newItem.messageId
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = a()[oldItemPosition]
        val newItem = b()[newItemPosition]

        return when {
            // title and isRead are extension imports. Only these two derived values decide whether
            // a notification changed.
            oldItem is NewNotify && newItem is NewNotify -> oldItem.title == newItem.title &&
                    oldItem.isRead == newItem.isRead
            else -> false
        }
    }
}
