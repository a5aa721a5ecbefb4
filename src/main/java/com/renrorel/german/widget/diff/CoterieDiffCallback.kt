/*
 * Diffs a list mixing Coterie, String and CoterieNoneWelcome entries, each pairing only with its
 * own kind. Coteries match by id and stay unchanged only while nine shown fields agree.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.model.Coterie
import com.renrorel.german.model.CoterieNoneWelcome
import com.werb.library.link.XDiffCallback

class CoterieDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int = newItem.size

    override fun getOldListSize(): Int = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            oldItem is Coterie && newItem is Coterie -> oldItem.id == newItem.id
            // Any two Strings match regardless of text; as the contents check has no String
            // branch, such a pair is always reported changed, as is a CoterieNoneWelcome pair.
            oldItem is String && newItem is String -> true
            oldItem is CoterieNoneWelcome && newItem is CoterieNoneWelcome -> true
            else -> false
        }
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Safe calls make a null admin, icon or me on both sides compare equal (null == null);
            // null on one side only counts as a change.
            oldItem is Coterie && newItem is Coterie ->
                oldItem.name == newItem.name &&
                        oldItem.addIcon == newItem.addIcon &&
                        oldItem.admin?.nickname == newItem.admin?.nickname &&
                        oldItem.icon?.url == newItem.icon?.url &&
                        oldItem.expire_inform == newItem.expire_inform &&
                        oldItem.me?.expired == newItem.me?.expired &&
                        oldItem.kind == newItem.kind &&
                        oldItem.isSelected == newItem.isSelected &&
                        oldItem.unRead == newItem.unRead

            else -> false
        }
    }
}
