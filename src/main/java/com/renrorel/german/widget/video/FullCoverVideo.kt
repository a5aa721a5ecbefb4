/*
 * A video player view built on StandardGSYVideoPlayer. It shows a cover or first frame, plays when
 * the overlay is tapped, and remembers each video's progress as a percentage in
 * StatusCodeMap.codes, keyed by video_id. bindAttachment must run first, because saving and
 * restoring progress both return early while attachment is null. Pausing, or returning to the
 * normal state, stores the bottom bar's percentage, and restoreSavedProgress turns it back into a
 * seek offset before startPlayLogic. Audio focus changes are posted to the view as runnables that
 * pause, resume or release playback.
 */
package com.renrorel.german.widget.video

import android.app.Activity
import android.content.Context
import android.graphics.PorterDuff
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar

import com.renrorel.german.R
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.color as getResColor
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.model.ThemeColor
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.video.ProgressStore.StatusCodeMap
import com.renrorel.german.widget.glide.GlideLoader

import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer

import kotlinx.android.synthetic.main.widget_view_full_video.view.*

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import moe.codeest.enviews.ENDownloadView

import org.greenrobot.eventbus.EventBus
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack

class FullCoverVideo : StandardGSYVideoPlayer {

    /**
     * Set only by bindAttachment; while it is null, no progress is read or written for this view.
     */
    private var attachment: AttachmentVideo? = null

    constructor(context: Context?) : super(context)

    constructor(context: Context?, attr: AttributeSet?) : super(context, attr)

    override fun init(context: Context) {
        super.init(context)
        // State -1 means no state has been set yet, so the cover layout is shown before playback
        // and after an error.
        if (mThumbImageViewLayout != null &&
            (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR)) {
            mThumbImageViewLayout.visibility = View.VISIBLE
        }
        // Focus callbacks go through AudioFocusListener below, which posts its work to this view
        // rather than acting inside the callback.
        onAudioFocusChangeListener = AudioFocusListener(this)
        back.setOnClickListener { if (context is Activity) context.finish() }
        volume.setOnClickListener { updateVolume(true) }
        play.setOnClickListener({
            // When a floating window is showing, this closes it before playing: it posts a close
            // event tagged with this view's toString, pauses audio playback and hides the window.
            if (FloatWindowManager.getInstance().isWindowShowing) {
                EventBus.getDefault().post(FloatWindowCloseArgs(this@FullCoverVideo.toString()))
                AudioPlaybackManager.pause()
                FloatWindowManager.getInstance().hide()
            }
            // Playback starts only while the overlay is visible. The saved seek is applied before
            // startPlayLogic because setSeekOnStart is read when playback starts.
            if (it.visibility === View.VISIBLE) {
                it.setVisible(false)
                restoreSavedProgress()
                startPlayLogic()
            }
        })

        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
        setVideoAllCallBack(PlaybackCallback(this))
    }

    /**
     * The stored percentage becomes milliseconds as duration × 1000 × progress/100, so duration is
     * treated as seconds. For example, duration 120 and progress 25 give 30000 ms. A missing or
     * zero entry leaves the start position alone, and any exception in the conversion is ignored.
     */
    fun restoreSavedProgress() {
        val att = attachment ?: return
        StatusCodeMap.codes[att.video_id]?.also { progress ->
            if (progress > 0) {
                try {
                    setSeekOnStart((att.duration.toDouble() * 1000 * (progress.toFloat() / 100)).toLong())
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * A null theme falls back to colorAccent. The same color tints both progress bars and a
     * freshly loaded seek thumb drawable.
     */
    fun setProgressColor(themeColor: ThemeColor?) {
        val color = themeColor?.color() ?: getResColor(R.color.colorAccent)
        progress.progressDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP)
        bottom_progressbar.progressDrawable.setColorFilter(color, android.graphics.PorterDuff.Mode.SRC_ATOP)
        val seekThumb = getSvgDrawable(context, R.drawable.svg_video_seek_thumb)
        seekThumb.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        progress.thumb = seekThumb
    }

    /**
     * The URL is set up lazily, then one frame is read synchronously on the calling thread. A null
     * frame leaves the thumbnail unchanged, and the retriever is released either way.
     */
    fun loadFirstFrame(url: String) {
        setUpLazy(url, true, null, null, "")
        val mediaMetadataRetriever = MediaMetadataRetriever()
        mediaMetadataRetriever.setDataSource(url)
        mediaMetadataRetriever.frameAtTime?.also {
            thumbImage.setImageBitmap(it)
        }
        mediaMetadataRetriever.release()
        mBottomContainer.setVisible(false)
        play.setVisible(true)
        play.setImageDrawable(getSvgDrawable(context, R.drawable.svg_video_play))
    }

    /**
     * Stores the attachment for later progress saving and prepares its URL with its headers
     * without starting playback.
     */
    fun bindAttachment(attachment: AttachmentVideo) {
        this.attachment = attachment
        setUpLazy(attachment.url, true, null, attachment.headers, "")
        // 视频违规逻辑
        if (attachment.pass ?: true) { // true | null
            startButton.setVisible(true)
            GlideLoader.with(thumbImage)
                .load(attachment.cover_url)
                .thumbnail(0.3f)
                .centerCrop()
                .into(thumbImage)
        } else {
            // Only the bottom start button is hidden here; the play overlay is not touched, and
            // the placeholder replaces the cover image.
            startButton.setVisible(false)
            GlideLoader.with(thumbImage)
                .load(AppUrlConfig.badVideoImgLarge)
                .thumbnail(0.3f)
                .centerCrop()
                .into(thumbImage)
        }
    }

    /**
     * With openVolume true, this flips the mute flag on the shared GSYVideoManager and shows the
     * icon for the new state. With false, it only syncs the icon to the current flag. The icon is
     * svg_play_mute_x when muted and svg_play_mute when not.
     */
    private fun updateVolume(openVolume: Boolean) {
        val gsyVideoManager = GSYVideoManager.instance()
        if (gsyVideoManager.isNeedMute) {
            if (openVolume) {
                gsyVideoManager.isNeedMute = false
                volume.setImageDrawable(getSvgDrawable(context, R.drawable.svg_play_mute))
            } else {
                volume.setImageDrawable(getSvgDrawable(context, R.drawable.svg_play_mute_x))
            }
        } else {
            if (openVolume) {
                gsyVideoManager.isNeedMute = true
                volume.setImageDrawable(getSvgDrawable(context, R.drawable.svg_play_mute_x))
            } else {
                volume.setImageDrawable(getSvgDrawable(context, R.drawable.svg_play_mute))
            }
        }
    }

    override fun getLayoutId() = R.layout.widget_view_full_video

    /**
     * The clicked view is cast to ImageView, so this listener must only be attached to image views
     * such as the fullscreen button.
     */
    class BlockClickListener(private val block: (ImageView) -> Unit) : View.OnClickListener {
        override fun onClick(v: View?) {
            block(v as ImageView)
        }
    }

    fun setFullscreenClickListener(it: (ImageView) -> Unit) {
        fullscreen_btn.setOnClickListener(BlockClickListener(it))
    }

    /**
     * While playing, a tap shows the controls and hides them 3000 ms later. Paused and completed
     * states show them with no timer, and other states ignore the tap.
     */
    override fun onClickUiToggle() {
        when (mCurrentState) {
            CURRENT_STATE_PLAYING -> {
                setControlsVisible(true)
                GlobalScope.launch(Dispatchers.Main) {
                    delay(3000)
                    setControlsVisible(false)
                }
            }
            CURRENT_STATE_PAUSE -> {
                setControlsVisible(true)
            }
            CURRENT_STATE_AUTO_COMPLETE -> setControlsVisible(true)
        }
    }

    /**
     * The thin bottom progress bar and the full controls are kept mutually exclusive: one is shown
     * whenever the other is hidden.
     */
    private fun setControlsVisible(visible: Boolean) {
        if (visible) {
            bottom_progressbar.setVisible(false)
            mBottomContainer.setVisible(true)
            top_operator.setVisible(true)
        } else {
            mBottomContainer.setVisible(false)
            top_operator.setVisible(false)
            bottom_progressbar.setVisible(true)
        }
    }

    /**
     * Chooses the overlay, start-button icon and loading indicator for each player state. When the
     * state is normal, it also records progress the same way onVideoPause does.
     */
    override fun updateStartImage() {
        val startButton = this.startButton
        startButton.setVisible(true)
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            play.setVisible(false)
            (getStartButton() as ImageView).setImageDrawable(getSvgDrawable(context, R.drawable.svg_play_ing))
            loading.setVisible(false)
        } else if (mCurrentState === CURRENT_STATE_ERROR) {
            play.setVisible(false)
            (getStartButton() as ImageView).setImageDrawable(getSvgDrawable(context, R.drawable.svg_bottom_play))
            loading.setVisible(false)
        } else if (mCurrentState === CURRENT_STATE_PREPAREING || mCurrentState === CURRENT_STATE_PLAYING_BUFFERING_START) {
            play.setVisible(false)
            loading.setVisible(true)
            (getStartButton() as ImageView).setImageDrawable(getSvgDrawable(context, R.drawable.svg_play_ing))
        } else if (mCurrentState === CURRENT_STATE_AUTO_COMPLETE) {
            mThumbImageViewLayout.visibility = View.VISIBLE
            play.setVisible(true)
            play.setImageDrawable(getSvgDrawable(context, R.drawable.svg_video_replay))
            (getStartButton() as ImageView).setImageDrawable(getSvgDrawable(context, R.drawable.svg_bottom_play))
            loading.setVisible(false)
        } else if (mCurrentState === CURRENT_STATE_PAUSE) {
            play.setVisible(true)
            play.setImageDrawable(getSvgDrawable(context, R.drawable.svg_video_play))
            (getStartButton() as ImageView).setImageDrawable(getSvgDrawable(context, R.drawable.svg_bottom_play))
            loading.setVisible(false)
        } else {
            // States not matched above, such as normal, show the controls and the play overlay.
            setControlsVisible(true)

            play.setVisible(true)
            (getStartButton() as ImageView).setImageDrawable(getSvgDrawable(context, R.drawable.svg_bottom_play))
            loading.setVisible(false)
        }
        if (mCurrentState === CURRENT_STATE_NORMAL) {
            val att = attachment ?: return
            val pro = bottom_progressbar.progress
            // Values outside 1..99 are stored as 0, so a video that finished (100) or never moved
            // (0) restarts from the beginning. A value of 42 is stored as 42.
            if (pro !in 1..99) {
                StatusCodeMap.codes[att.video_id] = 0
            } else {
                StatusCodeMap.codes[att.video_id] = bottom_progressbar.progress
                logDebug("VideoPlayManager", "pause: ${att.video_id} ---- ${bottom_progressbar.progress}")
            }
        }
    }

    /**
     * Left empty, so calls from the base player leave the widgets as they are; visibility is
     * driven by setControlsVisible instead.
     */
    override fun changeUiToClear() { }

    /**
     * Left empty for the same reason: the base player cannot hide the widgets through this call.
     */
    override fun hideAllWidget() { }

    /**
     * Shows the controls and refreshes the icons, so the replay overlay appears at completion.
     */
    override fun changeUiToCompleteShow() {
        setControlsVisible(true)
        updateStartImage()
    }

    override fun changeUiToPlayingBufferingShow() {
        setControlsVisible(true)
        updateStartImage()
    }

    /**
     * delay(0) on the main dispatcher makes restoring and starting run after the current
     * main-thread work finishes. Playback then resumes at the saved percentage.
     */
    class FocusGainRunnable(private val video: FullCoverVideo) : Runnable {
        override fun run() {
            GlobalScope.launch(Dispatchers.Main) {
                delay(0)
                video.restoreSavedProgress()
                video.startPlayLogic()
            }

        }
    }

    /**
     * Pausing through onVideoPause also stores the current percentage.
     */
    class TransientLossRunnable(private val video: FullCoverVideo) : Runnable {
        override fun run() {
            video.onVideoPause()
        }
    }

    /**
     * A singleton is enough because it needs no view; it releases every video held by
     * GSYVideoManager.
     */
    object FocusLossRunnable : Runnable {
        override fun run() {
            GSYVideoManager.releaseAllVideos()
        }
    }

    /**
     * Only three focus values are handled; others, such as a transient loss that allows ducking,
     * are ignored. Each action is posted to the view, so it runs on the view's UI thread.
     */
    class AudioFocusListener(private val video: FullCoverVideo) : AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    video.post(TransientLossRunnable(video))
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    video.post(FocusGainRunnable(video))
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    video.post(FocusLossRunnable)
                }
            }
        }

    }

    /**
     * Shows the top and bottom containers and the loading view, and hides the start button and
     * thin progress bar. The ENDownloadView animation is started only when its state is 0.
     */
    override fun changeUiToPreparingShow() {
        Debuger.printfLog("changeUiToPreparingShow")
        setViewShowState(mTopContainer, VISIBLE)
        setViewShowState(mBottomContainer, VISIBLE)
        setViewShowState(mStartButton, INVISIBLE)
        setViewShowState(mLoadingProgressBar, VISIBLE)
        setViewShowState(mBottomProgressBar, INVISIBLE)
        setViewShowState(mLockScreen, GONE)
        if (mLoadingProgressBar is ENDownloadView) {
            if ((mLoadingProgressBar as ENDownloadView).currentState == 0) {
                (mLoadingProgressBar as ENDownloadView).start()
            }
        }
    }

    /**
     * Coming back from pause, focus is requested with this view's listener before the base class
     * resumes playback.
     */
    override fun onVideoResume() {
        if (mCurrentState === CURRENT_STATE_PAUSE) {
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
        super.onVideoResume()
    }

    /**
     * After the base pause, progress is stored using the same 1..99 rule as updateStartImage.
     * Audio focus is requested only when the progress falls in that range.
     */
    override fun onVideoPause() {
        super.onVideoPause()
        val att = attachment ?: return
        val pro = bottom_progressbar.progress
        if (pro !in 1..99) {
            StatusCodeMap.codes[att.video_id] = 0
        } else {
            StatusCodeMap.codes[att.video_id] = bottom_progressbar.progress
            logDebug("VideoPlayManager", "pause: ${att.video_id} ---- ${bottom_progressbar.progress}")
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
            }
        }
    }

    /**
     * Keeps the controls visible while the user drags the seek bar.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
        super.onStartTrackingTouch(seekBar)
        setControlsVisible(true)
    }

    /**
     * Keeps the controls visible after the drag ends, on top of the base handling.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        super.onStopTrackingTouch(seekBar)
        setControlsVisible(true)
    }

    /**
     * Taps on the surface or the thumbnail also reveal the controls, in addition to the base click
     * handling.
     */
    override fun onClick(v: View?) {
        super.onClick(v)
        if (v?.id == R.id.surface_container || v?.id == R.id.thumb) {
            setControlsVisible(true)
        }

    }

    /**
     * On prepare, this resets the display type and clears the shared mute flag, so a mute set
     * earlier does not carry into new playback. It then shows the controls for 3000 ms.
     */
    private class PlaybackCallback
    (
        private val video: FullCoverVideo
     ) : GSYSampleCallBack() {
        override fun onPrepared(s: String?, vararg objects: Any?) {
            GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_DEFAULT)
            GSYVideoManager.instance().isNeedMute = false
            video.setControlsVisible(true)
            GlobalScope.launch(Dispatchers.Main) {
                delay(3000)
                video.setControlsVisible(false)
            }
        }
    }

}
