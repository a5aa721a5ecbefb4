// Stand-in for com.google.android.exoplayer2.upstream.cache.SimpleCache (ExoPlayer 2, not served): a media cache in a
// folder. The platform player behind SimpleExoPlayer streams media itself, so nothing is stored here.
package com.google.android.exoplayer2.upstream.cache;

import java.io.File;

public final class SimpleCache implements Cache {
    public SimpleCache(File cacheDir, CacheEvictor evictor) {
    }
}
