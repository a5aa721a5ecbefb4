/*
 * Bundles an identifier and a required SignInBean with an optional Toast that defaults to null.
 */
package com.renrorel.german

import androidx.annotation.Keep
import com.renrorel.german.model.SignInBean
import com.renrorel.german.model.Toast

@Keep
data class ExtraExpMsg(val identifier: String, val signInBean: SignInBean, val toast:Toast? = null)
