/*
 * Asks about one permission code for an identifier; the partition id may be null.
 */
package com.renrorel.german.api.request

import java.io.Serializable

class CheckPermissionBody(
    val identifier: String,
    val partition_id: String?,
    val permission_code: String
):Serializable
