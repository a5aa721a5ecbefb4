/*
 * Request body for registration. Gson reads the private properties by reflection, so they still
 * appear in the JSON under the SerializedName keys, even though other Kotlin code cannot read
 * them.
 */
package com.renrorel.german.api.request

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * No argument has a default, so callers must supply every field, including the nested App and
 * Mobile objects.
 */
data class WechatRegisterRequest(
    private val app: App,
    @SerializedName("app_version")
    private val appVersion: String,
    @SerializedName("device_id")
    private val deviceId: String,
    @SerializedName("device_name")
    private val deviceName: String,
    @SerializedName("device_system")
    private val deviceSystem: String,
    @SerializedName("device_type")
    private val deviceType: String,
    private val mobile: Mobile,
    @SerializedName("register_method")
    private val registerMethod: String,
    @SerializedName("verification_code")
    private val verificationCode: String
) : Serializable
