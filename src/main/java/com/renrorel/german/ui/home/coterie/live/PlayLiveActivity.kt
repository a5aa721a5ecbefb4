/*
 * Shows a live broadcast to a viewer. It reads the AccessLiveResponse from the intent, passes it
 * to liveViewModel, logs into the live room, and reacts to broadcastStatus both on entry and
 * through later memberAccess updates. cloudView plays the stream from pullUrl. A board controller
 * is created only when hasPPT is set and the room has been joined; it shows slide pages and
 * records the furthest page reached. Login success leads to joining the group and adding the chat
 * fragment, and join success leads to sending the user's card. Back presses can move playback into
 * a float window, and onDestroy hands the board and room to LiveRoomManager.quitClass.
 */
package com.renrorel.german.ui.home.coterie.live

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.CountDownTimer
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.widget.FrameLayout
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.dp2pxFloat
import com.renrorel.german.extension.TimeFormatUtils.formatDayHourMinuteSecond
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setViewShown
import com.renrorel.german.extension.isVisibility as setViewVisible
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.store.SessionStore as UserManager
import com.renrorel.german.utils.isRapidClick
import com.renrorel.german.ui.home.coterie.live.goUserHomeLaunch as goUserHome
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.MiniLiveFloatView
import com.renrorel.german.widget.dialog.AskDialog
import com.renrorel.german.widget.glide.GlideLoader
import com.tencent.teduboard.TEduBoardController
import kotlinx.android.synthetic.main.activity_live.*
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.math.max

/**
 * 观众看直播的界面
 */
class PlayLiveActivity : LiveBaseActivity() {
    companion object {
        /**
         * Only the "access" extra is read back in initUI, where it is cast to AccessLiveResponse.
         * The enter animation here is mirrored by the one in finish.
         */
        fun start(
            activity: Activity,
            identifier: String,
            liveId: String,
            accessLiveResponse: AccessLiveResponse
        ) {

            Intent(activity, PlayLiveActivity::class.java).apply {
                putExtra("identifier", identifier)
                putExtra("liveId", liveId)
                putExtra("access", accessLiveResponse)
            }.run {
                activity.startActivity(this)
                activity.overridePendingTransition(
                    R.anim.activity_anim_right_to_current,
                    R.anim.activity_anim_current_to_left_half
                )
            }
        }
    }

    /**
     * 当前用户id
     */
    private val meID by lazy {
        // Falls back to an empty string when the cached coterie or its me entry is missing, so
        // getMeId never returns null.
        SingleCoterieCache
            .instance
            .getCoterie(identifier)?.me?.id ?: ""
    }

    internal fun getMeId() = meID

    /**
     * 是否是小圈吧的管理员
     */
    private val isAdmin by lazy { accessLiveResponse.curMemberRole == "admin" }

    /**
     * Lazy, so the view model is fetched through a ViewModelProvider scoped to this activity only
     * when an observer or callback first uses it.
     */
    private val chatRoomViewModel by lazy { ViewModelProvider(this).get(ChatRoomViewModel::class.java) }

    internal val currentUserId by lazy { UserManager.getUserId() }

    /**
     * One dialog instance is shared by loading, the player callbacks and refreshControls. Every
     * show is guarded by !isAdded and every dismiss by isAdded, so it is never added twice.
     */
    private val loadingDialog by lazy { AskDialog() }

    /**
     * Kept so the player's start callback and onDestroy can cancel the countdown that initUI
     * starts.
     */
    private var countDownTimer: CountDownTimer? = null

    /**
     * Set in initBoard and cleared in onDestroy. While it is non-null, initBoard returns without
     * building a second board.
     */
    var boardController: TEduBoardController? = null
        private set
    /**
     * Highest pageIndex seen by refreshPptPage. It only grows, and the next button advances only
     * while the current page is below it. Example: after pages 0, 1 and 3 are reported it holds 3,
     * so next works on pages 0 to 2 and does nothing on page 3.
     */
    var maxPageIndex = 0
        private set

    /**
     * The same handler given to createBoard is later passed to quitClass in onDestroy.
     */
    private var boardCallbacks: BoardEventHandler? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live)
        initUI()
        FloatWindowManager.getInstance().reset()
    }

    /**
     * The access data is assigned first because reportEntry, initToolbar, startCountDown and the
     * status switch below all read accessLiveResponse.
     */
    private fun initUI() {
        //观众进入直播间的数据
        accessLiveResponse = intent.getSerializableExtra("access") as AccessLiveResponse
        //将进入直播间的数据传递给与直播相关的viewmodel中
        liveViewModel.liveAccess.value = accessLiveResponse
        // The room id is stored as a string here; the chat view model receives the same string
        // later in the loginSuccess observer.
        liveViewModel.currentIdentifier = accessLiveResponse.roomId.toString()
        reportEntry()
        initToolbar()
        // The difference is treated as seconds. Example: liveStartTime 1000 and curSystemTime 940
        // give 60, which becomes a 60000 ms timer.
        startCountDown((accessLiveResponse.liveStartTime - accessLiveResponse.curSystemTime).toLong())
        observeLiveData()
        configPlayer()
        // Slide controls start hidden; refreshControls sets them to hasPPT once a playing state is
        // reached.
        ivPPTPre.setViewVisible(false)
        pptOperatorBg.setViewVisible(false)
        pptCountTxt.setViewVisible(false)
        ivPPTNext.setViewVisible(false)
        ivFullScreen.setViewVisible(false)
        "观众进入直播间时直播间的状态是：${accessLiveResponse.broadcastStatus}".logErrorDefaultTag()
        // Each entry status sets up the first screen. For 2, the player is configured, the
        // controls are shown and playback starts after one second. For 3, the over state is shown.
        // For 4, the controls appear with the start label and the paused state. Any other value
        // keeps the countdown and wait views that initToolbar set up.
        when (accessLiveResponse.broadcastStatus) {
            2 -> {
                // lifecycleScope cancels this coroutine if the activity is destroyed during the
                // delay, so playback is not started on a dead screen.
                lifecycleScope.launch {
                    delay(1000)
                    configPlayer()
                    refreshControls()
                    startPlayback()
                }
            }
            3 -> {
                showLiveOver()
            }
            4 -> {
                configPlayer()
                refreshControls()
                pause.text = string(R.string.start2)
                refreshPlaybackState()
            }
            else -> {

            }
        }

        // smallCloudView is handed to the drag view before updateDragViewPosition runs.
        liveDragView.liveView = smallCloudView
        updateDragViewPosition()
    }


    /**
     * 刷新播放状态
     */
    private fun refreshPlaybackState() {
        // Acts only for status 4. Without slides, the player view is hidden. With slides, it stays
        // visible in its paused state. In both cases, the wait text for the current layout is
        // shown.
        if (accessLiveResponse.broadcastStatus == 4) {
            if (!hasPPT) {
                cloudView.setViewVisible(false)
            } else {
                cloudView.pausedState = true
            }
            getWaitTextView().setViewVisible(true)
        }
    }

    private fun observeLiveData() {
        liveViewModel.memberAccess.observe(this, Observer {
            //有必要更新数据了
            accessLiveResponse.broadcastStatus = it.broadcastStatus
            when (it.broadcastStatus) {
                // For status 2, any current stream is stopped before startPlayback, so playback
                // restarts from pullUrl. initBoard is also called here, but it returns early until
                // the room has been joined.
                2 -> {
                    configPlayer()
                    refreshControls()
                    cloudView.stopPlayback()
                    startPlayback()
                    if (hasPPT) {
                        initBoard()
                    }
                    //将按钮文字设置为暂停
                    pause.text = string(R.string.pause)
                }
                3 -> {
                    cloudView.stopPlayback()
                    showLiveOver()
                }
                4 -> {
                    pause.text = string(R.string.start2)
                    refreshPlaybackState()
                    cloudView.stopPlayback()
                }
                // For status 5, playback stops and overLive is shown, without the toast and wait
                // text that showLiveOver adds.
                5 -> {
                    cloudView.stopPlayback()
                    overLive.setViewVisible(true)
                }
                else -> {

                }
            }
        })

        liveViewModel.accessList.observe(this, KickedUsersObserver(this))

        //聊天室信息：有观众进入进入直播间时收到的消息
        chatRoomViewModel.enterUsers.observe(this, Observer {
            // Adds the number of entering users and never subtracts. The same text goes to both
            // count views, because initToolbar shows one or the other depending on hasPPT.
            accessLiveResponse.curLiveWatchCount += it.size
            peopleCount2.text =
                String.format(string(R.string.how_many_people_watch), accessLiveResponse.curLiveWatchCount)
            peopleCount.text =
                String.format(string(R.string.how_many_people_watch), accessLiveResponse.curLiveWatchCount)
        })

        // The chat view model gets its group, live and coterie ids before the group join and
        // before the chat fragment, which uses that view model, is added.
        liveViewModel.loginSuccess.observe(this, Observer {
            chatRoomViewModel.groupId = accessLiveResponse.roomId.toString()
            chatRoomViewModel.liveRoomId = accessLiveResponse.liveId
            chatRoomViewModel.coterieId = identifier
            chatRoomViewModel.sending = hasPPT
            //加入房间
            LiveRoomManager.joinGroup(accessLiveResponse.roomId)
            //添加创建fragment
            addChatFragment()
        })


        // At join time, the board is created only with slides and status 2. A later change to
        // status 2 is handled by the memberAccess observer.
        liveViewModel.joinRoomSuccess.observe(this, Observer {
            //发送自己的用户名片信息
            chatRoomViewModel.sendSelfInfo()
            SingleCoterieCache.instance.getCoterie(identifier)?.me?.let { myInfo ->
                LiveRoomManager.updateMemberNameCard(accessLiveResponse.roomId, currentUserId, myInfo)
            }
            if (hasPPT && accessLiveResponse.broadcastStatus == 2) {
                initBoard()
            }
        })
    }

    /**
     * 初始化教鞭
     */
    private fun initBoard() {
        // Both guards are needed because two observers call this. Before joinRoomSuccess has a
        // value nothing is created, and once a board exists a later status 2 update does not
        // create a second one.
        if (liveViewModel.joinRoomSuccess.value == null || boardController != null) {
            return
        }
        val boardEventHandler = BoardEventHandler()
        boardEventHandler.setGotoBoardCallback { refreshPptPage() }
        boardEventHandler.setHistorySyncCallback { refreshPptPage() }
        // The render view is added only after the board reports init, with drawing and data sync
        // turned off for this viewer.
        boardEventHandler.setInitCallback {
            if (!hasPPT) {
                return@setInitCallback
            }
            flBoard.addView(boardController?.boardRenderView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            boardController?.drawEnable = false
            boardController?.setDataSyncEnable(false)
        }
        boardCallbacks = boardEventHandler
        // The callbacks above read the boardController field, so they work only after this
        // assignment has run.
        boardController =
            LiveRoomManager.createBoard(
                this,
                accessLiveResponse.roomId,
                currentUserId,
                accessLiveResponse.userImSign,
                boardEventHandler
            )
    }

    private fun reportEntry() {
        // Only logs in; joining the group waits for loginSuccess in observeLiveData.
        LiveRoomManager.login(currentUserId, accessLiveResponse.userImSign)
    }

    /**
     * Uses the current file's page info. pageIndex is zero-based, so the text receives pageIndex +
     * 1 with pageCount. Example: index 2 of 10 is passed as 3 and 10.
     */
    fun refreshPptPage() {
        boardController?.run {
            getFileInfo(boardController?.currentFile)?.run {
                maxPageIndex = max(maxPageIndex, pageIndex)
                pptCountTxt.text = String.format(string(R.string.live_ppt_index), pageIndex + 1, pageCount)
            }
        }

    }

    /**
     * 直播的启动
     */
    private fun startCountDown(time: Long) {
        timeLeft.visibility = View.VISIBLE
        // time is in seconds and the timer ticks once per second. Example: 90 gives 90000 ms,
        // updating countDownTxt each second.
        countDownTimer = object : CountDownTimer(time * 1000, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onFinish() {
                string(R.string.wait_for_guest_start).logErrorDefaultTag()
                timeLeft.visibility = View.GONE
                countDownTxt.text = string(R.string.wait_for_guest_start)
            }

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                "倒计时还剩 : $time millisUntilFinished = $millisUntilFinished".logErrorDefaultTag()
                countDownTxt.text = formatDayHourMinuteSecond(millisUntilFinished)
            }
        }.start()
    }

    /**
     * Set in onPause and cleared in onResume, so the dis callback does not start the loading
     * indicator while the screen is not in the foreground.
     */
    private var paused = false

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        paused = false
    }

    /**
     * The player view is bound first, and then three callbacks are registered. start clears the
     * countdown, any pending loading job, the loading state and the dialog. dis starts loading
     * only when the screen is in the foreground and the status is 2. end clears the job and the
     * dialog.
     */
    private fun configPlayer() {
        cloudView.bindPlayerView()
        val start = {
            countDownTimer?.cancel()
            loadingJob?.cancel()
            cloudView.setLoadingState(!hasPPT, false)
            if (loadingDialog.isAdded) {
                loadingDialog.dismissAllowingStateLoss()
            }
        }
        val dis = {
            if (!paused) {
                "播放网络不佳".logErrorDefaultTag()
                if (accessLiveResponse.broadcastStatus == 2) {
                    loading()
                }
            }
        }
        val end = {
            loadingJob?.cancel()
            if (loadingDialog.isAdded) {
                loadingDialog.dismissAllowingStateLoss()
            }
        }
        cloudView.setPlayListener2(start = start, dis = dis, end = end)
    }

    /**
     * Holds at most one pending loading timeout. loading cancels the previous one, and the start
     * and end callbacks cancel it too.
     */
    private var loadingJob: Job? = null

    /**
     * The loading state appears at once. If neither start nor end cancels the job within 5
     * seconds, the loading state is cleared and the dialog is shown instead. launchWhenStarted
     * suspends the job while the activity is stopped.
     */
    private fun loading() {
        cloudView.setLoadingState(!hasPPT, true)
        loadingJob?.cancel()
        loadingJob = lifecycleScope.launchWhenStarted {
            delay(5000)
            cloudView.setLoadingState(!hasPPT, false)
            if (!loadingDialog.isAdded) {
                loadingDialog.show(supportFragmentManager, "loadingDialog")
            }
        }
    }

    /**
     * Switches the screen to its playing layout. The slide controls follow hasPPT, and the
     * settings button is shown only to admins. The small or full player view is shown only when
     * isCurrentUserAbsent returns true.
     */
    private fun refreshControls() {
        ivPPTPre.setViewVisible(hasPPT)
        pptOperatorBg.setViewVisible(hasPPT)
        pptCountTxt.setViewVisible(hasPPT)
        ivPPTNext.setViewVisible(hasPPT)
        ivFullScreen.setViewVisible(hasPPT)
        ivFullScreen.setOnClickListener {
            toggleFullScreen(ivFullScreen)
        }
        countDownLayout.setViewVisible(false)
        getWaitTextView().setViewVisible(false)
        setting.setViewVisible(isAdmin)
        pause.text = string(R.string.pause)
        if (hasPPT) {
            cloudView.pausedState = false
        }
        smallCloudView.setViewVisible(hasPPT && isCurrentUserAbsent())
        fullCloudView.setViewVisible(!hasPPT && isCurrentUserAbsent())
        if (loadingDialog.isAdded) {
            loadingDialog.dismissAllowingStateLoss()
        }
    }

    internal fun startPlayback() {
        cloudView.startPlay2(accessLiveResponse.pullUrl)
    }

    /**
     * Hides the settings and slide controls and shows the over text in both wait views. The
     * player's own over view is shown only when slides exist.
     */
    private fun showLiveOver() {
        setting.setViewVisible(false)
        ToastUtils.show(string(R.string.live_over_and_finish_in_10_min))
        flBoard.setViewShown(false)
        ivPPTPre.setViewVisible(false)
        pptOperatorBg.setViewVisible(false)
        pptCountTxt.setViewVisible(false)
        ivPPTNext.setViewVisible(false)
        ivFullScreen.setViewVisible(false)
        countDownLayout.setViewVisible(false)
        getWaitTextView().setViewVisible(true)
        smallWaitText.text = string(R.string.live_over)
        fullWaitTxt.text = string(R.string.live_over)
        if (hasPPT) {
            cloudView.showLiveOver()
        }
    }

    /**
     * Most choices here branch on hasPPT. With slides, the small player, the cover and the second
     * title are used. Without slides, the full player and full cover are used, the countdown is
     * centred, and the screen is locked to portrait.
     */
    override fun initToolbar() {
        super.initToolbar()
        "preparePlayUI hasPPT = $hasPPT".logErrorDefaultTag()
        applyStatusBarPadding(toolbarLayout)
        val colors = intArrayOf(color(R.color.color_000000_58), color(R.color.color_000000_01))
        toolbarLayout.background = createGradientDrawable(0f, colors, GradientDrawable.Orientation.TOP_BOTTOM)
        toolbar.setNavigationIcon(R.drawable.svg_back_light)
        toolbar.setNavigationOnClickListener {
            onBackPressed()
        }
        close2.setOnClickListener {
            onBackPressed()
        }
        switchCamera.setViewShown(false)
        cameraState.setViewVisible(false)
        // Settings are shown only to admins, and not while the status is 1.
        setting.setViewVisible(isAdmin && accessLiveResponse.broadcastStatus != 1)
        operatorBg.setImageDrawable(getSvgDrawable(R.drawable.svg_live_operator_list_2))
        refresh.setViewVisible(false)
        share.setOnClickListener(shareListener)
        //title人
        peopleCount.setViewVisible(!hasPPT)
        //标题
        hasPPTTitle2.setViewVisible(hasPPT)
        titleTxt.text = accessLiveResponse.title
        peopleCount2.text = String.format(string(R.string.how_many_people_watch), accessLiveResponse.curLiveWatchCount)
        peopleCount.text = String.format(string(R.string.how_many_people_watch), accessLiveResponse.curLiveWatchCount)
        titleLL.background =
            createGradientDrawable(dp2pxFloat(22.5f), color(R.color.color_000000_60))
        hasPPTTitle2.background =
            createGradientDrawable(0f,
                intArrayOf(color(R.color.black_text_0), color(R.color.color_80000000)),
                GradientDrawable.Orientation.TOP_BOTTOM
            )

        countDownTxt.background =
            createGradientDrawable(dp2pxFloat(22.5f),
                dp2px(1f),
                color(R.color.color_FFFFFF_20),
                color(R.color.color_000000_35)
            )
        countDownLayout.setViewVisible(true)
        if (!hasPPT) {
            // Without slides, the countdown fills the height, starts 104dp below the top, and is
            // centred horizontally.
            countDownLayout.layoutParams.height = MATCH_PARENT
            countDownLayout.setPadding(0, dp2px(104f), 0, 0)
            countDownLayout.gravity = Gravity.CENTER_HORIZONTAL
        }
        flChatRoom.setBackgroundColor(
            if (hasPPT) color(R.color.colorWindowBg) else Color.TRANSPARENT
        )
        waitCover.setViewVisible(hasPPT)
        waitCoverFull.setViewVisible(!hasPPT)

        smallCloudView.setViewVisible(hasPPT && accessLiveResponse.broadcastStatus == 2)
        fullCloudView.setViewVisible(!hasPPT && accessLiveResponse.broadcastStatus == 2)
        if (!hasPPT) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        if (hasPPT) {
            GlideLoader.with(this)
                .load(accessLiveResponse.coverUrl)
                .into(waitCover)
        } else {
            GlideLoader.with(this)
                .load(accessLiveResponse.coverUrl)
                .into(waitCoverFull)
        }
        titleLL.setOnClickListener(titleClickListener)
        ivPPTPre.setOnClickListener {
            boardController?.prevBoard()
        }
        // Next moves forward only within pages already reached, as tracked by maxPageIndex.
        ivPPTNext.setOnClickListener {
            boardController?.run {
                getFileInfo(currentFile)?.run {
                    if (pageIndex < maxPageIndex) {
                        boardController?.nextBoard()
                    }
                }
            }
        }
        setting.setOnClickListener {
            toggleSettingOperator()
        }
        settingOperator.setOnClickListener {
            toggleSettingOperator()
        }
        refresh.setOnClickListener(ToggleLiveClickListener(this))
        finish.setOnClickListener(StopLiveClickListener(this))
        //暂停/重播
        pause.setOnClickListener(PauseResumeClickListener(this))
        //跳转到用户主页
        messageCallback = {
            goUserHomeLaunch(it)
        }
    }

    /**
     * The navigation runs in lifecycleScope, so it is cancelled if the activity is destroyed
     * first.
     */
    private fun goUserHomeLaunch(userId: String): Job {
        return lifecycleScope.launch {
            goUserHome(userId)
        }
    }

    /**
     * Chooses the wait text for the current layout: the small one with slides, the full one
     * without.
     */
    private fun getWaitTextView(): View {
        return if (hasPPT) smallWaitText else fullWaitText
    }


    /**
     * replace is used, so a repeated login success still leaves a single chat fragment in
     * flChatRoom.
     */
    private fun addChatFragment() {
        supportFragmentManager.beginTransaction()
            .replace(R.id.flChatRoom, ChatRoomFragment.newInstance(), ChatRoomFragment.javaClass.simpleName).commit()
    }

    override fun onStop() {
        super.onStop()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun finishWhenAudioConflict(e: FloatWindowCloseArgs) {
        // Every instance receives this event. The instance whose toString() matches the sender's
        // from field ignores it; all others close. An event that keeps float windows open goes
        // through back instead, which may move this live into a float window.
        if (e.from != this.toString()) {
            if (!e.closeFloatWindow) {
                onBackPressed()
                return
            }
            exitLive()
            finish()
        }
    }

    override fun onDestroy() {
        // The last argument is true when the user is in accessList or exitLive has run. Example: a
        // user missing from accessList who left into the float window, without exitLive, passes
        // false.
        countDownTimer?.cancel()
        //这里需要注意传递退出房间参数
        LiveRoomManager.quitClass(
            boardController,
            accessLiveResponse.roomId,
            flBoard,
            boardCallbacks,
            !isCurrentUserAbsent() || exitRequested
        )
        boardController = null
        super.onDestroy()
    }

    /**
     * Set only by exitLive and read in onDestroy.
     */
    private var exitRequested = false

    /**
     * Called from the float window close callback and from the event handler. It stops and
     * destroys cloudView and marks the exit so onDestroy passes true.
     */
    internal fun exitLive() {
        exitRequested = true
        cloudView.stopPlayback()
        cloudView.destroyCloudView()
    }

    /**
     * The order matters. Full screen is left first, a user counted as absent is offered the float
     * window, and everyone else leaves directly.
     */
    override fun onBackPressed() {
        if (isFullScreen) {
            toggleFullScreen(ivFullScreen)
        } else if (isCurrentUserAbsent()) {
            askForFloatWindow()
        } else {
            super.onBackPressed()
        }
    }

    internal fun isCurrentUserAbsent(): Boolean {
        // Only statuses 2 and 4 can count as absent, and a missing accessList counts as absent.
        // Example: status 2 with ids [a, b] and current user c returns true; status 3 returns
        // false.
        return if (accessLiveResponse.broadcastStatus == 2 ||
            accessLiveResponse.broadcastStatus == 4
        ) {
            val ids = liveViewModel.accessList.value?.map { it.memberId } ?: return true
            !ids.contains(currentUserId)
        } else false
    }

    private fun askForFloatWindow() {
        // Back presses within 1000 ms of the previous one are ignored.
        if (isRapidClick(1000)) return
        // If a float window is already showing, the screen is left without building another one.
        if (FloatWindowManager.getInstance().isWindowShowing) {
            super.onBackPressed()
            return
        }

        // The lambda detaches cloudView from its parent, then builds the float view with
        // applicationContext and binds it to the same access data, identifier and liveId.
        val showOrApplyResult = FloatWindowManager.getInstance().applyOrShowFloatWindow(this) {
            (cloudView.parent as ViewGroup).removeView(cloudView)
            val context = applicationContext
            MiniLiveFloatView(context = context).also {
                val cloudView = cloudView.showFloatView(View.inflate(it.context, R.layout.widget_view_float_audio_view, null))
                it.setLiveView(cloudView)
                it.bind(
                    data = accessLiveResponse,
                    identifier = identifier,
                    liveId = liveId
                )
            }
        }

        "askForFloatWindow applyOrShowFloatWindow = $showOrApplyResult".logErrorDefaultTag()

        // A true result leaves at once. Otherwise, a close callback is registered that exits the
        // live and then leaves.
        if (showOrApplyResult) {
            super.onBackPressed()
            return
        }
        FloatWindowManager.getInstance().onFloatWindowClosed {
            //退出当前界面，以及直播连接
            exitLive()
            super.onBackPressed()
        }
    }

    override fun isStatusBarColored() = false

    override fun finish() {
        super.finish()
        // The exit animation mirrors the one set in start, so entry and exit slide in opposite
        // directions.
        overridePendingTransition(R.anim.activity_anim_left_half_to_current, R.anim.activity_anim_current_to_right)
    }
}
