/*
 * Wraps the Tencent IM and interactive whiteboard SDKs for a live room. init configures TIMManager
 * with the numeric app id from ConfigManager. login applies member-info options and, once it
 * succeeds, attaches the status, message and group-tip listeners. Results, incoming messages and
 * group tips are forwarded to LiveMessageHub streams rather than returned. A room is entered with
 * joinGroup and left with quitClass, which detaches the whiteboard and can then quit the group and
 * log out. createBoard, addTranscodeFileIfChanged and updateMemberNameCard act on a board or group
 * that the caller already holds.
 */
package com.renrorel.german.ui.home.coterie.live

import android.content.Context
import android.view.ViewGroup
import com.renrorel.appconfig.ConfigManager
import com.renrorel.german.R
import com.renrorel.german.extension.string
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.login.UserInfo
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.logDebug
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMGroupEventListener
import com.tencent.imsdk.TIMGroupManager
import com.tencent.imsdk.TIMGroupSettings
import com.tencent.imsdk.TIMGroupTipsElem
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMMessageListener
import com.tencent.imsdk.TIMSdkConfig
import com.tencent.imsdk.TIMUserStatusListener
import com.tencent.teduboard.TEduBoardController

object LiveRoomManager {
    private val userStatusListener = UserStatusListener()
    private val messageListener: TIMMessageListener = MessageListener
    private val groupEventListener: TIMGroupEventListener = GroupTipsListener

    fun init(context: Context) {
        // toInt throws NumberFormatException if the configured app id is not a plain integer
        // string.
        val appid = ConfigManager.configInfo.thirdSdkKey.tencent_app_id.toInt()
        val sdkConfig = TIMSdkConfig(appid).enableLogPrint(true).setLogLevel(3)

        TIMManager.getInstance().init(context, sdkConfig)
    }

    private object MessageListener : TIMMessageListener {
        /**
         * A null list is ignored; a non-null batch is emitted whole on LiveMessageHub.messages.
         */
        override fun onNewMessages(list: MutableList<TIMMessage>?): Boolean {
            list?.let {
                LiveMessageHub.messages.emit(it)
            }

            // Returning false does not claim the messages, so any other registered message
            // listener still receives them.
            return false
        }
    }

    private object GroupTipsListener : TIMGroupEventListener {
        override fun onGroupTipsEvent(elem: TIMGroupTipsElem) {
            LiveMessageHub.groupTips.emit(elem)
        }
    }

    /**
     * Both a forced offline and an expired user signature end the local session through
     * SessionStore.logout(true).
     */
    class UserStatusListener : TIMUserStatusListener {
        override fun onForceOffline() {
            logDebug("TIMManager", "onForceOffline")
            SessionStore.logout(true)
        }

        override fun onUserSigExpired() {
            logDebug("TIMManager", "onUserSigExpired")
            SessionStore.logout(true)
        }
    }

    fun login(userId: String, userToken: String) {
        // The member-info options are set before the status check, so they are applied even when
        // no new login happens.
        val timGroupSettings = TIMGroupSettings.Options()
        val listData = mutableListOf(extendedFieldKey)
        timGroupSettings.customTags = listData
        TIMManager.getInstance().userConfig.groupSettings.memberInfoOptions = timGroupSettings

        // When loginStatus equals 1, success is emitted at once, and no login call or listener
        // registration happens in this call.
        if (TIMManager.getInstance().loginStatus == 1) {
            LiveMessageHub.loginSuccess.emit(userId)
            return
        }

        TIMManager.getInstance().login(userId, userToken, object : TIMCallBack {
            override fun onSuccess() {
                logDebug("TIMManager", "TIMManager: login onSuccess:" + userId)

                // The listeners are attached only after a successful login, so no events reach
                // LiveMessageHub before then.
                TIMManager.getInstance().userConfig.setUserStatusListener(userStatusListener)
                TIMManager.getInstance().addMessageListener(messageListener)
                TIMManager.getInstance().userConfig.setGroupEventListener(groupEventListener)

                LiveMessageHub.loginSuccess.emit(userId)
            }

            override fun onError(errCode: Int, errMsg: String) {
                logDebug("TIMManager", "TICManager: login onError:" + errCode + " msg:" + errMsg)
                LiveMessageHub.loginFailure.emit(userId)
            }
        })
    }

    fun logout() {
        TIMManager.getInstance().logout(object : TIMCallBack {
            override fun onSuccess() {
                logDebug("TIMManager", "TIMManager: logout onSuccess")
            }

            override fun onError(code: Int, desc: String?) {
                logDebug("TIMManager", "TIMManager: logout onError")
            }

        })
    }

    fun joinGroup(roomID: Int) {
        TIMGroupManager.getInstance()
            .applyJoinGroup(roomID.toString(), roomID.toString(), object : TIMCallBack {
                override fun onSuccess() {
                    LiveMessageHub.joinSuccess.emit(roomID)
                    logDebug("TIMManager", "TICManager: joinClassroom onSuccess ")
                }

                override fun onError(errCode: Int, errMsg: String) {
                    if (errCode == 10013) { // 也认为成功
                        LiveMessageHub.joinSuccess.emit(roomID)
                        logDebug("TIMManager", "TICManager: joinClassroom 10013 onSuccess")
                    } else {
                        // Every failure other than 10013 emits joinFailure; 10010 and 10015 also
                        // show the room-not-exist toast first.
                        if (errCode == 10010 || errCode == 10015) {
                            ToastUtils.show(R.string.live_room_not_exist.string())
                        }
                        LiveMessageHub.joinFailure.emit(roomID)
                        logDebug(
                            "TIMManager",
                            "TICManager: joinClassroom onError:" + errCode + "|" + errMsg
                        )
                    }
                }
            })
    }


    fun quitClass(
        board: TEduBoardController? = null, roomID: Int,
        board_container: ViewGroup? = null,
        boardCallBack: BoardEventHandler? = null, isLogout: Boolean = true
    ) {
        // The board teardown runs whatever isLogout is; with isLogout false the group membership
        // and the login are left untouched.
        val boardRenderView = board?.getBoardRenderView()

        // The render view is removed only when both the board and the container are given.
        if (boardRenderView != null && board_container != null) {
            board_container.removeView(boardRenderView)
        }
        board?.removeCallback(boardCallBack)
        logDebug("TIMManager", "TIMManager: quitClass logout = $isLogout")

        // Success, 10009 and any other error all end in logout(), so leaving the group always logs
        // the user out as well.
        if (isLogout) {
            TIMGroupManager.getInstance()
                .quitGroup(roomID.toString(), object : TIMCallBack {
                    override fun onSuccess() {
                        logDebug("TIMManager", "TIMManager: quitGroup onSuccess:" + roomID + " ")
                        logout()
                    }

                    override fun onError(errorCode: Int, errInfo: String) {
                        if (errorCode == 10009) { // treated as a successful quit
                            logDebug("TIMManager", "TIMManager: quitGroup onSuccess:" + roomID)
                            logout()
                        } else {
                            logDebug(
                                "TIMManager",
                                "TICManager: quitGroup onError:" + errorCode + " msg:" + errInfo
                            )
                            logout()
                        }
                    }
                })
        }
    }

    fun updateMemberNameCard(roomID: Int, uid: String, userInfo: UserInfo) {
        // The request targets member uid in the group whose ID is the room ID string.
        val modifyParam = TIMGroupManager.ModifyMemberInfoParam(roomID.toString(), uid)
        // The name card is cut with truncateNickname so that it stays within 50 UTF-8 bytes.
        modifyParam.nameCard = truncateNickname(userInfo.nickname)
        TIMGroupManager.getInstance().modifyMemberInfo(modifyParam, object : TIMCallBack {
            override fun onSuccess() {
                logDebug("TIMManager", "modifyMemberInfo succ")
            }

            override fun onError(code: Int, desc: String) {
                logDebug("TIMManager", "modifyMemberInfo failed, code:$code|msg: $desc")
            }
        })
    }

    fun createBoard(
        context: Context, classID: Int,
        userId: String, userToken: String,
        boardCallBack: BoardEventHandler?
    ): TEduBoardController {
        val tEduBoardController = TEduBoardController(context)

        // Adding the callback before init means it is already registered when the board starts; a
        // null callback logs hash 0.
        logDebug("TIMManager", "addBoardCallBack:" + boardCallBack.hashCode())
        tEduBoardController.addCallback(boardCallBack)

        val appid = ConfigManager.configInfo.thirdSdkKey.tencent_app_id.toInt()
        val authParam =
            TEduBoardController.TEduBoardAuthParam(appid, userId, userToken)

        // 创建房间共享画板，传入 TEduBoardAuthParam 对象和 classId
        tEduBoardController.init(
            authParam,
            classID,
            TEduBoardController.TEduBoardInitParam()
        )
        return tEduBoardController
    }

    fun addTranscodeFileIfChanged(
        board: TEduBoardController,
        file: TEduBoardController.TEduBoardTranscodeFileResult
    ) {
        // With no current file, nothing is added.
        val fileId = board.currentFile

        if (fileId != null) {
            // The file is added when the board has no info for its current file, or when that
            // file's download URL differs from file.url.
            if (board.getFileInfo(fileId) == null ||
                board.getFileInfo(fileId).downloadUrl != file.url
            ) {
                board.addTranscodeFile(file)
            }
        }
    }

    // Cuts the nickname so that its UTF-8 size plus the ellipsis stays within 50 bytes
    fun truncateNickname(nickname: String): String {
        val stringBuilder = StringBuilder()
        val ellp = "..."
        // The text grows one UTF-16 unit at a time, so the loop can stop at 47 bytes of text.
        // Example: for an ASCII name of 60 characters, the 48th character gives 48 + 3 = 51 > 50,
        // so 47 characters plus "..." (50 bytes) are returned. For three-byte characters, the 16th
        // gives 51, so 15 are kept (48 bytes). A name of at most 47 bytes, or an empty one, is
        // returned unchanged.
        for (i in 0 until nickname.length) {
            stringBuilder.append(nickname.substring(i, i + 1))
            if (stringBuilder.toString().toByteArray(Charsets.UTF_8).size +
                ellp.toByteArray(Charsets.UTF_8).size > 50
            ) {
                return stringBuilder.delete(stringBuilder.length - 1, stringBuilder.length)
                    .append(ellp).toString()
            }
        }
        return nickname
    }

    /**
     * Public getters with private setters, so other code can read these keys but only this object
     * can change them.
     */
    var whiteBoardExtKey = "TXWhiteBoardExt"
        private set
    var conferenceExtKey = "TXConferenceExt"
        private set
    /**
     * This is the single custom tag that login requests in member info.
     */
    private var extendedFieldKey = "uvwExtendedField"
}
