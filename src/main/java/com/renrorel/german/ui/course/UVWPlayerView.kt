/*
 * Holds one player and one control overlay for the whole life of the view. The init block adds
 * them in that order, so the controls sit above the video, and registers each one as the other's
 * listener. Setting videoAuth hands the video to the player at once. The play, pause and resume
 * calls all go through the controls.
 */
package com.renrorel.german.ui.course

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import com.renrorel.german.widget.video.UVWAliPlayerView
import com.renrorel.german.widget.video.UVWPlayer

/**
 * A lesson's video: the player (AliPlayer) under its controls (VideoOperatorView). The controls
 * drive the player and the player reports its progress, buffering and end to the controls.
 * Playback starts once [videoAuth] (the video's id and play auth) is set and [startPlayback] runs.
 */
class UVWPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    companion object {
        class VideoUrlData(val videoId: String, val videoAuth: String)
    }

    private val player: UVWPlayer = UVWAliPlayerView(context)

    val videoOperatorView = VideoOperatorView(context)

    /** The video to play; setting it loads it into the player. */
    var videoAuth: VideoUrlData? = null
        set(value) {
            field = value
            value?.let { player.setVideoData(it) }
        }

    init {
        // Because the controls are added second, they draw over the video.
        addView(player, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(videoOperatorView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        player.setOnCallbackListener(videoOperatorView)
        videoOperatorView.setOnVideoOperatorListener(player)
    }

    fun startPlayback() {
        videoOperatorView.startVideo()
    }

    fun pausePlayback() {
        videoOperatorView.pauseVideo()
    }

    fun resumePlayback() {
        videoOperatorView.resumeVideo()
    }
}
