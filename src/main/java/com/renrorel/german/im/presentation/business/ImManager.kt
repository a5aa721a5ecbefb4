/*
 * Starts the NIM instant messaging SDK and connects its event streams to local observer objects.
 * init gives NIMClient the credentials stored in SessionStore (or null), plus options rooted in
 * the external save directory. Then, only in the main process, it registers each observer and the
 * custom attachment parser. The observers are lazy singletons, so every registration call targets
 * the same instance. init has to run before any NIMClient service is requested.
 */
package com.renrorel.german.im.presentation.business

import android.content.Context
import com.renrorel.german.im.ImConfig
import com.renrorel.german.im.presentation.event.OnCustomNotification
import com.renrorel.german.im.presentation.event.OnNewMessageRecv
import com.renrorel.german.im.presentation.event.OnOnlineStatusObserver
import com.renrorel.german.im.presentation.event.OnRecallObserver
import com.renrorel.german.im.presentation.event.OnRecentObserver
import com.renrorel.german.im.presentation.event.OnSyncStatusObserver
import com.renrorel.german.im.presentation.event.OnTeamRemove
import com.renrorel.german.im.presentation.event.OnTeamUpdate
import com.renrorel.german.im.presentation.model.CustomAttachParser
import com.renrorel.german.store.SessionStore
import com.renrorel.german.utils.saveDir as getExternalSaveDir
import com.netease.nimlib.sdk.NIMClient
import com.netease.nimlib.sdk.SDKOptions
import com.netease.nimlib.sdk.auth.AuthServiceObserver
import com.netease.nimlib.sdk.auth.LoginInfo
import com.netease.nimlib.sdk.msg.MsgService
import com.netease.nimlib.sdk.msg.MsgServiceObserve
import com.netease.nimlib.sdk.team.TeamServiceObserver
import com.netease.nimlib.sdk.util.NIMUtil

object ImManager {

    /**
     * Each observer is created on first access and then reused, so the unregister/register pair in
     * registerObservers always refers to the same instance.
     */
    private val incomingMessageObserver by lazy { OnNewMessageRecv() }

    private val teamUpdateObserver by lazy { OnTeamUpdate() }

    private val teamRemoveObserver by lazy { OnTeamRemove() }

    private val systemNotificationObserver by lazy { OnCustomNotification() }

    private val recallObserver by lazy { OnRecallObserver() }

    private val authOnlineStatusObserver by lazy { OnOnlineStatusObserver() }

    private val syncStatusObserver by lazy { OnSyncStatusObserver() }

    private val recentObserver by lazy { OnRecentObserver() }


    fun init(context: Context) {
        // Credentials and options are built before the SDK starts. buildLoginInfo yields null when
        // either stored value is empty.
        NIMClient.init(context, buildLoginInfo(), buildSdkOptions(context))

        // The app may run in several processes, and init runs in each of them. Observers and the
        // parser are registered only in the main process.
        if (NIMUtil.isMainProcess(context)) {
            registerObservers()
        }
    }

    private fun buildSdkOptions(context: Context): SDKOptions {
        val options = SDKOptions()
        // SDK files are kept in an "im" subfolder of the app's external save directory.
        options.sdkStorageRootPath = context.getExternalSaveDir().absolutePath + "/im"
        options.preloadAttach = true
        options.asyncInitSDK = true
        options.useXLog = false
        // Thumbnails are a third of the screen width in pixels, using integer division: a display
        // 1080 pixels wide gives 360, and one 1081 pixels wide also gives 360.
        val realImageSize = context.resources.displayMetrics.widthPixels / 3
        options.thumbnailSize = realImageSize
        return options
    }

    private fun buildLoginInfo(): LoginInfo? {
        // Account and token must both be non-empty, or init gets no credentials. ImSession writes
        // these values after a successful login.
        if (SessionStore.imAccount.isNotEmpty() && SessionStore.imToken.isNotEmpty()) {
            return LoginInfo(SessionStore.imAccount, SessionStore.imToken, ImConfig.imKey)
        }
        return null
    }

    /**
     * Each stream is first unregistered (false) and then registered (true) with the same observer.
     * A repeated call therefore leaves a single registration rather than a duplicate.
     */
    private fun registerObservers() {
        // 收到新消息
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeReceiveMessage(incomingMessageObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeReceiveMessage(incomingMessageObserver, true)

        // 监听系统通知
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeCustomNotification(systemNotificationObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeCustomNotification(systemNotificationObserver, true)

        // 监听群更新
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamUpdate(teamUpdateObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamUpdate(teamUpdateObserver, true)

        // 监听群解散
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamRemove(teamRemoveObserver, false)
        NIMClient.getService(TeamServiceObserver::class.java)
            .observeTeamRemove(teamRemoveObserver, true)

        // 监听在线状态
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(authOnlineStatusObserver, false)

        NIMClient.getService(AuthServiceObserver::class.java)
            .observeOnlineStatus(authOnlineStatusObserver, true)

        // 监听同步事件
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeLoginSyncDataStatus(syncStatusObserver, false)
        NIMClient.getService(AuthServiceObserver::class.java)
            .observeLoginSyncDataStatus(syncStatusObserver, true)

        // 监听最近联系人
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRecentContact(recentObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRecentContact(recentObserver, true)

        // 消息撤回监听
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRevokeMessage(recallObserver, false)
        NIMClient.getService(MsgServiceObserve::class.java)
            .observeRevokeMessage(recallObserver, true)


        // 注册自定义消息附件解析器
        NIMClient.getService(MsgService::class.java)
            .registerCustomAttachmentParser(CustomAttachParser())

    }


}
