/*
 * Floating mini-player for a live broadcast, backed by a LiveView supplied from outside. The
 * caller must call setLiveView and then bind; both bind and detaching use liveView, and the click
 * handlers and subscriptions read mAccessLiveResponse. On attach the view wires its clicks,
 * subscribes to status and kick group tips from LiveMessageHub, and registers with EventBus. Each
 * broadcastStatus change goes through updateStatus, which switches the play/pause icon, the close
 * button and playback. closeLive can be reached from several places: the close button, a 3 or 5
 * status, a kick, or a FloatWindowCloseArgs event. It stops playback, hides the float window,
 * disposes subscriptions and leaves the room.
 */
package com.renrorel.german.widget

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.permission.AVCallFloatView
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.store.SessionStore
import com.renrorel.german.ui.home.coterie.live.LiveMessageHub
import com.renrorel.german.ui.home.coterie.live.LiveRoomManager
import com.renrorel.german.ui.home.coterie.live.TencentImCustomType
import com.renrorel.german.ui.home.coterie.live.data.AccessLiveResponse
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.home.coterie.live.viewModel.accessLive
import com.renrorel.german.utils.logDebug
import com.renrorel.german.utils.logErrorDefaultTag
import com.renrorel.german.utils.showToast as show
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.live.LiveView
import com.werb.glideman.CircleTransformation
import io.reactivex.disposables.Disposable
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

class MiniLiveFloatView(context: Context) : AVCallFloatView(context) {

    /**
     * Inflated with no parent, so the layout root's own params are dropped and the wrap_content
     * floatLayoutParams are used when the view is added in init.
     */
    private val floatView: View = LayoutInflater.from(context)
            .inflate(R.layout.widget_view_float_audio_view, null)

    private val floatLayoutParams: ViewGroup.LayoutParams by lazy {
        ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    /**
     * Flipped only by togglePlay; status updates do not reset it.
     */
    private var paused = false
    /**
     * Disposed both in closeLive and on detach.
     */
    private val subscriptions = mutableListOf<Disposable>()
    private lateinit var mAccessLiveResponse: AccessLiveResponse

    /**
     * Must be set through setLiveView before bind or detach, otherwise access throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liveView: LiveView
    private var identifier = ""
    private var liveId = ""

    init {
        addView(floatView, floatLayoutParams)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        "MiniLiveFloatView onAttachedToWindow".logErrorDefaultTag()
        bindClickListeners()
        // Registration is needed for closeFloat to receive events; it is undone on detach.
        EventBus.getDefault().register(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        "MiniLiveFloatView onDetachedFromWindow".logErrorDefaultTag()
        subscriptions.forEach { it.dispose() }
        liveView.stopPlayback()
        liveView.destroyCloudView()
        EventBus.getDefault().unregister(this)
    }

    /**
     * Stores the ids used later by openLive, then applies the current status and thumbnail.
     */
    fun bind(data: AccessLiveResponse, identifier: String, liveId: String) {
        this.mAccessLiveResponse = data
        this.identifier = identifier
        this.liveId = liveId
        bindThumb()
        setupListener()
    }

    private fun bindThumb() {
        // Runs first, so playback may start or the window may close before the cover loads.
        updateStatus()
        "init float_user_thumb".logErrorDefaultTag()
        GlideLoader.with(findViewById<AppCompatImageView>(ViewIds.float_user_thumb))
            .load(mAccessLiveResponse.coverUrl)
            .transform(CircleTransformation())
            .into(findViewById<AppCompatImageView>(ViewIds.float_user_thumb))
    }

    private fun setupListener() {
        // Only the third callback is set; it puts the view back into the play-icon state with the
        // close button visible.
        liveView.setPlayListener2(null, null, {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
            findViewById<FrameLayout>(ViewIds.floatCloseLayout).setVisible(true)
        }, null)
    }

    private fun updateStatus() {
        // Any status other than 2, 3, 4 or 5 leaves the UI and playback as they are.
        when (mAccessLiveResponse.broadcastStatus) {
            2 -> {
                findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_pause)
                findViewById<FrameLayout>(ViewIds.floatCloseLayout).setVisible(false)
                resumeLive()
            }
            4 -> {
                findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
                findViewById<FrameLayout>(ViewIds.floatCloseLayout).setVisible(true)
                liveView.stopPlayback()
            }
            3, 5 -> {
                closeLive()
            }
        }
    }

    private fun resumeLive() {
        liveView.stopPlayback()
        // With a null pullUrl the method returns after stopping, so nothing plays.
        liveView.startPlay2(mAccessLiveResponse.pullUrl ?: return)
    }

    private fun bindClickListeners() {
        findViewById<LinearLayout>(ViewIds.floatAudioLayout).setOnClickListener {
            openLive()
        }

        findViewById<FrameLayout>(ViewIds.floatCloseLayout).setOnClickListener {
            closeLive()
        }

        findViewById<FrameLayout>(ViewIds.floatActionLayout).setOnClickListener {
            // Clicks do nothing unless the status is 2.
            if (mAccessLiveResponse.broadcastStatus == 2) {
                togglePlay()
            }
        }

        // Applies the last matching tip for this room. For example, with roomId 7 and tips
        // [("7",A),("8",B),("7",C)], C's status is copied and updateStatus runs.
        subscriptions.add(
                LiveMessageHub.subscribeTypedGroupTips(TencentImCustomType.Status)
                        .subscribe({ data: List<Pair<String, AccessLiveResponse>> ->
                            data
                                    .filter { it.first == mAccessLiveResponse.roomId.toString() }
                                    .lastOrNull()?.let {
                                        "TencentImObserver broadcastStatus = ${it.second.broadcastStatus}".logErrorDefaultTag()
                                        mAccessLiveResponse.broadcastStatus = it.second.broadcastStatus
                                        updateStatus()
                                    }
                        }, {
                            logDebug("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.Status}:OnError")
                        })
        )

        // Lazy, so the session user is read at the first kick tip; with no user it compares
        // against an empty string.
        val currentUserId by lazy { SessionStore.user?.id ?: "" }
        // Closes and shows a toast when any kick tip for this room names the current user as
        // memberId.
        subscriptions.add(LiveMessageHub
                .subscribeTypedGroupTips(TencentImCustomType.Kick)
                .subscribe({ data: List<Pair<String, AccessLiveResponse>> ->
                    data.filter { it.first == mAccessLiveResponse.roomId.toString() }
                            .map { it.second }
                            .map { it.memberId }
                            .contains(currentUserId)
                            .run {
                                if (this) {
                                    closeLive()
                                    show(string(R.string.kick_3))
                                }
                            }
                }, {
                    logDebug("LiveViewModel", "subscribeGroupTipsByType:${TencentImCustomType.Kick}:OnError")
                }))
    }

    private fun openLive() {
        // Falls back to an empty coterie id; if the top activity is not an AppCompatActivity,
        // nothing opens.
        val coterieId = SingleCoterieCache.instance.getCoterie(identifier)?.me?.id ?: ""
        (MyApp.instance.topActivity.get() as? AppCompatActivity)?.accessLive(identifier, coterieId, liveId)
    }

    private fun togglePlay() {
        // The icon and close-button visibility mirror the new state: paused shows play and close,
        // playing shows pause and hides close.
        if (paused) {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_pause)
            findViewById<FrameLayout>(ViewIds.floatCloseLayout).setVisible(false)
            liveView.resumePlayback()
        } else {
            findViewById<AppCompatImageView>(ViewIds.audioAction).setImageResource(R.drawable.float_play)
            findViewById<FrameLayout>(ViewIds.floatCloseLayout).setVisible(true)
            liveView.pausePlayback()
        }
        paused = !paused
    }

    /**
     * Disposes subscriptions from inside a subscriber callback when reached through a status or
     * kick tip, so no further tips are handled.
     */
    private fun closeLive() {
        liveView.stopPlayback()
        liveView.destroyCloudView()
        FloatWindowManager.instance.hide()
        subscriptions.forEach { it.dispose() }
        LiveRoomManager.quitClass(roomID = mAccessLiveResponse.roomId)
    }

    fun setLiveView(playLive: LiveView) {
        this.liveView = playLive
    }

    /**
     * Called by EventBus only while the view is attached, since registration happens on attach.
     */
    @Subscribe
    fun closeFloat(event: FloatWindowCloseArgs) {
        if (event.closeFloatWindow) {
            closeLive()
        }
    }
}
