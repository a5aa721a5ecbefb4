/*
 * Serializable request body carrying an account type, country code and phone number; Gson writes
 * them under snake_case keys, and the account type defaults to "wechat".
 */
package com.renrorel.german.ui.login

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ValidatePhoneModel(
        @SerializedName("account_type")
        private val accountType: String = "wechat",
        @SerializedName("country_code")
        private val countryCode: String,
        @SerializedName("phone_number")
        private val phoneNumber: String
) : Serializable
