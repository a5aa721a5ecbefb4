// Stand-in for GSYVideoPlayer (not served by Maven Central; its players are native): com.shuyu.gsyvideoplayer.listener.GSYSampleCallBack,
// a VideoAllCallBack doing nothing, for callers to override what they need.
package com.shuyu.gsyvideoplayer.listener;

public class GSYSampleCallBack implements VideoAllCallBack {
    @Override
    public void onStartPrepared(String url, Object... objects) {
    }

    @Override
    public void onPrepared(String url, Object... objects) {
    }
}
