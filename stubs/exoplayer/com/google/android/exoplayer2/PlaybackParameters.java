// Stand-in for com.google.android.exoplayer2.PlaybackParameters (ExoPlayer 2, not served): playback speed and pitch.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
    public final float speed;
    public final float pitch;

    /**
     * Nonpositive values accepted; ExoPlayer's throws.
     */
    public PlaybackParameters(float speed, float pitch) {
        this.speed = speed;
        this.pitch = pitch;
    }
}
