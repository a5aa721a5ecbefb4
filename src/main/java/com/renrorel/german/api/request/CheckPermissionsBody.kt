/*
 * Same shape as the single check, but sends an array of permission codes.
 */
package com.renrorel.german.api.request

import java.io.Serializable

class CheckPermissionsBody(
    val identifier: String,
    val partition_id: String?,
    val permission_codes: Array<String>
):Serializable
