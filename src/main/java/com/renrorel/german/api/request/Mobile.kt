/*
 * Phone number and country code, mapped by Gson to snake_case JSON keys.
 */
package com.renrorel.german.api.request

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Mobile(
    @SerializedName("country_code") val countryCode: String,
    @SerializedName("phone_number") val phoneNumber: String
): Serializable {
    /**
     * Not a constructor property, so equals, hashCode and copy ignore it.
     */
    private var password = ""
}
