/*
 * Constant Bundle keys and request-type numbers that a share request is filled with; the type key
 * takes one of the two type constants, and the other keys carry the share's fields.
 */
package com.renrorel.german.utils.qq

/**
 * Stands in for the QQ open SDK's com.tencent.connect.share.QQShare (not served by Maven Central):
 * the keys and share types of the Bundle that Tencent.shareToQQ reads.
 */
object QQShare {
    const val SHARE_TO_QQ_KEY_TYPE = "req_type"
    const val SHARE_TO_QQ_TYPE_DEFAULT = 1
    const val SHARE_TO_QQ_TYPE_IMAGE = 5
    const val SHARE_TO_QQ_APP_NAME = "appName"
    const val SHARE_TO_QQ_TARGET_URL = "targetUrl"
    const val SHARE_TO_QQ_TITLE = "title"
    const val SHARE_TO_QQ_SUMMARY = "summary"
    const val SHARE_TO_QQ_IMAGE_URL = "imageUrl"
    const val SHARE_TO_QQ_IMAGE_LOCAL_URL = "imageLocalUrl"
}
