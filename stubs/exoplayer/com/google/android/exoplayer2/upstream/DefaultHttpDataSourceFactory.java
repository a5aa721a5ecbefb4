// Stand-in for com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory (ExoPlayer 2, not served): reading
// media over HTTP.
package com.google.android.exoplayer2.upstream;

public final class DefaultHttpDataSourceFactory implements DataSource.Factory {
    /**
     * Ignores userAgent, unlike ExoPlayer's.
     */
    public DefaultHttpDataSourceFactory(String userAgent) {
    }
}
