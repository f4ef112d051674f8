// Stand-in for ExoPlayer (com.google.android.exoplayer2), which Maven Central does not serve:
// only the classes and members the app calls. The player is a renderer, so nothing is loaded or
// decoded; the stand-in keeps what the app sets (position, play state).
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.SimpleExoPlayer;

/**
 * The surface a player renders into; here a black frame that holds the player it is given.
 */
public class PlayerView extends FrameLayout {

    private SimpleExoPlayer player;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setBackgroundColor(Color.BLACK);
    }

    public void setPlayer(SimpleExoPlayer player) {
        this.player = player;
    }

    public SimpleExoPlayer getPlayer() {
        return player;
    }
}
