/*
 * Kept from shrinking, pairs an id with a url and a timeOut value, all mutable.
 */
package com.renrorel.german.model

import androidx.annotation.Keep

@Keep
class VideoURLCache(
    var id: String,
    var url: String,
    var timeOut: Long)
