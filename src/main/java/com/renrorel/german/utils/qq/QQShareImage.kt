/*
 * Builds image-share payloads for QQ, filling the app name from resources and always using the
 * IMAGE type; the create overloads only forward to fromCoterie or fromImagePath.
 */
package com.renrorel.german.utils.qq

import androidx.annotation.Keep
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.proxy.ShareCoterie

@Keep
data class QQShareImage(
    val appName: String,
    val imagePath: String,
    val qqShareType: QQShareType
) {
    companion object {
        fun create(shareCoterie: ShareCoterie) = fromCoterie(shareCoterie)
        fun create(imagePath: String) = fromImagePath(imagePath)
        /**
         * Requires shareCoterie.qrImage to be non-null; a null value throws NullPointerException
         * from the !! assertion.
         */
        fun fromCoterie(shareCoterie: ShareCoterie): QQShareImage {
            return QQShareImage(
                MyApp.instance.string(R.string.app_name),
                shareCoterie.qrImage!!,
                QQShareType.IMAGE
            )
        }

        fun fromImagePath(imagePath: String): QQShareImage {
            return QQShareImage(
                appName = MyApp.instance.string(R.string.app_name),
                imagePath = imagePath,
                qqShareType = QQShareType.IMAGE
            )
        }
    }
}
