/*
 * Serializable user in a recall, whose roleDesc resolves the role to a localized label through the
 * app instance's string resources.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep

import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.model.UserRole

import java.io.Serializable

@Keep
data class RecallUser(
    val id: String,
    val nickname: String,
    val role: UserRole
) :
    Serializable {
    val roleDesc: String
        get() {
            // Any role other than co_admin and admin, including member, yields the member label.
            return when (this.role) {
                UserRole.member -> MyApp.instance.getString(R.string.member)
                UserRole.co_admin -> MyApp.instance.getString(R.string.co_admin)
                UserRole.admin -> MyApp.instance.getString(R.string.admin)
                else -> MyApp.instance.getString(R.string.member)
            }
        }
}
