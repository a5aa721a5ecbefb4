/*
 * Read-count upload for a tid and accid with its messages.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
class PostReadCount {
    var tid: String? = null
    var accid: String? = null
    /**
     * Starts as an empty list.
     */
    var msgs: List<ReadUpload> = arrayListOf()
}
