/*
 * Holds an error code and message, plus an optional NoPermission detail that defaults to null.
 */
package com.renrorel.german.model

import androidx.annotation.Keep
import com.renrorel.german.api.request.NoPermission
import java.io.Serializable

@Keep
data class ErrorDetail(val code: String, val message: String, val message_detail: NoPermission? = null) : Serializable
