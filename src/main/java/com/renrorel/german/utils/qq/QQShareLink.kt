/*
 * Builds link-share payloads for QQ from a coterie, a topic or the app itself. Each factory takes
 * the app name from resources and uses the DEFAULT type; they differ in how they pick the target
 * URL, title, summary and thumbnail. thumbUrl is never null, and an empty value tells shareLink to
 * use thumbLocalPath instead. The create overloads only forward to the named factories.
 */
package com.renrorel.german.utils.qq

import android.graphics.BitmapFactory
import androidx.annotation.Keep
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.shareText as buildShareText
import com.renrorel.german.extension.string
import com.renrorel.german.model.AttachmentImage
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareTopic
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.externalImgDir as getExternalSaveDir

/**
 * thumbLocalPath is read by shareLink only when thumbUrl is blank, and among these factories only
 * createDefault sets it.
 */
@Keep
data class QQShareLink(
    val appName: String,
    val shareUrl: String,
    val title: String,
    val thumbUrl: String,
    val summary: String,
    val qqShareType: QQShareType,
    val thumbLocalPath: String? = null
) {
    companion object {
        fun create(shareCoterie: ShareCoterie) = fromCoterie(shareCoterie)
        fun create(shareTopic: ShareTopic) = fromTopic(shareTopic)
        fun create() = createDefault()

        /**
         * A coterie without an icon yields an empty thumbUrl and no local path, so shareLink sends
         * a null image value.
         */
        fun fromCoterie(shareCoterie: ShareCoterie): QQShareLink {
            return QQShareLink(
                appName = MyApp.instance.string(R.string.app_name),
                shareUrl = shareCoterie.coterie.shareUrl,
                title = shareCoterie.coterie.name,
                thumbUrl = shareCoterie.coterie.icon?.url.orEmpty(),
                summary = shareCoterie.coterie.formatDescription(),
                qqShareType = QQShareType.DEFAULT
            )
        }

        fun createDefault(): QQShareLink {
            // Decodes R.mipmap.icon_new and passes it to AudioFileSaver.saveBitmap under a fixed
            // file name in the external image directory, so every call reuses the same path.
            val path = MyApp.instance.getExternalSaveDir() + "/coterieBitmap1.jpg"
            val bitmap = BitmapFactory.decodeResource(
                MyApp.instance.resources,
                R.mipmap.icon_new
            )
            AudioFileSaver.saveBitmap(bitmap, path)
            // thumbUrl is left empty on purpose so that shareLink falls back to thumbLocalPath.
            return QQShareLink(
                MyApp.instance.string(R.string.app_name),
                shareUrl = AppUrlConfig.uvwAppBaseUrl,
                title = MyApp.instance.string(R.string.me_recommend_text),
                thumbUrl = "",
                summary = MyApp.instance.string(R.string.me_recommend_desc),
                qqShareType = QQShareType.DEFAULT,
                thumbLocalPath = path
            )
        }

        /**
         * An image attachment gives its url and a video gives cover_url. Any other attachment
         * type, no attachments or a null result falls back to the coterie icon url, and if that is
         * also missing the thumbnail ends up empty.
         */
        fun fromTopic(shareTopic: ShareTopic): QQShareLink {
            // Use the first attachment as thumbnail, falling back to the coterie icon
            val thumbUrl = shareTopic.topic.attachments?.firstAtt()?.let { att ->
                when (att) {
                    is AttachmentImage -> att.url
                    is AttachmentVideo -> att.cover_url
                    else -> shareTopic.coterie.icon?.url
                }
            } ?: shareTopic.coterie.icon?.url

            val coterie = SingleCoterieCache.instance.getCoterie(shareTopic.coterie.identifier)
            // The partition link is used only when the cached coterie reports an open area and the
            // topic has a non-empty partition_id. A coterie missing from SingleCoterieCache counts
            // as not open. The format receives the identifier, topic id and partition id in that
            // order.
            val shareUrl = if (coterie?.isOpenArea() == true && !shareTopic.topic.partition_id.isNullOrEmpty()) {
                String.format(
                    AppUrlConfig.queryPartitionLink,
                    shareTopic.coterie.identifier,
                    shareTopic.topic.id,
                    shareTopic.topic.partition_id
                )
            } else {
                // Otherwise the plain topic link takes only the coterie identifier and the topic
                // id.
                String.format(
                    AppUrlConfig.uvwTopicLink,
                    shareTopic.coterie.identifier,
                    shareTopic.topic.id
                )
            }

            // The summary fills the share_qq_topic_desc format with the coterie name, then the
            // author nickname.
            return QQShareLink(
                appName = MyApp.instance.string(R.string.app_name),
                shareUrl = shareUrl,
                title = shareTopic.topic.buildShareText(),
                thumbUrl = thumbUrl.orEmpty(),
                summary = String.format(
                    MyApp.instance.string(R.string.share_qq_topic_desc),
                    shareTopic.coterie.name,
                    shareTopic.topic.author?.nickname
                ),
                qqShareType = QQShareType.DEFAULT
            )
        }

    }
}
