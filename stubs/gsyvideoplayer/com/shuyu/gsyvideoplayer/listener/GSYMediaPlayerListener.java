// Stand-in for GSYVideoPlayer (not served by Maven Central; its players are native): com.shuyu.gsyvideoplayer.listener.GSYMediaPlayerListener,
// the player view the shared GSYVideoManager drives.
package com.shuyu.gsyvideoplayer.listener;

/**
 * The library's interface declares many more callbacks than these four.
 */
public interface GSYMediaPlayerListener {
    void onPrepared();

    void onCompletion();

    void onVideoPause();

    void onVideoResume();
}
