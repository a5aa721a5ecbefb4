package com.renrorel.german.widget.diff

import com.werb.library.d.g

/**
 * Every pair reports as neither the same item nor the same contents, so no old row is ever carried
 * over to the new list.
 */
class NeverEqualDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    g(oldItem, newItem) {
    override fun getNewListSize(): Int = b().size

    override fun getOldListSize(): Int = a().size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean = false


    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        false

}
