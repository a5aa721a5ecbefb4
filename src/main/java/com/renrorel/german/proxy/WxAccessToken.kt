/*
 * Holds a Gson-parsed WeChat token response; SerializedName maps snake_case keys, Keep blocks
 * shrinker renaming, and Serializable lets it ride in Bundles.
 */
package com.renrorel.german.proxy

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class WxAccessToken(
    @SerializedName("access_token")
    val accessToken: String,
    @SerializedName("expires_in")
    val expiresIn: Int,
    val openid: String,
    @SerializedName("refresh_token")
    val refreshToken: String,
    val scope: String,
    val unionid: String
) : Serializable
