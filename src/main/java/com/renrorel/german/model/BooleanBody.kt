/*
 * Serializable wrapper for one status flag, false by default. Equality compares only status, and
 * the hash is 1 for true and 0 for false.
 */
package com.renrorel.german.model

import java.io.Serializable

class BooleanBody : Serializable{

    val status:Boolean = false

    override fun equals(other: Any?): Boolean {
        if (this === other)
            return true

        if (other !is BooleanBody)
            return false

        return status == other.status
    }

    override fun hashCode(): Int = if (status) 1 else 0

    override fun toString(): String {
        return "BooleanBody(status=$status)"
    }
}
