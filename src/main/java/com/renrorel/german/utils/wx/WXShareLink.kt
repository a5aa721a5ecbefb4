/*
 * Builds WeChat web-page share payloads (link, title, description, thumbnail bytes, target scene)
 * for an app recommendation, a coterie or a topic. The companion's create and createAsync
 * overloads only forward to the matching from* builder. The synchronous builders use data already
 * at hand: the coterie one needs a thumbnail already stored on ShareCoterie, and the recommend one
 * decodes the bundled app icon. The async builders run on the IO dispatcher and await the result.
 * They load a remote image through Glide and fall back to the bundled icon when there is no URL or
 * the load yields null.
 */
package com.renrorel.german.utils.wx

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.processText
import com.renrorel.german.extension.truncate
import com.renrorel.german.model.TopicType
import com.renrorel.german.proxy.ShareCoterie
import com.renrorel.german.proxy.ShareTopic
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ImageUrlUtils
import com.renrorel.german.utils.compressBitmapToBytes
import com.renrorel.german.utils.safeGet as getOrNull
import com.renrorel.german.widget.glide.GlideLoader
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

data class WXShareLink(val webPageUrl: String, val title: String, val description: String,
                       val thumbData: ByteArray, val shareType: WXShareType) {
    companion object WxShareMessageBuilder {
        fun create(shareType: WXShareType) = fromRecommend(shareType)
        fun create(shareCoterie: ShareCoterie, type: WXShareType) = fromCoterie(shareCoterie, type)
        suspend fun createAsync(shareCoterie: ShareCoterie, type: WXShareType) = fromCoterieAsync(shareCoterie, type)
        suspend fun createAsync(shareTopic: ShareTopic, type: WXShareType) = fromTopicAsync(shareTopic, type)

        /**
         * Throws NullPointerException when shareCoterie.thumb is null, so callers must fill the
         * thumbnail before calling; the description text comes from coterie.formatDescription().
         */
        fun fromCoterie(shareCoterie: ShareCoterie, shareType: WXShareType): WXShareLink {
            return WXShareLink(shareCoterie.coterie.shareUrl,
                               shareCoterie.coterie.name,
                               shareCoterie.coterie.formatDescription(),
                               shareCoterie.thumb!!,
                               shareType)
        }

        @Suppress("unused")
        fun fromRecommend(shareType: WXShareType): WXShareLink {
            // The bundled icon is decoded and compressed again on every call; nothing is cached
            // here.
            val thumb = compressBitmapToBytes(
                    BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new),
                    120, true)

            return WXShareLink(AppUrlConfig.uvwAppBaseUrl,
                               MyApp.instance.string(R.string.me_recommend_text),
                               MyApp.instance.string(R.string.me_recommend_desc),
                               thumb, shareType)
        }

        /**
         * The caller only suspends; the Glide future is waited on inside the IO block, so a slow
         * image load ties up an IO thread rather than the caller's thread.
         */
        suspend fun fromCoterieAsync(shareCoterie: ShareCoterie, shareType: WXShareType) =
                GlobalScope.async(Dispatchers.IO) {
                    val avatarUrl = shareCoterie.coterie.icon?.url
                    val logoBitmap = avatarUrl?.let {
                        // Asks the image server for a copy resized to 32dp in pixels, so the
                        // thumbnail stays small.
                        val url = ImageUrlUtils.appendOssResize(avatarUrl, dp2px(32f))
                        // A failed load falls back to the bundled app icon below.
                        GlideLoader.with(MyApp.instance).asBitmap().load(url).submit().getOrNull()
                    } ?: BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)

                    val stream = ByteArrayOutputStream()
                    // PNG is lossless, so Android ignores the quality argument; the resulting
                    // bytes become thumbData.
                    logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
                    // The title fills the invite template with the inviter's name cut to 8
                    // characters and the coterie name; the description is a fixed string.
                    WXShareLink(shareCoterie.coterie.shareUrl,
                                String.format(string(R.string.who_invite_join_coterie),
                                              shareCoterie.inviteName.truncate(8),
                                              shareCoterie.coterie.name),
                                string(R.string.click_to_coterie_detail),
                                stream.toByteArray(), shareType)
                }.await()

        suspend fun fromTopicAsync(shareTopic: ShareTopic, shareType: WXShareType) =
                GlobalScope.async(Dispatchers.IO) {
                    // Thumbnail source, by priority: the first topic image, else the cover of the
                    // video keyed "0", else the coterie icon. For example, a topic with no images
                    // and one video uses that video's cover. A null at the chosen step falls
                    // through to the bundled icon.
                    var avatarUrl = if (shareTopic.topic.imagesList.size != 0) {
                        shareTopic.topic.imagesList[0]
                    } else {
                        val videos = shareTopic.topic.attachments?.videos
                        // True only when the video collection exists and is non-empty.
                        if (videos?.size?.let { it != 0 } == true) {
                            shareTopic.topic.attachments?.videos?.get("0")?.cover_url
                        } else {
                            shareTopic.coterie.icon?.url
                        }
                    }

                    val logoBitmap = avatarUrl?.let {
                        val url = ImageUrlUtils.appendOssResize(avatarUrl ?: "", dp2px(32f))
                        GlideLoader.with(MyApp.instance).asBitmap().load(url).submit().getOrNull()
                    } ?: BitmapFactory.decodeResource(MyApp.instance.resources, R.mipmap.icon_new)

                    val stream = ByteArrayOutputStream()
                    logoBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)

                    // Description rules: the processed excerpt, cut to 100 characters; if that is
                    // empty, a default prompt is used. A vote title, when present, replaces either
                    // of them.
                    var description = shareTopic.topic.excerpt.processText(true).truncate(100)
                    if (description.isEmpty()) {
                        description = string(R.string.come_on_to_see_i_just_post_topic)
                    }
                    shareTopic.topic.vote?.title?.let {
                        description = it.truncate(100)
                    }

                    // This text goes into the share's description slot, while the description
                    // variable above becomes the title.
                    val target = if (shareTopic.topic.type == TopicType.CHECK_IN_NOTE.type) {
                        string(R.string.click_to_note_detail)
                    } else {
                        string(R.string.click_to_topic_detail)
                    }

                    // If the coterie is not in the cache, the plain topic link below is used.
                    val coterie = SingleCoterieCache.getCoterie(shareTopic.coterie.identifier)

                    // The partition link is used only when the cached coterie is an open area and
                    // the topic has a non-empty partition_id. Otherwise the link is built from the
                    // coterie identifier and the topic id alone.
                    val url = if (coterie != null && coterie.isOpenArea() && shareTopic.topic.partition_id?.isNotEmpty() == true) {
                        String.format(AppUrlConfig.queryPartitionLink,
                                      shareTopic.coterie.identifier,
                                      shareTopic.topic.id,
                                      shareTopic.topic.partition_id)
                    } else {
                        String.format(AppUrlConfig.uvwTopicLink,
                                      shareTopic.coterie.identifier,
                                      shareTopic.topic.id)
                    }
                    // The argument order is url, title, description: the topic text becomes the
                    // title and the "click to detail" text becomes the description.
                    WXShareLink(url, description, target, stream.toByteArray(), shareType)
                }.await()
    }
}
