/*
 * Playback states carried by AudioStateEvent to describe an audio url's status.
 */
package com.renrorel.german.ui.media.audio

enum class AudioState {
    NORMAL,
    PLAYING,
    PAUSE,
    PLAY,
    ERROR,
    CLEAR,
    LOADING
}
