package com.renrorel.german.widget

import androidx.collection.SparseArrayCompat
import java.io.Serializable

/**
 * An int-keyed array that can travel in a Serializable model (TopicDetail.list).
 */
class SparseArrayCompatSerializable<E> : SparseArrayCompat<E>(), Serializable

/** The number of entries, in the property form callers use. */
val <E> SparseArrayCompatSerializable<E>.size: Int get() = size()
