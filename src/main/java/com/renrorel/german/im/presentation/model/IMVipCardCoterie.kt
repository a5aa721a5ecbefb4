/*
 * Holds circle data for a VIP card; Gson reads the JSON key avatar_url into avatarUrl.
 */
package com.renrorel.german.im.presentation.model

import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName
import java.io.Serializable

@Keep
data class IMVipCardCoterie(
    val id: String,
    val identifier: String,
    val name: String,
    @SerializedName("avatar_url") val avatarUrl: String,
) : Serializable
