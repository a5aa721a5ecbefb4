// Stand-in for com.google.android.exoplayer2.SimpleExoPlayer (ExoPlayer 2, not served): plays a media source with the
// platform's MediaPlayer and tells its listeners the ExoPlayer states (buffering while preparing or stalled, ready,
// ended) and errors. Callbacks arrive on the main thread.
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;

import java.util.concurrent.CopyOnWriteArrayList;

public final class SimpleExoPlayer {
    /** What getDuration answers while the duration is not known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private boolean playWhenReady;
    private int state = Player.STATE_IDLE;
    private long positionMs;
    private PlaybackParameters playbackParameters = new PlaybackParameters(1f, 1f);

    SimpleExoPlayer(Context context) {
        this.context = context;
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.EventListener listener) {
        listeners.remove(listener);
    }

    /** Opens {@code mediaSource}; playback starts once it is ready if playWhenReady is set. */
    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        // resetState is ignored here, unlike ExoPlayer, which with it set drops the old timeline,
        // manifest and track selections.
        releasePlayer();
        if (resetPosition) {
            positionMs = 0;
        }
        final MediaPlayer player = new MediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(mp -> {
            prepared = true;
            if (positionMs > 0) {
                mp.seekTo((int) positionMs);
            }
            setState(Player.STATE_READY);
            if (playWhenReady) {
                startPlayback();
            }
        });
        player.setOnCompletionListener(mp -> setState(Player.STATE_ENDED));
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                setState(Player.STATE_BUFFERING);
            } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                setState(Player.STATE_READY);
            }
            return false;
        });
        player.setOnErrorListener((mp, what, extra) -> {
            fail(new ExoPlaybackException("MediaPlayer error what=" + what + " extra=" + extra, null));
            return true;
        });
        try {
            // Only an ExtractorMediaSource plays here; any other source fails the cast and is told
            // through onPlayerError, whereas ExoPlayer prepares any MediaSource.
            player.setDataSource(context, ((ExtractorMediaSource) mediaSource).getUri());
            player.prepareAsync();
            setState(Player.STATE_BUFFERING);
        } catch (Exception e) {
            // ExoPlayer reports source errors after prepare returns; so does this.
            mainHandler.post(() -> {
                if (mediaPlayer == player) {
                    fail(new ExoPlaybackException("Cannot open " + mediaSource, e));
                }
            });
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (prepared && state != Player.STATE_ENDED) {
            if (playWhenReady) {
                startPlayback();
            } else if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void seekTo(int windowIndex, long positionMs) {
        // windowIndex is ignored here, unlike ExoPlayer, which seeks within that window and throws
        // for one outside the timeline.
        this.positionMs = positionMs;
        if (prepared) {
            mediaPlayer.seekTo((int) positionMs);
        }
    }

    public void setPlaybackParameters(PlaybackParameters parameters) {
        playbackParameters = parameters;
        if (prepared && mediaPlayer.isPlaying()) {
            applyPlaybackParameters();
        }
    }

    public long getCurrentPosition() {
        return prepared ? mediaPlayer.getCurrentPosition() : positionMs;
    }

    public long getDuration() {
        // Once prepared, an unknown duration comes back as MediaPlayer's -1 here, where ExoPlayer
        // gives TIME_UNSET.
        return prepared ? mediaPlayer.getDuration() : TIME_UNSET;
    }

    public void stop() {
        if (prepared) {
            positionMs = mediaPlayer.getCurrentPosition();
        }
        releasePlayer();
        setState(Player.STATE_IDLE);
    }

    public void release() {
        releasePlayer();
        listeners.clear();
        state = Player.STATE_IDLE;
    }

    private void startPlayback() {
        // Speed is set just before starting: on a paused MediaPlayer, setting it would start playback by itself.
        applyPlaybackParameters();
        mediaPlayer.start();
    }

    private void applyPlaybackParameters() {
        // A player that has no parameters to give (the host's MediaPlayer before any were set) plays at its own pace.
        PlaybackParams params = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? mediaPlayer.getPlaybackParams() : null;
        if (params != null) {
            mediaPlayer.setPlaybackParams(params.setSpeed(playbackParameters.speed).setPitch(playbackParameters.pitch));
        }
    }

    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    private void fail(ExoPlaybackException error) {
        releasePlayer();
        state = Player.STATE_IDLE;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
    }

    private void setState(int state) {
        if (this.state != state) {
            this.state = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }
}
