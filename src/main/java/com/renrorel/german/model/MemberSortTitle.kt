/*
 * Wraps a single title string; @Keep stops shrinkers from renaming or removing it.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
data class MemberSortTitle(val title : String)
