/*
 * Converts an integer sort code into a SubjectSort, treating any code other than 1 to 3 as normal.
 */
package com.renrorel.german.utils

import com.renrorel.german.model.SubjectSort

object SubjectSortResolver {
    fun fromCode(code: Int): SubjectSort {
        return when (code) {
            1 -> SubjectSort.created_at
            2 -> SubjectSort.score
            3 -> SubjectSort.like
            else -> SubjectSort.normal
        }
    }
}
