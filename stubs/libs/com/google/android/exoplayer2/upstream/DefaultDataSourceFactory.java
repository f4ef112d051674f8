// Stand-in for ExoPlayer (com.google.android.exoplayer2), which Maven Central does not serve:
// only the classes and members the app calls. The player is a renderer, so nothing is loaded or
// decoded; the stand-in keeps what the app sets (position, play state).
package com.google.android.exoplayer2.upstream;

import android.content.Context;

/**
 * Would open http(s), file and asset sources with the given user agent, reporting transfers to
 * the listener when one is given.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {

    private final Context context;
    private final String userAgent;
    private final DefaultBandwidthMeter listener;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this(context, userAgent, null);
    }

    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter listener) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
        this.listener = listener;
    }
}
