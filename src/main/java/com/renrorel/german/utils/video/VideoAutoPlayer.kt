/*
 * Starts or pauses the SmallCoverVideo players in a RecyclerView, judged by how much of each is on
 * screen, and only while AutoPlayConfig is enabled. Each method walks the visible positions and
 * measures each player's visible rectangle. onScrolled pauses or restarts players at the
 * half-visible mark, while the two play methods act on the first fully visible player and release
 * all videos when none is fully visible.
 */
package com.renrorel.german.utils.video

import android.graphics.Rect
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renrorel.german.R
import com.renrorel.german.utils.AutoPlayConfig
import com.renrorel.german.widget.video.SmallCoverVideo
import com.shuyu.gsyvideoplayer.GSYVideoManager
import com.werb.library.MoreAdapter

class VideoAutoPlayer(private val adapter: MoreAdapter) {

    fun onScrolled(view: RecyclerView) {
        if (AutoPlayConfig.isEnabled().not()) return

        updatePlayback(view)
    }

    private fun updatePlayback(view: RecyclerView) {
        // Requires a LinearLayoutManager; any other layout manager makes this cast throw.
        val lm = view.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val end = lm.findLastVisibleItemPosition()
        (first..end).forEach {
            // Children are indexed from the first visible one, so position first maps to child 0.
            val holder = lm.getChildAt(it - first) ?: return@forEach
            val player = holder.findViewById<View>(R.id.video_player) ?: return@forEach
            val playerView = player as SmallCoverVideo
            val r = Rect()
            playerView.getLocalVisibleRect(r)
            val height = playerView.height
            // Visible height is bottom minus top; with height 400 and 150 visible, 150 <= 200
            // takes the pause branch.
            if (r.bottom - r.top <= height / 2) {
                //没有超过自己一般就pause
                if (playerView.currentState == 2) {
                    playerView.onVideoPause()
                    // Stops after the first player it pauses; a half-hidden player in another
                    // state lets the loop go on.
                    return
                }
            } else if (r.bottom - r.top > height / 2) {
                if (playerView.currentState == 5 ||
                    playerView.currentState == 0) {
                    if (playerView.autoPlay && r.bottom > 0) {
                        playerView.restoreSeekPosition()
                        playerView.startPlayLogic()
                    }
                } else if (playerView.currentState == 0 ||
                    playerView.currentState == 7) {
                    val videoManager = GSYVideoManager.instance()
                    val playPosition = videoManager.playPosition
                    // This branch starts only when the player's top edge is on screen and the
                    // manager's play position differs from this player's.
                    if (r.top == 0 &&
                        playPosition != playerView.playPosition &&
                        playerView.autoPlay
                    ) {
                        playerView.restoreSeekPosition()
                        playerView.startPlayLogic()
                    }
                }
                // The first player more than half visible ends the scan, whether or not it was
                // started.
                return
            }
        }
    }

    /**
     * 视频完全可见且为当前播放位置时自动播放。
     */
    fun playWhenCentered(view: RecyclerView) {
        if (AutoPlayConfig.isEnabled().not()) return

        val lm = view.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val end = lm.findLastVisibleItemPosition()
        for (i in first..end) {
            val holder = lm.getChildAt(i - first) ?: continue
            val player = holder.findViewById<View>(R.id.video_player) ?: continue
            val playerView = player as SmallCoverVideo

            val r = Rect()
            playerView.getLocalVisibleRect(r)
            val height = playerView.height
            // Fully visible means the visible rectangle spans the whole player, e.g. top 0 and
            // bottom 400 for a player 400 high.
            if (r.top == 0 && r.bottom == height) {
                if (playerView.currentState == 0 ||
                    playerView.currentState == 7) {
                    val videoManager = GSYVideoManager.instance()
                    // Only resumes the player at the manager's current play position, unlike
                    // playWhenFullyVisible.
                    if (videoManager.playPosition == playerView.playPosition &&
                        playerView.autoPlay
                    ) {
                        playerView.restoreSeekPosition()
                        playerView.startPlayLogic()
                    }
                }
                // The first fully visible player decides, even if it does not start, and skips the
                // release below.
                return
            }

        }
        //没有完全可见的视频
        GSYVideoManager.releaseAllVideos()
    }

    fun playWhenFullyVisible(view: RecyclerView) {
        if (AutoPlayConfig.isEnabled().not()) return

        val lm = view.layoutManager as LinearLayoutManager
        val first = lm.findFirstVisibleItemPosition()
        val end = lm.findLastVisibleItemPosition()
        for (i in first..end) {
            val holder = lm.getChildAt(i - first) ?: continue
            val player = holder.findViewById<View>(R.id.video_player) ?: continue
            val playerView = player as SmallCoverVideo
            val r = Rect()
            playerView.getLocalVisibleRect(r)
            val height = playerView.height
            if (r.top == 0 && r.bottom == height) {
                if (playerView.currentState == 0 ||
                    playerView.currentState == 7) {
                    if (playerView.autoPlay) {
                        playerView.restoreSeekPosition()
                        playerView.startPlayLogic()
                    }
                }
                // Returning here leaves the release below for when no player is fully visible.
                return
            }
        }
        //没有完全可见的视频
        GSYVideoManager.releaseAllVideos()
    }

}
