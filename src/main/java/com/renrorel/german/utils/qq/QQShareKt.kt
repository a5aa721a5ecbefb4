/*
 * Sends ShareInfo content to QQ through the Tencent SDK. launchShare maps LINK to a QQShareLink
 * and IMAGE to a QQShareImage and hands each to shareLink or shareImage; any other type does
 * nothing. Both senders create a Tencent instance with the configured QQ app id, fill a Bundle
 * with QQShare keys and call shareToQQ. A null activity turns either sender into a no-op.
 */
package com.renrorel.german.utils.qq

import android.app.Activity
import android.os.Bundle
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.ui.browser.data.ShareInfo
import com.renrorel.german.share.CommonShareType
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.qq.QQShare
import com.tencent.tauth.Tencent
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Fire-and-forget: the coroutine runs on GlobalScope's default dispatcher, and the returned Job is
 * not tied to any screen lifecycle.
 */
fun launchShare(shareInfo: ShareInfo, activity: Activity?) = GlobalScope.launch {
    when (shareInfo.type) {
        // A missing title or description becomes an empty string, while url and image are passed
        // through unchanged.
        CommonShareType.LINK -> shareLink(
            QQShareLink(
                appName = MyApp.instance.string(R.string.app_name),
                shareUrl = shareInfo.url,
                title = shareInfo.title.orEmpty(),
                thumbUrl = shareInfo.image,
                summary = shareInfo.desc.orEmpty(),
                qqShareType = QQShareType.DEFAULT
            ), activity
        )
        CommonShareType.IMAGE -> shareImage(
            QQShareImage(
                appName = MyApp.instance.string(R.string.app_name),
                imagePath = shareInfo.image,
                qqShareType = QQShareType.IMAGE
            ), activity
        )
        else -> {}
    }
}

fun shareLink(qqShareLink: QQShareLink, activity: Activity?) {
    // Only NullPointerException is swallowed here; any other exception from the SDK reaches the
    // caller, which is the launchShare coroutine.
    try {
        activity?.let {
            Tencent.createInstance(
                AppUrlConfig.getQqAppId(),
                it
            ).apply {
                val bundle = Bundle()
                bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, qqShareLink.appName)
                bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, qqShareLink.qqShareType.shareType)
                bundle.putString(QQShare.SHARE_TO_QQ_TARGET_URL, qqShareLink.shareUrl)
                bundle.putString(QQShare.SHARE_TO_QQ_TITLE, qqShareLink.title)
                // A blank thumbUrl means the link carries a local file instead, as createDefault
                // builds it. The same IMAGE_URL key then holds thumbLocalPath, which is null for
                // factories that never set it.
                if (qqShareLink.thumbUrl.isBlank()) {
                    bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, qqShareLink.thumbLocalPath)
                } else {
                    bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, qqShareLink.thumbUrl)
                }
                bundle.putString(QQShare.SHARE_TO_QQ_SUMMARY, qqShareLink.summary)
                // With a null listener, share results and errors are not reported back to the app.
                shareToQQ(it, bundle, null)
            }
        }
    } catch (e: NullPointerException) {
        // ignore
    }
}

fun shareImage(qqShareImage: QQShareImage, activity: Activity?) {
    activity?.let {
        Tencent.createInstance(
            AppUrlConfig.getQqAppId(),
            it
        ).apply {
            val bundle = Bundle()
            bundle.putString(QQShare.SHARE_TO_QQ_APP_NAME, qqShareImage.appName)
            bundle.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, qqShareImage.qqShareType.shareType)
            // The image goes under the local-URL key, so imagePath is used as a local file path,
            // unlike links, which use the image-URL key.
            bundle.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, qqShareImage.imagePath)
            shareToQQ(it, bundle, null)
        }
    }
}
