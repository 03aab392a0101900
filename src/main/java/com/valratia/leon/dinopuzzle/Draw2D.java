/*
 * Fits the script's fixed-size virtual screen into this view, keeps its aspect ratio by centring
 * it with bars on two sides, and forwards touches to the mouse object. When the surface is created
 * it computes the fitted rectangle, gives it to the mouse, and starts a MyTimerTask thread that
 * draws with the same rectangle. When the surface is destroyed it stops that thread.
 */
package com.valratia.leon.dinopuzzle;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class Draw2D extends SurfaceView implements SurfaceHolder.Callback {

    private LgfScript lgf;
    private MyTimerTask drawThread;
    private Rect in_grf_rect;
    private float out_grf_coefficient;
    private Rect out_grf_rect;
    private MyMouse mouse;

    /**
     * lgf must already be loaded, because getDimension returns null until the script is ready.
     */
    public Draw2D(Context context, LgfScript lgf, MyMouse mouse) {
        super(context);
        getHolder().addCallback(this);
        this.lgf = lgf;
        this.mouse = mouse;
        in_grf_rect = this.lgf.getDimension();
        out_grf_rect = new Rect(0,0,0,0);
        out_grf_coefficient = (float) in_grf_rect.right / in_grf_rect.bottom;
    }

    public Draw2D(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Bars go left and right when the view is wider than the script screen. For example, a
        // 2400x1080 view against 1366x768 gives w = 1920 and a = 240, so the rectangle is
        // (240,0)-(2160,1080).
        if(((float) this.getWidth() / this.getHeight()) > out_grf_coefficient) {
            int w = (int)((float) in_grf_rect.right / in_grf_rect.bottom * this.getHeight());
            int a =  (this.getWidth() - w) / 2;
            out_grf_rect.set(a, 0, w + a, this.getHeight());
        } else {
            int h = (int)((float) in_grf_rect.bottom / in_grf_rect.right * this.getWidth());
            int a =  (this.getHeight() - h) / 2;
            out_grf_rect.set(0, a, this.getWidth(), h + a);
        }
        mouse.setWindowRect(out_grf_rect);
        drawThread = new MyTimerTask(this.getHolder(), lgf, mouse, in_grf_rect, out_grf_rect);
        drawThread.setRunning(true);
        drawThread.start();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        boolean retry = true;
        drawThread.setRunning(false);
        // join is retried after an interrupt, so the thread has surely ended before the surface is
        // released.
        while (retry) {
            try {
                drawThread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
    public boolean onTouchEvent(MotionEvent e) {
        int M_LBUTTON = 1;
        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mouse.mousePressed((int) e.getX(), (int) e.getY(), M_LBUTTON);
                break;
            case MotionEvent.ACTION_MOVE:
                mouse.mouseMove((int) e.getX(), (int) e.getY());
                break;
            // A cancel counts as a release, so the button is not left held down. Coordinates are
            // raw view pixels, and returning true keeps the move and up events coming.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mouse.mouseReleased(M_LBUTTON);
                break;
        }
        return true;
    }
}
