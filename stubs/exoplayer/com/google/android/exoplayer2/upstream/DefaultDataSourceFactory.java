// Stand-in for com.google.android.exoplayer2.upstream.DefaultDataSourceFactory (ExoPlayer 2, not served): reading local
// and remote media.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory implements DataSource.Factory {
    /**
     * Ignores both arguments, unlike ExoPlayer's.
     */
    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
