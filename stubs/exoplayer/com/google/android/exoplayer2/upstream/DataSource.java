// Stand-in for com.google.android.exoplayer2.upstream.DataSource (ExoPlayer 2, not served): only its Factory type is
// used, to describe where media is read from.
package com.google.android.exoplayer2.upstream;

public interface DataSource {
    interface Factory {
    }
}
