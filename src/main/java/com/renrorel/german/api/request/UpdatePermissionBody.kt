/*
 * Serializable body of five private fields; Gson writes the camelCase ones under snake_case keys
 * such as group_id, partition_id and permission_id via @SerializedName.
 */
package com.renrorel.german.api.request

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class UpdatePermissionBody(private val accredit: Int,
								@SerializedName("group_id")
								private val groupId: String,
								private val identifier: String,
								@SerializedName("partition_id")
								private val partitionId: String,
								@SerializedName("permission_id")
								private val permissionId: String) : Serializable
