/*
 * Serializable sign-in payload: a required remind_serial, with serials, additions and toast
 * defaulting to null.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import java.io.Serializable

@Keep
data class SignInModel(
        val remind_serial: Serial,
        val serials: List<SignInBean>? = null,
        val additions: List<SignInBean>? = null,
        val toast: Toast? = null
) : Serializable
