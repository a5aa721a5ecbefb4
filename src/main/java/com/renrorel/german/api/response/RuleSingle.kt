/*
 * Holds one rule's data, with empty defaults for every constructor field.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
data class RuleSingle(
        var rule_name: String = "",
        val rule_code: String = "",
        val description: String = "",
        val complete_msg: String = "",
        val limit: List<LimitInfo> = listOf()
) {
    /**
     * Body properties like this are left out of the generated equals, hashCode, toString and copy.
     */
    var partition_id: String? = null
    var bgWhite : Boolean = true
    var visible : Boolean = true
}
