// Stand-in for com.github.piasy.rxandroidaudio.AudioRecorder (RxAndroidAudio, not served): records into a file through
// the platform's MediaRecorder.
package com.github.piasy.rxandroidaudio

import android.media.MediaRecorder
import android.os.SystemClock
import java.io.File
import java.io.IOException

class AudioRecorder private constructor() {
    private var recorder: MediaRecorder? = null
    private var recording = false
    private var startTime = 0L

    /** Sets up a recording of [audioSource] into [file]; false when the recorder cannot be prepared. */
    @Synchronized
    fun prepareRecord(audioSource: Int, outputFormat: Int, audioEncoder: Int, file: File): Boolean {
        release()
        val mediaRecorder = MediaRecorder()
        return try {
            mediaRecorder.setAudioSource(audioSource)
            mediaRecorder.setOutputFormat(outputFormat)
            mediaRecorder.setAudioEncoder(audioEncoder)
            mediaRecorder.setOutputFile(file.absolutePath)
            mediaRecorder.prepare()
            recorder = mediaRecorder
            true
        } catch (e: IOException) {
            mediaRecorder.release()
            false
        } catch (e: RuntimeException) {
            mediaRecorder.release()
            false
        }
    }

    /** Starts the prepared recording; false when there is none or the platform refuses to start. */
    @Synchronized
    fun startRecord(): Boolean {
        val mediaRecorder = recorder ?: return false
        return try {
            mediaRecorder.start()
            startTime = SystemClock.elapsedRealtime()
            recording = true
            true
        } catch (e: RuntimeException) {
            release()
            false
        }
    }

    /** Whole seconds recorded so far; 0 when not recording. */
    @Synchronized
    fun progress(): Int = if (recording) ((SystemClock.elapsedRealtime() - startTime) / 1000).toInt() else 0

    /** Stops and frees the recorder; returns the seconds recorded, or -1 when nothing was recorded. */
    @Synchronized
    fun stopRecord(): Int {
        val mediaRecorder = recorder ?: return -1
        var seconds = progress()
        if (recording) {
            try {
                mediaRecorder.stop()
            } catch (e: RuntimeException) {
                seconds = -1
            }
        } else {
            seconds = -1
        }
        release()
        return seconds
    }

    private fun release() {
        recorder?.release()
        recorder = null
        recording = false
    }

    companion object {
        private val sharedInstance by lazy { AudioRecorder() }

        @JvmStatic
        fun getInstance(): AudioRecorder = sharedInstance
    }
}
