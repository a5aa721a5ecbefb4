// Stand-in for the Aliyun VOD player (not served by Maven Central, and native): com.aliyun.player.AliPlayer.
// Nothing is fetched or decoded: the player walks through its states and tells its listeners, on
// the main looper, that it is prepared (duration unknown, 0), that the first frame rendered when
// started, and that seeks completed. It reports no positions and never completes.
package com.aliyun.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceHolder;

import com.aliyun.player.source.VidAuth;

public class AliPlayer implements IPlayer {
    public static final int IDLE = 0;
    public static final int PREPARED = 2;
    public static final int STARTED = 3;
    public static final int PAUSED = 4;
    public static final int STOPPED = 5;
    public static final int RELEASED = 8;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private VidAuth source;
    private SurfaceHolder display;
    private int state = IDLE;
    private boolean rendered;
    private long position;

    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    /**
     * The error, loading-status and snapshot listeners are stored but never called here; the SDK
     * calls them on playback errors, buffering and snapshots.
     */
    private OnErrorListener onError;
    private OnInfoListener onInfo;
    private OnRenderingStartListener onRenderingStart;
    private OnLoadingStatusListener onLoadingStatus;
    private OnSeekCompleteListener onSeekComplete;
    private OnStateChangedListener onStateChanged;
    private OnSnapShotListener onSnapShot;

    AliPlayer(Context context) {
    }

    public void setDataSource(VidAuth vidAuth) {
        source = vidAuth;
    }

    public void setDisplay(SurfaceHolder holder) {
        display = holder;
    }

    /**
     * Does nothing here, unlike the SDK, which redraws the current frame on the display.
     */
    public void redraw() {
    }

    public void prepare() {
        if (state == RELEASED) return;
        rendered = false;
        position = 0;
        handler.post(() -> {
            if (state == RELEASED) return;
            setState(PREPARED);
            if (onPrepared != null) onPrepared.onPrepared();
        });
    }

    public void start() {
        if (state == RELEASED) return;
        handler.post(() -> {
            if (state == RELEASED) return;
            setState(STARTED);
            if (!rendered) {
                rendered = true;
                if (onRenderingStart != null) onRenderingStart.onRenderingStart();
            }
        });
    }

    public void pause() {
        if (state == STARTED) setState(PAUSED);
    }

    public void stop() {
        if (state != RELEASED && state != IDLE) setState(STOPPED);
    }

    public void release() {
        state = RELEASED;
        display = null;
    }

    public void seekTo(long position) {
        if (state == RELEASED) return;
        this.position = position;
        handler.post(() -> {
            if (state != RELEASED && onSeekComplete != null) onSeekComplete.onSeekComplete();
        });
    }

    /** Unknown: nothing was decoded. */
    public long getDuration() {
        return 0;
    }

    private void setState(int newState) {
        state = newState;
        if (onStateChanged != null) onStateChanged.onStateChanged(newState);
    }

    public void setOnPreparedListener(OnPreparedListener l) {
        onPrepared = l;
    }

    public void setOnCompletionListener(OnCompletionListener l) {
        onCompletion = l;
    }

    public void setOnErrorListener(OnErrorListener l) {
        onError = l;
    }

    public void setOnInfoListener(OnInfoListener l) {
        onInfo = l;
    }

    public void setOnRenderingStartListener(OnRenderingStartListener l) {
        onRenderingStart = l;
    }

    public void setOnLoadingStatusListener(OnLoadingStatusListener l) {
        onLoadingStatus = l;
    }

    public void setOnSeekCompleteListener(OnSeekCompleteListener l) {
        onSeekComplete = l;
    }

    public void setOnStateChangedListener(OnStateChangedListener l) {
        onStateChanged = l;
    }

    public void setOnSnapShotListener(OnSnapShotListener l) {
        onSnapShot = l;
    }
}
