/*
 * Property forms over AttachmentAudio fields; avatarUrl writes straight through to avatar_url, and
 * preview is read-only.
 */
package com.renrorel.german.widget

import com.renrorel.german.model.AttachmentAudio

/** The avatar shown with an audio clip (the author's or the space's icon). */
var AttachmentAudio.avatarUrl: String?
    get() = avatar_url
    set(value) {
        avatar_url = value
    }

/** Whether the clip is a preview only (not playable). */
val AttachmentAudio.preview: Boolean get() = isPreview
