/*
 * A bottom-sheet dialog that records, plays back or picks an audio clip, then posts it as an
 * AudioHolder on the default EventBus and closes. Button clicks turn into events on audioManager's
 * state machine. The manager reports back through the callbacks set up when it is created:
 * recording start, timer ticks, play progress and state changes. Those callbacks switch the views
 * between the recording, playback and default layouts. The recorded length is not read from the
 * manager; it is the record view's progress fraction times recordLimit, so changing either one
 * changes it. show() wipes the previous session each time the dialog opens, and handlePickedAudio
 * takes a picked file instead of a recording.
 */
package com.renrorel.german.ui.media.audio

import com.renrorel.german.R.id as ViewIds
import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.WindowManager
import android.widget.Chronometer
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.renrorel.german.MyApp
import com.renrorel.german.R
import com.renrorel.german.extension.getAudioInfo
import com.renrorel.german.extension.TimeFormatUtils.formatMinutesSeconds
import com.renrorel.german.extension.color
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isNotFastClick
import com.renrorel.german.extension.setViewEnabled
import com.renrorel.german.ui.base.AppBaseActivity
import com.renrorel.german.ui.editor.AbsEditorActivity
import com.renrorel.german.utils.AppUrlConfig
import com.renrorel.german.utils.ToastUtils
import com.renrorel.german.utils.getAlbumPhotoPath
import com.renrorel.german.widget.audio.MediaRecordView
import com.werb.azure.Azure
import org.greenrobot.eventbus.EventBus
import java.io.File

/**
 * audio 录制弹框
 */
class AudioRecordDialog(context: Context) : BottomSheetDialog(context) {


    init {
        // Not cancelable, so the back key and outside taps do nothing; in this class the dialog
        // closes through the close button, a successful finish or a successful pick.
        setCancelable(false)
        this.setContentView(R.layout.widget_view_audio)
        window?.apply {
            try {
                // Making the Material sheet container transparent lets the layout's own background
                // show; if the lookup or call throws, the exception is only printed and the
                // default background stays.
                findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    .setBackgroundResource(android.R.color.transparent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            setType(WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG)
        }

        findViewById<FrameLayout>(ViewIds.close).setOnClickListener {
            dismiss()
        }
        findViewById<AppCompatImageView>(ViewIds.playAudio).setOnClickListener {
            // Taps inside the fast-click window are dropped, so play and pause cannot be fired
            // twice in a row.
            if (it.isNotFastClick()) {
                audioManager.stateMachine.fireEvent(AudioManager.AudioTransition.TAP_PLAY_BUTTON)
            }
        }
        findViewById<MediaRecordView>(ViewIds.recordAudio).setOnClickListener {
            AudioPlaybackManager.clear()
            // The recorded length is checked before resuming, so a full clip is not extended; for
            // example, with a 60000 ms limit and progress 1.0 the check gives 60000 >= 60000,
            // shows the limit toast and forces the recording to finish instead of tapping record.
            if(getRecordedMillis() >= recordLimit){
                ToastUtils.show(context.string(R.string.record_audio_limit))
                audioManager.stateMachine.fireEvent(AudioManager.AudioTransition.FORCE_FINISH_RECORD)
                return@setOnClickListener
            }
            audioManager.stateMachine.fireEvent(AudioManager.AudioTransition.TAP_RECORD_BUTTON)

        }
        findViewById<FrameLayout>(ViewIds.finish).setOnClickListener {
            // A null export does nothing and leaves the dialog open; an export with a duration
            // under 1 is rejected with the too-short toast, and the dialog also stays open.
            audioManager.exportAttachment()?.let {
                if(it.duration < 1f) {
                    ToastUtils.show(context.string(R.string.record_audio_too_short))
                    return@setOnClickListener
                }
                // Posting the holder is how the clip leaves this dialog; subscribers receive it on
                // the default bus, and the dialog closes right after.
                EventBus.getDefault().post(AudioHolder(it))
                dismiss()
            }

        }

        findViewById<FrameLayout>(ViewIds.uploadAudioFile).setOnClickListener {
            if (it.isNotFastClick()) {
                requestStoragePermission()
            }
        }

        findViewById<AppCompatImageView>(ViewIds.deleteAudio).setOnClickListener {
            // After clearing, refreshControls takes the no-recordings branch: play and delete are
            // hidden, upload is enabled and the start-record text is shown.
            audioManager.clearRecordings()
            refreshControls()
        }
        // The limit picker only appears when AppUrlConfig.isPublish() is false; each option sets
        // recordLimit and highlights itself. Because getRecordedMillis multiplies the view's
        // progress by recordLimit, switching the limit after recording rescales the length shown
        // and the limit checks.
        if (!AppUrlConfig.isPublish()) {
            findViewById<LinearLayout>(ViewIds.testLayout).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.s_30).setOnClickListener {
                recordLimit = 30 * 1000L
                findViewById<AppCompatTextView>(ViewIds.s_30).setTextColor(color(R.color.color_0CD09A))
                findViewById<AppCompatTextView>(ViewIds.s_60).setTextColor(color(R.color.color_E3E3E3))
                findViewById<AppCompatTextView>(ViewIds.m_2).setTextColor(color(R.color.color_E3E3E3))
            }
            findViewById<AppCompatTextView>(ViewIds.s_60).setOnClickListener {
                recordLimit = 60 * 1000L
                findViewById<AppCompatTextView>(ViewIds.s_60).setTextColor(color(R.color.color_0CD09A))
                findViewById<AppCompatTextView>(ViewIds.s_30).setTextColor(color(R.color.color_E3E3E3))
                findViewById<AppCompatTextView>(ViewIds.m_2).setTextColor(color(R.color.color_E3E3E3))
            }
            findViewById<AppCompatTextView>(ViewIds.m_2).setOnClickListener {
                recordLimit = 2 * 60 * 1000L
                findViewById<AppCompatTextView>(ViewIds.m_2).setTextColor(color(R.color.color_0CD09A))
                findViewById<AppCompatTextView>(ViewIds.s_60).setTextColor(color(R.color.color_E3E3E3))
                findViewById<AppCompatTextView>(ViewIds.s_30).setTextColor(color(R.color.color_E3E3E3))
            }
        } else {
            findViewById<LinearLayout>(ViewIds.testLayout).visibility = View.GONE
        }
    }

    /** Every view the dialog looks up is in its layout. */
    override fun <T : View?> findViewById(id: Int): T = super.findViewById<T>(id)!!

    /**
     * Created on first use, for example by show() or a first click, so the callbacks below are
     * registered once for the dialog's lifetime.
     */
    private val audioManager: AudioManager by lazy {
        return@lazy AudioManager(this).apply {
            this.onRecordingStart = {
                showRecordingUi()
            }
            this.onRecordingStopped = {

            }
            //录制计时, 超过时长上限时强制结束录制
            this.onRecordLimit = {
                if (it > recordLimit) {
                    ToastUtils.show(MyApp.instance, this@AudioRecordDialog.context.string(R.string.record_audio_limit))
                    findViewById<MediaRecordView>(ViewIds.recordAudio).setProgress(1F)
                    Handler(Looper.getMainLooper()).post {
                        audioManager.stateMachine.fireEvent(AudioManager.AudioTransition.FORCE_FINISH_RECORD)
                    }
                    val chronometer = findViewById<Chronometer>(ViewIds.chronometer)
                    chronometer.text = recordLimit.formatMinutesSeconds()
                } else {
                    // Ticks only move the views while the record view says it is recording; for
                    // example, a tick of 15000 with a 60000 limit sets progress to 0.25.
                    if (findViewById<MediaRecordView>(ViewIds.recordAudio).isRecording()) {
                        val chronometer = findViewById<Chronometer>(ViewIds.chronometer)
                        chronometer.text = it.formatMinutesSeconds()
                        findViewById<MediaRecordView>(ViewIds.recordAudio)
                            .setProgress(it.toFloat() / recordLimit)
                    }
                }
            }
            this.onStartPlay = {
                showPlaybackUi()
            }
            //播放进度, 播放到录音末尾时停止播放并重置显示
            this.onPlayProgress = progress@{
                // Progress that arrives after playback stopped is ignored, so it cannot overwrite
                // the reset display.
                if (!audioManager.isPlaying) return@progress
                // The play position is compared with the derived recorded length (for example 0.25
                // × 60000 = 15000). A position past it stops playback, clears the play bar and
                // shows the full recorded length; text changes are posted to the chronometer's
                // queue.
                if (it <= getRecordedMillis()) {
                    findViewById<MediaRecordView>(ViewIds.recordAudio).setPlayProgress(
                        it.toFloat() / recordLimit)
                    findViewById<Chronometer>(ViewIds.chronometer).post {
                        val chronometer = findViewById<Chronometer>(ViewIds.chronometer)
                        chronometer.text = it.formatMinutesSeconds()
                    }
                } else {
                    findViewById<MediaRecordView>(ViewIds.recordAudio).setPlayProgress(0F)
                    audioManager.stopPlayback()
                    findViewById<Chronometer>(ViewIds.chronometer).post {
                        val chronometer = findViewById<Chronometer>(ViewIds.chronometer)
                        chronometer.text = getRecordedMillis().toLong().formatMinutesSeconds()
                    }
                }
            }
            // Only NORMAL restores the default controls; the recording and playback layouts are
            // applied by onRecordingStart and onStartPlay.
            this.onStateChange = {
                if (it == AudioManager.AudioState.NORMAL) {
                    refreshControls()
                }
            }
        }
    }

    /**
     * Maximum recording length in milliseconds, 10 × 60 × 1000 = 600000 by default; the
     * non-publish picker can set 30000, 60000 or 120000.
     */
    private var recordLimit = 10 * 60 * 1000L

    /**
     * Fires the same event as a record-button tap, but only while the manager reports recording,
     * so it never starts a new recording.
     */
    fun toggleRecording() {
        if (audioManager.isRecording) {
            audioManager.stateMachine.fireEvent(AudioManager.AudioTransition.TAP_RECORD_BUTTON)
        }
    }

    /** The screen is paused: a recording is stopped and playback ends. */
    fun release() {
        toggleRecording()
        audioManager.stopPlayback()
    }

    /**
     * Each opening resets the timer text, the record view and the stored recordings, then puts the
     * state machine straight into NORMAL, so nothing from an earlier session carries over.
     */
    override fun show() {
        super.show()
        val chronometer = findViewById<Chronometer>(ViewIds.chronometer)
        chronometer.text = 0L.formatMinutesSeconds()
        findViewById<MediaRecordView>(ViewIds.recordAudio).reset()
        audioManager.clearRecordings()
        audioManager.stateMachine.transition(AudioManager.AudioState.NORMAL)
    }


    /**
     * Derived, not measured: with progress 0.5 and recordLimit 120000 this returns 60000f.
     */
    private fun getRecordedMillis(): Float {
        val progress = findViewById<MediaRecordView>(ViewIds.recordAudio).getProgress()
        val expectDuration = (recordLimit * progress)
        return expectDuration
    }


    //Default state
    private fun refreshControls() {
        // The shared defaults are set first; then hasRecordings decides whether finish or upload
        // is usable. One is enabled only when the other is not.
        findViewById<MediaRecordView>(ViewIds.recordAudio).toggleRecording(false)
        findViewById<MediaRecordView>(ViewIds.recordAudio).isEnabled = true
        findViewById<FrameLayout>(ViewIds.finish).isEnabled = true
        findViewById<FrameLayout>(ViewIds.finish).alpha = 1f
        findViewById<AppCompatImageView>(ViewIds.playAudio).setImageResource(R.drawable.svg_play)
        findViewById<AppCompatImageView>(ViewIds.deleteAudio).setImageResource(R.drawable.svg_audio_delete)
        findViewById<FrameLayout>(ViewIds.finish).setViewEnabled(audioManager.hasRecordings())
        findViewById<FrameLayout>(ViewIds.uploadAudioFile).setViewEnabled(!audioManager.hasRecordings())
        if (audioManager.hasRecordings()) {
            findViewById<AppCompatImageView>(ViewIds.deleteAudio).visibility = View.VISIBLE
            findViewById<AppCompatImageView>(ViewIds.playAudio).visibility = View.VISIBLE
            findViewById<AppCompatTextView>(ViewIds.recordText).text = context.string(R.string.resume_record)
            findViewById<AppCompatImageView>(ViewIds.deleteAudio).isEnabled = true
        } else {
            findViewById<AppCompatImageView>(ViewIds.deleteAudio).visibility = View.GONE
            findViewById<AppCompatImageView>(ViewIds.playAudio).visibility = View.GONE
            findViewById<AppCompatTextView>(ViewIds.recordText).text = context.string(R.string.start_record)
        }
        // The timer is reset only when nothing is playing, so a running playback display is kept;
        // the reset is posted to the main looper and shows the derived recorded length.
        if (!audioManager.isPlaying) {
            Handler(Looper.getMainLooper()).post {
                //重置显示进度
                findViewById<MediaRecordView>(ViewIds.recordAudio).setPlayProgress(0F)
                //重置计时
                val chronometer = findViewById<Chronometer>(ViewIds.chronometer)
                chronometer.text = getRecordedMillis().toLong().formatMinutesSeconds()
            }
        }
    }

    private fun showRecordingUi() {
        // While recording, uploading is blocked, play and delete are hidden, and finish is dimmed
        // and disabled until the state returns to NORMAL.
        findViewById<FrameLayout>(ViewIds.uploadAudioFile).setViewEnabled(false)       //禁用上传菜单
        findViewById<AppCompatImageView>(ViewIds.deleteAudio).visibility = View.GONE    //隐藏删除按钮菜单
        findViewById<AppCompatImageView>(ViewIds.playAudio).visibility = View.GONE      //隐藏播放按钮菜单
        findViewById<AppCompatTextView>(ViewIds.recordText).text = context.string(R.string.stop_record)
        findViewById<MediaRecordView>(ViewIds.recordAudio).toggleRecording(true)
        findViewById<MediaRecordView>(ViewIds.recordAudio).isEnabled = true

        findViewById<FrameLayout>(ViewIds.finish).isEnabled = false
        findViewById<FrameLayout>(ViewIds.finish).alpha = 0.4f      //禁用保存按钮
    }

    /**
     * During playback the record button, delete, upload and finish are all disabled, so play/pause
     * and close are the controls that still respond.
     */
    private fun showPlaybackUi() {
        //禁用上传菜单
        findViewById<FrameLayout>(ViewIds.uploadAudioFile).setViewEnabled(false)
        //禁用删除按钮
        findViewById<AppCompatImageView>(ViewIds.deleteAudio).isEnabled = false
        findViewById<MediaRecordView>(ViewIds.recordAudio).updateButtonColor(true)
        //禁用中间按钮
        findViewById<MediaRecordView>(ViewIds.recordAudio).isEnabled = false
        //更新播放和删除按钮图标
        findViewById<AppCompatImageView>(ViewIds.playAudio).setImageResource(R.drawable.svg_pause)
        findViewById<AppCompatImageView>(ViewIds.deleteAudio).setImageResource(R.drawable.svg_delete_disable)

        findViewById<FrameLayout>(ViewIds.finish).isEnabled = false
        findViewById<FrameLayout>(ViewIds.finish).alpha = 0.4f      //禁用保存按钮
    }

    private fun requestStoragePermission() {
        // The context may be the activity itself or a ContextWrapper around it, and only one
        // wrapper level is unwrapped; if neither is an AppBaseActivity, no permission request is
        // made.
        var activity = context as? AppBaseActivity
        if (activity == null) {
            activity = (context as? ContextWrapper)?.baseContext as? AppBaseActivity
        }

        activity?.run {
            val azure = Azure(this)
            // The permission result goes to AudioPickPermissionCallback, which is given the
            // activity.
            azure.permissions(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).subscribe(AudioPickPermissionCallback(this)).request()
        }
    }

    /**
     * A null Intent, a null Uri or an empty resolved path is ignored without a message. Otherwise
     * the file must have a duration of at least 1 and a size within
     * AbsEditorActivity.max_audio_upload_size; each check that fails shows a toast. The returns
     * inside apply leave handlePickedAudio itself, so nothing is posted and the dialog stays open.
     */
    fun handlePickedAudio(data: Intent?) {
        data?.data?.let {
            val path = context.getAlbumPhotoPath(it)
            if(TextUtils.isEmpty(path)) return@let
            File(path).getAudioInfo().apply {
                if(this.duration < 1f) {
                    ToastUtils.show(context.string(R.string.record_audio_too_short))
                    return
                }
                if(this.filesize > AbsEditorActivity.max_audio_upload_size) {
                    ToastUtils.show(context.string(R.string.limit_audio_upload_size))
                    return
                }
                EventBus.getDefault().post(AudioHolder(this))
                dismiss()
            }
        }
    }


}
