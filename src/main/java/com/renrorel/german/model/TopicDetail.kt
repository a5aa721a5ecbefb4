/*
 * Serializable holder for a date, a user count string and a sparse array of arbitrary entries
 * keyed by integer.
 */
package com.renrorel.german.model

import com.renrorel.german.widget.SparseArrayCompatSerializable
import java.io.Serializable

class TopicDetail : Serializable {
    var date: String? = null
    var userCount: String? = null
    val list = SparseArrayCompatSerializable<Any?>()
}
