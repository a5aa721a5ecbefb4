/*
 * Lists the keys whose share state is queried; unlike its siblings it is not Serializable.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
data class CheckShareStateRequestBody(
        val keys: List<String>
)
