/*
 * Serializable body that carries a private topics_count, which defaults to 0. Equality, the hash
 * and the string form all depend on that count alone.
 */
package com.renrorel.german.model

import java.io.Serializable

class UnpinTopLabelBody : Serializable {
    private var topics_count: Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UnpinTopLabelBody) return false

        if (topics_count != other.topics_count) return false

        return true
    }

    /**
     * Returns the count itself, which matches equals: equal counts give equal hashes.
     */
    override fun hashCode(): Int {
        return topics_count
    }

    override fun toString(): String {
        return "UnpinTopLabelBody(topics_count=$topics_count)"
    }
}
