/*
 * Permission names plus a nullable role that defaults to UserRole.member when omitted.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep
import com.renrorel.german.model.UserRole
import java.io.Serializable

@Keep
class PermissionResponse(val permissions: Array<String>, var role: UserRole? = UserRole.member) : Serializable {
}
