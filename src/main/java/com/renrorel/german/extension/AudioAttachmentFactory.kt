/*
 * Builds an AttachmentAudio from a local audio file, reading its duration with
 * MediaMetadataRetriever.
 */
package com.renrorel.german.extension

import android.media.MediaMetadataRetriever
import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.ui.editor.EditorFileUtils
import java.io.File
import java.util.UUID

fun File.getAudioInfo(): AttachmentAudio {
    val duration: Double = try {
            val mediaPlayer = MediaMetadataRetriever().apply {
                setDataSource(absolutePath)
            }
            // The metadata duration is in milliseconds and is divided into seconds: 90500 becomes
            // 90.5; any exception while reading gives 0.
            mediaPlayer.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION).toDouble() / 1000
    } catch (e: Exception) {
        e.printStackTrace()
        0f.toDouble()
    }
    // The filename is a fresh random UUID ending in .m4a whatever the source file, and index is
    // -1.
    return AttachmentAudio(
        index = -1,
        url = absolutePath,
        duration = duration,
        filename = "${UUID.randomUUID()}.m4a",
        filesize = length(),
        content_type = EditorFileUtils.getMimeType(absolutePath)
    )
}
