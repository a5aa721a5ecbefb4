/*
 * Serializable event pairing a playback speed with the audio url it targets.
 */
package com.renrorel.german.ui.media.audio

import java.io.Serializable

class AudioSpeedEvent(private val speed: Float, @get:JvmName("audioUrl") val audioUrl: String): Serializable {
    fun getAudioUrl(): String {
        return audioUrl
    }
}
