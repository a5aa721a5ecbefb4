/*
 * Plays one video full screen and adapts its chrome and playback to the caller's "come from"
 * source. The companion's start packs the identifier, URL, source and optional attachment into an
 * intent, which the lazy fields read back once in onCreate. Feed launches close the floating
 * window, pause audio and autoplay the bound attachment. Gallery and record launches show a
 * confirm bar that returns RESULT_OK, and any other source hides the bar and only loads the first
 * frame. The shared fullScreen flag drives the rotate toggle, while pause, back and destroy are
 * passed on to GSYVideoManager.
 */
package com.renrorel.german.ui.media.video

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Bundle
import android.text.format.Formatter
import android.view.View
import android.view.WindowManager
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatTextView

import com.google.android.material.appbar.AppBarLayout
import com.renrorel.german.R
import com.renrorel.german.SingleCoterieCache
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.model.AttachmentVideo
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.common.photopicker.PhotoPickerKeys
import com.renrorel.german.ui.home.coterie.label.LabelMarker
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.AutoPlayConfig
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.widget.video.FullCoverVideo
import com.shuyu.gsyvideoplayer.GSYVideoManager

import org.greenrobot.eventbus.EventBus

class VideoFullActivity : AppBaseActivity() {

    /**
     * A missing extra becomes an empty string, so later comparisons and isNotEmpty checks never
     * see null.
     */
    private val identifier: String by lazy { intent?.getStringExtra(KeyConstants.keys.identifierKey()) ?: "" }
    private val videoUrl: String by lazy { intent?.getStringExtra(KeyConstants.keys.videoUrlKey()) ?: "" }
    /**
     * An empty or unknown source selects the else branches in initSource and isStatusBarColored
     * and the non-feed path in onCreate.
     */
    private val comeFrom: String by lazy { intent?.getStringExtra(COME_FROM_KEY) ?: "" }
    private val attachmentVideo: AttachmentVideo? by lazy { intent.getSerializableExtra(VIDEO_ATT_KEY) as AttachmentVideo? }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video_full)
        val statusBar = findViewById<View>(R.id.statusBar)
        this.applyStatusBarHeight(statusBar)
        initSource()
        // A null coterie or space passes a null colour to setProgressColor.
        val coterie = SingleCoterieCache.instance.getCoterie(identifier)
        findViewById<FullCoverVideo>(R.id.video_player).setProgressColor(coterie?.space?.theme_color)
        // Before feed playback starts, the floating player is told to close, tagged with this
        // activity's toString, and shared audio is paused so the two cannot play at once.
        if (comeFrom == FEED_SOURCE) {
            EventBus.getDefault().post(FloatWindowCloseArgs(this.toString()))
            AudioPlaybackManager.pause()
            FloatWindowManager.getInstance().hideFloatWindow()
        }
        // With a feed source but no attachment extra, nothing is bound, so no fullscreen listener
        // is set and playback never starts.
        attachmentVideo?.let {
            if (comeFrom == FEED_SOURCE) {
                if (AutoPlayConfig.isMobileNetwork()) {
                    // A size of 0 means it is unknown, so no data-usage toast is shown. Otherwise
                    // formatFileSize turns, for example, 5242880 bytes into a readable size such
                    // as "5.24 MB" (the exact text depends on locale and API level), and that text
                    // fills the expend_flow template.
                    if (it.filesize != 0L) {
                        var toastStr = string(this@VideoFullActivity, R.string.expend_flow)
                        toastStr = String.format(toastStr, Formatter.formatFileSize(this@VideoFullActivity, it.filesize))
                        ToastUtils.showToast(this@VideoFullActivity, toastStr)
                    }
                }
                // An explicit URL in the intent overrides the attachment's own url before binding,
                // and it changes the attachment object itself.
                if (videoUrl.isNotEmpty()) {
                    it.url = videoUrl
                }
                findViewById<FullCoverVideo>(R.id.video_player).bindAttachment(it)
                findViewById<FullCoverVideo>(R.id.video_player).setFullscreenClickListener {
                    fullWindowAction(it)
                }
                // Saved progress is restored before startPlayLogic, so playback resumes from the
                // saved point rather than from the start.
                findViewById<FullCoverVideo>(R.id.video_player).restoreSavedProgress()
                findViewById<FullCoverVideo>(R.id.video_player).startPlayLogic()
            }
        }
        // Non-feed sources show only a preview frame of videoUrl and never call startPlayLogic
        // here.
        if (comeFrom != FEED_SOURCE) {
            findViewById<FullCoverVideo>(R.id.video_player).setFullscreenClickListener {
                fullWindowAction(it)
            }
            findViewById<FullCoverVideo>(R.id.video_player).loadFirstFrame(videoUrl)
        }
    }

    /**
     * Tracks whether the fullscreen layout is active. It starts false each time the activity is
     * created, and fullWindowAction flips it on every tap.
     */
    private var fullScreen = false
    /**
     * Toggles between the two layouts. Starting from false, one tap sets FLAG_FULLSCREEN and
     * LAYOUT_NO_LIMITS, swaps in the zoom-in icon and requests landscape. A second tap clears both
     * flags, restores the zoom-out icon and requests portrait.
     */
    private fun fullWindowAction(view: ImageView) {
        var reqOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        if (fullScreen) {
            fullScreen = false
            view.setImageDrawable(getSvgDrawable(this@VideoFullActivity, R.drawable.svg_play_zoom_out))
            // The attributes are assigned back to the window because editing the copy returned by
            // window.attributes has no effect until it is set again.
            window.attributes = window.attributes.apply {
                flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
            }
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            reqOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            fullScreen = true
            window.attributes = window.attributes.apply {
                flags = flags or WindowManager.LayoutParams.FLAG_FULLSCREEN
            }
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
            view.setImageDrawable(getSvgDrawable(this@VideoFullActivity, R.drawable.svg_play_zoom_in))
            reqOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        }
        // Both branches overwrite the initial portrait value, so the orientation always follows
        // the new flag.
        requestedOrientation = reqOrientation
    }

    override fun onPause() {
        super.onPause()
        GSYVideoManager.onPause()
    }

    override fun onBackPressed() {
        // If the player is in its own window-fullscreen mode, back leaves that mode first and the
        // activity stays open.
        if (GSYVideoManager.backFromWindowFull(this)) {
            return
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs on every destroy, including rotation, so all GSY players are released and not left
        // playing.
        GSYVideoManager.releaseAllVideos()
    }

    override fun isStatusBarColored(): Boolean {
        // Reads the extra directly instead of the lazy comeFrom, but both give the same value.
        // Gallery and feed are false, while record and unknown sources are true.
        return when (intent?.getStringExtra(COME_FROM_KEY)) {
            GALLERY_SOURCE -> {
                false
            }
            FEED_SOURCE -> {
                false
            }
            RECORD_SOURCE -> {
                true
            }
            else -> {
                true
            }
        }
    }

    private fun initSource() {
        // Only gallery and record show the title bar. Both use the same dark colours and preview
        // title, and they differ only in the cancel label and what confirm does.
        when (comeFrom) {
            GALLERY_SOURCE -> {
                findViewById<View>(R.id.statusBar).setBackgroundColor(color(this, R.color.color_222222))
                findViewById<AppBarLayout>(R.id.appbar).setBackgroundColor(color(this, R.color.color_222222))
                findViewById<AppCompatTextView>(R.id.midTitle).apply {
                    text = string(this@VideoFullActivity, R.string.video_preview)
                }
                findViewById<AppCompatTextView>(R.id.midTitle).setTextColor(color(this, R.color.white_card_bg))
                findViewById<AppCompatTextView>(R.id.sure).apply {
                    text = string(this@VideoFullActivity, R.string.sure)
                }
                findViewById<AppCompatTextView>(R.id.sure).setTextColor(color(this, R.color.white_card_bg))
                findViewById<AppCompatTextView>(R.id.sure).setOnClickListener {
                    // Confirm returns RESULT_OK to the startActivityForResult caller. Cancel just
                    // finishes, so the caller receives RESULT_CANCELED.
                    setResult(Activity.RESULT_OK)
                    finish()
                }
                findViewById<AppCompatTextView>(R.id.cancel).apply {
                    text = string(this@VideoFullActivity, R.string.cancel)
                }
                findViewById<AppCompatTextView>(R.id.cancel).setTextColor(color(this, R.color.white_card_bg))
                findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener {
                    finish()
                }
            }
            RECORD_SOURCE -> {
                applyStatusBarStyle()
                // The status bar view is forced visible here, while the gallery branch leaves its
                // visibility as the layout sets it.
                findViewById<View>(R.id.statusBar).visibility = View.VISIBLE
                findViewById<View>(R.id.statusBar).setBackgroundColor(color(this, R.color.color_222222))
                findViewById<AppBarLayout>(R.id.appbar).setBackgroundColor(color(this, R.color.color_222222))
                findViewById<AppCompatTextView>(R.id.midTitle).apply {
                    text = string(this@VideoFullActivity, R.string.video_preview)
                }
                findViewById<AppCompatTextView>(R.id.midTitle).setTextColor(color(this, R.color.white_card_bg))
                findViewById<AppCompatTextView>(R.id.sure).apply {
                    text = string(this@VideoFullActivity, R.string.sure)
                }
                findViewById<AppCompatTextView>(R.id.sure).setTextColor(color(this, R.color.white_card_bg))
                findViewById<AppCompatTextView>(R.id.sure).setOnClickListener {
                    setResult(Activity.RESULT_OK)
                    // let the media scanner pick up the recorded file
                    sendBroadcast(
                        Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE).setData(
                            Uri.parse("file://$videoUrl")
                        )
                    )
                    finish()
                }
                findViewById<AppCompatTextView>(R.id.cancel).apply {
                    text = string(this@VideoFullActivity, R.string.video_record_again)
                }
                findViewById<AppCompatTextView>(R.id.cancel).setTextColor(color(this, R.color.white_card_bg))
                findViewById<AppCompatTextView>(R.id.cancel).setOnClickListener {
                    finish()
                }
            }
            else -> {
                // The bar and status spacer are removed entirely, so the video takes the whole
                // layout.
                findViewById<View>(R.id.statusBar).visibility = View.GONE
                findViewById<AppBarLayout>(R.id.appbar).visibility = View.GONE
            }
        }
    }

    /**
     * LabelMarker is posted after super.finish and only for feed launches, so every exit path from
     * a feed video, including confirm, back and cancel, notifies subscribers once per finish call.
     */
    override fun finish() {
        super.finish()
        when (comeFrom) {
            FEED_SOURCE -> {
                EventBus.getDefault().post(LabelMarker())
            }
        }
    }

    companion object {
        /**
         * Returns the companion object itself, so callers can write launcher.start(...).
         */
        val launcher: Companion get() = this
        val RECORD_SOURCE = "record"

        val GALLERY_SOURCE = "gallery"

        val FEED_SOURCE = "feed"

        val VIDEO_ATT_KEY = "video_att"

        val COME_FROM_KEY = "come_from"

        /*
         * The callers' names for the start function and its sources: videos opened from a list, a link or
         * a parsed page play as the feed does.
         */
        fun launch(act: Activity, identifier: String, videoUrl: String, comeFrom: String = "", video: AttachmentVideo? = null) =
            start(act, identifier, videoUrl, comeFrom, video)
        /**
         * These functions and values all yield the feed or record source strings and add no
         * behaviour of their own.
         */
        fun comeFrom() = FEED_SOURCE
        fun getSourceKey() = FEED_SOURCE
        fun playMode() = FEED_SOURCE
        fun parsedVideoType() = FEED_SOURCE
        val videoType = FEED_SOURCE
        val sourceParsed = FEED_SOURCE
        val typeParsed = FEED_SOURCE
        val sourceType = FEED_SOURCE
        val htmlVideoType = FEED_SOURCE
        fun recordSource() = RECORD_SOURCE

        fun start(
            act: Activity,
            identifier: String,
            videoUrl: String,
            comeFrom: String = "",
            video: AttachmentVideo? = null
        ) {
            // The result comes back under the photo picker's video request code, which is what
            // makes the RESULT_OK from confirm reachable by the caller.
            act.startActivityForResult(
                Intent(act, VideoFullActivity::class.java).apply {
                    putExtra(KeyConstants.keys.identifierKey(), identifier)
                    putExtra(KeyConstants.keys.videoUrlKey(), videoUrl)
                    putExtra(COME_FROM_KEY, comeFrom)
                    // The attachment extra is added only when given. Without it the feed path in
                    // onCreate binds nothing.
                    video?.let {
                        putExtra(VIDEO_ATT_KEY, it)
                    }
                },
                PhotoPickerKeys.keys.videoRequestCode()
            )
            // Must follow startActivityForResult so the bottom-to-top enter animation applies to
            // this launch.
            act.overridePendingTransition(R.anim.activity_anim_bottom_to_top, R.anim.activity_anim_not_change)
        }
    }
}
