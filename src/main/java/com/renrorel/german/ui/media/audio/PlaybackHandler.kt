/*
 * Turns player messages for one attachment into manager updates and EventBus posts, mapping each
 * message code to an AudioState. The no-argument Handler binds to the looper of the thread that
 * constructs it, so messages are handled there.
 */
package com.renrorel.german.ui.media.audio

import android.os.Handler
import android.os.Message
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.utils.logErrorDefaultTag
import org.greenrobot.eventbus.EventBus

class PlaybackHandler(private val attachment: AttachmentAudio) : Handler() {

    override fun handleMessage(msg: Message) {
        super.handleMessage(msg)
        when (msg.what) {
            0 -> {
                "播放结束".logErrorDefaultTag()
                // If the manager is still marked playing, release moves the current audio to the
                // paused slot before NORMAL is posted.
                AudioPlaybackManager.release()
                AudioPlaybackManager.setPlaying(false)
                EventBus.getDefault().post(AudioStateEvent(AudioState.NORMAL, attachment.getUrl()))
            }
            3 -> {
                "播放缓冲".logErrorDefaultTag()
                EventBus.getDefault().post(AudioStateEvent(AudioState.LOADING, attachment.getUrl()))
            }
            -28 -> {
                "播放错误".logErrorDefaultTag()
                // pause may post a PAUSE event for the current audio ahead of this ERROR one.
                AudioPlaybackManager.pause()
                EventBus.getDefault().post(AudioStateEvent(AudioState.ERROR, attachment.getUrl()))
            }
            2 -> {
                "播放开始".logErrorDefaultTag()
                AudioPlaybackManager.setPlaying(true)
                // msg.obj must be an Int here, otherwise the cast throws.
                AudioPlaybackManager.setPosition(msg.obj as Int)
                EventBus.getDefault().post(AudioStateEvent(AudioState.PLAY, attachment.getUrl()))
            }
            1 -> {
                // Progress ticks are dropped once the manager is not playing, for example after a
                // pause.
                if (AudioPlaybackManager.isPlaying()) {
                    val processTime = msg.obj as Int
                    EventBus.getDefault().post(AudioStateEvent(AudioState.PLAYING, attachment.getUrl(), processTime.toDouble()))
                }
            }
        }
    }

}
