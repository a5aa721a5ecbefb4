// Stand-in for com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor (ExoPlayer 2, not served): a
// size limit for a cache.
package com.google.android.exoplayer2.upstream.cache;

public final class LeastRecentlyUsedCacheEvictor implements CacheEvictor {
    /**
     * Ignores maxBytes, unlike ExoPlayer's.
     */
    public LeastRecentlyUsedCacheEvictor(long maxBytes) {
    }
}
