/*
 * Wraps a list of string keys in one reassignable field.
 */
package com.renrorel.german.api.response

import androidx.annotation.Keep

@Keep
data class TopicRequestParams(
        var keys: List<String>
)
