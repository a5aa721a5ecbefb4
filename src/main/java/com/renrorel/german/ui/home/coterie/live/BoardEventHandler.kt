/*
 * Receives callbacks from the Tencent whiteboard controller and turns three of them (init, history
 * sync finished, board switch) into calls on optional lambdas. The three nullable lambda fields
 * are the only state; a setter replaces a lambda or clears it with null, and a lambda set after
 * its event has fired does not see that event. Several other callbacks are only logged, tagged
 * with the handler's hashCode, and the rest have empty bodies.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.utils.logDebug
import com.tencent.teduboard.TEduBoardController

/**
 * 自定义事件处理类
 */
class BoardEventHandler : TEduBoardController.TEduBoardCallback {

    /**
     * Each lambda stays null until its setter runs, and the `?.invoke()` calls then skip it, so an
     * event that arrives earlier is only logged.
     */
    private var initCallback: (() -> Unit)? = null          // 白板被初始化
    private var gotoBoardCallback: (() -> Unit)? = null     // 白板切换
    private var historySyncCallback: (() -> Unit)? = null   // 历史数据同步完成

    // 定义回调函数设置方法
    fun setInitCallback(callback: (() -> Unit)?) {
        // Passing null clears the lambda, so later events of that kind are only logged.
        initCallback = callback
    }

    fun setGotoBoardCallback(callback: (() -> Unit)?) {
        gotoBoardCallback = callback
    }

    fun setHistorySyncCallback(callback: (() -> Unit)?) {
        historySyncCallback = callback
    }

    override fun onTEBInit() {
        // The hashCode prefix tells apart log lines from different handler instances that are
        // alive at the same time.
        logDebug("TIMManager", "${hashCode()}:onBoardInit")
        initCallback?.invoke()
    }

    override fun onTEBHistroyDataSyncCompleted() {
        logDebug("TIMManager", "${hashCode()}:onTEBHistroyDataSyncCompleted")
        historySyncCallback?.invoke()
    }

    /**
     * Both board ids are dropped: the lambda takes no arguments, so the receiver learns only that
     * a switch happened.
     */
    override fun onTEBGotoBoard(p0: String?, p1: String?) {
        logDebug("TIMManager", "${hashCode()}:onTEBGotoBoard")
        gotoBoardCallback?.invoke()
    }

    override fun onTEBAddBoard(p0: MutableList<String>?, p1: String?) {
        logDebug("TIMManager", "${hashCode()}:onTEBAddBoard")
    }

    override fun onTEBGotoStep(p0: Int, p1: Int) {
        logDebug("TIMManager", "${hashCode()}:onTEBGotoStep")
    }

    override fun onTEBAddTranscodeFile(p0: String?) {
        logDebug("TIMManager", "${hashCode()}:onTEBAddTranscodeFile")
    }

    override fun onTEBRedoStatusChanged(p0: Boolean) {
        logDebug("TIMManager", "${hashCode()}:onTEBRedoStatusChanged")
    }

    override fun onTEBImageStatusChanged(p0: String?, p1: String?, p2: Int) {
        logDebug("TIMManager", "${hashCode()}:onTEBImageStatusChanged")
    }

    /**
     * This body and the other empty ones below neither log nor forward their event.
     */
    override fun onTEBAddImageElement(p0: String?) {

    }

    override fun onTEBDeleteBoard(p0: MutableList<String>?, p1: String?) {

    }

    override fun onTEBH5FileStatusChanged(p0: String?, p1: Int) {

    }

    override fun onTEBSyncData(p0: String?) {

    }

    /**
     * Neither the error code nor the message is used.
     */
    override fun onTEBError(p0: Int, p1: String?) {

    }

    override fun onTEBUndoStatusChanged(p0: Boolean) {
        logDebug("TIMManager", "${hashCode()}:onTEBUndoStatusChanged")
    }

    override fun onTEBDeleteFile(p0: String?) {

    }

    override fun onTEBSetBackgroundImage(p0: String?) {

    }

    /**
     * Only the message text p1 is logged; the code p0 is left out.
     */
    override fun onTEBWarning(p0: Int, p1: String?) {
        logDebug("TIMManager", "${hashCode()}:onTEBWarning:$p1")
    }

    override fun onTEBBackgroundH5StatusChanged(p0: String?, p1: String?, p2: Int) {

    }

    override fun onTEBSwitchFile(p0: String?) {
        logDebug("TIMManager", "${hashCode()}:onTEBSwitchFile")
    }

    override fun onTEBVideoStatusChanged(p0: String?, p1: Int, p2: Float, p3: Float) {

    }

    override fun onTEBFileTranscodeProgress(
        p0: String?,
        p1: String?,
        p2: String?,
        p3: TEduBoardController.TEduBoardTranscodeFileResult?
    ) {

    }

    override fun onTEBFileUploadProgress(p0: String?, p1: Int, p2: Int, p3: Int, p4: Float) {

    }

    override fun onTEBFileUploadStatus(p0: String?, p1: Int, p2: Int, p3: String?) {

    }
}
