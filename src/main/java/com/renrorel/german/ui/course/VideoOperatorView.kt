/*
 * Overlays playback controls on a video player: player events arrive through PlayerCallback, and
 * user actions go out to a PlaybackControl listener. Player events update the seek bar, the time
 * labels, the loading indicator and the play icon. Taps on the view, the play button, the back
 * button and the fullscreen button call the listener or change the host activity's orientation and
 * window flags. hasStarted is set when the first frame renders and cleared on completion or reset;
 * while it is false, taps on the view do nothing. The back and fullscreen buttons cast the context
 * to AppBaseActivity, and setSeekTo must be called before startVideo to set the start offset.
 */
package com.renrorel.german.ui.course

import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar

import com.renrorel.german.R
import com.renrorel.german.extension.replaceStatusBarPaddingHeight as applyStatusBarPadding
import com.renrorel.german.extension.createGradientDrawable
import com.renrorel.german.extension.TimeFormatUtils.formatDurationMillis
import com.renrorel.german.extension.color
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.widget.glide.GlideLoader
import com.renrorel.german.widget.video.PlayerCallback
import com.renrorel.utils.CommonUtils
import com.renrorel.utils.launch as launchInLifecycle

import kotlinx.android.synthetic.main.layout_video_operator_view.view.*
import kotlinx.coroutines.delay

class VideoOperatorView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr), PlayerCallback {

    private var listener: PlaybackControl? = null

    //第一次开始
    var hasStarted = false

    //开始播放
    var isStart = false

    /**
     * Flipped only by switchFullScreen; back taps and the share icon's visibility read it.
     */
    var isFullScreen = false

    /**
     * Holds a wall-clock timestamp, not a playback position: the moment the controls were last
     * shown by a tap, used by the auto-hide check.
     */
    private var currentPosition = 0L

    /**
     * Start offset in milliseconds, passed to the listener by startVideo.
     */
    private var seekTo = 0L

    /**
     * Last playback percentage (0–100), computed in onPositionChanged.
     */
    var mProgress: Int = 0

    /**
     * Tracks whether the full controls (top bar, bottom bar, play button) or only the thin bottom
     * progress bar are showing.
     */
    private var controlsVisible = true

    init {
        // 这里是给组合控件设置的布局
        inflate(context, R.layout.layout_video_operator_view, this)
        // Must run after inflate, because the synthetic view references resolve against the
        // inflated layout.
        bindListeners()
        start.duration = 300

        val drawable: Drawable =
            context.createGradientDrawable(0f,
                intArrayOf(
                    color(R.color.color_000000_58),
                    color(R.color.color_000000_01)
                ),
                GradientDrawable.Orientation.TOP_BOTTOM
            )

        layout_top.background = drawable
        (context as? AppBaseActivity)?.let {
            // Pads the top bar by the status bar height, only when the host is an AppBaseActivity.
            it.applyStatusBarPadding(layout_top)
        }
    }

    fun setOnVideoOperatorListener(l: PlaybackControl) {
        this.listener = l
    }

    private fun bindListeners() {
        setOnClickListener(AutoHideClickListener())

        fullscreen.setOnClickListener {
            switchFullScreen(fullscreen)
            // Reads isFullScreen after switchFullScreen has toggled it, so the share icon is
            // hidden in fullscreen and shown otherwise.
            shareIcon.setVisible(!isFullScreen)
        }

        start.setOnClickListener {
            CommonUtils.logIgnored("start.setOnClick :${isStart}")
            if (!isStart) {
                listener?.startFrom()
            } else {
                listener?.pause()
            }

            // Toggled after the call, so the branch above sees the state from before the tap.
            isStart = !isStart
            updatePlayIcon()
        }

        back.setOnClickListener {
            // In fullscreen, back first leaves fullscreen by reusing the fullscreen button's
            // handler rather than closing the activity.
            if (isFullScreen) {
                fullscreen.performClick()
            } else {
                (context as AppBaseActivity).onBackPressed()
            }
        }

        progress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {

            // Limits seeking to drags: progress changes set by onPositionChanged arrive while this
            // is false and are not sent back to the listener.
            private var isTracking = false

            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (isTracking) {
                    // Maps a percentage back to milliseconds, e.g. progress 25 with mDuration
                    // 120000 gives pauseAt(30000).
                    listener?.pauseAt((progress / 100.0f * mDuration).toLong())
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
                isTracking = true
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                isTracking = false
            }
        })
    }

    private fun applyControlsVisibility(visible: Boolean) {
        controlsVisible = visible
        layout_bottom.setVisible(visible)
        layout_top.setVisible(visible)
        start.setVisible(visible)
        // The thin bottom progress bar is the inverse of the full controls, so exactly one of them
        // shows.
        bottom_progressbar.setVisible(!visible)
    }

    private inner class AutoHideClickListener : View.OnClickListener {
        override fun onClick(v: View?) {
            // Taps are ignored until the first frame has rendered.
            if (!hasStarted) {
                return
            }
            if (!controlsVisible) {
                applyControlsVisibility(true)
                currentPosition = System.currentTimeMillis()
                // 2 秒内没有再次点击则隐藏控制栏
                launchInLifecycle {
                    delay(2000)
                    // A later show tap resets the timestamp, so an earlier timer won't hide too
                    // soon: shown at 0 ms, hidden at 500, shown again at 1000 → the first timer
                    // fires at 2000, sees 1000 ms elapsed and does nothing; the second timer hides
                    // the controls at 3000.
                    if (System.currentTimeMillis() - currentPosition >= 2000) {
                        applyControlsVisibility(false)
                    }
                }
            } else {
                // A tap while the controls are visible hides them at once; no timer is involved.
                applyControlsVisibility(false)
            }
        }
    }

    private fun updatePlayIcon() {
        CommonUtils.logIgnored("changeStart:${isStart}")
        if (isStart) {
            start.play()
        } else {
            start.pause()
        }
    }

    private fun switchFullScreen(view: ImageView) {
        val activity = context as AppBaseActivity
        var requestedOrientation = 0
        if (isFullScreen) {
            isFullScreen = false
            view.setImageDrawable(
                context.getSvgDrawable(R.drawable.svg_live_full_screen
                )
            )
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            // Attributes are read, changed and assigned back, because changing the copy alone does
            // not update the window.
            val attrs = activity.window.attributes
            // FLAG_FULLSCREEN is cleared when leaving landscape and set when entering it.
            attrs.flags = attrs.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            activity.window.attributes = attrs
            activity.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        } else {
            isFullScreen = true
            view.setImageDrawable(
                activity.getSvgDrawable(R.drawable.svg_live_half_screen
                )
            )
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            val attrs = activity.window.attributes
            attrs.flags = attrs.flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            activity.window.attributes = attrs
            activity.window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        }
        // Set last, after the icon and flags, for both directions.
        activity.requestedOrientation = requestedOrientation
    }

    fun setCoverUrl(coverUrl: String) {
        thumb.setVisible(true)
        GlideLoader.load(thumb).load(coverUrl).into(thumb)
    }

    fun setSeekTo(s: Long) {
        seekTo = s
    }

    fun setTitle(str: String) {
        title.text = str
    }

    private var onProgressChange: (Long) -> Unit = { t: Long -> }
    /**
     * Starts at 1 rather than 0 so the division in onPositionChanged has a non-zero divisor before
     * onPrepared sets the real duration.
     */
    var mDuration: Long = 1
    private var onComplete: () -> Unit = {}
    private var onStart: () -> Unit = {}
    private var onPause: () -> Unit = {}

    fun setOnProgressChange(l: (Long) -> Unit) {
        onProgressChange = l
    }

    fun setOnCompleteListener(l: () -> Unit) {
        onComplete = l
    }

    fun setOnStartListener(l: () -> Unit) {
        onStart = l
    }

    fun setOnPauseListener(l: () -> Unit) {
        onPause = l
    }

    override fun onLoadingChanged(isLoading: Boolean) {
        CommonUtils.logIgnored("loading:${isLoading}")

        loading.setVisible(isLoading)
        if (isLoading) {
            loading.start()
        } else {
            loading.reset()
        }
        // Loading hides the play button; onRenderingStart shows it again.
        if (isLoading) {
            start.setVisible(false)
        }
    }

    override fun onPositionChanged(position: Long) {
        // Position as a whole percentage of the duration, e.g. 30000 of 120000 ms → 25; both bars
        // share it.
        mProgress = (position / mDuration.toFloat() * 100).toInt()
        this.progress.progress = mProgress
        bottom_progressbar.progress = mProgress

        current.text = formatDurationMillis(position)
        onProgressChange(position)
    }

    override fun onCompletion() {
        // The play button shows paused, so its next tap replays instead of pausing.
        isStart = false
        updatePlayIcon()
        onComplete()
        applyControlsVisibility(true)
        // Cleared last so taps on the view are ignored until a new first frame renders.
        hasStarted = false
    }

    override fun onPrepared(duration: Long) {
        CommonUtils.logIgnored("onPrepare duration:$duration")
        // Stored for both progress mapping directions: position-to-percent here and
        // percent-to-position in the seek listener.
        this.mDuration = duration
        this.total.text = formatDurationMillis(duration)
        this.current.text = formatDurationMillis(0L)
        this.progress.progress = 0
    }

    override fun onRenderingStart() {
        CommonUtils.logIgnored("firstFrame")
        // Enables tap handling; also hides the cover image and spinner and shows the play button.
        hasStarted = true
        this.thumb.setVisible(false)
        this.loading.setVisible(false)
        this.start.setVisible(true)
    }

    fun showTips(text: String) {
        mask.setVisible(true)
        // Shrinks the play button to size 0 while a tip shows; hideTips restores it to 60 dp.
        CommonUtils.setViewSize(start, 0)
        tipText.setVisible(true)
        tipText.text = text
    }

    fun hideTips() {
        mask.setVisible(false)
        tipText.setVisible(false)
        CommonUtils.setViewSize(start, CommonUtils.dipToPxApp(60f))
    }

    fun startVideo() {
        // Starts at the stored seekTo offset, then shows the loading spinner until
        // onRenderingStart or onLoadingChanged(false) hides it.
        this.listener?.startFrom(this.seekTo)
        this.isStart = true
        this.start.play()
        start.setVisible(false)
        loading.setVisible(true)
        loading.start()
        onStart()
    }

    fun pauseVideo() {
        this.listener?.pause()
        this.isStart = false
        this.start.pause()
        onPause()
    }

    fun resumeVideo() {
        this.listener?.stop()
    }

    fun resetView() {
        this.listener?.start()
        this.progress.progress = 0
        this.bottom_progressbar.progress = 0
        this.total.text = formatDurationMillis(0L)
        this.current.text = formatDurationMillis(0L)
        start.pause()
        isStart = false
        hasStarted = false
        // Returns to the initial control state: full controls shown, zeroed bars and labels,
        // paused icon.
        applyControlsVisibility(true)
    }

}
