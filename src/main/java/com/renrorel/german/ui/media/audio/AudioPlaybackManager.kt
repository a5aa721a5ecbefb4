/*
 * Keeps one app-wide audio player and tracks two attachments: the one playing now and the one last
 * paused. Each play call swaps in a fresh AudioPlayer. Pause, release and clear stop it and move
 * or drop those attachments, posting AudioStateEvent on the default EventBus. PlaybackHandler
 * reports back through setPlaying and setPosition.
 */
package com.renrorel.german.ui.media.audio

import android.os.Handler
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.widget.audio.FloatAudioView
import com.shuyu.gsyvideoplayer.GSYVideoManager
import org.greenrobot.eventbus.EventBus

object AudioPlaybackManager {

    private var playing = false
    private var position = 0
    /**
     * The JVM getter is renamed so it does not clash with the explicit getPausedAudio below.
     */
    @get:JvmName("pausedAudioValue") var pausedAudio: AttachmentAudio? = null // 播放暂停后的音频
        private set
    private lateinit var player: AudioPlayer
    private var currentAudio: AttachmentAudio? = null //当前播放的音频

    fun setPlaying(isPlaying: Boolean) {
        playing = isPlaying
    }

    fun isPlaying(): Boolean {
        return playing
    }

    fun setPosition(value: Int) {
        position = value
    }

    /**
     * Returns the paused audio only when its url starts with http, so audio that is local or has
     * no url yields null.
     */
    fun getPausedAudio(): AttachmentAudio? {
        if (pausedAudio?.getUrl()?.startsWith("http") != true) {
            return null
        }
        return pausedAudio
    }

    fun getCurrentAudio(): AttachmentAudio? {
        if (currentAudio?.getUrl()?.startsWith("http") != true) {
            return null
        }
        return currentAudio
    }

    @Synchronized
    fun play(attachmentAudio: AttachmentAudio, processDuration: Long) {
        // Must run before currentAudio is replaced, because pausing the old player posts its PAUSE
        // event for the previous audio.
        createPlayer(attachmentAudio)
        currentAudio = attachmentAudio
        player.play(attachmentAudio.getUrl(), processDuration)
    }

    /**
     * This pauses and releases the current player first, then swaps in a new player and marks
     * playback as started.
     */
    private fun createPlayer(audio: AttachmentAudio) {
        if (playing) {
            pause()
        }
        player = AudioPlayer(PlaybackHandler(audio))
        playing = true
    }

    @Synchronized
    fun playLocal(attachmentAudio: AttachmentAudio, processDuration: Long, handler: Handler) {
        GSYVideoManager.releaseAllVideos()
        clear()
        initPlayer(handler)

        currentAudio = attachmentAudio
        // Requires a local file, since a null one throws here; the file path is played and the url
        // is passed along too.
        player.play(attachmentAudio.getLocalFile()!!.absolutePath, processDuration, attachmentAudio.getUrl())
    }

    private fun initPlayer(handler: Handler) {
        player = AudioPlayer(handler)
        playing = if (playing) {
            pause()
            false
        } else {
            true
        }
    }

    @Synchronized
    fun playWithDuration(attachmentAudio: AttachmentAudio) {
        currentAudio = attachmentAudio
        try {
            // Reuses the existing player and resumes from the attachment's stored current
            // duration; playing becomes true only if this call returns.
            player.play(attachmentAudio.getUrl(), attachmentAudio.getCurrentDuration().toLong())
            playing = true
        } catch (e: NullPointerException) {
            e.printStackTrace()
        }
    }

    @Synchronized
    fun pause(showFloat: Boolean = false) {
        if (showFloat) {
            FloatAudioView.setShowing(false)
        }

        // Stays 0.0 when nothing is playing, so the PAUSE event then reports zero progress.
        var currentDuration = 0.0
        if (playing) {
            println("播放暂停")
            playing = false
            player.pause()
            currentDuration = player.getCurrentPosition()
            // 关闭播放器
            player.release()
        }
        // Runs even when not playing, so a null currentAudio also clears pausedAudio and no event
        // is posted.
        pausedAudio = currentAudio
        pausedAudio?.let {
            EventBus.getDefault().post(AudioStateEvent(AudioState.PAUSE, it.getUrl(), currentDuration))
        }
    }

    @Synchronized
    fun setSpeed(speed: Float) {
        player.setVolume(speed)
    }

    /**
     * Unlike pause, this posts no event and does nothing unless playing.
     */
    fun release() {
        if (playing) {
            playing = false
            player.pause()
            // 关闭播放器
            player.release()
            pausedAudio = currentAudio
            currentAudio = null
        }
    }

    fun clear() {
        pause(true)
        // pause(true) has just copied currentAudio into pausedAudio, so both usually give the same
        // url here.
        val url = currentAudio?.getUrl() ?: pausedAudio?.getUrl() ?: ""
        EventBus.getDefault().post(AudioStateEvent(AudioState.CLEAR, url))
        currentAudio = null
        pausedAudio = null
    }

    @Synchronized
    fun isCurrent(attachmentAudio: AttachmentAudio): Boolean {
        return attachmentAudio.getUrl() == currentAudio?.getUrl()
    }
}
