/*
 * Base for playback views: holds an optional PlayerCallback that subclasses notify, and requires
 * subclasses to accept video source data.
 */
package com.renrorel.german.widget.video

import android.content.Context
import android.widget.FrameLayout

import com.renrorel.german.ui.course.PlaybackControl
import com.renrorel.german.ui.course.UVWPlayerView

abstract class UVWPlayer(context: Context) : FrameLayout(context), PlaybackControl {

    /**
     * Null until setOnCallbackListener is called, so subclasses use safe calls.
     */
    protected var callback: PlayerCallback? = null

    abstract fun setVideoData( v: UVWPlayerView.Companion.VideoUrlData)

    fun setOnCallbackListener(listener: PlayerCallback) {
        callback = listener
    }
}
