/*
 * Routes one share request to WeChat, WeChat Moments, Weibo or QQ and records share statistics
 * first. ShareDispatcher also builds the lists of share target names that a picker can offer.
 * share() reads the ShareData fields in a fixed order: shareTo picks the channel, each non-null
 * payload field picks a branch, and shareType picks the concrete send call. Weibo and QQ calls
 * take the Activity held weakly in activityRef. Some WeChat and Moments branches build their link
 * inside a GlobalScope coroutine, so the send can finish after share() has returned.
 */
package com.renrorel.german.proxy.share

import android.app.Activity
import android.graphics.BitmapFactory
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.string
import com.renrorel.german.extension.processText
import com.renrorel.german.extension.truncate
import com.renrorel.german.network.repository.BehaviorShareHelper
import com.renrorel.german.proxy.ShareData
import com.renrorel.german.proxy.ShareTo
import com.renrorel.german.proxy.ShareType
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.AudioFileSaver
import com.renrorel.german.utils.externalImgDir as getExternalSaveDir
import com.renrorel.german.utils.isFeatureEnabled
import com.renrorel.german.utils.openWechatGetUserInfo
import com.renrorel.german.utils.qq.QQShareImage
import com.renrorel.german.utils.qq.QQShareLink
import com.renrorel.german.utils.qq.shareImage
import com.renrorel.german.utils.qq.shareLink
import com.renrorel.german.utils.share.ShareHelper
import com.renrorel.german.utils.wx.ShareImage2
import com.renrorel.german.utils.wx.ShareLink
import com.renrorel.german.utils.wx.ShareMiniProgram
import com.renrorel.german.utils.wx.WXShareType
import com.renrorel.german.utils.wx.openMiniProgram
import com.renrorel.german.utils.wx.sendImage
import com.renrorel.german.utils.wx.sendLink
import com.renrorel.german.utils.wx.sendMiniProgram
import com.renrorel.german.utils.wx.startWx as startWeChat
import com.renrorel.german.utils.wxMiniUsername
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.lang.ref.WeakReference

/**
 * The Activity is held through a WeakReference so the dispatcher does not keep it alive; every use
 * reads activityRef?.get(), which yields null when no reference was passed or the Activity has
 * been collected.
 */
internal class ShareDispatcher(private val activityRef: WeakReference<Activity>? = null) {

    /**
     * Target lists are ShareTo enum names as plain Strings, because share() compares
     * ShareData.shareTo against those names; each call returns a new mutable list in the order
     * shown.
     */
    fun getCoterieShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.INVITE_FREE.name,
            ShareTo.GIVE_VIP.name,
            ShareTo.QR_CODE.name,
            ShareTo.COPY_URL.name
        )
    }

    /**
     * Image targets add IM and SAVE_IMAGE, but share() has no branch for either, so choosing them
     * does nothing here apart from the statistics that reportShareStats records for IM.
     */
    fun getImageShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.IM.name,
            ShareTo.SAVE_IMAGE.name
        )
    }

    /**
     * The list ends with ShareTo.NULL.name; share() has no branch for that name, so it sends
     * nothing.
     */
    fun getBasicShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.NULL.name
        )
    }

    /**
     * Link targets end with COPY_URL; share() has no branch for it, so only reportShareStats sees
     * that choice.
     */
    fun getLinkShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.COPY_URL.name
        )
    }

    /**
     * Quick targets use a different order, with COPY_URL first and WECHAT last.
     */
    fun getQuickShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.COPY_URL.name,
            ShareTo.IM.name,
            ShareTo.WECHAT.name
        )
    }

    /**
     * Poster targets include BUILD_POSTER, for which share() has no branch.
     */
    fun getPosterShareTargets(): ArrayList<String> {
        return arrayListOf(
            ShareTo.WECHAT.name,
            ShareTo.WECHAT_MOMENT.name,
            ShareTo.QQ.name,
            ShareTo.WEIBO.name,
            ShareTo.IM.name,
            ShareTo.BUILD_POSTER.name,
            ShareTo.COPY_URL.name
        )
    }

    /**
     * Each payload branch below checks its own ShareData field with ?.let, so when several fields
     * are set, several sends can run in the order the branches are written.
     */
    fun share(shareData: ShareData) {
        // Statistics are recorded before dispatch and regardless of outcome, so a later early
        // return or a failed send still leaves the share counted.
        reportShareStats(shareData)

        // The match is on String names, so a shareTo value that is not one of the handled enum
        // names does nothing.
        when (shareData.shareTo) {
            // Under WECHAT the payload fields are checked in this order: punch, coterie, app,
            // topic, long image, then VIP.
            ShareTo.WECHAT.name -> {
                // For a punch, only MINI_PROGRAM sends anything; it builds a ShareMiniProgram
                // synchronously and sends it.
                shareData.sharePunch?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            ShareMiniProgram.create(it).run {
                                sendMiniProgram(this)
                            }
                        }
                        ShareType.LINK.name -> {
                            // 暂无
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }

                // Coterie shares to WeChat chat use WXSceneSession; MINI_PROGRAM and LINK both end
                // in the same link send.
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // createAsync runs inside a GlobalScope coroutine, so share() returns
                            // before the link is built and sent, and the coroutine is not tied to
                            // any Activity lifecycle.
                            GlobalScope.launch {
                                val shareLink =
                                    ShareLink.createAsync(it, WXShareType.WXSceneSession)
                                sendLink(shareLink)
                            }
                        }
                        ShareType.LINK.name -> {
                            GlobalScope.launch {
                                val shareLink =
                                    ShareLink.createAsync(it, WXShareType.WXSceneSession)
                                sendLink(shareLink)
                            }
                        }
                        ShareType.IMAGE.name -> {
                            // qrImage is forced non-null with !!, so a coterie payload without a
                            // QR image path throws NullPointerException here rather than sending.
                            sendImage(
                                ShareImage2(
                                    imagePath = it.qrImage!!,
                                    type = WXShareType.WXSceneSession
                                )
                            )
                        }
                        // The three invite cases open the WeChat mini program at wxMiniUsername,
                        // with a path built by String.format from AppUrlConfig templates.
                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_INVITE.name -> {
                            // Because let is inline, this ?: return leaves share() itself, so no
                            // later branch runs when there is no logged-in user number or no topic
                            // id.
                            val inviteUserId = SessionStore.user?.no ?: return
                            val topicId = it.coterie.me?.id ?: return
                            val username = wxMiniUsername
                            // The format arguments go in the order coterie identifier, topic id,
                            // inviting user number, and must match the placeholders in
                            // wxMiniFreeToJoinPath.
                            val path = String.format(
                                AppUrlConfig.wxMiniFreeToJoinPath, it.coterie.identifier, topicId,
                                inviteUserId
                            )
                            openMiniProgram(username, path)
                        }
                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_QUESTION_INVITE.name -> {
                            val inviteUserId = SessionStore.user?.no ?: return
                            val topicId = it.coterie.me?.id ?: return
                            val username = wxMiniUsername
                            val path = String.format(
                                AppUrlConfig.wxMiniNoPermissionToJoinPath,
                                it.coterie.identifier,
                                topicId,
                                inviteUserId
                            )
                            openMiniProgram(username, path)
                        }
                        // The VIP invite reuses wxMiniNoPermissionToJoinPath but puts extra query
                        // parameters into its third slot.
                        ShareType.OPEN_WECHAT_MINIPROGRAM_FOR_FREE_VIP_INVITE.name -> {
                            val inviteUserId = SessionStore.user?.no ?: return
                            val topicId = it.coterie.me?.id ?: return
                            // Example: user number u1, inviteVip true, memberDuration 30 and
                            // giveType 1 give "u1&inviteVip=true&memberDuration=30&giveType=1",
                            // which is then formatted into the path where the user number alone
                            // would otherwise go.
                            val identifier =
                                "$inviteUserId&inviteVip=${it.inviteVip}&memberDuration=${it.memberDuration}&giveType=${it.giveType}"
                            val username = wxMiniUsername
                            val path = String.format(
                                AppUrlConfig.wxMiniNoPermissionToJoinPath, it.coterie.identifier,
                                topicId, identifier
                            )
                            openMiniProgram(username, path)
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }

                // For the app payload, LINK and any unmatched shareType both send the app's
                // session link, while the two OPEN_ types launch WeChat through the application
                // instance without sending anything.
                shareData.shareApp?.let {
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            sendLink(ShareLink.create(WXShareType.WXSceneSession))
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            MyApp.instance.startWeChat()
                        }
                        ShareType.OPEN_WECHAT_GET_USERINFO.name -> {
                            MyApp.instance.openWechatGetUserInfo()
                        }
                        else -> sendLink(ShareLink.create(WXShareType.WXSceneSession))
                    }
                }

                // For a topic, only MINI_PROGRAM sends; it builds a link asynchronously in the
                // same way as the coterie case.
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            GlobalScope.launch {
                                val shareLink = ShareLink.createAsync(it, WXShareType.WXSceneSession)
                                sendLink(shareLink)
                            }
                        }
                        ShareType.LINK.name -> {
                            // 暂无
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }

                // longImagePath is a holder object, and its own longImagePath property supplies
                // the file path for the image send.
                shareData.longImagePath?.let {
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            sendImage(
                                ShareImage2(
                                    imagePath = it.longImagePath,
                                    type = WXShareType.WXSceneSession
                                )
                            )
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }

                // A VIP payload sends only as a mini program, built and sent synchronously.
                shareData.shareVip?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            ShareMiniProgram.create(it).run {
                                sendMiniProgram(this)
                            }
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }
            }
            // Moments branches mirror the WeChat ones but pass WXSceneTimeline, and they have no
            // punch, VIP or invite handling.
            ShareTo.WECHAT_MOMENT.name -> {
                // For coteries on Moments, only LINK and IMAGE send; MINI_PROGRAM does nothing
                // here.
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // 暂无
                        }
                        // Unlike the chat branch, the Moments coterie link is built synchronously
                        // with ShareLink.create.
                        ShareType.LINK.name -> {
                            sendLink(
                                ShareLink.create(
                                    shareCoterie = it,
                                    type = WXShareType.WXSceneTimeline
                                )
                            )
                        }
                        ShareType.IMAGE.name -> {
                            sendImage(
                                ShareImage2(
                                    imagePath = it.qrImage!!,
                                    type = WXShareType.WXSceneTimeline
                                )
                            )
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }

                // The app link goes to Moments whatever the shareType is.
                shareData.shareApp?.let {
                    sendLink(ShareLink.create(WXShareType.WXSceneTimeline))
                }

                // For topics on Moments, only LINK sends; MINI_PROGRAM does nothing here.
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // 暂无
                        }
                        ShareType.LINK.name -> {
                            // The topic link is built in a GlobalScope coroutine, so the Moments
                            // send can finish after share() has returned.
                            GlobalScope.launch {
                                val shareLink = ShareLink.createAsync(it, WXShareType.WXSceneTimeline)
                                sendLink(shareLink)
                            }
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }

                // A long image goes to the timeline only when shareType is IMAGE.
                shareData.longImagePath?.let {
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            sendImage(
                                ShareImage2(
                                    imagePath = it.longImagePath,
                                    type = WXShareType.WXSceneTimeline
                                )
                            )
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }
            }
            // Weibo shares go through ShareHelper with plain text or image plus text instead of an
            // SDK link object.
            ShareTo.WEIBO.name -> {
                shareData.shareCoterie?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // 暂无
                        }
                        // The share_space_to_weibo template receives three arguments in order:
                        // description, quoted coterie name and share URL.
                        ShareType.LINK.name -> {
                            val shareTxt =
                                MyApp.instance.string(R.string.share_space_to_weibo)
                            // When isFeatureEnabled() is true, an empty description is passed, so
                            // the text holds only the quoted name and the URL.
                            val content = String.format(
                                shareTxt,
                                if (isFeatureEnabled()) "" else it.coterie.formatDescription(),
                                "\"" + it.coterie.name + "\"",
                                it.coterie.share_url
                            )
                            // The Activity may be null here if it has been collected; ShareHelper
                            // receives whatever activityRef yields.
                            ShareHelper.shareText(content, activityRef?.get())
                        }
                        ShareType.IMAGE.name -> {
                            ShareHelper.shareImageAndText(
                                it.coterie.name,
                                it.qrImage!!,
                                activityRef?.get()
                            )
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }
                // The app share writes a bundled drawable to a fixed file and shares that file
                // with a formatted text.
                shareData.shareApp?.let {
                    // The file name is fixed, so each app share to Weibo overwrites the same file
                    // in the external image directory.
                    val qrCodePathForWeiBo =
                        MyApp.instance.getExternalSaveDir() + "/coterieBitmap1.jpg"
                    val qrCodeBitmapForWeiBo = BitmapFactory.decodeResource(
                        MyApp.instance.resources,
                        R.drawable.share2weibo
                    )
                    // The bitmap is decoded and saved on the calling thread before the share
                    // starts, because ShareHelper is given a file path rather than the bitmap.
                    AudioFileSaver.saveBitmap(qrCodeBitmapForWeiBo, qrCodePathForWeiBo)

                    val shareTxt =
                        MyApp.instance.string(R.string.share_quanzi_to_weibo)
                    // The share_quanzi_to_weibo template takes a single argument, the app base
                    // URL.
                    val content = String.format(shareTxt, AppUrlConfig.uvwAppBaseUrl)
                    ShareHelper.shareImageAndText(content, qrCodePathForWeiBo, activityRef?.get())
                }
                // Topic shares to Weibo send text that is built here and made of an excerpt, a
                // space and a link.
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // 暂无
                        }
                        ShareType.LINK.name -> {
                            // The excerpt is processed, passed to truncate with 100, replaced by
                            // the share_topic string if blank, and then trimmed before the link is
                            // appended.
                            val content =
                                StringBuilder(truncate(it.topic.excerpt.processText(true), 100).run {
                                    // Example: an excerpt that is empty after processing becomes
                                    // the share_topic text, so the result reads "<share_topic
                                    // text> <topic link>".
                                    this.ifBlank {
                                        MyApp.instance.string(
                                            R.string.share_topic
                                        )
                                    }
                                }.trim()).apply {
                                    append(" ")

                                    val coterie =
                                        SingleCoterieCache.instance.getCoterie(it.coterie.identifier)

                                    // A partition link is used only when the coterie is in
                                    // SingleCoterieCache, isOpenArea() is true and the topic has a
                                    // non-empty partition_id; a cache miss falls back to the plain
                                    // topic link.
                                    if (coterie != null && coterie.isOpenArea() && it.topic.partition_id.isNullOrEmpty().not()) {
                                        append(
                                            String.format(
                                                AppUrlConfig.queryPartitionLink,
                                                it.coterie.identifier, it.topic.id,
                                                it.topic.partition_id
                                            )
                                        )
                                    } else {
                                        // The fallback uvwTopicLink takes only the coterie
                                        // identifier and the topic id.
                                        append(
                                            String.format(
                                                AppUrlConfig.uvwTopicLink,
                                                it.coterie.identifier,
                                                it.topic.id
                                            )
                                        )
                                    }
                                }.toString()

                            ShareHelper.shareText(content, activityRef?.get())
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }
                // On Weibo, a long image is shared only for IMAGE, with empty accompanying text.
                shareData.longImagePath?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // 暂无
                        }
                        ShareType.LINK.name -> {
                            // 暂无
                        }
                        ShareType.IMAGE.name -> {
                            ShareHelper.shareImageAndText("", it.longImagePath, activityRef?.get())
                        }
                        ShareType.OPEN_WECHAT.name -> {
                            // 暂无
                        }
                        else -> {
                            // 暂无
                        }
                    }
                }
            }
            // QQ branches pass the weak Activity to the QQ helpers and do not use the WeChat scene
            // types.
            ShareTo.QQ.name -> {
                shareData.shareCoterie?.let {
                    // This when has no else branch, so coterie shareTypes other than LINK and
                    // IMAGE send nothing to QQ.
                    when (shareData.shareType) {
                        ShareType.LINK.name -> {
                            shareLink(QQShareLink.create(it), activityRef?.get())
                        }
                        ShareType.IMAGE.name -> {
                            shareImage(QQShareImage.create(it), activityRef?.get())
                        }
                    }
                }
                // The app link is shared to QQ regardless of shareType.
                shareData.shareApp?.let {
                    shareLink(QQShareLink.create(), activityRef?.get())
                }
                shareData.shareTopic?.let {
                    when (shareData.shareType) {
                        ShareType.MINI_PROGRAM.name -> {
                            // 暂无
                        }
                        ShareType.LINK.name -> {
                            shareLink(QQShareLink.create(it), activityRef?.get())
                        }
                    }
                }

                // A long image is sent to QQ only for IMAGE, using the path held in the holder
                // object.
                shareData.longImagePath?.let {
                    when (shareData.shareType) {
                        ShareType.IMAGE.name -> {
                            shareImage(
                                QQShareImage.create(imagePath = it.longImagePath),
                                activityRef?.get()
                            )
                        }
                        else -> {}//暂不支持
                    }
                }
            }
        }


    }

    /**
     * 按分享渠道上报分享次数统计
     */
    private fun reportShareStats(data: ShareData) {
        // Coterie shares record a per-channel count under the coterie identifier, and WECHAT,
        // WECHAT_MOMENT, QQ, WEIBO and COPY_URL each pass their own code.
        data.shareCoterie?.let {
            val identifier = it.coterie.identifier
            // Channels without a branch here, such as IM, QR_CODE, INVITE_FREE and GIVE_VIP,
            // record nothing for coteries.
            when (data.shareTo) {
                ShareTo.WECHAT.name -> {
                    BehaviorShareHelper.recordShare(identifier, 10)
                }

                ShareTo.WECHAT_MOMENT.name -> {
                    BehaviorShareHelper.recordShare(identifier, 11)
                }

                ShareTo.QQ.name -> {
                    BehaviorShareHelper.recordShare(identifier, 12)
                }

                ShareTo.WEIBO.name -> {
                    BehaviorShareHelper.recordShare(identifier, 13)
                }

                // BUILD_IMAGES is matched but records nothing.
                ShareTo.BUILD_IMAGES.name -> {
                }

                ShareTo.COPY_URL.name -> {
                    BehaviorShareHelper.recordShare(identifier, 15)
                }
            }
        }
        // Each of these three checks is independent, so a ShareData with both longImagePath and
        // sharePunch set records two events.
        if (data.longImagePath != null) {
            reportShareEvent(data.identifier, data)
        }
        // Punch shares report under data.identifier, not under a coterie identifier taken from the
        // payload.
        if (data.sharePunch != null) {
            reportShareEvent(data.identifier, data)
        }
        // Topic shares report under the topic's coterie identifier; smart-casting data.shareTopic
        // requires shareTopic to be a stable val.
        if (data.shareTopic != null) {
            reportShareEvent(data.shareTopic.coterie.identifier, data)
        }
    }

    /**
     * Records an event under a second set of channel codes; unlike the coterie counts, this set
     * includes IM and passes the related topic along.
     */
    private fun reportShareEvent(identifier: String, data: ShareData) {
        // The topic payload takes precedence; otherwise the long image's topic is used, and it is
        // null when neither is present, for example for a punch.
        val topic =
            if (data.shareTopic != null) data.shareTopic.topic else data.longImagePath?.topic
        // The codes here differ from those used for coterie counts, so the same channel is
        // recorded with a different code depending on which path reached it.
        when (data.shareTo) {
            ShareTo.WECHAT.name -> {
                BehaviorShareHelper.recordShare(identifier, 2, topic)
            }

            ShareTo.WECHAT_MOMENT.name -> {
                BehaviorShareHelper.recordShare(identifier, 3, topic)
            }

            ShareTo.QQ.name -> {
                BehaviorShareHelper.recordShare(identifier, 4, topic)
            }

            ShareTo.WEIBO.name -> {
                BehaviorShareHelper.recordShare(identifier, 5, topic)
            }

            ShareTo.IM.name -> {
                BehaviorShareHelper.recordShare(identifier, 6, topic)
            }

            // As in the coterie counts, BUILD_IMAGES is matched but records nothing, and unlisted
            // channels fall through silently.
            ShareTo.BUILD_IMAGES.name -> {
            }

            ShareTo.COPY_URL.name -> {
                BehaviorShareHelper.recordShare(identifier, 8, topic)
            }
        }
    }
}
