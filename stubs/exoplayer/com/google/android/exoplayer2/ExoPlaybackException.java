// Stand-in for com.google.android.exoplayer2.ExoPlaybackException (ExoPlayer 2, not served): a playback failure, told to
// Player.EventListener.onPlayerError.
package com.google.android.exoplayer2;

/**
 * Has no error type, unlike ExoPlayer's.
 */
public final class ExoPlaybackException extends Exception {
    ExoPlaybackException(String message, Throwable cause) {
        super(message, cause);
    }
}
