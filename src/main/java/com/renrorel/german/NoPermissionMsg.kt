/*
 * Wraps one NoPermission value; @Keep keeps the class under code shrinking.
 */
package com.renrorel.german

import androidx.annotation.Keep
import com.renrorel.german.api.request.NoPermission

@Keep
data class NoPermissionMsg(
    val noPermission: NoPermission,
)
