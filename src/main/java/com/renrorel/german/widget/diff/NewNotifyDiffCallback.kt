/*
 * Matches NewNotify entries by messageId and reports a matched pair changed when its title or read
 * state differs; other element types never match.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.NewNotify
import com.renrorel.german.model.isRead
import com.renrorel.german.model.title
import com.werb.library.link.XDiffCallback

class NewNotifyDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            oldItem is NewNotify && newItem is NewNotify -> oldItem.messageId == newItem.messageId
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // title and isRead are imported extensions, so they are evaluated on each side when
            // compared; e.g. a notice marked read keeps its messageId but fails this check.
            oldItem is NewNotify && newItem is NewNotify -> oldItem.title == newItem.title &&
                    oldItem.isRead == newItem.isRead
            else -> false
        }
    }
}
