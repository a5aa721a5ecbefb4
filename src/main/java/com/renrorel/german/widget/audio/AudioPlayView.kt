/*
 * Inflates an audio player layout and binds it to one AttachmentAudio, showing play/pause/loading
 * icons, a seek bar and a remaining-time label. Taps on the control, the seek bar and the speed
 * label call into AudioPlaybackManager, and the caller passes AudioStateEvents back through
 * onAudioStateEvent to switch icons and advance progress. Seek bar progress is treated as a
 * percentage of the clip, while currentDuration is in milliseconds and attachment duration in
 * seconds. bind must run before updateSpeedLabel or onAudioStateEvent, since both read
 * attachmentAudio.
 */
package com.renrorel.german.widget.audio

import com.renrorel.german.R.id as ViewIds
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.SeekBar

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView

import com.renrorel.german.R
import com.renrorel.german.extension.TimeFormatUtils
import com.renrorel.german.extension.string
import com.renrorel.german.extension.isNotFastClick
import com.renrorel.german.extension.isVisibility as setVisible
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.ui.media.audio.AudioPlaybackManager
import com.renrorel.german.ui.media.audio.AudioSpeedEvent
import com.renrorel.german.ui.media.audio.AudioState
import com.renrorel.german.ui.media.audio.AudioStateEvent
import com.renrorel.german.widget.FloatCallback
import com.renrorel.german.widget.VoiceSpeedPicker

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import me.zhanghai.android.materialprogressbar.MaterialProgressBar

import org.greenrobot.eventbus.EventBus
import com.renrorel.german.widget.preview

class AudioPlayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Assigned only in bind; reading it before a non-empty bind throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var attachmentAudio: AttachmentAudio

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.layout_view_audio, this, true)
    }

    /**
     * A null map hides the view; an empty map hides it and keeps whatever attachment was bound
     * before.
     */
    fun bind(map: Map<String, AttachmentAudio>?) {
        if (map != null) {
            setVisible(map.isNotEmpty())
            // Only the value under the first key in the map's iteration order is shown; other
            // entries are ignored.
            map.keys.firstOrNull()?.let { map[it] }?.let { audio ->
                attachmentAudio = audio
                // Runs before restoring the paused position, because bindControls resets the seek
                // bar to 0 and the label to the full length.
                bindControls()
                // If the manager holds a paused clip with the same URL, its position is copied
                // here so the view resumes where playback stopped.
                AudioPlaybackManager.getPausedAudio()?.let {
                    if (it.url == attachmentAudio.url) {
                        attachmentAudio.currentDuration = it.currentDuration
                        setAudioProgress(it.currentDuration)
                    }
                }
                updateSpeedLabel()
            }
        } else {
            setVisible(false)
        }
    }

    private fun bindControls() {
        resetControls()
        // Preview attachments get a disabled seek bar and control, and this branch attaches no
        // listeners.
        if (attachmentAudio.preview) {
            findViewById<SeekBar>(ViewIds.progress).apply {
                isClickable = false
                isEnabled = false
                isSelected = false
                isFocusable = false
            }
            findViewById<FrameLayout>(ViewIds.audioControl).isEnabled = false
        } else {
            findViewById<SeekBar>(ViewIds.progress).apply {
                isClickable = true
                isEnabled = true
                isFocusable = true
            }
            findViewById<FrameLayout>(ViewIds.audioControl).isEnabled = true
            findViewById<SeekBar>(ViewIds.progress).setOnSeekBarChangeListener(seekBarListener)
            findViewById<FrameLayout>(ViewIds.audioControl).setOnClickListener {
                // When another clip is playing, it is paused with save=false and this clip starts;
                // when this clip is playing, it is paused with save=true; otherwise this clip
                // starts.
                if (it.isNotFastClick()) {
                    if (AudioPlaybackManager.isPlaying()) {
                        if (!AudioPlaybackManager.isCurrent(attachmentAudio)) {
                            updatePlayback(false)
                            prepareAudio()
                        } else {
                            updatePlayback(true)
                        }
                    } else {
                        prepareAudio()
                    }
                }
            }
            findViewById<AppCompatTextView>(ViewIds.audioSpeed).setOnClickListener {
                // Without an AppCompatActivity context there is no fragment manager, so the tap
                // does nothing.
                val fragmentManager = (context as? AppCompatActivity)?.supportFragmentManager
                    ?: return@setOnClickListener
                VoiceSpeedPicker.showSpeedDialog(
                        fragmentManager,
                        object : FloatCallback {
                            // Saves the chosen speed for this URL, refreshes the label and
                            // broadcasts it; the player's speed changes only when this URL is the
                            // one playing.
                            override fun onProgress(f: Float) {
                                VoiceSpeedPicker.setSpeed(attachmentAudio.url, f)
                                updateSpeedLabel()
                                EventBus.getDefault().post(AudioSpeedEvent(f, attachmentAudio.url))
                                if (AudioPlaybackManager.isPlaying()) {
                                    AudioPlaybackManager.getCurrentAudio()?.run {
                                        if (url == attachmentAudio.url) {
                                            AudioPlaybackManager.setSpeed(f)
                                        }
                                    }
                                }
                            }
                        }, VoiceSpeedPicker.getSpeed(attachmentAudio.url)
                )
            }
        }
    }

    private fun prepareAudio() {
        // The loading icon appears at once, while playback starts 300 ms later on the main thread.
        showLoading()
        GlobalScope.launch(Dispatchers.Main) {
            delay(300)
            val audio = attachmentAudio
            val progress = findViewById<SeekBar>(ViewIds.progress).progress
            // Start position comes from the seek bar, e.g. progress 25 on a 200 s clip gives 25 ×
            // 200 × 10 = 50000 ms.
            audio.currentDuration = progress.toDouble() * attachmentAudio.duration * 10
            playAudio(audio)
        }
    }

    private fun playAudio(audio: AttachmentAudio) {
        AudioPlaybackManager.play(audio, audio.currentDuration.toLong())
    }

    /**
     * Switches to the play icon without waiting for a PAUSE state event.
     */
    private fun updatePlayback(save: Boolean) {
        AudioPlaybackManager.pause(save)
        showPaused()
    }

    fun updateSpeedLabel() {
        findViewById<AppCompatTextView>(ViewIds.audioSpeed).text = String.format(
                string(R.string.audio_speed_suffix),
                VoiceSpeedPicker.getSpeed(attachmentAudio.url)
        )
    }

    /**
     * PAUSE, NORMAL and ERROR store the reported position on the attachment; PLAYING and PAUSE
     * move the seek bar; PLAY only swaps icons.
     */
    fun onAudioStateEvent(audioStateEvent: AudioStateEvent) {
        val state = audioStateEvent.audioState
        when (state) {
            AudioState.PAUSE -> {
                showPaused()
                attachmentAudio.currentDuration = audioStateEvent.currentDuration
                setAudioProgress(audioStateEvent.currentDuration)
            }
            AudioState.PLAYING -> {
                showPlaying()
                setAudioProgress(audioStateEvent.currentDuration)
            }
            AudioState.LOADING -> showLoading()
            AudioState.NORMAL -> {
                // NORMAL sets the seek bar to 0 and the label to the full length, then applies the
                // reported position.
                resetControls()
                attachmentAudio.currentDuration = audioStateEvent.currentDuration
                setAudioProgress(audioStateEvent.currentDuration)
            }
            AudioState.ERROR -> {
                showError()
                attachmentAudio.currentDuration = audioStateEvent.currentDuration
            }
            AudioState.CLEAR -> resetControls()
            AudioState.PLAY -> {
                showPlaying()
            }
        }
    }

    /**
     * Leaves only the play icon visible, sets progress to 0 and shows the whole clip length.
     */
    private fun resetControls() {
        findViewById<AppCompatImageView>(ViewIds.play).setVisible(true)
        findViewById<AppCompatImageView>(ViewIds.pause).setVisible(false)
        findViewById<MaterialProgressBar>(ViewIds.loading).setVisible(false)
        findViewById<SeekBar>(ViewIds.progress).progress = 0
        findViewById<AppCompatTextView>(ViewIds.audioTime).text =
            TimeFormatUtils.formatMsFromSeconds(attachmentAudio.duration)
    }

    /**
     * Same as resetControls except the time label keeps its last value.
     */
    private fun showError() {
        findViewById<AppCompatImageView>(ViewIds.play).setVisible(true)
        findViewById<AppCompatImageView>(ViewIds.pause).setVisible(false)
        findViewById<MaterialProgressBar>(ViewIds.loading).setVisible(false)
        findViewById<SeekBar>(ViewIds.progress).progress = 0
    }

    private fun showLoading() {
        findViewById<AppCompatImageView>(ViewIds.play).setVisible(false)
        findViewById<AppCompatImageView>(ViewIds.pause).setVisible(false)
        findViewById<MaterialProgressBar>(ViewIds.loading).setVisible(true)
    }

    private fun showPaused() {
        findViewById<AppCompatImageView>(ViewIds.pause).setVisible(false)
        findViewById<AppCompatImageView>(ViewIds.play).setVisible(true)
        findViewById<MaterialProgressBar>(ViewIds.loading).setVisible(false)
    }

    private fun showPlaying() {
        findViewById<AppCompatImageView>(ViewIds.play).setVisible(false)
        findViewById<AppCompatImageView>(ViewIds.pause).setVisible(true)
        findViewById<MaterialProgressBar>(ViewIds.loading).setVisible(false)
    }

    /**
     * time is in milliseconds; for a 120 s clip, 30000 ms gives progress 30000 / 120 / 10 = 25 and
     * a label of 120 − 30 = 90 s remaining.
     */
    private fun setAudioProgress(time: Double) {
        var duration = time
        // Clamps positions past the end to the clip length, so progress stays at 100 or below.
        if (duration / 1000.0 > attachmentAudio.duration) {
            duration = attachmentAudio.duration * 1000.0
        }
        val progress = (duration / attachmentAudio.duration / 10).toInt()
        // The seek bar only moves forward here, so a smaller progress than the current one is
        // ignored.
        if (progress > findViewById<SeekBar>(ViewIds.progress).progress) {
            // audioControl is disabled while the user drags, for 500 ms afterwards and for
            // previews, so playback updates do not move the thumb then.
            if (findViewById<FrameLayout>(ViewIds.audioControl).isEnabled) {
                findViewById<SeekBar>(ViewIds.progress).progress = progress
            }
        }
        val time1 = TimeFormatUtils.formatMsFromSeconds(attachmentAudio.duration - duration / 1000)

        // Rewrites the label only when the formatted text differs.
        if (time1 != findViewById<AppCompatTextView>(ViewIds.audioTime).text) {
            findViewById<AppCompatTextView>(ViewIds.audioTime).text =
                TimeFormatUtils.formatMsFromSeconds(attachmentAudio.duration - (duration / 1000))
        }
    }

    private val seekBarListener = object : SeekBar.OnSeekBarChangeListener {

        // Disabling the control makes setAudioProgress skip seek bar updates during the drag and
        // blocks taps on the control.
        override fun onStartTrackingTouch(seekBar: SeekBar?) {
            findViewById<FrameLayout>(ViewIds.audioControl).isEnabled = false
        }

        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {

        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (seekBar != null) {
                // Converts the dropped thumb to milliseconds with the same progress × seconds × 10
                // rule as prepareAudio.
                attachmentAudio.currentDuration =
                    seekBar.progress.toDouble() * attachmentAudio.duration * 10
                // A seek while this clip plays restarts it at the new position; while another clip
                // plays, only the stored position changes; with nothing playing, only the label
                // updates.
                if (AudioPlaybackManager.isPlaying()) {
                    if (AudioPlaybackManager.isCurrent(attachmentAudio)) {
                        AudioPlaybackManager.playWithDuration(attachmentAudio)
                    }
                } else {
                    setAudioProgress(attachmentAudio.currentDuration)
                }
            }
            // The control stays disabled for 500 ms after the drag, so progress updates and taps
            // stay blocked until then.
            Handler(Looper.getMainLooper()).postDelayed({
                findViewById<FrameLayout>(ViewIds.audioControl).isEnabled = true
            }, 500)

        }

    }


}
