/*
 * Describes one permission with its accredit options; SerializedName maps the JSON snake_case keys
 * onto these camelCase properties.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

import com.google.gson.annotations.SerializedName

import java.io.Serializable

@Keep
data class SettingPermissionGroup(
        var accredit: Int,
        @SerializedName("accredit_options") val accreditOptions: List<AccreditOption>,
        @SerializedName("function_type") val functionType: Int,
        @SerializedName("function_type_name") val functionTypeName: String,
        @SerializedName("group_id") val groupId: String,
        @SerializedName("permission_code") val permissionCode: String,
        @SerializedName("permission_id") val permissionId: String,
        @SerializedName("permission_name") val permissionName: String
) : Serializable
