// Stand-in for GSYVideoPlayer (not served by Maven Central; its players are native): com.shuyu.gsyvideoplayer.GSYVideoManager,
// the one shared "media player". Nothing is fetched or decoded: prepare reports, on the main looper,
// that the video is ready, and the position is only what seeks set. The static calls act on the
// player view that last took the manager (setListener).
package com.shuyu.gsyvideoplayer;

import java.io.File;
import java.util.Map;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener;

public class GSYVideoManager {
    private static final GSYVideoManager INSTANCE = new GSYVideoManager();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private GSYMediaPlayerListener listener;
    private boolean needMute;
    private int playPosition = -22;
    private String playTag = "";
    private String url;
    private float speed = 1f;
    private long currentPosition;

    public static GSYVideoManager instance() {
        return INSTANCE;
    }

    /** Pauses the current player view. */
    public static void onPause() {
        GSYMediaPlayerListener l = INSTANCE.listener;
        if (l != null) l.onVideoPause();
    }

    public static void onResume() {
        GSYMediaPlayerListener l = INSTANCE.listener;
        if (l != null) l.onVideoResume();
    }

    /** Stops the current player view and lets the manager go. */
    public static void releaseAllVideos() {
        GSYMediaPlayerListener l = INSTANCE.listener;
        INSTANCE.listener = null;
        INSTANCE.url = null;
        INSTANCE.currentPosition = 0;
        INSTANCE.playPosition = -22;
        INSTANCE.playTag = "";
        if (l != null) l.onCompletion();
    }

    /** No player is ever moved to a full-screen window here, so there is nothing to come back from. */
    public static boolean backFromWindowFull(Context context) {
        return false;
    }

    public GSYMediaPlayerListener listener() {
        return listener;
    }

    public void setListener(GSYMediaPlayerListener listener) {
        this.listener = listener;
    }

    public boolean isNeedMute() {
        return needMute;
    }

    /**
     * Only stored here; the library's manager also passes the mute flag on to its player.
     */
    public void setNeedMute(boolean needMute) {
        this.needMute = needMute;
    }

    public int getPlayPosition() {
        return playPosition;
    }

    public void setPlayPosition(int playPosition) {
        this.playPosition = playPosition;
    }

    public String getPlayTag() {
        return playTag;
    }

    public void setPlayTag(String playTag) {
        this.playTag = playTag;
    }

    /**
     * The headers, looping, cache and cachePath arguments go unused here; the library hands them
     * to the player it builds for the url.
     */
    public void prepare(String url, Map<String, String> headers, boolean looping, float speed, boolean cache, File cachePath) {
        this.url = url;
        this.speed = speed;
        currentPosition = 0;
        final GSYMediaPlayerListener target = listener;
        handler.post(() -> {
            if (target != null && target == listener) target.onPrepared();
        });
    }

    /**
     * Only stored here; the library's manager changes the speed of the player that is playing.
     */
    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void seekTo(long position) {
        currentPosition = Math.max(position, 0);
    }

    public long getCurrentPosition() {
        return currentPosition;
    }

    /** Unknown: nothing was decoded. */
    public long getDuration() {
        return 0;
    }
}
