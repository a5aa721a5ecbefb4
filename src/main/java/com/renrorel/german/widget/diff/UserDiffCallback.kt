/*
 * A DiffUtil callback for user lists. areItemsTheSame pairs rows by type and id, and
 * areContentsTheSame compares the visible fields of a paired row to decide whether it needs
 * rebinding.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.Empty
import com.renrorel.german.ui.login.UserInfo
import com.werb.library.link.XDiffCallback

/**
 * The rows of a user list (LikePeopleFragment): UserInfo rows match by id and are unchanged while
 * the name, avatar and vip mark stay; the Empty row matches itself.
 */
class UserDiffCallback(oldItem: List<Any>, newItem: List<Any>) : XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]
        return when {
            // Rows of different types never match, so when a list switches between users and the
            // Empty row, the rows are removed and inserted rather than changed.
            oldItem is UserInfo && newItem is UserInfo -> oldItem.id == newItem.id
            oldItem is Empty && newItem is Empty -> true
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]
        return when {
            // Example: a user with the same id and a new nickname matches as an item but differs
            // in content, so its row is rebound in place.
            oldItem is UserInfo && newItem is UserInfo ->
                oldItem.nickname == newItem.nickname &&
                        oldItem.avatar.url == newItem.avatar.url &&
                        oldItem.is_vip == newItem.is_vip
            oldItem is Empty && newItem is Empty -> oldItem == newItem
            else -> false
        }
    }
}
