/*
 * Pairs comment replies across two lists by id and reports a matched pair changed only when its
 * content text differs.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.CommentReply
import com.werb.library.link.XDiffCallback

class CommentReplyDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {

            // Non-CommentReply elements never match, even with each other.
            oldItem is CommentReply && newItem is CommentReply -> oldItem.id == newItem.id
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Only content is compared, so a reply whose other fields change while content stays
            // the same is reported unchanged.
            oldItem is CommentReply && newItem is CommentReply -> oldItem.content == newItem.content
            else -> false
        }
    }
}
