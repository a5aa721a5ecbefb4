// Stand-in for com.google.android.exoplayer2.Player (ExoPlayer 2, not served): the listener of a player's state.
package com.google.android.exoplayer2;

public interface Player {
    /** Player states, as told to onPlayerStateChanged. */
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }

        default void onPlayerError(ExoPlaybackException error) {
        }
    }
}
