// Stand-in for GSYVideoPlayer (not served by Maven Central; its players are native): com.shuyu.gsyvideoplayer.listener.VideoAllCallBack.
package com.shuyu.gsyvideoplayer.listener;

/**
 * The library's interface declares many more callbacks than these two.
 */
public interface VideoAllCallBack {
    void onStartPrepared(String url, Object... objects);

    void onPrepared(String url, Object... objects);
}
