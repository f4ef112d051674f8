// Stand-in for ExoPlayer (com.google.android.exoplayer2), which Maven Central does not serve:
// only the classes and members the app calls. The player is a renderer, so nothing is loaded or
// decoded; the stand-in keeps what the app sets (position, play state).
package com.google.android.exoplayer2;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Constants: the content types that Util.inferContentType tells apart.
 */
public final class C {

    private C() {
    }

    /** Marks an int that holds one of the TYPE_ constants. */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ContentType {
    }

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;
}
