/*
 * Stand-in for the device's screen surface, for running under Robolectric only. Robolectric's
 * SurfaceView has no surface, so this shadow gives the view a holder that draws into a bitmap the
 * size of the view, black as a new surface is, and keeps a copy of the last frame posted.
 */
package com.valratia.leon.dinopuzzle;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowScreenSurface extends ShadowSurfaceView {
    @RealObject private SurfaceView view;
    final ScreenHolder holder = new ScreenHolder();

    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }

    public class ScreenHolder extends FakeSurfaceHolder {
        private Bitmap surface;
        private Bitmap lastFrame;
        private int frames;

        /**
         * The dirty rectangle is ignored and a canvas over the whole kept bitmap is always
         * returned; Android's lockCanvas returns null when no valid surface exists.
         */
        @Override
        public Canvas lockCanvas(Rect dirty) {
            if (surface == null) {
                surface = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                surface.eraseColor(Color.BLACK);
            }
            return new Canvas(surface);
        }

        @Override
        public synchronized void unlockCanvasAndPost(Canvas canvas) {
            lastFrame = surface.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
        }

        /** The last frame posted, or null before the first. */
        public synchronized Bitmap lastFrame() {
            return lastFrame;
        }

        /** How many frames have been posted. */
        public synchronized int frames() {
            return frames;
        }
    }
}
