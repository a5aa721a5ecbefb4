/*
 * Serializable EventBus payload naming an audio url, its playback state and its progress; progress
 * defaults to 0.0.
 */
package com.renrorel.german.ui.media.audio

import java.io.Serializable

class AudioStateEvent(
        @get:JvmName("audioState") val audioState: AudioState,
        @get:JvmName("audioUrl") val audioUrl: String,
        @get:JvmName("currentDuration") val currentDuration: Double = 0.0) : Serializable {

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
