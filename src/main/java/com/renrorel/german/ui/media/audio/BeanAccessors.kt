/*
 * Bridges property and getter call styles. Each accessor returns the underlying value unchanged,
 * so a null local file or a zero duration passes through as it is.
 */
package com.renrorel.german.ui.media.audio

import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.widget.audio.FloatAudioView
import java.io.File

/*
 * Property forms of the getters of the classes below, which keep their fields private (their
 * callers read `x.name`), and getter forms of Kotlin properties whose callers call `x.getName()`.
 */

val AudioHolder.attachment: AttachmentAudio get() = getAttachment()

fun AttachmentAudio.getUrl(): String = url

fun AttachmentAudio.getLocalFile(): File? = localFile

fun AttachmentAudio.getCurrentDuration(): Double = currentDuration

/** Whether the floating audio player is shown. */
fun FloatAudioView.Companion.setShowing(showing: Boolean) {
    // Writes the one shared flag on FloatAudioView's companion, which every reader of isShowing
    // sees.
    FloatAudioView.isShowing = showing
}
