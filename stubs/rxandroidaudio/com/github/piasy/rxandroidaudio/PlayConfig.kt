// Stand-in for com.github.piasy.rxandroidaudio.PlayConfig (RxAndroidAudio, not served): what RxAudioPlayer plays.
package com.github.piasy.rxandroidaudio

import java.io.File

class PlayConfig private constructor(val audioFile: File, val isLooping: Boolean) {

    class Builder internal constructor(private val file: File) {
        private var looping = false

        fun looping(looping: Boolean): Builder {
            this.looping = looping
            return this
        }

        fun build(): PlayConfig = PlayConfig(file, looping)
    }

    companion object {
        @JvmStatic
        fun file(file: File): Builder = Builder(file)
    }
}
