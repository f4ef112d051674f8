// Stand-in for ExoPlayer (com.google.android.exoplayer2), which Maven Central does not serve:
// only the classes and members the app calls. The player is a renderer, so nothing is loaded or
// decoded; the stand-in keeps what the app sets (position, play state).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.TrackSelector;

/**
 * Keeps the position last sought to (prepare starts it at 0) and the play-when-ready flag.
 * Nothing plays, so the position only changes by seekTo. After release the player is spent:
 * prepare, seekTo and setPlayWhenReady are ignored.
 */
public class SimpleExoPlayer {

    private final Context context;
    private final TrackSelector trackSelector;
    private long contentPosition;
    private boolean playWhenReady;
    private boolean released;

    protected SimpleExoPlayer(Context context, TrackSelector trackSelector) {
        this.context = context;
        this.trackSelector = trackSelector;
    }

    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        contentPosition = 0;
    }

    public void seekTo(long positionMs) {
        if (released) {
            return;
        }
        contentPosition = Math.max(0, positionMs);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released) {
            return;
        }
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public long getContentPosition() {
        return contentPosition;
    }

    public void release() {
        released = true;
        playWhenReady = false;
    }
}
