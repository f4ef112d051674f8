// Stand-in for the drawing surface of android.view.SurfaceView under Robolectric, whose own
// holder hands out no canvas (lockCanvas() returns null). This holder keeps one bitmap of the
// view's size, as a surface keeps its content: lockCanvas(dirty) draws into the dirty rectangle
// and leaves the rest as it was. Use with @Config(shadows = CanvasSurfaceViewShadow.class).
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

    /** A copy of the surface's content, or null before the first unlockCanvasAndPost. */
    public Bitmap getLastFrame() {
        return holder.frames == 0 ? null : holder.surface.copy(Bitmap.Config.ARGB_8888, false);
    }

    /** How many frames were posted. */
    public int getFrameCount() {
        return holder.frames;
    }

    private class BitmapHolder extends FakeSurfaceHolder {
        private Bitmap surface;
        private int frames;

        @Override
        public Canvas lockCanvas() {
            int width = Math.max(1, realView.getWidth()), height = Math.max(1, realView.getHeight());
            if (surface == null || surface.getWidth() != width || surface.getHeight() != height)
                surface = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            return new Canvas(surface);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            Canvas canvas = lockCanvas();
            if (dirty != null)
                canvas.clipRect(dirty);
            return canvas;
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frames++;
        }
    }
}
