/*
 * Plays a video through Aliyun's AliPlayer on a SurfaceView and turns the player's events into
 * PlayerCallback calls. The source is a vid plus play-auth pair; setVideoData sets it and prepares
 * the player, which later fires onPrepared with the duration. The SurfaceHolder callback attaches
 * the display on surface creation and detaches it on destruction. startFrom stores a pending seek
 * position that the rendering-start listener applies once and then clears.
 */
package com.renrorel.german.widget.video

import android.content.Context
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View

import com.aliyun.player.AliPlayer
import com.aliyun.player.AliPlayerFactory
import com.aliyun.player.IPlayer
import com.aliyun.player.bean.InfoCode
import com.aliyun.player.source.VidAuth
import com.renrorel.german.R
import com.renrorel.german.ui.course.UVWPlayerView
import com.renrorel.german.utils.logErrorDefaultTag

class UVWAliPlayerView(context: Context) : UVWPlayer(context){

    private val player: AliPlayer = AliPlayerFactory.createAliPlayer(context)
    /**
     * One VidAuth is reused; each setVideoData overwrites its vid and playAuth.
     */
    private val vidAuth = VidAuth()
    /**
     * Pending seek target in the player's position units; 0 means no seek is pending.
     */
    private var seekPosition = 0L

    init {
        View.inflate(context, R.layout.surface_view, this)
        bindPlayerListeners(player)
    }

    override fun setVideoData(v: UVWPlayerView.Companion.VideoUrlData) {
        vidAuth.vid = v.videoId
        vidAuth.playAuth = v.videoAuth
        // prepare() is asynchronous; the OnPrepared listener reports the duration once it
        // completes.
        player.setDataSource(vidAuth)
        player.redraw()
        player.prepare()
    }

    private fun bindPlayerListeners(aliPlayer: AliPlayer) {
        aliPlayer.setOnCompletionListener {
            "播放完成事件".logErrorDefaultTag()
            callback?.onCompletion()
        }

        // Errors only clear the loading indicator; no separate error callback exists in
        // PlayerCallback.
        aliPlayer.setOnErrorListener { info ->
            "出错事件$info".logErrorDefaultTag()
            callback?.onLoadingChanged(false)
        }

        aliPlayer.setOnPreparedListener {
                "准备成功事件${aliPlayer.duration}".logErrorDefaultTag()
            callback?.onPrepared(aliPlayer.duration)
        }

        aliPlayer.setOnRenderingStartListener {
            "首帧渲染显示事件".logErrorDefaultTag()
            callback?.onRenderingStart()
            // Example: startFrom(30000) starts playback, and at the first rendered frame this
            // seeks to 30000 and resets to 0. startFrom(0) never seeks.
            if(seekPosition != 0L) {
                aliPlayer.seekTo(seekPosition)
            }
            seekPosition = 0L
        }

        aliPlayer.setOnInfoListener { bean ->
            when (bean.code) {
                // Only CurrentPosition info is forwarded, with extraValue as the position; all
                // other info codes are ignored.
                InfoCode.CurrentPosition -> { callback?.onPositionChanged(bean.extraValue)}
                else -> {}
            }
        }
        aliPlayer.setOnLoadingStatusListener(object : IPlayer.OnLoadingStatusListener {
            override fun onLoadingBegin() {
                "缓冲开始".logErrorDefaultTag()
                callback?.onLoadingChanged(true)
            }
            override fun onLoadingProgress(percent: Int, kbps: Float) {
                "缓冲进度percent:$percent".logErrorDefaultTag()
            }
            override fun onLoadingEnd() {
                "缓冲结束".logErrorDefaultTag()
                callback?.onLoadingChanged(false)

            }
        })

        aliPlayer.setOnSeekCompleteListener{  }

        aliPlayer.setOnStateChangedListener { }

        aliPlayer.setOnSnapShotListener { _, _, _ -> }
        val surfaceView = findViewById<SurfaceView>(R.id.surfaceView)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(surfaceHolder: SurfaceHolder) {
                // The player needs a live surface to draw on; without setDisplay no frames appear.
                aliPlayer.setDisplay(surfaceHolder)
            }

            override fun surfaceChanged(surfaceHolder: SurfaceHolder, format: Int, width: Int, height: Int) {
                aliPlayer.redraw()
            }

            override fun surfaceDestroyed(surfaceHolder: SurfaceHolder) {
                // Detaching here stops the player from drawing to a destroyed surface.
                aliPlayer.setDisplay(null)
            }
        })
    }


    /**
     * Only seeks to the position; it does not call player.pause().
     */
    override fun pauseAt(position: Long) {
        "UVWAliPlayerView onSeekTo:$position".logErrorDefaultTag()
        player.seekTo(position)
    }

    /**
     * Playback starts at once; the seek to position is deferred until the rendering-start listener
     * runs.
     */
    override fun startFrom(position: Long) {
        "UVWAliPlayerView onStart s:$position".logErrorDefaultTag()
        player.start()
        seekPosition = position
    }

    override fun pause() {
        "UVWAliPlayerView onPause".logErrorDefaultTag()
        player.pause()
    }

    /**
     * Calls player.stop(); it does not start playback.
     */
    override fun start() {
        "UVWAliPlayerView onStop".logErrorDefaultTag()
        player.stop()
    }

    /**
     * Releases the AliPlayer; nothing in this class creates a new one afterwards.
     */
    override fun stop() {
        "UVWAliPlayerView onRelease".logErrorDefaultTag()
        player.release()
    }
}
