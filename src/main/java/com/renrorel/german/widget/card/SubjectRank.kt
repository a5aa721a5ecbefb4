/*
 * Holds a rank label's text and color, with sort defaulting to normal and mode to showpop.
 */
package com.renrorel.german.widget.card

import androidx.annotation.Keep
import com.renrorel.german.model.SubjectMode
import com.renrorel.german.model.SubjectSort

@Keep
class SubjectRank(
    val text: String,
    val color: Int,
    val sort: SubjectSort = SubjectSort.normal,
    val subjectMode: SubjectMode? = SubjectMode.showpop
)
