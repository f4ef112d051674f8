// Stand-in for ExoPlayer (com.google.android.exoplayer2), which Maven Central does not serve:
// only the classes and members the app calls. The player is a renderer, so nothing is loaded or
// decoded; the stand-in keeps what the app sets (position, play state).
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

public final class AdaptiveTrackSelection implements TrackSelection {

    private AdaptiveTrackSelection() {
    }

    public static final class Factory implements TrackSelection.Factory {
        private final DefaultBandwidthMeter bandwidthMeter;

        public Factory(DefaultBandwidthMeter bandwidthMeter) {
            this.bandwidthMeter = bandwidthMeter;
        }
    }
}
