/*
 * Sign-in message: space identifier and member id, with an optional SignInModel defaulting to
 * null.
 */
package com.renrorel.german

import androidx.annotation.Keep
import com.renrorel.german.model.SignInModel

@Keep
data class SignInMsg(
    val identifier: String,
    val memberId: String,
    val signInModel: SignInModel? = null,
)
