package com.renrorel.german.ui.media.audio

import java.io.Serializable

/**
 * currentDuration defaults to 0.0 for events that carry no position.
 */
class AudioStateEvent(
        private val audioState: AudioState,
        private val audioUrl: String,
        private val currentDuration: Double = 0.0) : Serializable {

    fun getAudioState(): AudioState {
        return audioState
    }

    fun getAudioUrl(): String {
        return audioUrl
    }

    fun getCurrentDuration(): Double {
        return currentDuration
    }

}
