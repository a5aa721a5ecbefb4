/*
 * Mutable body with accid, tid and message ids, where the ids start as an empty list.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

import java.util.ArrayList

@Keep
class FetchReadCount {
    var accid: String? = null
    var tid: String? = null
    var msg_ids: List<String> = ArrayList()
}
