package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
data class RuleDetail(
    val name: String = "",
    private val data: List<RuleSingle> = emptyList(),
    val partition_id: String = ""
) {

    // Copies this detail's partition id onto each rule when it is set
    fun ruleSingles(): List<RuleSingle> {
        // Returns the same list, so rule objects are changed in place.
        val result = data
        result.forEach {
            // A blank partition id leaves each rule's own partition_id untouched.
            if(partition_id.isNotBlank()) {
                it.partition_id = partition_id
            }
        }
        return result
    }
}
