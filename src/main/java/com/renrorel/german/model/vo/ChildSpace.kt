/*
 * Serializable group of Partition objects; partitionsCount is stored separately, not derived from
 * partitions.size.
 */
package com.renrorel.german.model.vo

import androidx.annotation.Keep

import com.renrorel.german.model.Partition

import java.io.Serializable

@Keep
data class ChildSpace(
        val partitionsCount: Int,
        val partitions: MutableList<Partition>
) : Serializable
