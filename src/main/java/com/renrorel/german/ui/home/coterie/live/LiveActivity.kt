/*
 * Runs the host side of a live broadcast room. It reads the access response passed by start, logs
 * in to the room service, pushes the camera stream through cloudView and, when hasPPT is true,
 * attaches a slide whiteboard. accessLiveResponse.broadcastStatus is the shared state: view-model
 * observers, button handlers, onPause and onBackPressed read it, several of them write it, and
 * helpers such as showLiveStarted, showReadyState, showPausedControls and showEnded switch the
 * views to match. Control runs from initViews through reportLiveStatus to the loginSuccess
 * observer, which joins the group and adds the chat fragment. From there it goes to
 * joinRoomSuccess, which sends self info and may create the board.
 */
package com.renrorel.german.ui.home.coterie.live

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.visible
import com.renrorel.german.extension.isVisibility as visibleOnly
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.utils.screenHeight as getScreenHeight
import com.renrorel.german.utils.screenWidth as getScreenWidth
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.widget.LiveDragView
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.live.LiveView
import com.tencent.teduboard.TEduBoardController

/**
 * 直播间
 */
class LiveActivity : LiveBaseActivity() {
    /**
     * Falls back to an empty string when the coterie or its me entry is missing. The value is
     * passed unchanged to pauseLive and resumeLive.
     */
    private val memberId: String by lazy {
        SingleCoterieCache.instance.getCoterie(identifier)?.me?.id ?: ""
    }
    /**
     * Other classes can read the controller but only this class assigns it. It stays null until
     * initBoard creates it, and onDestroy sets it back to null.
     */
    var boardController: TEduBoardController? = null
        private set
    /**
     * Kept in a field so onDestroy can hand the same listener that was registered in createBoard
     * to quitClass.
     */
    private var boardListener: BoardEventHandler? = null

    /**
     * Starts false and is flipped at the end of each toggleCamera call. After the first toggle it
     * is true, which means pushing was paused and the small preview hidden. The begin callback in
     * configLive pauses pushing again while it is true.
     */
    private var cameraEnabled = false
    /**
     * Records which camera the user picked with the switch buttons, so startPush can switch again
     * after the preview restarts.
     */
    private var frontCamera = true
    /**
     * Set in onPause and cleared in onResume. The disconnect callback in configLive checks it so
     * that no loading dialog or no-network state appears while the activity is in the background.
     */
    private var paused = false

    /**
     * Scoped to this activity. Being lazy, it is created on the first observe call in onCreate.
     */
    private val chatRoomViewModel: ChatRoomViewModel by lazy {
        ViewModelProvider(this)[ChatRoomViewModel::class.java]
    }

    /**
     * Empty string when no user is stored. It is used as the login id, the board user id and the
     * name-card owner.
     */
    private val currentUserId: String by lazy { SessionStore.user?.id ?: "" }

    companion object {
        /**
         * Packs the identifier, liveId and access response into extras. initViews reads the
         * "access" key back with getSerializableExtra, so the response must survive serialization.
         * The pending transition slides the new screen in from the right, and finish plays the
         * reverse.
         */
        fun start(
            activity: Activity,
            identifier: String,
            liveId: String,
            accessLiveResponse: AccessLiveResponse
        ) {
            val intent = Intent(activity, LiveActivity::class.java)
            intent.apply {
                putExtra("identifier", identifier)
                putExtra("liveId", liveId)
                putExtra("access", accessLiveResponse)
            }
            activity.startActivity(intent)
            activity.overridePendingTransition(
                R.anim.activity_anim_right_to_current,
                R.anim.activity_anim_current_to_left_half
            )
        }
    }

    /**
     * The layout must be set before initViews, because initViews looks up views by id. The
     * observers are registered afterwards with this activity as owner, so they only fire while the
     * activity is started.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        initViews()
        liveViewModel.memberAccess.observe(this) {
            // Copies the new status into the shared response first, so every helper called below
            // reads the updated value. The refresh button's fetchLiveStatus result arrives here
            // through postValue.
            accessLiveResponse.broadcastStatus = it.broadcastStatus

            "收到自定义消息 it.broadcastStatus = ${it.broadcastStatus}".logErrorDefaultTag()
            when (it.broadcastStatus) {
                // 等待直播（未）
                stateEnded -> {
                    showPausedControls()
                    showReadyState()
                }
                // 直播中
                stateLive -> {
                    showLiveStarted()
                    // initBoard returns early once a controller exists, so repeated live
                    // notifications do not create a second board.
                    if (hasPPT) {
                        initBoard()
                    }
                }
                // 回放（结束）
                stateReplay -> {
                    // Stops the push and hides the preview before the overlay is shown.
                    releaseRender()
                    showOverLive()
                }
                statePaused -> {
                    showEnded()
                }
            }
        }
        liveViewModel.shareAccess.observe(this) {
            // The pause button gets the start label. showPausedControls only changes the start
            // buttons when the status is already 4; otherwise only the dialog below offers
            // resuming.
            findViewById<AppCompatTextView>(R.id.pause).text = this.string(R.string.start2)
            showPausedControls()
            val dialog = AskDialog.create()
            dialog.title = this.string(R.string.want_resume_live2)
            dialog.cancelText = this.string(R.string.later)
            dialog.sureClick(string(this, R.string.start_now)) {
                liveViewModel.resumeLive(liveId, memberId)
            }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
        // 有人加入直播间
        chatRoomViewModel.enterUsers.observe(this) {
            // Adds the number of users in each emitted list, so the count only grows here. Both
            // labels are written because initToolbar shows only one of them depending on hasPPT.
            accessLiveResponse.curLiveWatchCount += it.size

            val txt2 = findViewById<AppCompatTextView>(ViewIds.peopleCount2)
            txt2.text = String.format(
                string(this, R.string.how_many_people_watch),
                accessLiveResponse.curLiveWatchCount
            )

            val txt = findViewById<AppCompatTextView>(ViewIds.peopleCount)
            txt.text = String.format(
                string(this, R.string.how_many_people_watch),
                accessLiveResponse.curLiveWatchCount
            )
        }
        // Fires after the login started by reportLiveStatus. The chat view model's room fields are
        // filled before the group is joined and the chat fragment is added.
        liveViewModel.loginSuccess.observe(this) {
            chatRoomViewModel.groupId = accessLiveResponse.roomId.toString()
            chatRoomViewModel.liveRoomId = accessLiveResponse.liveId
            chatRoomViewModel.coterieId = identifier
            chatRoomViewModel.sending = hasPPT

            LiveRoomManager.joinGroup(accessLiveResponse.roomId)

            addChatFragment()
        }
        // After the join, the host's own info is sent and the coterie member card is copied to the
        // room name card when one is cached.
        liveViewModel.joinRoomSuccess.observe(this) {
            chatRoomViewModel.sendSelfInfo()

            val myCa = SingleCoterieCache.instance.getCoterie(identifier)?.me
            myCa?.let { card ->
                LiveRoomManager.updateMemberNameCard(
                    accessLiveResponse.roomId,
                    currentUserId, card
                )
            }

            // When the host joins while the status is already 2, the board is created here.
            // Otherwise the memberAccess observer creates it once the status turns live.
            if (hasPPT && accessLiveResponse.broadcastStatus == 2) {
                initBoard()
            }
        }
    }

    private fun showOverLive() {
        findViewById<RelativeLayout>(ViewIds.overLive).visible(true)
    }

    private fun showPausedControls() {
        // Only acts for status 4. It shows the start button with the pausing text and rewires both
        // start texts from askStartLive, set in initToolbar, to askResumeLive.
        if (accessLiveResponse.broadcastStatus == 4) {
            showStartButton(string(this, R.string.live_pausing)).visible(true)
            findViewById<AppCompatTextView>(ViewIds.fullStartText).setOnClickListener {
                askResumeLive()
            }
            findViewById<AppCompatTextView>(ViewIds.smallStartText).setOnClickListener {
                askResumeLive()
            }
        }
    }

    /**
     * Asks for confirmation first; resumeLive is only called from the sure button.
     */
    private fun askResumeLive() {
        val dialog = AskDialog.create()
        dialog.title = this.string(R.string.resume_live_or_not)
        dialog.message = this.string(R.string.resume_live_or_not_desc)
        dialog.sureClick {
            liveViewModel.resumeLive(liveId, memberId)
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * Only starts the login. All later room setup continues in the loginSuccess observer.
     */
    private fun reportLiveStatus() {
        LiveRoomManager.login(currentUserId, accessLiveResponse.userImSign)
    }

    /**
     * Does nothing when a controller already exists. The listener's callbacks are set before
     * createBoard receives the listener. On init, the render view is added full size into flBoard
     * and drawing is turned off. After history sync, a transcoded file is added when the response
     * carries one with a url, and then the page label is refreshed. Going to another board
     * refreshes the label too.
     */
    private fun initBoard() {
        if (boardController == null) {
            boardListener = BoardEventHandler().apply {
                // 白板初始化完成回调
                setInitCallback {
                    val boardView = boardController?.boardRenderView
                    val boardLayoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    findViewById<FrameLayout>(ViewIds.flBoard).addView(
                        boardView,
                        boardLayoutParams
                    )
                    boardController?.drawEnable = false
                }
                setHistorySyncCallback {
                    // Skips the file step when there is no transcoded document or its url is null.
                    // onPageFinished still runs below.
                    accessLiveResponse.datumTranscode?.takeIf { it.url != null }?.let {
                        LiveRoomManager.addTranscodeFileIfChanged(
                            boardController!!,
                            TEduBoardController.TEduBoardTranscodeFileResult().apply {
                                pages = it.pages
                                title = it.title
                                resolution = it.resolution
                                url = it.url
                            }
                        )
                    }
                    onPageFinished()
                }
                setGotoBoardCallback {
                    onPageFinished()
                }
            }
            boardController = LiveRoomManager.createBoard(
                this,
                accessLiveResponse.roomId, currentUserId,
                accessLiveResponse.userImSign, boardListener
            )
        }
    }

    /**
     * The access response must be read before anything else, because initToolbar and all the
     * state helpers read it. Status values not listed in the when below leave the default layout
     * in place.
     */
    private fun initViews() {
        // Must run first: initToolbar and the state helpers all read accessLiveResponse. The cast
        // throws if the "access" extra is missing.
        accessLiveResponse = intent.getSerializableExtra("access") as AccessLiveResponse
        // Publishes the response and the room id to the shared liveViewModel for other code that
        // reads them.
        liveViewModel.liveAccess.value = accessLiveResponse
        liveViewModel.currentIdentifier = accessLiveResponse.roomId.toString()
        "现在直播间的状态：${accessLiveResponse.broadcastStatus}".logErrorDefaultTag()
        initToolbar()
        // Login results come back later through the loginSuccess observer, which onCreate
        // registers after initViews returns.
        reportLiveStatus()

        bindCloudViews()
        bindControlClicks()
        // Picks the starting layout from the status. Statuses without a branch here keep the
        // layout set up by initToolbar.
        when (accessLiveResponse.broadcastStatus) {
            stateLive -> {
                showLiveStarted()
            }
            stateEnded -> {
                showPausedControls()
                showReadyState()
            }
            statePaused -> {
                showEnded()
            }
        }

        // The drag view wraps the small stream view. Its default spot is 80dp in from the right
        // plus a 20dp margin, vertically centred for a 122dp height. Example: a 1080 by 2340 px
        // screen at density 3 gives left 1080 − 240 − 60 = 780 and top (2340 − 366) / 2 = 987 with
        // integer division.
        findViewById<LiveDragView>(ViewIds.liveDragView).liveView = findViewById(ViewIds.smallCloudView)
        findViewById<LiveDragView>(ViewIds.liveDragView).defaultLeft = (
            getScreenWidth(this).minus(dp2px(this, 80f))
                .minus(dp2px(this, 20f))
        )
        findViewById<LiveDragView>(ViewIds.liveDragView).defaultTop = (
            (getScreenHeight(this) - dp2px(this, 122f)) / 2
        )
    }

    /**
     * Hides every host control and shows the over text. It stops the render, and turns off board
     * data sync so slide changes stop being synced.
     */
    private fun showEnded() {
        findViewById<AppCompatImageView>(ViewIds.setting).visible(false)
        findViewById<AppCompatImageView>(ViewIds.switchCamera).visible(false)
        findViewById<FrameLayout>(ViewIds.smallStart).visible(false)
        findViewById<FrameLayout>(ViewIds.fullStart).visible(false)
        showWaitText(string(this, R.string.live_over)).visible(true)
        cloudView.setNoNetworkState(!hasPPT, false)
        if (hasPPT) cloudView.showLiveOver()
        findViewById<AppCompatImageView>(ViewIds.ivFullScreen).visible(false)
        releaseRender()
        boardController?.isDataSyncEnable = false
    }

    /**
     * With slides, the small stream view gets camera controls: close toggles the camera, switch
     * flips it and records the choice, and the arrows page the board. Without slides, the small
     * view's layout params are set to fill its parent and its camera controls are hidden.
     */
    private fun bindCloudViews() {
        if (hasPPT) {
            val smallCloudView = findViewById<LiveView>(ViewIds.smallCloudView)
            smallCloudView.setSmallCameraControlsVisible(true)
            smallCloudView.setCloseFunction { toggleCamera() }
            smallCloudView.setSwitchFunction {
                cloudView.switchCamera2()
                frontCamera = !frontCamera
            }

            // pre next
            findViewById<AppCompatImageView>(ViewIds.ivPPTPre).setOnClickListener {
                boardController?.prevBoard()
            }
            findViewById<AppCompatImageView>(ViewIds.ivPPTNext).setOnClickListener {
                boardController?.nextBoard()
            }
        } else {
            val btnPause = findViewById<AppCompatTextView>(ViewIds.pause)
            btnPause.text = string(this, R.string.start)

            val redPacketCloudView = findViewById<LiveView>(ViewIds.smallCloudView)
            redPacketCloudView.setSmallCameraControlsVisible(false)
            val lp = redPacketCloudView.layoutParams
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
        }
    }

    /**
     * A paused live (status 4) is resumed; any other status starts a new live.
     */
    private fun askStartLive() {
        val dialog = AskDialog.create()
        dialog.title = this.string(R.string.start_live_or_not)
        dialog.sureClick {
            if (accessLiveResponse.broadcastStatus == 4) {
                liveViewModel.resumeLive(liveId, memberId)
            } else {
                liveViewModel.startLive(identifier, liveId)
            }
        }
        dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    private fun addChatFragment() {
        // Adds a new ChatRoomFragment into flChatRoom on each call.
        supportFragmentManager.beginTransaction().apply {
            val chat = ChatRoomFragment.create()
            add(R.id.flChatRoom, chat, ChatRoomFragment.javaClass.simpleName)
            commit()
        }
    }

    /**
     * Every menu action first closes the settings menu with toggleSettingOperator.
     */
    private fun bindControlClicks() {
        // refresh
        findViewById<AppCompatTextView>(ViewIds.refresh).setOnClickListener {
            toggleSettingOperator()
            // While live, the stream view's error states are cleared, the reconnecting state is
            // shown, and pushing restarts through showLiveStarted. For statuses 4 and 1, the
            // server status is fetched and posted to memberAccess so its observer redraws. Other
            // statuses only close the menu.
            if (accessLiveResponse.broadcastStatus == 2) {
                cloudView.setLoadingState(!hasPPT, false)
                cloudView.setNoNetworkState(!hasPPT, false)
                cloudView.setReconnectingState(true)
                cloudView.stopPushing()
                showLiveStarted()
            } else if (accessLiveResponse.broadcastStatus == 4
                || accessLiveResponse.broadcastStatus == 1
            ) {
                liveViewModel.fetchLiveStatus(liveId) {
                    liveViewModel.memberAccess.postValue(it)
                }
            }
        }
        findViewById<AppCompatTextView>(ViewIds.pause).setOnClickListener {
            toggleSettingOperator()
            // The action depends on the status: 1 asks to start, 2 confirms a pause, 4 confirms a
            // resume. Other statuses do nothing.
            when (accessLiveResponse.broadcastStatus) {
                1 -> {
                    askStartLive()
                }
                2 -> {
                    val dialog = AskDialog.create()
                    dialog.title = this.string(R.string.pause_live_or_not)
                    dialog.message = this.string(R.string.pause_live_or_not_desc)
                    dialog.sureClick {
                        liveViewModel.pauseLive(liveId, memberId)
                    }
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
                4 -> {
                    val dialog = AskDialog.create()
                    dialog.title = this.string(R.string.resume_live_or_not)
                    dialog.message = this.string(R.string.resume_live_or_not_desc)
                    dialog.sureClick {
                        liveViewModel.resumeLive(liveId, memberId)
                    }
                    dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
                }
            }
        }
        findViewById<AppCompatTextView>(ViewIds.finish).setOnClickListener {
            toggleSettingOperator()
            val dialog = AskDialog.create()
            dialog.title = this.string(R.string.stop_live_or_not)
            dialog.message = this.string(R.string.stop_live_or_not_desc)
            // Ending goes through the server call only. The views update when the view model
            // reports the new status.
            dialog.sureClick { liveViewModel.endLive(identifier, liveId) }
            dialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
        }
    }

    /**
     * 准备中的状态
     */
    private fun showReadyState() {
        // The pause button becomes a start button. With slides the stream view shows its paused
        // state, otherwise it is hidden. Pushing and the preview stop in both cases.
        val btnStart = findViewById<AppCompatTextView>(ViewIds.pause)
        btnStart.text = string(this, R.string.start2)
        if (hasPPT) {
            cloudView.setPausedState(true)
        } else {
            cloudView.visible(false)
        }
        releaseRender()
    }

    /**
     * Hides the waiting cover and both start buttons and clears the stream view's error and paused
     * states. The full-screen toggle is offered only with slides. startPush at the end sets the
     * status to 2.
     */
    private fun showLiveStarted() {
        val btnPause = findViewById<AppCompatTextView>(ViewIds.pause)
        btnPause.text = string(this, R.string.pause)

        findViewById<AppCompatImageView>(ViewIds.waitCover).visible(false)
        findViewById<FrameLayout>(ViewIds.smallStart).visible(false)
        findViewById<FrameLayout>(ViewIds.fullStart).visible(false)
        cloudView.visible(true)
        cloudView.setNoNetworkState(!hasPPT, false)
        cloudView.setPausedState(false)
        findViewById<AppCompatImageView>(ViewIds.ivFullScreen).visible(hasPPT)
        findViewById<AppCompatImageView>(ViewIds.ivFullScreen).setOnClickListener {
            this.toggleFullScreen(findViewById(ViewIds.ivFullScreen))
        }
        startPush()
    }

    /**
     * 开始直播推流
     */
    private fun startPush() {
        // Restarts the preview and switches again when frontCamera is false, so the stream follows
        // the user's last camera choice. The push url is trimmed. A return of −5 is logged as a
        // license check failure. Status 2 is written whatever startPushing returns.
        cloudView.showCameraPreview()
        if (!frontCamera) cloudView.switchCamera2()
        if (cloudView.startPushing(accessLiveResponse.pushUrl.trim()) == -5) {
            "startRTMPPush: license 校验失败".logErrorDefaultTag()
        }
        accessLiveResponse.broadcastStatus = 2
    }

    /**
     * Registers the push start and disconnect callbacks. On start, a camera-off state is
     * reapplied, the loading dialog is dismissed if added, and the no-network state is cleared. On
     * disconnect while in the foreground, a layout without slides shows the refresh dialog, while
     * a slide layout shows no-network on the stream view. The isAdded checks prevent showing or
     * dismissing the dialog twice.
     */
    private fun configLive() {
        cloudView.showCameraPreview()
        val begin: () -> Unit = {
            "开始推流".logErrorDefaultTag()
            if (cameraEnabled) cloudView.pausePushing()
            if (loadingDialog.isAdded) loadingDialog.dismissAllowingStateLoss()
            cloudView.setNoNetworkState(!hasPPT, false)
        }
        val dis: () -> Unit = {
            if (!paused) {
                if (!hasPPT) {
                    if (!loadingDialog.isAdded) loadingDialog.show(supportFragmentManager, "loadingDialog")
                } else {
                    cloudView.setNoNetworkState(!hasPPT, true)
                }
            }
        }
        cloudView.setPushListener2(begin, dis)
    }

    /**
     * One shared dialog instance. Its refresh button stops the current push and starts a new one
     * from the same url.
     */
    private val loadingDialog: AskDialog by lazy {
        AskDialog.create().apply {
            title = string(this@LiveActivity, R.string.no_network_click_refresh2)
            sureClick(string(this@LiveActivity, R.string.refresh)) {
                cloudView.stopPushing()
                startPush()
            }
        }
    }

    override fun isStatusBarColored(): Boolean = false

    /**
     * Runs inside initViews after the access response is read. Besides the toolbar it sets up the
     * title bar, start buttons, covers and stream views. Each pair of views is switched by hasPPT:
     * the small layout for slides, the full layout otherwise.
     */
    override fun initToolbar() {
        super.initToolbar()
        this.applyStatusBarPadding(findViewById(R.id.toolbarLayout))
        val colors = intArrayOf(
            color(this, R.color.color_000000_58),
            color(this, R.color.color_000000_01)
        )
        val toolbarBg =
            this.createGradientDrawable(
                0f,
                colors,
                GradientDrawable.Orientation.TOP_BOTTOM
            )
        findViewById<ConstraintLayout>(ViewIds.toolbarLayout).background = toolbarBg
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationIcon(R.drawable.svg_back_light)
        findViewById<Toolbar>(ViewIds.toolbar).setNavigationOnClickListener { onBackPressed() }
        // close
        findViewById<AppCompatImageView>(ViewIds.close2).setOnClickListener { onBackPressed() }

        // title top
        findViewById<AppCompatTextView>(ViewIds.titleTxt).text = accessLiveResponse.title
        findViewById<AppCompatTextView>(ViewIds.peopleCount).text = String.format(
            string(this, R.string.live_play_count), accessLiveResponse.curLiveWatchCount
        )
        // flip camera
        findViewById<AppCompatImageView>(ViewIds.switchCamera).setOnClickListener {
            cloudView.switchCamera2()
            frontCamera = !frontCamera
        }
        // share
        findViewById<AppCompatImageView>(ViewIds.share).setOnClickListener(shareLiveListener)

        // 打开了 操作按钮
        findViewById<AppCompatImageView>(ViewIds.setting).setOnClickListener {
            toggleSettingOperator()
        }
        findViewById<ConstraintLayout>(ViewIds.settingOperator).setOnClickListener {
            toggleSettingOperator()
        }

        // 开始直播按钮
        showStartButton().visible(true)
        findViewById<AppCompatTextView>(ViewIds.smallStartText).background =
            this.createGradientDrawable(
                dp2pxFloat(this, 22.5f),
                dp2px(this, 1f),
                color(this, R.color.color_FFFFFF)
            )
        findViewById<AppCompatTextView>(ViewIds.fullStartText).background =
            this.createGradientDrawable(
                dp2pxFloat(this, 22.5f),
                dp2px(this, 1f),
                color(this, R.color.color_FFFFFF)
            )
        // Both start texts first ask to start. showPausedControls rewires them to resume when the
        // status is 4.
        findViewById<AppCompatTextView>(ViewIds.fullStartText).setOnClickListener {
            askStartLive()
        }
        findViewById<AppCompatTextView>(ViewIds.smallStartText).setOnClickListener {
            askStartLive()
        }

        findViewById<LinearLayout>(ViewIds.hasPPTTitle2).visible(hasPPT)
        findViewById<AppCompatTextView>(ViewIds.peopleCount).visible(!hasPPT)
        findViewById<AppCompatTextView>(ViewIds.titleTxt).text = accessLiveResponse.title
        // 展示人数
        val text = String.format(
            string(this, R.string.how_many_people_watch),
            accessLiveResponse.curLiveWatchCount
        )
        // Both counters get the same text; only the one matching hasPPT is visible.
        findViewById<AppCompatTextView>(ViewIds.peopleCount).text = text
        findViewById<AppCompatTextView>(ViewIds.peopleCount2).text = text
        findViewById<LinearLayout>(ViewIds.titleLL).background =
            this.createGradientDrawable(
                dp2pxFloat(this, 22.5f),
                color(this, R.color.color_000000_60)
            )
        findViewById<LinearLayout>(ViewIds.titleLL).setOnClickListener(titleClickListener)

        findViewById<LinearLayout>(R.id.hasPPTTitle2).background = this.createGradientDrawable(0f,
            intArrayOf(
                color(this, R.color.black_text_0),
                color(this, R.color.color_80000000)
            ),
            GradientDrawable.Orientation.TOP_BOTTOM
        )

        findViewById<FrameLayout>(ViewIds.flChatRoom)
            .setBackgroundColor(if (hasPPT) color(this, R.color.colorWindowBg) else Color.TRANSPARENT)

        findViewById<AppCompatImageView>(ViewIds.waitCover).visible(hasPPT)
        findViewById<AppCompatImageView>(ViewIds.waitCoverFull).visible(!hasPPT)
        if (hasPPT) {
            GlideLoader.with(this).load(accessLiveResponse.coverUrl)
                .into(findViewById(ViewIds.waitCover))
        } else {
            GlideLoader.with(this).load(accessLiveResponse.coverUrl)
                .into(findViewById(ViewIds.waitCoverFull))
        }

        findViewById<AppCompatImageView>(ViewIds.cameraState).visible(hasPPT)
        findViewById<AppCompatImageView>(ViewIds.switchCamera).visibleOnly(!hasPPT)
        findViewById<AppCompatImageView>(ViewIds.cameraState).setOnClickListener {
            toggleCamera()
        }

        findViewById<LiveView>(ViewIds.smallCloudView).visible(hasPPT)
        findViewById<LiveView>(ViewIds.fullCloudView).visible(!hasPPT)

        // Called last, after the stream views' visibility is set, so the preview and push
        // callbacks apply to the configured views.
        configLive()

        // 关闭 客户端手势
        findViewById<GestureView>(ViewIds.clickView).setCanGesture(false)
    }

    /**
     * 点击视频流的摄像头按钮：控制自己摄像头的。
     */
    private fun toggleCamera() {
        // Ignores rapid repeat taps. Pushing is only paused or resumed while the status is 2, but
        // the preview visibility and the icon change in every status.
        if (isRapidClick()) return
        if (cameraEnabled) {
            if (accessLiveResponse.broadcastStatus == 2) {
                cloudView.resumePushing()
            }
            findViewById<LiveView>(ViewIds.smallCloudView).visibleOnly(true)
            findViewById<AppCompatImageView>(ViewIds.cameraState)
                .setImageDrawable(getSvgDrawable(this, R.drawable.svg_live_camera_on))
        } else {
            if (accessLiveResponse.broadcastStatus == 2) {
                cloudView.pausePushing()
            }
            findViewById<LiveView>(ViewIds.smallCloudView).visibleOnly(false)
            findViewById<AppCompatImageView>(ViewIds.cameraState)
                .setImageDrawable(getSvgDrawable(this, R.drawable.svg_live_camera_off))
        }
        cameraEnabled = !cameraEnabled
    }

    /**
     * 不同状态下，显示不同的按钮事件
     */
    private fun showStartButton(text: String = string(this, R.string.start_live)): View {
        return if (hasPPT) {
            findViewById<AppCompatTextView>(ViewIds.smallStartText).text = text
            findViewById(ViewIds.smallStart)
        } else {
            findViewById<AppCompatTextView>(ViewIds.fullStartText).text = text
            findViewById(ViewIds.fullStart)
        }
    }

    private fun showWaitText(text: String): View {
        return if (hasPPT) {
            findViewById<AppCompatTextView>(ViewIds.smallWaitText).text = text
            findViewById(ViewIds.smallWaitText)
        } else {
            findViewById<AppCompatTextView>(ViewIds.fullWaitTxt).text = text
            findViewById(ViewIds.fullWaitText)
        }
    }

    /**
     * Stops the render and leaves the room with the board, container and listener before dropping
     * the controller, all before super.onDestroy.
     */
    override fun onDestroy() {
        releaseRender()
        LiveRoomManager.quitClass(
            boardController,
            accessLiveResponse.roomId,
            findViewById(ViewIds.flBoard),
            boardListener
        )
        boardController = null
        super.onDestroy()
    }

    /**
     * Leaving the foreground while live pauses the live on the server, sets status 4 and shows the
     * paused layout. showReadyState also stops pushing and the preview.
     */
    override fun onPause() {
        super.onPause()
        paused = true
        if (accessLiveResponse.broadcastStatus == 2) {
            liveViewModel.pauseLive(liveId, memberId)
            accessLiveResponse.broadcastStatus = 4
            showPausedControls()
            showReadyState()
        }
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    private fun releaseRender() {
        cloudView.stopPushing()
        cloudView.hideCameraPreview()
    }

    /**
     * Ignores rapid taps. A full-screen layout is exited first. While live, leaving requires
     * confirmation, which pauses the live and sets status 4 before going back. Any other status
     * leaves at once.
     */
    override fun onBackPressed() {
        if (isRapidClick()) return
        if (isFullScreen) {
            toggleFullScreen(findViewById(ViewIds.ivFullScreen))
        } else {
            if (accessLiveResponse.broadcastStatus == 2) {
                val askDialog = AskDialog.create()
                askDialog.title = this.string(R.string.exit_and_pause_live)
                askDialog.sureClick {
                    liveViewModel.pauseLive(liveId, memberId)
                    accessLiveResponse.broadcastStatus = 4
                    super.onBackPressed()
                }
                askDialog.show(supportFragmentManager, AskDialog::class.java.simpleName)
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * Plays the reverse of the transition used in start.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(
            R.anim.activity_anim_left_half_to_current,
            R.anim.activity_anim_current_to_right
        )
    }

    /**
     * Shows a 1-based page number. For example, pageIndex 0 of 12 pages formats as 1 and 12.
     * Returns early without a controller and changes nothing when the current file has no info.
     */
    fun onPageFinished() {
        val controller = boardController ?: return
        val fileInfo = controller.getFileInfo(controller.getCurrentFile())
        if (fileInfo != null) {
            findViewById<AppCompatTextView>(ViewIds.pptCountTxt).text =
                String.format(
                    string(this, R.string.live_ppt_index),
                    fileInfo.pageIndex + 1, fileInfo.pageCount
                )
        }
    }

    /**
     * Full screen passes orientation 0 to the stream view. Otherwise it passes 1 and also resets
     * the rotation.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        if (isFullScreen) {
            cloudView.setHomeOrientation(0)
        } else {
            cloudView.setHomeOrientation(1)
            cloudView.resetRotation()
        }
    }
}
