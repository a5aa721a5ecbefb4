/*
 * Extension functions on IM message models: a recall-window check, plus builders for the preview
 * text of shared content. Each share builder starts with the sLink string and appends the shared
 * item's title or text, read through safe calls.
 */
package com.renrorel.german.im.presentation.policy

import android.annotation.SuppressLint
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string as getString
import com.renrorel.german.im.presentation.model.BaseViewMessage
import com.renrorel.german.im.presentation.model.IMAttachmentType
import com.renrorel.german.im.presentation.model.IMNewAttachmentType
import com.renrorel.german.im.presentation.model.ImCourseMessage
import com.renrorel.german.im.presentation.model.ImGoodsMessage
import com.renrorel.german.im.presentation.model.ImLiveMessage
import com.renrorel.german.im.presentation.model.ImSharedTopicMessage
import com.renrorel.german.im.presentation.model.ImVoteMessage
import kotlin.NoWhenBranchMatchedException
import kotlin.text.isNullOrBlank

/**
 * Returns true while a message is less than 120 seconds old by the local clock, or when the local
 * clock is behind the message timestamp.
 */
@SuppressLint("SimpleDateFormat")
fun BaseViewMessage.canRecall(): Boolean {
    val timeMillis = timestamp
    val newTimeMillis = System.currentTimeMillis()
    val diff = newTimeMillis - timeMillis
    return if (diff < 0) {
        // 本地时间早于消息时间
        true
    } else {
        // Integer division truncates, so 119,999 ms gives 119 and passes, while 120,000 ms gives
        // 120 and fails.
        diff / 1000 < 120
    }
}

fun ImSharedTopicMessage.shareTopicText(): String {
    var text = MyApp.instance.getString(R.string.sLink)

    val shareTopicText = this.sharedTopic?.topic?.text
    // Topic text takes precedence; if it is blank, a label for the attachment kind is appended,
    // and with neither, only the sLink prefix is returned.
    if (shareTopicText.isNullOrBlank()) {
        val type = this.sharedTopic?.topic?.attachment
        if (type != null) {
            text += when {
                // new_type is checked first; any value other than audio or video maps to the file
                // label.
                type.new_type != null -> when (type.new_type) {
                    IMNewAttachmentType.audio.name -> MyApp.instance.getString(R.string.sLinkAudio)
                    IMNewAttachmentType.video.name -> MyApp.instance.getString(R.string.sLinkVideo)
                    else -> MyApp.instance.getString(R.string.sLinkFile)
                }
                else -> when (type.type) {
                    // When new_type is null, only the image and file types are handled, and any
                    // other type throws NoWhenBranchMatchedException.
                    IMAttachmentType.image -> MyApp.instance.getString(R.string.sLinkImage)
                    IMAttachmentType.file -> MyApp.instance.getString(R.string.sLinkFile)
                    else -> throw NoWhenBranchMatchedException()
                }
            }
        }
    } else {
        text += this.sharedTopic?.topic?.text
    }
    return text
}


fun ImVoteMessage.shareVoteText(): String {
    var text = MyApp.instance.getString(R.string.sLink)
    // If vote or its title is null, Kotlin string concatenation appends the text "null"; the same
    // holds for the live, course and goods builders below.
    text += this.vote?.title
    return text
}


fun ImLiveMessage.shareLiveText(): String {
    var text = MyApp.instance.getString(R.string.sLink)
    text += this.live?.title
    return text
}

fun ImCourseMessage.shareCourseText(): String {
    var text = MyApp.instance.getString(R.string.sLink)
    text += this.course?.title
    return text
}

fun ImGoodsMessage.shareGoodsText(): String {
    var text = MyApp.instance.getString(R.string.sLink)
    text += this.goods?.goodsTitle
    return text
}
