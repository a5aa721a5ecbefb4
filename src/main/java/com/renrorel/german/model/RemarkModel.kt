/*
 * Serializable remark holding text, optional audio and author, a Double created_ts, an index and a
 * nullable score; only the class itself can set id.
 */
package com.renrorel.german.model

import com.renrorel.german.ui.login.UserInfo
import java.io.Serializable

class RemarkModel : Serializable {
    var content: String = ""
    var audio: AttachmentAudio? = null
    var author: UserInfo? = null
    var created_ts: Double = 0.0
    var index: Int = 0
    var id: String? = null
        private set
    var score: Int? = null
}
