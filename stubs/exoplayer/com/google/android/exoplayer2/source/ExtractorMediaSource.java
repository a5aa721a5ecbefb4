// Stand-in for com.google.android.exoplayer2.source.ExtractorMediaSource (ExoPlayer 2, not served): a media file at a
// URI. The platform player behind SimpleExoPlayer reads the URI itself, so the DataSource.Factory is not used.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ExtractorMediaSource implements MediaSource {
    private final Uri uri;

    private ExtractorMediaSource(Uri uri) {
        this.uri = uri;
    }

    /** The media's address; SimpleExoPlayer plays it. */
    public Uri getUri() {
        return uri;
    }

    public static final class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }

        public ExtractorMediaSource createMediaSource(Uri uri) {
            return new ExtractorMediaSource(uri);
        }
    }
}
