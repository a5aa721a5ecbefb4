/*
 * Three constants; @Keep stops shrinkers renaming them, so their names stay stable.
 */
package com.renrorel.german.im.presentation.event

import androidx.annotation.Keep

@Keep
enum class NewNoticeKeyType {
    body, created_ts, avatar_url
}
