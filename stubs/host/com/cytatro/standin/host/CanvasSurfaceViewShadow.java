// Stand-in for the drawing surface of android.view.SurfaceView under Robolectric, whose own
// holder hands out no canvas (lockCanvas() returns null). This holder draws each frame into a
// bitmap of the view's size and keeps the last posted one. Use with
// @Config(shadows = CanvasSurfaceViewShadow.class).
package com.cytatro.standin.host;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class CanvasSurfaceViewShadow extends ShadowSurfaceView {
    @RealObject
    private SurfaceView realView;
    private final BitmapHolder holder = new BitmapHolder();

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last frame posted with unlockCanvasAndPost, or null before the first. */
    public Bitmap getLastFrame() {
        return holder.posted;
    }

    /** How many frames were posted. */
    public int getFrameCount() {
        return holder.frames;
    }

    private class BitmapHolder extends FakeSurfaceHolder {
        private Bitmap drawing;
        private Bitmap posted;
        private int frames;

        @Override
        public Canvas lockCanvas() {
            drawing = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()),
                    Bitmap.Config.ARGB_8888);
            return new Canvas(drawing);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            posted = drawing;
            frames++;
        }
    }
}
