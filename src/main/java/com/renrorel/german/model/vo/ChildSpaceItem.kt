/*
 * Wraps one nullable Partition with two mutable flags, isEmpty and seeAll, both defaulting to
 * false.
 */
package com.renrorel.german.model.vo

import androidx.annotation.Keep

import com.renrorel.german.model.Partition

import java.io.Serializable

@Keep
data class ChildSpaceItem(
        var partition: Partition?,
        var isEmpty:Boolean = false,
        var  seeAll:Boolean = false
) : Serializable
