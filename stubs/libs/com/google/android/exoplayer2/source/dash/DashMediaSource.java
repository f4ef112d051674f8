// Stand-in for ExoPlayer (com.google.android.exoplayer2), which Maven Central does not serve:
// only the classes and members the app calls. The player is a renderer, so nothing is loaded or
// decoded; the stand-in keeps what the app sets (position, play state).
package com.google.android.exoplayer2.source.dash;

import android.net.Uri;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public final class DashMediaSource implements MediaSource {

    public static final class Factory {
        private final DefaultDashChunkSource.Factory chunkSourceFactory;
        private final DataSource.Factory manifestDataSourceFactory;

        public Factory(DefaultDashChunkSource.Factory chunkSourceFactory, DataSource.Factory manifestDataSourceFactory) {
            this.chunkSourceFactory = chunkSourceFactory;
            this.manifestDataSourceFactory = manifestDataSourceFactory;
        }

        public DashMediaSource createMediaSource(Uri uri) {
            return new DashMediaSource();
        }
    }
}
