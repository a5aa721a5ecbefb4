/*
 * Records a video clip from a camera preview on a SurfaceView, with a one-second on-screen timer,
 * and hands the finished clip to VideoFullActivity. A tap on the bar calls startRecording or
 * stopRecording. recordRunnable ticks on the main-thread handler until the bar is tapped again or
 * the 60-second limit is passed. Clips whose timer counted past 3 are written into the picker
 * helper's selected-video list as its only entry, and the preview screen is opened; shorter clips
 * are discarded. If the activity is paused mid-recording, the clip is kept and the preview is
 * opened on the next onResume instead. Leaving through back or finish releases the recorder and
 * cancels the timer.
 */
package com.renrorel.german.ui.media.video

import android.annotation.SuppressLint
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.view.SurfaceView
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import com.renrorel.german.R
import com.renrorel.german.extension.replaceStatusBarHeight as applyStatusBarHeight
import com.renrorel.german.extension.dp2px
import com.renrorel.german.extension.string
import com.renrorel.german.extension.svgDrawable as getSvgDrawable
import com.renrorel.german.extension.isNormalWindow as isPortrait
import com.renrorel.german.utils.screenWidth
import com.renrorel.german.common.permission.FloatWindowManager
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.common.photopicker.PhotoPickerRequestCodes
import com.renrorel.german.ui.common.photopicker.data.VideoBean
import com.renrorel.german.ui.common.photopicker.helper.PhotoPickerHelper
import com.renrorel.german.ui.media.VideoRecorder
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.utils.KeyConstants
import com.renrorel.german.utils.showToast
import com.renrorel.german.widget.dialog.AskDialog
import java.text.SimpleDateFormat
import java.util.TimeZone
import java.util.UUID

class RecordVideoActivity : AppCompatActivity() {
    /**
     * Created in onCreate after the click listeners are registered; this is safe only because
     * those listeners cannot fire before onCreate returns.
     */
    lateinit var mediaUtils: VideoRecorder
    lateinit var gradientDrawable: GradientDrawable
    /**
     * Holds the next second to display, not the seconds already shown, because recordRunnable
     * increments it after each label update.
     */
    private var recordTime = 0
    private var isRecording = false
    private var isFlashOn = false
    /**
     * Set by onPause when a long-enough clip was cut short, and consumed by onResume, which opens
     * the preview once and clears it.
     */
    private var pendingGoPreview = false
    /**
     * The list from the picker helper is cleared and refilled with just the recorded clip on each
     * accepted recording, so earlier selections are dropped.
     */
    private val videoList: MutableList<VideoBean> = PhotoPickerHelper.instance.selectedVideos()
    private val MAX_TIME = 60
    /**
     * Falls back to an empty string when there is no intent or no extra; it is read only when the
     * preview is launched.
     */
    private val identifier: String by lazy {
        intent?.getStringExtra(KeyConstants.identifierKey) ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_video)
        val statusBar = findViewById<View>(R.id.statusBar)
        this.applyStatusBarHeight(statusBar)

        AudioPlaybackManager.pause()
        FloatWindowManager.getInstance().hide()

        //设定SurfaceView的宽度
        val surfaceView = findViewById<SurfaceView>(R.id.surface_view)
        // The preview takes the full screen width, and its height is derived as 16:9 portrait,
        // e.g. a 1080 px width gives 1920 px.
        surfaceView.layoutParams.width = screenWidth(this)
        //设定SurfaceView的高度 16:9
        findViewById<SurfaceView>(R.id.surface_view).layoutParams.height = screenWidth(this) * 16 / 9
        // A failure to set the overlay order or the translucent format is only logged, so the
        // screen still opens.
        try {
            findViewById<SurfaceView>(R.id.surface_view).setZOrderMediaOverlay(true)
            findViewById<SurfaceView>(R.id.surface_view).holder.setFormat(PixelFormat.TRANSLUCENT)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        if (this.isPortrait()) {
            //竖屏，底部高度90dp
            findViewById<View>(R.id.bottom).layoutParams.height = dp2px(this, 90f)
        }
        findViewById<AppCompatImageView>(R.id.bar).setOnClickListener {
            if (isRecording) {
                stopRecording()
                // With the one-ahead counter, a label of 00:03 leaves recordTime at 4, so the clip
                // is kept with 3000 ms; a label of 00:02 leaves 3, so the clip is rejected.
                if (recordTime > 3) {
                    //大于3秒，跳转VideoFullActivity
                    var video = mediaUtils.targetVideoBean
                    // recordTime is one ahead of the last displayed second because the runnable
                    // increments after showing it; subtracting 1 gives the shown length, e.g. a
                    // label of 00:05 leaves recordTime at 6 and duration 5 s (5000 ms).
                    video = video.copy(duration = (recordTime - 1) * 1000L)
                    videoList.clear()
                    videoList.add(video)
                    // The recorded file path goes along with the identifier from the launching
                    // intent and the record-source marker.
                    VideoFullActivity.launcher.start(
                        this@RecordVideoActivity,
                        identifier, mediaUtils.targetFilePath,
                        VideoFullActivity.launcher.recordSource()
                    )
                } else {
                    // For a rejected clip, the label is reset to 00:00 and the file is discarded,
                    // so the next tap starts a fresh recording.
                    findViewById<TextView>(R.id.time).text = recordTimeStr(recordTime = 0)
                    this.showToast(
                        string(this, R.string.record_video_min_3)
                    )
                    mediaUtils.discardTarget()
                }
                // Reset in both branches so the next recording's timer starts from 00:00.
                recordTime = 0
            } else {
                startRecording()
            }
        }

        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            finish()
        }

        mediaUtils = VideoRecorder(this)
        mediaUtils.setCameraFacing(1)
        mediaUtils.setOutputDir(FileStore.CacheDirs.videoDir())
        mediaUtils.setFileName(UUID.randomUUID().toString() + ".mp4")
        mediaUtils.setPreviewView(findViewById<SurfaceView>(R.id.surface_view))
        // Keeps the bar's background drawable so expandBar and shrinkBar can animate its corner
        // radius; this cast requires the bar's drawable to be a GradientDrawable.
        gradientDrawable = findViewById<AppCompatImageView>(R.id.bar).drawable as GradientDrawable

        //切换摄像头
        findViewById<AppCompatImageView>(R.id.switch_camera).setOnClickListener {
            // The camera is checked before switchCamera runs, so the icons set here describe the
            // camera being switched to. Only the branch taken when isFrontCamera is true
            // re-enables the flash button; the other branch disables it.
            if (mediaUtils.isFrontCamera) {
                findViewById<AppCompatImageView>(R.id.switch_camera).setImageDrawable(
                    this.getSvgDrawable(
                        R.drawable.svg_switch_camera
                    )
                )
                findViewById<AppCompatImageView>(R.id.switch_flash).setImageDrawable(
                    this.getSvgDrawable(
                        R.drawable.svg_camera_flash_on
                    )
                )
                findViewById<AppCompatImageView>(R.id.switch_flash).isEnabled = true
            } else {
                findViewById<AppCompatImageView>(R.id.switch_camera).setImageDrawable(
                    this.getSvgDrawable(
                        R.drawable.svg_self_camera
                    )
                )
                findViewById<AppCompatImageView>(R.id.switch_flash).setImageDrawable(
                    this.getSvgDrawable(
                        R.drawable.svg_flash_not_enable
                    )
                )
                findViewById<AppCompatImageView>(R.id.switch_flash).isEnabled = false
            }
            mediaUtils.switchCamera()
        }
        //切换闪光灯
        findViewById<AppCompatImageView>(R.id.switch_flash).setOnClickListener {
            // Toggles the hardware flash first and then the icon; the icon's state lives only in
            // isFlashOn.
            mediaUtils.toggleFlash()
            toggleFlashImageView()
        }

        //初始化时间显示为00:00
        findViewById<TextView>(R.id.time).text = recordTimeStr(0)

        //初始化界面
        expandBar()
        // Starts the endless blink once; the dot stays invisible until startRecording shows it.
        recordDot()
    }

    /**
     * 停止计时
     */
    private fun stopRecording() {
        findViewById<AppCompatImageView>(R.id.dot).visibility = View.GONE
        mediaUtils.stopCapture()
        // Removing the pending tick stops the timer at its current value, so callers can still
        // read recordTime afterwards.
        handler.removeCallbacks(recordRunnable)

        expandBar()
        showViewStatus()
        isRecording = false
    }

    /**
     * 小红点一直闪烁
     */
    private fun recordDot() {
        // 创建ObjectAnimator对象，指定动画目标为属性为alpha
        val objectAnimator =
            ObjectAnimator.ofFloat(
                findViewById<AppCompatImageView>(R.id.dot),
                "alpha",
                0F,
                1F
            )
        // 设置动画循环模式为往返
        objectAnimator.repeatMode = ValueAnimator.REVERSE
        // 设置动画重复次数为无限循环
        objectAnimator.repeatCount = ObjectAnimator.INFINITE
        // 设置动画时长为1秒
        objectAnimator.duration = 1000
        // 开始动画
        objectAnimator.start()
    }

    /**
     * 开始计时
     */
    private fun startRecording() {
        findViewById<AppCompatImageView>(R.id.dot).visibility = View.VISIBLE
        mediaUtils.startCapture()
        // Posted rather than run directly, so the first label update (00:00, then recordTime 1)
        // happens on the next main-loop pass.
        handler.post(recordRunnable)
        shrinkBar()
        rightViewStatus()
        isRecording = true
    }

    /**
     * 切换闪光灯
     */
    private fun toggleFlashImageView() {
        // The icon is chosen from the value before the flip, so the first tap, with isFlashOn
        // false, shows the flash-off icon and leaves isFlashOn true.
        if (isFlashOn) {
            findViewById<AppCompatImageView>(R.id.switch_flash).setImageDrawable(
                this.getSvgDrawable(
                    R.drawable.svg_camera_flash_on
                )
            )
        } else {
            findViewById<AppCompatImageView>(R.id.switch_flash).setImageDrawable(
                this.getSvgDrawable(
                    R.drawable.svg_camera_flash_off
                )
            )
        }
        isFlashOn = !isFlashOn
    }

    /**
     * 录制过程中隐藏返回和切换按钮
     */
    private fun rightViewStatus() {
        findViewById<AppCompatImageView>(R.id.back).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.switch_flash).visibility = View.GONE
        findViewById<AppCompatImageView>(R.id.switch_camera).visibility = View.GONE
    }

    /**
     * 录制结束后显示视图
     */
    private fun showViewStatus() {
        findViewById<AppCompatImageView>(R.id.back).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.switch_flash).visibility = View.VISIBLE
        findViewById<AppCompatImageView>(R.id.switch_camera).visibility = View.VISIBLE
    }

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, so
     * ticks run on the UI thread and may touch views.
     */
    private val handler = Handler()
    private val recordRunnable: Runnable = object : Runnable {
        override fun run() {
            // The timer shows up to 01:00 (recordTime 60, then 61); on the next tick 61 > 60, so
            // recording stops and the limit dialog appears.
            if (recordTime > MAX_TIME) {
                stopRecording()
                showRecordVideoLimit10()
                return
            }
            // Shows the current value and then increments it; the delayed repost gives roughly one
            // tick per second.
            findViewById<TextView>(R.id.time).text = recordTimeStr(recordTime++)
            handler.postDelayed(this, 1000)
        }
    }

    /**
     * 录制时间达到最大值
     */
    private fun showRecordVideoLimit10() {
        // The dialog cannot be dismissed by touching outside it, so its single button is the only
        // way on.
        AskDialog.create().apply {
            canceledOnTouchOutside = false
            title = string(this@RecordVideoActivity, R.string.stop_record_video)
            message = this@RecordVideoActivity.string(R.string.record_video_limit)
            singleButton = true
            sureClick {
                //停止录制，跳转VideoFullActivity
                var video = mediaUtils.targetVideoBean
                // The duration is fixed at the limit, 60000 ms, instead of being derived from
                // recordTime, which is 61 at this point.
                video = video.copy(duration = MAX_TIME * 1000L)
                videoList.clear()
                videoList.add(video)
                // Cleared only when the button is tapped, not when the limit is reached.
                recordTime = 0
                VideoFullActivity.launcher.start(
                    this@RecordVideoActivity,
                    identifier,
                    mediaUtils.targetFilePath,
                    VideoFullActivity.launcher.recordSource()
                )

            }
        }.show(supportFragmentManager, AskDialog::class.java.simpleName)
    }

    /**
     * 时间显示：mm:ss，如 01:00
     */
    @SuppressLint("SimpleDateFormat")
    private fun recordTimeStr(recordTime: Int): String {
        // A new formatter is built on every call; the time zone is set to UTC so that a count of
        // seconds is formatted as a duration.
        val format = SimpleDateFormat("mm:ss")
        // 按时长格式化，不受本地时区偏移影响
        format.timeZone = TimeZone.getTimeZone("UTC")
        // The Int is formatted as epoch milliseconds, e.g. 65 gives 65000 ms, which is 01:05.
        // Minutes would wrap after 59:59, but the timer never reaches that.
        return format.format(recordTime * 1000)
    }

    /**
     * 放大背景
     */
    private fun expandBar() {
        // Animates through GradientDrawable.setCornerRadius from 12 dp to 200 px while scaling the
        // bar back to full size over 200 ms; this is the idle look.
        val cornerAnimation =
            ObjectAnimator.ofFloat(gradientDrawable, "cornerRadius", dp2px(this, 12f).toFloat(), 200f)
        cornerAnimation.duration = 200
        cornerAnimation.start()
        findViewById<AppCompatImageView>(R.id.bar).animate()
            .scaleX(1f)
            .scaleY(1f)
            .setDuration(200)
            .start()
    }

    /**
     * 缩小背景
     */
    private fun shrinkBar() {
        // This is the reverse of expandBar, over 300 ms: the corners go back to 12 dp and the bar
        // shrinks to 60% while recording.
        val cornerAnimation =
            ObjectAnimator.ofFloat(gradientDrawable, "cornerRadius", 200f, dp2px(this, 12f).toFloat())
        cornerAnimation.duration = 300
        cornerAnimation.start()
        findViewById<AppCompatImageView>(R.id.bar).animate()
            .scaleX(0.6f)
            .scaleY(0.6f)
            .setDuration(300)
            .start()
    }

    override fun onPause() {
        super.onPause()
        // Applies the same 3-second rule as the bar tap, but defers opening the preview until the
        // activity is resumed.
        if (isRecording) {
            stopRecording()
            if (recordTime > 3) {
                //大于3秒，准备跳转到播放界面
                var video = mediaUtils.targetVideoBean
                video = video.copy(duration = (recordTime - 1) * 1000L)
                videoList.clear()
                videoList.add(video)
                pendingGoPreview = true
            } else {
                // For a clip that is too short, the file is discarded quietly, without the toast
                // shown on a tap.
                findViewById<TextView>(R.id.time).text = recordTimeStr(recordTime = 0)
                mediaUtils.discardTarget()
            }
            recordTime = 0
        }
    }

    override fun onResume() {
        super.onResume()
        // Set only by onPause, so a normal resume does nothing here.
        if (pendingGoPreview) {
            VideoFullActivity.launcher.start(
                this@RecordVideoActivity,
                identifier,
                mediaUtils.targetFilePath,
                VideoFullActivity.launcher.recordSource()
            )
            pendingGoPreview = false
        }
    }

    /**
     * Stops and frees the recorder before the default back handling closes the screen.
     */
    override fun onBackPressed() {
        isRecording = false
        mediaUtils.release()
        handler.removeCallbacks(recordRunnable)
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any cancelled result, whatever its request code, discards the current clip and resets
        // the timer label.
        if (resultCode == Activity.RESULT_CANCELED) {
            //取消，丢弃本次录制
            mediaUtils.discardTarget()
            findViewById<TextView>(R.id.time).text = recordTimeStr(recordTime = 0)
            return
        }
        // Only a non-cancelled result with the picker request code closes this screen with
        // RESULT_OK.
        if (requestCode == PhotoPickerRequestCodes.requestCode()) {
            //返回成功结果并关闭
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    /**
     * Every path that closes the screen releases the recorder and cancels the timer, so no tick
     * runs against a finished activity.
     */
    override fun finish() {
        isRecording = false
        mediaUtils.release()
        handler.removeCallbacks(recordRunnable)
        super.finish()
    }

    companion object {
        /**
         * Starts this screen for a result with the picker request code, so the caller gets
         * RESULT_OK in its onActivityResult once the recording is accepted. The identifier is
         * passed as an extra for the lazy property to read.
         */
        fun start10(act: Activity, identifier: String) {
            val intent = Intent(act, RecordVideoActivity::class.java)
            intent.putExtra(KeyConstants.identifierKey, identifier)
            act.startActivityForResult(intent, PhotoPickerRequestCodes.requestCode())
            act.overridePendingTransition(
                R.anim.activity_anim_bottom_to_top,
                R.anim.activity_anim_not_change
            )
        }
    }
}
