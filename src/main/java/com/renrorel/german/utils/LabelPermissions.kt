/*
 * Maps a label owner role to a display string and decides whether the signed-in user may edit a
 * label. The edit check compares the label's owner role with the user's role and the label's
 * member list.
 */
package com.renrorel.german.utils

import com.renrorel.german.R
import com.renrorel.german.model.Label
import com.renrorel.german.model.Role
import com.renrorel.german.model.UserRole
import com.renrorel.german.ui.login.UserInfo

object LabelPermissions {
    /**
     * Any role not listed, including null, falls back to the all-roles string.
     */
    fun getRoleLabelRes(role: Role?): Int {
        return when (role) {
            Role.admin -> R.string.role_admin
            Role.co_admin -> R.string.role_admin_co_admin
            Role.members -> R.string.role_custom
            Role.partition_admin -> R.string.role_admin_co_admin_area_manager
            else -> R.string.role_all
        }
    }

    /**
     * Returns false when userInfo is null, even for labels owned by anyone, because the anyone
     * check sits inside the let. An admin user may edit every label. A members label also admits
     * users whose id is in member_ids, and a null member_ids list admits no one.
     */
    fun canEditLabel(label: Label, userInfo: UserInfo?): Boolean {
        return userInfo?.let {
            ((label.owner == Role.admin && it.role == UserRole.admin) ||

                    (label.owner == Role.co_admin && it.role == UserRole.co_admin) ||
                    (it.role == UserRole.admin) ||


                    (label.owner == Role.partition_admin && (it.role == UserRole.partition_admin ||
                            it.role == UserRole.admin ||
                            it.role == UserRole.co_admin)) ||


                    ((label.owner == Role.members &&
                            (it.role == UserRole.admin ||
                                    label.member_ids?.contains(it.id) == true)))
                    ) || label.owner == Role.anyone

        } ?: false
    }
}
