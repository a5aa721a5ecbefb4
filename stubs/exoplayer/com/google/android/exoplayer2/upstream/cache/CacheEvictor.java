// Stand-in for com.google.android.exoplayer2.upstream.cache.CacheEvictor (ExoPlayer 2, not served): a cache's eviction
// policy.
package com.google.android.exoplayer2.upstream.cache;

public interface CacheEvictor {
}
