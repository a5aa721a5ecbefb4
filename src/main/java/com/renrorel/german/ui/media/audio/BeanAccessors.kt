package com.renrorel.german.ui.media.audio

import com.renrorel.german.model.AttachmentAudio

/*
 * Property forms of the getters (and setters) of the classes below, which keep their fields private:
 * their callers read and write `x.name`.
 */

val AudioHolder.attachment: AttachmentAudio get() = getAttachment()

val AudioSpeedEvent.audioUrl: String get() = getAudioUrl()

val AudioStateEvent.audioState: AudioState get() = getAudioState()

val AudioStateEvent.audioUrl: String get() = getAudioUrl()

val AudioStateEvent.currentDuration: Double get() = getCurrentDuration()
