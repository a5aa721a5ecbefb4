// Stand-in for com.github.piasy.rxandroidaudio.RxAudioPlayer (RxAndroidAudio, not served): plays a file through the
// platform's MediaPlayer, one file at a time.
package com.github.piasy.rxandroidaudio

import android.media.MediaPlayer
import io.reactivex.Observable
import java.io.IOException

class RxAudioPlayer private constructor() {
    private var player: MediaPlayer? = null

    /**
     * Plays [config] once subscribed, stopping any earlier playback; emits true when playback starts and completes when
     * it ends (a looping file never ends). Errors of the platform player end it with an error.
     */
    fun play(config: PlayConfig): Observable<Boolean> = Observable.create { emitter ->
        val mediaPlayer = MediaPlayer()
        synchronized(this) {
            stopPlaying()
            player = mediaPlayer
        }
        mediaPlayer.setOnCompletionListener {
            release(it)
            emitter.onComplete()
        }
        mediaPlayer.setOnErrorListener { mp, what, extra ->
            release(mp)
            emitter.tryOnError(IOException("MediaPlayer error what=$what extra=$extra"))
            true
        }
        try {
            mediaPlayer.setDataSource(config.audioFile.absolutePath)
            mediaPlayer.isLooping = config.isLooping
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            release(mediaPlayer)
            emitter.tryOnError(e)
            return@create
        }
        emitter.onNext(true)
    }

    @Synchronized
    fun pause() {
        player?.let { if (it.isPlaying) it.pause() }
    }

    @Synchronized
    fun resume() {
        player?.start()
    }

    @Synchronized
    private fun release(mediaPlayer: MediaPlayer) {
        if (player === mediaPlayer) player = null
        mediaPlayer.release()
    }

    private fun stopPlaying() {
        player?.let {
            it.setOnCompletionListener(null)
            it.setOnErrorListener(null)
            try {
                it.stop()
            } catch (e: IllegalStateException) {
            }
            it.release()
        }
        player = null
    }

    companion object {
        private val sharedInstance by lazy { RxAudioPlayer() }

        @JvmStatic
        fun getInstance(): RxAudioPlayer = sharedInstance
    }
}
