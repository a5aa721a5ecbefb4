package com.renrorel.german.ui.course

/**
 * Positions passed to startFrom and pauseAt are Long values; startFrom starts from 0 by default.
 */
interface PlaybackControl {

    /**
     * 开始播放
     */
    fun start()

    /**
     * 播放具体位置
     */
    fun startFrom(startAt: Long = 0)

    /**
     * 停止播放
     */
    fun stop()

    /**
     * 暂停播放
     */
    fun pause()

    /**
     * 播放到
     */
    fun pauseAt(at: Long)

}
