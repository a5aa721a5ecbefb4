/*
 * Message keyed by identifier, with an optional Toast and isStatus defaulting to true.
 */
package com.renrorel.german

import androidx.annotation.Keep
import com.renrorel.german.model.Toast

@Keep
data class ExpToastMsg(
        val identifier: String,
        val toast:Toast? = null,
        val isStatus :Boolean = true)
