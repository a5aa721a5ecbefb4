/*
 * A single forwarding object: toFileData passes an audio attachment on and returns the resulting
 * FileData as it is.
 */
package com.renrorel.german.ui.editor

import com.renrorel.german.model.AttachmentAudio
import com.renrorel.german.ui.editor.main.FileData

/** Turns a topic's attachments back into editor blocks' file data (EditorFileUtils does the work). */
object AttachmentMapper {

    fun toFileData(audio: AttachmentAudio): FileData = EditorFileUtils.audioToFileData(audio)
}
