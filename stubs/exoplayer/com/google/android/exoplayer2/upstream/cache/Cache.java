// Stand-in for com.google.android.exoplayer2.upstream.cache.Cache (ExoPlayer 2, not served): a media cache.
package com.google.android.exoplayer2.upstream.cache;

public interface Cache {
}
