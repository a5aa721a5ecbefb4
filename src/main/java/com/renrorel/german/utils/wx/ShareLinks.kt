/*
 * Factory functions and read-only properties over WXShareLink and WXShareMiniProgram. The
 * factories turn every null text into an empty string and a null thumbnail into an empty byte
 * array, so the built payloads never hold null. The properties only read existing fields.
 */
package com.renrorel.german.utils.wx

/*
 * The WeChat share payloads under the names and field names their senders use (WeChatShareKt,
 * proxy/share): a link is a WXShareLink, a mini program card a WXShareMiniProgram.
 */

typealias ShareLink = WXShareLink

/**
 * Example: ShareLink(null, "t", null, null, type) builds a link with an empty url and description
 * and a zero-length thumbnail.
 */
fun ShareLink(linkUrl: String?, title: String?, desc: String?, thumb: ByteArray?, shareType: WXShareType) =
        WXShareLink(linkUrl.orEmpty(), title.orEmpty(), desc.orEmpty(), thumb ?: ByteArray(0), shareType)

val WXShareLink.linkUrl: String get() = webPageUrl
val WXShareLink.desc: String get() = description
val WXShareLink.thumb: ByteArray get() = thumbData

/**
 * Receiver form of the package's sendLink(link).
 */
fun ShareLink.sendLink() = sendLink(this)

/** An image file to share and the WeChat scene to share it to. */
data class ShareImage2(val file: String, val shareWay: WXShareType)

fun ShareImage2(imagePath: String?, type: WXShareType) = ShareImage2(imagePath.orEmpty(), type)

typealias ShareMiniProgram = WXShareMiniProgram

fun ShareMiniProgram(userName: String?, title: String?, desc: String?, webpageUrl: String?, path: String?, thumb: ByteArray?) =
        WXShareMiniProgram(userName.orEmpty(), title.orEmpty(), desc.orEmpty(), webpageUrl.orEmpty(), path.orEmpty(),
                           thumb ?: ByteArray(0))

val WXShareMiniProgram.userName: String get() = miniProgramUsername
val WXShareMiniProgram.desc: String get() = description
val WXShareMiniProgram.webpageUrl: String get() = webPageUrl
val WXShareMiniProgram.path: String get() = miniProgramPath
/**
 * No factory argument sets it, so it reads whatever WXShareMiniProgram holds.
 */
val WXShareMiniProgram.miniprogramType: Int get() = miniProgramType
val WXShareMiniProgram.thumb: ByteArray get() = thumbData
