// Stand-in for com.google.android.exoplayer2.upstream.cache.CacheDataSourceFactory (ExoPlayer 2, not served): reading
// media through a cache.
package com.google.android.exoplayer2.upstream.cache;

import com.google.android.exoplayer2.upstream.DataSource;

public final class CacheDataSourceFactory implements DataSource.Factory {
    /**
     * Ignores both arguments, unlike ExoPlayer's.
     */
    public CacheDataSourceFactory(Cache cache, DataSource.Factory upstreamFactory) {
    }
}
