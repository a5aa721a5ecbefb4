/*
 * Plays one audio stream at a time with ExoPlayer and reports its status to the caller's Handler
 * as Messages: the what code names the event, and obj carries a duration or position. Each play
 * call tears down any earlier player and builds a fresh one. It then picks a cached HTTP or a
 * direct data source, applies a speed, seeks, and starts once audio focus is granted, then starts
 * a 500 ms progress timer. The player listener and the progress task post state and position. The
 * focus listener pauses, resumes or clears playback through AudioPlaybackManager.
 */
package com.renrorel.german.ui.media.audio

import android.content.Context
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Message
import com.google.android.exoplayer2.ExoPlaybackException
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.ExoPlayerFactory
import com.google.android.exoplayer2.source.ExtractorMediaSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.PlaybackParameters
import com.google.android.exoplayer2.Player
import com.renrorel.german.MyApp
import com.renrorel.german.store.FileStore
import com.renrorel.german.ui.home.coterie.live.data.FloatWindowCloseArgs
import com.renrorel.german.widget.VoiceSpeedPicker
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask
import org.greenrobot.eventbus.EventBus

/**
 * The handler is the only output; every event, progress tick and error reaches the caller as a
 * Message sent to it.
 */
class AudioPlayer(private val handler: Handler) {
    /**
     * Null before the first play and after release; every use goes through a safe call, so calls
     * on an idle player do nothing.
     */
    private var player: SimpleExoPlayer? = null
    private lateinit var dataSourceFactory: DataSource.Factory
    private var progressTimer: Timer? = null
    private lateinit var progressTask: TimerTask
    private var audioManager: AudioManager? = null

    private val playerListener: Player.EventListener = object : Player.EventListener {
        // On a playback error the caller is told first and the player is then torn down, so a
        // later play starts from scratch.
        override fun onPlayerError(error: ExoPlaybackException?) {
            error?.printStackTrace()

            // -28: playback error
            handler.sendMessageAtTime(Message().apply {
                what = -28
            }, 0)

            release()
        }

        override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
            // Playback states arrive as ExoPlayer's Player constants: 2 buffering, 3 ready, 4
            // ended; idle (1) falls to the else branch.
            when (playbackState) {
                // ended: 0
                4 -> {
                    // Release runs before the message is sent, so a handler that reads the
                    // position on code 0 gets 0.
                    release()

                    // An uptime of 0 has already passed, so the message is delivered without delay
                    // on the handler's thread.
                    handler.sendMessageAtTime(Message().apply {
                        what = 0
                    }, 0)
                }
                // buffering: 3
                2 -> {
                    handler.sendMessageAtTime(Message().apply {
                        what = 3
                        obj = player?.duration?.toInt()
                    }, 0)
                }
                // ready: 2 while playing
                3 -> {
                    // Ready is reported only while playback is wanted, so reaching ready while
                    // paused sends nothing.
                    if(playWhenReady) {
                        handler.sendMessageAtTime(Message().apply {
                            what = 2
                            obj = player?.duration?.toInt()
                        }, 0)
                    }
                }
                else -> {}
            }
        }
    }

    private val focusListener = AudioFocusListener()

    /**
     * Releasing first keeps two players from ever playing at once and cancels the old timer. The
     * transient focus request here is followed in play by a full gain request, which decides
     * whether playback starts.
     */
    private fun initPlayer() {
        release()
        player = ExoPlayerFactory.newSimpleInstance(MyApp.instance).also {
            it.addListener(playerListener)
        }

        audioManager = (MyApp.instance.getSystemService(Context.AUDIO_SERVICE)) as AudioManager
        audioManager?.requestAudioFocus(
            focusListener,
            AudioManager.STREAM_MUSIC,
            AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
        )
    }

    fun play(url: String, startDuration: Long = 0, speedKey: String? = null) {
        // The event is posted before any player work, so it goes out even if playback later fails
        // or focus is refused.
        EventBus.getDefault().post(FloatWindowCloseArgs(from = "audio"))

        initPlayer()

        // Any url beginning with http, https included, streams through the shared audioCache;
        // anything else is read directly without caching.
        dataSourceFactory = if (url.startsWith("http")) {
            CacheDataSourceFactory(
                audioCache, DefaultHttpDataSourceFactory(
                    "ExoAudio"
                )
            )
        } else {
            DefaultDataSourceFactory(
                MyApp.instance,
                "ExoAudio"
            )
        }


        // Without a speedKey the url itself is the lookup key.
        val speed = if (speedKey != null) VoiceSpeedPicker.getSpeed(speedKey) else VoiceSpeedPicker.getSpeed(url)

        player?.setPlaybackParameters(PlaybackParameters(speed, 1F))

        val mediaSource = ExtractorMediaSource.Factory(dataSourceFactory).createMediaSource(Uri.parse(url))

        // The seek comes before prepare, and prepare is called with resetPosition false, so
        // playback begins at startDuration milliseconds in the first window; for example 30000
        // starts 30 s in. resetState true drops any earlier timeline.
        player?.seekTo(0, startDuration)

        player?.prepare(mediaSource, false, true)
        // If full focus is refused, the media is still prepared and the timer still runs, but
        // playWhenReady stays false, so neither a ready message nor progress ticks are sent.
        if (
            audioManager?.requestAudioFocus(
                focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN
            ) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        ) {
            player?.setPlayWhenReady(true)
        }

        progressTimer = Timer()
        progressTask = ProgressTimerTask()
        // Ticks every 500 ms starting now; only release cancels the timer, and the next play calls
        // release through initPlayer.
        progressTimer?.schedule(progressTask, 0, 500)
    }

    fun setVolume(volumn: Float) {
        player?.setPlaybackParameters(PlaybackParameters(volumn, 1F))
    }

    fun pause() {
        player?.setPlayWhenReady(false)
    }

    /** Where playback is, in milliseconds (0 without a player). */
    fun getCurrentPosition(): Double = (player?.currentPosition ?: 0L).toDouble()

    /**
     * Audio focus is not abandoned here, so focusListener keeps receiving changes after the player
     * is gone.
     */
    fun release() {
        progressTimer?.cancel()

        player?.stop()
        player?.release()
        player?.removeListener(playerListener)
        player = null
    }

    /**
     * 获取当前音频播放时长
     */
    val currentPosition: Int
        get() = player?.currentPosition?.toInt() ?: 0


    inner class ProgressTimerTask : TimerTask() {
        /**
         * Runs on the Timer's background thread, so it moves to the main thread before touching
         * the player.
         */
        override fun run() {
            GlobalScope.launch(Dispatchers.Main) {
                if (player == null) {
                    return@launch
                }

                // A paused player sends no ticks; reporting resumes once playWhenReady is true
                // again.
                if(player?.playWhenReady == false) {
                    return@launch
                }

                // 1: progress update
                handler.sendMessageAtTime(Message().apply {
                    obj = currentPosition
                    what = 1
                }, 0)

            }
        }
    }

    /**
     * One instance lives as long as the AudioPlayer, so resumeOnGain outlives release and a
     * transient loss can still be resumed after the player is gone.
     */
    inner class AudioFocusListener : AudioManager.OnAudioFocusChangeListener {
        /**
         * Set when a transient loss paused active playback; cleared when the following gain
         * triggers a resume.
         */
        private var resumeOnGain = false

        override fun onAudioFocusChange(focusChange: Int) {
            // Focus changes after release are ignored, except the gain that ends a transient loss.
            if(player == null && !(focusChange == AudioManager.AUDIOFOCUS_GAIN && resumeOnGain)) return

            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        // Resuming goes through AudioPlaybackManager with the paused audio's
                        // stored position rather than through this player directly.
                        if (resumeOnGain && player?.playWhenReady != true) {
                            resumeOnGain = false
                            AudioPlaybackManager.pausedAudio?.let { audio ->
                                AudioPlaybackManager.play(audio, audio.currentDuration.toLong())
                            }
                        }
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        if (player?.playWhenReady == true) {
                            AudioPlaybackManager.pause(false)
                        }
                    }
                    // A permanent loss gives up the focus request at once, while the pause itself
                    // runs later on the main thread.
                    audioManager?.abandonAudioFocus(this)
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        if (player?.playWhenReady == true) {
                            resumeOnGain = true
                            AudioPlaybackManager.pause(false)
                        }
                    }
                }
                // Clears playback instead of pausing it, and only when audio is currently playing.
                AudioManager.AUDIOFOCUS_NONE -> {
                    GlobalScope.launch(Dispatchers.Main) {
                        if (player?.playWhenReady == true) {
                            AudioPlaybackManager.clear()
                        }
                    }
                }
            }
        }
    }

    companion object {
        /**
         * One cache shared by every AudioPlayer, sized by the value 4096000 passed to LeastRecentlyUsedCacheEvictor.
         */
        private val audioCache =  SimpleCache(FileStore.CacheDirs.cacheDir(), LeastRecentlyUsedCacheEvictor(4096000))
    }
}
