/*
 * Drives a list diff of Bill rows: any two Bills count as the same item, and a pair is unchanged
 * only when all thirteen compared fields are equal. Anything that is not a Bill never matches.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.po.Bill
import com.werb.library.link.XDiffCallback

class BillDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Locals shadow the inherited lists, so each name here is one element.
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Identity ignores every field, so whether a row changed rests entirely on
            // areContentsTheSame below.
            oldItem is Bill && newItem is Bill -> true
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Fields are compared with == and joined by &&, so the first mismatch ends the check:
            // a Bill whose number is unchanged but whose refunded_status differs yields false.
            oldItem is Bill && newItem is Bill ->
                oldItem.number == newItem.number &&
                        oldItem.business_type == newItem.business_type &&
                        oldItem.updated_at == newItem.updated_at &&
                        oldItem.account_type == newItem.account_type &&
                        oldItem.total == newItem.total &&
                        oldItem.other_account_type == newItem.other_account_type &&
                        oldItem.other_total == newItem.other_total &&
                        oldItem.refunded_status == newItem.refunded_status &&
                        oldItem.remarks == newItem.remarks &&
                        oldItem.withdraw_number == newItem.withdraw_number &&
                        oldItem.withdraw_status == newItem.withdraw_status &&
                        oldItem.associated_number == newItem.associated_number &&
                        oldItem.refunded_at == newItem.refunded_at
            else -> false
        }
    }
}
