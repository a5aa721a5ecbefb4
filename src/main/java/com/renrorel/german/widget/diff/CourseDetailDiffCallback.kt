/*
 * Pairs CourseDetailResponse entries by id and calls a pair unchanged only while title, cover url,
 * both intro fields, member, both prices and isBuy all stay equal; other element types never
 * match.
 */
package com.renrorel.german.widget.diff

import com.renrorel.german.ui.course.model.CourseDetailResponse
import com.werb.library.link.XDiffCallback

class CourseDetailDiffCallback(oldItem: List<Any>, newItem: List<Any>) :
    XDiffCallback(oldItem, newItem) {
    override fun getNewListSize(): Int  = newItem.size

    override fun getOldListSize(): Int  = oldItem.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Locals shadow the inherited lists, so each name here is one element.
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            oldItem is CourseDetailResponse && newItem is CourseDetailResponse -> oldItem.id == newItem.id
            else -> false
        }

    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean  {
        val oldItem = oldItem[oldItemPosition]
        val newItem = newItem[newItemPosition]

        return when {
            // Comparison stops at the first unequal field; e.g. a course that flips isBuy from
            // false to true is reported changed even with identical text and prices.
            oldItem is CourseDetailResponse && newItem is CourseDetailResponse ->
                oldItem.courseTitle == newItem.courseTitle &&
                        oldItem.courseCoverUrl == newItem.courseCoverUrl &&
                        oldItem.intro == newItem.intro &&
                        oldItem.introduce == newItem.introduce &&
                        oldItem.member == newItem.member &&
                        oldItem.priceRmb == newItem.priceRmb &&
                        oldItem.priceFake == newItem.priceFake &&
                        oldItem.isBuy == newItem.isBuy
            else -> false
        }
    }

}
