/*
 * A small inline video player built on GSY's standard player that shows a cover, starts every
 * prepared video muted, and lets a volume button take or give up audio focus. Playback progress is
 * kept as a percentage per video id in ProgressStore.StatusCodeMap.codes: it is saved on pause and
 * in the normal state, reset to 0 on completion, and turned into seekOnStart by
 * restoreSeekPosition before a start. bindAttachmentVideo must run before any method that reads
 * attachmentVideo, because that field is lateinit. Taps on the surface or cover, and the start
 * icon when autoPlay is false, open VideoFullActivity.
 */
package com.renrorel.german.widget.video

import com.renrorel.german.R.id as ViewIds
import android.app.Activity
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.graphics.drawable.ScaleDrawable
import android.media.AudioManager
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView

import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.media.video.VideoFullActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.widget.video.ProgressStore
import com.renrorel.german.utils.logDebug
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.glide.url
import com.renrorel.german.widget.glide.noAnimate
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack
import com.shuyu.gsyvideoplayer.utils.Debuger
import com.shuyu.gsyvideoplayer.utils.GSYVideoType
import com.shuyu.gsyvideoplayer.video.StandardGSYVideoPlayer
import com.werb.glideman.RoundTransformation

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import moe.codeest.enviews.ENDownloadView

import org.greenrobot.eventbus.EventBus

class SmallCoverVideo : StandardGSYVideoPlayer {
    /**
     * Set only by setProgressColor and passed on to VideoFullActivity. It stays empty if
     * setProgressColor is never called.
     */
    private var identifier: String = ""
    /**
     * Copied from the bound attachment. When false, progress callbacks leave the bar alone and the
     * start icon opens full screen instead of playing inline.
     */
    var autoPlay = true
        private set
    /**
     * Reading this before bindAttachmentVideo throws, so restoreSeekPosition, setAttachmentUrl,
     * onVideoPause, onClick and the completion and normal branches of updateStartImage all depend
     * on binding first.
     */
    private lateinit var attachmentVideo: AttachmentVideo

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)


    /**
     * The cover layout is forced visible only when no playback has begun (state -1 or normal) or
     * after an error, so the thumbnail is what shows before playing.
     */
    override fun init(context: Context) {
        super.init(context)
        if (mThumbImageViewLayout != null &&
            (mCurrentState == -1 || mCurrentState == CURRENT_STATE_NORMAL || mCurrentState == CURRENT_STATE_ERROR)
        ) {
            mThumbImageViewLayout.visibility = View.VISIBLE
        }


        // Replaces the base listener, so every requestAudioFocus and abandonAudioFocus call in
        // this class uses AudioFocusListener.
        onAudioFocusChangeListener = AudioFocusListener(this, context)

        // setShowType is set through the GSYVideoType class rather than on this view, and it is
        // set again in onPrepared.
        GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_FULL)
        // The button always passes true, so each tap flips between muted and unmuted (see
        // applyAudioFocus).
        findViewById<AppCompatImageView>(ViewIds.volumeBtn).setOnClickListener {
            applyAudioFocus(true)
        }

        // Each time a video finishes preparing it is muted, audio focus is released and the icon
        // shows muted, whatever the previous mute state was. Sound only comes back through the
        // volume button or a focus gain.
        setVideoAllCallBack(object : GSYSampleCallBack() {
            override fun onPrepared(url: String?, vararg objects: Any?) {
                GSYVideoManager.instance().isNeedMute = true
                GSYVideoType.setShowType(GSYVideoType.SCREEN_TYPE_FULL)
                if (mAudioManager != null) {
                    mAudioManager.abandonAudioFocus(onAudioFocusChangeListener)
                }
                findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                    context.getSvgDrawable(
                        R.drawable.svg_noise_x
                    )
                )
            }
        })


    }

    /**
     * Every focus change except AUDIOFOCUS_GAIN leads to the same steps: mute, abandon focus,
     * muted icon. A gain restores the saved position and restarts playback. Each case posts its
     * work to the view's message queue.
     */
    private class AudioFocusListener(private val video: SmallCoverVideo, private val context: Context) :
        AudioManager.OnAudioFocusChangeListener {
        override fun onAudioFocusChange(focusChange: Int) {
            when (focusChange) {
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    video.post {
                        GSYVideoManager.instance().isNeedMute = true
                        if (video.mAudioManager != null) {
                            video.mAudioManager.abandonAudioFocus(video.onAudioFocusChangeListener)
                        }
                        video.findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                            context.getSvgDrawable(
                                R.drawable.svg_noise_x
                            )
                        )
                    }
                }
                AudioManager.AUDIOFOCUS_GAIN -> {
                    video.post {
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(0)
                            // The saved position is turned into seekOnStart before startPlayLogic,
                            // so playback resumes from the stored percentage rather than from
                            // zero.
                            video.restoreSeekPosition()
                            video.startPlayLogic()
                        }
                    }
                }


                // A permanent loss is handled exactly like a transient loss.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    video.post {
                        GSYVideoManager.instance().isNeedMute = true
                        if (video.mAudioManager != null) {
                            video.mAudioManager.abandonAudioFocus(video.onAudioFocusChangeListener)
                        }
                        video.findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                            context.getSvgDrawable(
                                R.drawable.svg_noise_x
                            )
                        )
                    }

                }
                else -> {
                    // Any other code, such as a duckable loss, also mutes rather than lowering the
                    // volume.
                    video.post {
                        GSYVideoManager.instance().isNeedMute = true
                        if (video.mAudioManager != null) {
                            video.mAudioManager.abandonAudioFocus(video.onAudioFocusChangeListener)
                        }
                        video.findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                            context.getSvgDrawable(
                                R.drawable.svg_noise_x
                            )
                        )
                    }
                }
            }
        }
    }


    /**
     * The fill colour is the coterie theme colour, or colorAccent when the coterie, its space or
     * its theme colour is missing. It is stored in a three-layer drawable for the bottom progress
     * bar.
     */
    fun setProgressColor(identifier: String) {
        this.identifier = identifier
        val coterieItemResponse = SingleCoterieCache.getCoterie(identifier)

        val color = coterieItemResponse?.space?.theme_color?.color() ?: color(R.color.colorAccent)
        val progressBackDrawable = ColorDrawable(color(R.color.color_4DFFFFFF))
        val secondaryProgressDrawable = ColorDrawable(color(R.color.white_40))
        // The bar drives this layer through its level. With scale width 1.0, a level of 5000 (50%)
        // draws half the width. Passing -1 for the height leaves it unscaled.
        val progressDrawable =
            ScaleDrawable(
                ColorDrawable(color),
                Gravity.LEFT,
                1.0f,
                -1f
            )
        val layerDrawable = LayerDrawable(arrayOf(progressBackDrawable, secondaryProgressDrawable, progressDrawable))
        // The ids must match the array order (0 background, 1 secondary, 2 progress) so that
        // ProgressBar can find each layer by id.
        layerDrawable.setId(0, android.R.id.background)
        layerDrawable.setId(1, android.R.id.secondaryProgress)
        layerDrawable.setId(2, android.R.id.progress)
        val bottomProgressBar = findViewById<ProgressBar>(ViewIds.bottom_progressbar)
        bottomProgressBar.progressDrawable = layerDrawable
    }

    override fun getLayoutId(): Int {
        return R.layout.widget_view_cover_video
    }


    /**
     * Duration is treated as seconds. For example, a 120 s video with a stored value of 25 gives
     * seekOnStart = 120 × 1000 × 0.25 = 30000 ms. With no entry for the id the method returns
     * without changing seekOnStart.
     */
    fun restoreSeekPosition() {
        val codeStatus = ProgressStore.StatusCodeMap.codes[attachmentVideo.videoId] ?: return
        // A stored 0, written on completion or for out-of-range progress, leaves seekOnStart
        // untouched.
        if (codeStatus > 0) {
            seekOnStart = (attachmentVideo.duration.toDouble() * 1000 * (codeStatus.toFloat() / 100)).toLong()
        }
    }

    /**
     * Changes the bound attachment in place. This url is what onClick and clickStartIcon pass to
     * VideoFullActivity.
     */
    fun setAttachmentUrl(url: String) {
        attachmentVideo.url = url
    }


    /**
     * Until playback reports progress, the time label shows the full length. For example, a
     * duration of 75 s is formatted from 75000 ms.
     */
    fun bindAttachmentVideo(attachmentVideo: AttachmentVideo) {
        this.attachmentVideo = attachmentVideo
        autoPlay = attachmentVideo.autoPlay

        findViewById<TextView>(ViewIds.currentTime).text =
            TimeFormatUtils.formatMinutesSecondsInt((attachmentVideo.duration.toDouble() * 1000).toInt())

        // A null pass counts as passing. A failing video gets no start button and a fixed image
        // from AppUrlConfig in place of its cover.
        if (attachmentVideo.pass ?: true) {
            startButton.setVisible(true)
            GlideLoader.load(findViewById<ImageView>(ViewIds.thumbImage))
                .url(attachmentVideo.coverUrl)
                .placeholder(R.drawable.video_default)
                .transform(CenterCrop(), RoundTransformation(2.0f))
                .thumbnail(0.3f)
                .noAnimate()
                .into(findViewById<ImageView>(ViewIds.thumbImage))

        } else {
            startButton.setVisible(false)
            GlideLoader.load(findViewById<ImageView>(ViewIds.thumbImage))
                .url(AppUrlConfig.badVideoImgLarge)
                .transform(CenterCrop(), RoundTransformation(2.0f))
                .thumbnail(0.3f)
                .noAnimate()
                .into(findViewById<ImageView>(ViewIds.thumbImage))
        }
    }


    /**
     * The outcome depends on the global mute flag. If muted and true, it requests focus, unmutes,
     * shows the sound icon and posts FloatWindowCloseArgs. If unmuted and true, it mutes, abandons
     * focus and shows the muted icon. With false, only the icon changes, plus the event when
     * unmuted.
     */
    private fun applyAudioFocus(getAudioFocus: Boolean) {
        val gsy = GSYVideoManager.instance()
        if (gsy.isNeedMute) {
            if (getAudioFocus) {
                if (mAudioManager != null) {
                    mAudioManager.requestAudioFocus(
                        onAudioFocusChangeListener,
                        AudioManager.STREAM_MUSIC,
                        AudioManager.AUDIOFOCUS_GAIN
                    )
                }
                GSYVideoManager.instance().isNeedMute = false
                findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                    context.getSvgDrawable(
                        R.drawable.svg_noise
                    )
                )
                // The event carries this view's toString() as its key, with false as its second
                // argument.
                EventBus.getDefault()
                    .post(FloatWindowCloseArgs(toString(), false))

            } else {
                findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                    context.getSvgDrawable(
                        R.drawable.svg_noise_x
                    )
                )
            }
        } else {
            if (getAudioFocus) {
                GSYVideoManager.instance().isNeedMute = true
                if (mAudioManager != null) {
                    mAudioManager.abandonAudioFocus(onAudioFocusChangeListener)
                }
                findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                    context.getSvgDrawable(
                        R.drawable.svg_noise_x
                    )
                )
            } else {
                findViewById<AppCompatImageView>(ViewIds.volumeBtn).setImageDrawable(
                    context.getSvgDrawable(
                        R.drawable.svg_noise
                    )
                )
                EventBus.getDefault()
                    .post(FloatWindowCloseArgs(toString(), false))
            }
        }
    }

    /**
     * The bottom progress bar is shown first in every state. Then start, loading and volume
     * visibility and the start icon are chosen per state: volume appears only while playing,
     * loading only while preparing or buffering, and the replay icon only after completion.
     */
    override fun updateStartImage() {
        setViewShowState(mBottomProgressBar, View.VISIBLE)
        if (mCurrentState == CURRENT_STATE_PLAYING) {
            startButton.setVisible(false)
            findViewById<ProgressBar>(ViewIds.loading).setVisible(false)
            findViewById<AppCompatImageView>(ViewIds.volumeBtn).setVisible(true)
        } else if (mCurrentState == CURRENT_STATE_ERROR) {
            findViewById<AppCompatImageView>(ViewIds.start).setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_video_play
                )
            )
            startButton.setVisible(true)
            findViewById<ProgressBar>(ViewIds.loading).setVisible(false)
            findViewById<AppCompatImageView>(ViewIds.volumeBtn).setVisible(false)

        } else if (mCurrentState == CURRENT_STATE_PREPAREING || mCurrentState == CURRENT_STATE_PLAYING_BUFFERING_START) {
            findViewById<AppCompatImageView>(ViewIds.start).setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_video_play
                )
            )
            findViewById<ProgressBar>(ViewIds.loading).setVisible(true)
            startButton.setVisible(false)
            findViewById<AppCompatImageView>(ViewIds.volumeBtn).setVisible(false)
        } else if (mCurrentState == CURRENT_STATE_AUTO_COMPLETE) {
            findViewById<AppCompatImageView>(ViewIds.start).setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_video_replay
                )
            )
            startButton.setVisible(true)
            findViewById<ProgressBar>(ViewIds.loading).setVisible(false)
            findViewById<AppCompatImageView>(ViewIds.volumeBtn).setVisible(false)
            // Completion clears the saved progress, so the next start plays from the beginning.
            ProgressStore.StatusCodeMap.codes[attachmentVideo.videoId] = 0
        } else {
            findViewById<AppCompatImageView>(ViewIds.start).setImageDrawable(
                context.getSvgDrawable(
                    R.drawable.svg_video_play
                )
            )
            startButton.setVisible(true)
            findViewById<ProgressBar>(ViewIds.loading).setVisible(false)
            findViewById<AppCompatImageView>(ViewIds.volumeBtn).setVisible(false)
        }

        // 获取播放的进度
        if (mCurrentState == CURRENT_STATE_NORMAL) {
            // The value is read as a percentage, since restoreSeekPosition divides it by 100. Only
            // 1..99 is kept: 0 or 100 stores 0, so a finished or unstarted video does not seek.
            val progress = findViewById<ProgressBar>(ViewIds.bottom_progressbar).progress
            if (progress in 1..99) {
                ProgressStore.StatusCodeMap.codes[attachmentVideo.videoId] =
                    findViewById<ProgressBar>(ViewIds.bottom_progressbar).progress
                logDebug(
                    "VideoPlayManager",
                    "pause: ${attachmentVideo.videoId} ---- ${findViewById<ProgressBar>(ViewIds.bottom_progressbar).progress}"
                )
            } else {
                ProgressStore.StatusCodeMap.codes[attachmentVideo.videoId] = 0
            }
        }

    }



    /**
     * Posting runs these hides after the base method's visibility changes, so the start button and
     * spinner stay hidden while playing.
     */
    override fun changeUiToPlayingShow() {
        super.changeUiToPlayingShow()
        startButton.post {
            startButton.setVisible(false)
            findViewById<ProgressBar>(ViewIds.loading).setVisible(false)
        }
    }

    /**
     * The bottom progress bar is hidden while preparing. The ENDownloadView animation starts only
     * when its state is 0, so repeated calls do not restart a running animation.
     */
    override fun changeUiToPreparingShow() {
        Debuger.printfLog("changeUiToPreparingShow")
        setViewShowState(mTopContainer, View.VISIBLE)
        setViewShowState(mBottomContainer, View.VISIBLE)
        setViewShowState(mStartButton, View.INVISIBLE)
        setViewShowState(mLoadingProgressBar, View.VISIBLE)
        setViewShowState(mBottomProgressBar, View.INVISIBLE)
        setViewShowState(mLockScreen, View.GONE)
        if (mLoadingProgressBar is ENDownloadView) {
            if ((mLoadingProgressBar as ENDownloadView).currentState == 0) {
                (mLoadingProgressBar as ENDownloadView).start()
            }
        }
    }

    /**
     * The empty body makes calls here leave widget visibility unchanged.
     */
    override fun changeUiToClear() {
    }


    /**
     * After the base pause, the cover layout is shown again and progress is saved using the same
     * 1..99 rule as updateStartImage.
     */
    override fun onVideoPause() {
        super.onVideoPause()
        findViewById<RelativeLayout>(ViewIds.thumb).setVisible(true)

        val progress = findViewById<ProgressBar>(ViewIds.bottom_progressbar).progress
        if (progress in 1..99) {
            ProgressStore.StatusCodeMap.codes[attachmentVideo.videoId] =
                findViewById<ProgressBar>(ViewIds.bottom_progressbar).progress
            logDebug(
                "VideoPlayManager",
                "pause: ${attachmentVideo.videoId} ---- ${findViewById<ProgressBar>(ViewIds.bottom_progressbar).progress}"
            )
        } else {
            ProgressStore.StatusCodeMap.codes[attachmentVideo.videoId] = 0
        }

    }


    /**
     * The empty body leaves every widget as it is when this is called.
     */
    override fun hideAllWidget() {

    }

    /**
     * With autoPlay on, the label counts down the remaining time. For example, total 90000 and
     * current 30000 shows 60000. Otherwise the base method is skipped, so the bar does not move
     * and the label keeps the full duration.
     */
    override fun setProgressAndTime(progress: Int, secProgress: Int, currentTime: Int, totalTime: Int, forceChange: Boolean) {
        if (this.autoPlay) {
            super.setProgressAndTime(progress, secProgress, currentTime, totalTime, forceChange)
            findViewById<TextView>(ViewIds.currentTime).text =
                TimeFormatUtils.formatDurationInt(totalTime - currentTime)
        } else {
            findViewById<TextView>(ViewIds.currentTime).text =
                TimeFormatUtils.formatMinutesSecondsInt((attachmentVideo.duration.toDouble() * 1000).toInt())
        }
    }

    /**
     * After the base click handling, a tap on the surface or cover requests focus and opens full
     * screen. The context must be an Activity, or the cast throws.
     */
    override fun onClick(v: View?) {
        super.onClick(v)

        if (v?.id == R.id.surface_container || v?.id == R.id.thumb) {
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(
                    onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            VideoFullActivity.launcher.launch(
                (context as Activity),
                identifier,
                attachmentVideo.url,
                VideoFullActivity.launcher.getSourceKey(),
                attachmentVideo
            )
        }
    }

    /**
     * The prepare sequence forces mute first. It tells any current manager listener that it has
     * completed, then registers this player, so only one view holds the shared manager. It also
     * keeps the screen on, and a null header map is replaced with an empty one.
     */
    override fun startPrepare() {
        GSYVideoManager.instance().isNeedMute = true
        if (getGSYVideoManager().listener() != null) {
            getGSYVideoManager().listener().onCompletion()
        }
        if (mVideoAllCallBack != null) {
            Debuger.printfLog("onStartPrepared")
            mVideoAllCallBack.onStartPrepared(this.mOriginUrl, this.mTitle, this)
        }
        getGSYVideoManager().setListener(this)
        getGSYVideoManager().setPlayTag(mPlayTag)
        getGSYVideoManager().setPlayPosition(mPlayPosition)
        (activityContext as Activity).window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // -1 clears any remembered buffering state left from the previous playback.
        mBackUpPlayingBufferState = -1
        getGSYVideoManager().prepare(mUrl, mMapHeadData ?: HashMap(), mLooping, mSpeed, mCache, mCachePath)
        setStateAndUi(CURRENT_STATE_PREPAREING)
    }

    /**
     * The seek position is restored before either branch, so inline play resumes at the stored
     * percentage. When autoPlay is false, a tap never plays inline but opens VideoFullActivity
     * with focus requested.
     */
    override fun clickStartIcon() {
        restoreSeekPosition()
        if (this.autoPlay) {
            super.clickStartIcon()
        } else {
            if (mAudioManager != null) {
                mAudioManager.requestAudioFocus(
                    onAudioFocusChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN
                )
            }
            VideoFullActivity.launcher.launch(
                (context as Activity),
                identifier,
                attachmentVideo.url,
                VideoFullActivity.launcher.getSourceKey(),
                attachmentVideo
            )
        }
    }

}
