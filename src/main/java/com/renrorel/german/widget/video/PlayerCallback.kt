/*
 * Events a player reports to its host: loading, position, preparation, completion, first frame.
 */
package com.renrorel.german.widget.video

interface PlayerCallback {

    fun onLoadingChanged(state: Boolean)

    fun onPositionChanged(currentPosition: Long)

    fun onPrepared(duration: Long)

    fun onCompletion()

    fun onRenderingStart()
}
