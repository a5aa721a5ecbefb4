/*
 * Wraps the partition query value. @Keep stops shrinking from stripping or renaming the class.
 */
package com.renrorel.appconfig

import androidx.annotation.Keep

@Keep
data class UrlQuery(
        val query_partition: String
)
