/*
 * Tells the list's diff which rows represent the same entry and whether a row must be redrawn, for
 * lists mixing live messages and UserInfo join rows. Identity comes from the message id or the
 * user id. Content equality compares a chosen subset of fields. Any pair of different kinds is
 * always treated as different, so a message never matches a join row.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.ui.login.UserInfo
import com.werb.library.link.XDiffCallback

class MessageDiffCallback(
    oldItem: List<Any>,

    newItem: List<Any>

) : XDiffCallback(oldItem, newItem) {
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]
        // Messages are matched by msgId alone, so two items with an equal id are the same row even
        // if other fields differ.
        return if (oldItem is LiveMessage2 && newItem is LiveMessage2) {
            oldItem.msgId == newItem.msgId
        } else if (oldItem is UserInfo && newItem is UserInfo) {
            oldItem.id == newItem.id
        } else {
            false
        }
    }

    override fun getNewListSize(): Int {
        return newItem.size
    }

    override fun getOldListSize(): Int {
        return oldItem.size
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]
        // The message text is not part of this check. A change in sender, nickname, timestamp or
        // extInfo causes a rebind, but a change only in text does not.
        return if (oldItem is LiveMessage2 && newItem is LiveMessage2) {
            oldItem.sender == newItem.sender &&
                    oldItem.nickname == newItem.nickname &&
                    oldItem.timestamp == newItem.timestamp &&
                    oldItem.extInfo == newItem.extInfo
        } else if (oldItem is UserInfo && newItem is UserInfo) {
            oldItem.id == newItem.id && oldItem.nickname == newItem.nickname
        } else {
            false
        }
    }

}
