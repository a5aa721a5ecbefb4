/*
 * Serializable holder of optional member ids plus a Permissions name and a Role, all nullable.
 */
package com.renrorel.german.model

import java.io.Serializable

data class UserId(
        var member_ids:List<String>? = null,
        var name: Permissions? = null,
        var role: Role? = null
):Serializable {
}
