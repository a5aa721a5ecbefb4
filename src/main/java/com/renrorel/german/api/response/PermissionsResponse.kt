/*
 * Serializable holder of permission groups, starting with an empty array.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import java.io.Serializable

@Keep
class PermissionsResponse : Serializable {
    val permissions: Array<SettingPermissionGroup> =emptyArray()
}
