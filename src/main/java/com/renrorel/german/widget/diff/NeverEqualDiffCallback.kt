/*
 * Reports every old and new pair as different items with different contents, so no old entry is
 * ever matched to a new one, whatever the lists hold.
 */
package com.renrorel.german.widget.diff

import com.werb.library.link.XDiffCallback

class NeverEqualDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false


    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        false

}
