/*
 * Adds helpers to NewNotify that read notification card fields from fixed positions in body. Entry
 * 0 gives the title and the alert, entry 1 gives the body text and the attachment, and entry 2
 * gives the content. A missing entry gives an empty string, or null for the attachment, instead of
 * throwing. markRead sets unReadCount to 0, which makes isRead true.
 */
package com.renrorel.german.model

fun NewNotify.markRead() {
    this.unReadCount = 0
}

fun NewNotify.isRead() = this.unReadCount == 0
// 通知卡片的标题

fun NewNotify.title(): String {
    // A null or empty body gives "", and so does a null text in entry 0.
    val text = if (this.body != null && this.body.isNotEmpty()) {
        this.body.get(0).text
    } else null
    return text ?: ""
}

// 通知卡片的主体文案
fun NewNotify.body(): String {
    // With two body entries, this returns the text of entry 1, while content finds a size below 3
    // and returns "".
    val text = if (this.body != null && this.body.isNotEmpty()
        && this.body.size >= 2
    ) {
        this.body.get(1).text
    } else null
    return text ?: ""
}

// 通知卡片的主体内容
fun NewNotify.content(): String {
    val text = if (this.body != null && this.body.isNotEmpty()
        && this.body.size >= 3
    ) {
        this.body.get(2).text
    } else null
    return text ?: ""
}
// 通知卡片的主体附件文件信息
fun NewNotify.bodyAttachment(): NotifyAttachmentInfo? {
    // Uses the same entry as body(), so a single-entry body gives a null attachment.
    val info: NotifyAttachmentInfo? = if (this.body != null && this.body.isNotEmpty()
        && this.body.size >= 2
    ) {
        this.body.get(1).attachment
    } else null
    return info
}


// 获取 Title tips
fun NewNotify.titleTips(): String {
    val text = if (this.body != null && this.body.isNotEmpty()) {
        this.body[0].alert
    } else null
    return text ?: ""
}
