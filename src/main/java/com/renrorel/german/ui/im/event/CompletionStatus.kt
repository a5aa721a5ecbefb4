/*
 * Pairs a completion_status code with a tid, with both read-only from outside. equals needs both
 * fields to match.
 */
package com.renrorel.german.ui.im.event

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class CompletionStatus : Serializable {
    @SerializedName("completion_status")
    var completionStatus: Int = 0
        private set
    var tid: String? = null
        private set

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CompletionStatus) return false
        return completionStatus == other.completionStatus && tid == other.tid
    }

    override fun hashCode(): Int {
        // For example, completionStatus = 2 with tid = null hashes to 2 * 31 + 0 = 62.
        return completionStatus.hashCode() * 31 + (tid?.hashCode() ?: 0)
    }

    override fun toString(): String {
        return "CompletionStatus(completionStatus=$completionStatus, tid=$tid)"
    }
}
