/*
 * Mutable holder for an id and an accid, each settable after construction.
 */
package com.renrorel.german.api.request

import androidx.annotation.Keep

@Keep
class ReadUpload {
    var id = ""
    var accid = ""
}
