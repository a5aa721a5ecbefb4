/*
 * Carries partition id, label name, owner and optional member ids; only the ids can be reassigned.
 */
package com.renrorel.german.api.request

import java.io.Serializable

data class AreaAddPinnedLabel(
        val partition_id: String,
        val name: String,
        val owner: String,
        var member_ids: Array<String>?
) : Serializable
