/*
 * Runs MainActivity under Robolectric on the shadow surface, which counts each posted frame and
 * keeps a copy. start launches the activity, fires the surface callbacks by hand and waits for a
 * first frame. touch and step feed events to the view, then settle until the draw thread has drawn
 * their effect. awaitFrame and shows check pixels at screen points that toView maps into the view.
 * Calls go start, any touches, then stop, and a restart step does stop then start within one run.
 * The play test takes this path from the -Dtouch property and saves the last frame.
 */
package com.valratia.leon.dinopuzzle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/**
 * Starts the game as Android would, with Robolectric as its host, plays the touch steps given in
 * -Dtouch and writes the last frame shown to target/screen.png. The tests drive the app through
 * the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
    /**
     * Limit on every wait; a wait that runs past it fails with its message.
     */
    static final long TIMEOUT_MS = 10000;
    /** A step that posts no frame counts as seen after this long without one: six script steps. */
    static final long QUIET_MS = 300;

    private ActivityController<MainActivity> controller;
    Draw2D view;
    ShadowScreenSurface.ScreenHolder screen;
    /**
     * Where the last touch went, for the up step, which gives no point of its own.
     */
    private float lastX, lastY;

    @Test
    public void play() throws IOException {
        start();
        for (String step : System.getProperty("touch", "").split(",")) {
            if (!step.isBlank()) step(step.trim());
        }
        stop();
        File out = new File("target/screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // The copy of the last frame outlives stop, so it can still be written after the
            // surface is gone.
            screen.lastFrame().compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("view " + view.getWidth() + "x" + view.getHeight() + ", last frame: " + out.getAbsolutePath());
    }

    /** Launches MainActivity as in a new process and creates its surface once the view is laid out. */
    void start() {
        start(null);
    }

    /** Launches MainActivity in a process whose script is left as lgf. */
    void start(LgfScript lgf) {
        // null stands for a process that never set the script; GameTest passes a fresh LgfScript
        // to cover a process where the field is already set.
        ReflectionHelpers.setStaticField(MainActivity.class, "lgf", lgf);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        view = (Draw2D) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        screen = ((ShadowScreenSurface) Shadow.extract(view)).holder;
        // Robolectric creates no surface, so every callback the view registered is told the
        // surface exists and has the view's laid-out size.
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) {
            callback.surfaceCreated(screen);
            callback.surfaceChanged(screen, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        await(() -> screen.frames() > 0, "no first frame");
        // settle(0) then waits for two frames in all or for the app to go quiet, so the first
        // touch meets a scene already drawn.
        settle(0);
    }

    /** Destroys the surface, which ends the draw thread, and stops the activity. */
    void stop() {
        for (SurfaceHolder.Callback callback : screen.getCallbacks()) callback.surfaceDestroyed(screen);
        controller.pause().stop();
    }

    MainActivity activity() {
        return controller.get();
    }

    /** One step of -Dtouch: "down X Y", "move X Y", "up" or "restart", X Y in the view's pixels. */
    void step(String step) {
        String[] words = step.split("\\s+");
        switch (words[0]) {
            case "down": touch(MotionEvent.ACTION_DOWN, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
            case "move": touch(MotionEvent.ACTION_MOVE, Float.parseFloat(words[1]), Float.parseFloat(words[2])); break;
            case "up": touch(MotionEvent.ACTION_UP, lastX, lastY); break;
            case "restart": stop(); start(); break;
            default: throw new IllegalArgumentException("unknown touch step: " + step);
        }
    }

    /** Sends a touch to the view and waits until the script has seen it. */
    void touch(int action, float x, float y) {
        lastX = x;
        lastY = y;
        // Counted before the event goes out, so settle waits for frames drawn after it.
        int frames = screen.frames();
        MotionEvent event = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        MyMouse mouse = ReflectionHelpers.getField(view, "mouse");
        // Bit 1 is the one that releasButtonClick clears in MyMouseTest; once it is clear, the
        // press has been taken.
        await(() -> (mouse.getButton() & 1) == 0, "the script did not take the press");
        settle(frames);
    }

    /**
     * Waits until two frames have come since the count was frames (the second from a script step
     * that began after the touch), or until none has come for QUIET_MS.
     */
    private void settle(int frames) {
        int seen = screen.frames();
        long quietSince = System.currentTimeMillis();
        // With frames at 10, this returns when the count reaches 12 or after 300 ms without a new
        // frame. The quiet timer restarts on each new frame, so a slow but active draw thread is
        // not cut off.
        while (screen.frames() < frames + 2 && System.currentTimeMillis() - quietSince < QUIET_MS) {
            if (screen.frames() != seen) {
                seen = screen.frames();
                quietSince = System.currentTimeMillis();
            }
            sleep();
        }
    }

    /** Polls until the last frame posted passes the check, failing with what after TIMEOUT_MS. */
    Bitmap awaitFrame(Predicate<Bitmap> check, String what) {
        await(() -> screen.lastFrame() != null && check.test(screen.lastFrame()), what);
        return screen.lastFrame();
    }

    static void await(BooleanSupplier condition, String what) {
        long end = System.currentTimeMillis() + TIMEOUT_MS;
        while (!condition.getAsBoolean()) {
            // Failing with AssertionError makes JUnit report the given text as a failed check.
            if (System.currentTimeMillis() > end) throw new AssertionError(what);
            sleep();
        }
    }

    private static void sleep() {
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Whether the frame shows the colour, give or take rounding, at point (x, y) of the script's screen. */
    boolean shows(Bitmap frame, int x, int y, int colour) {
        Point p = toView(x, y);
        int c = frame.getPixel(p.x, p.y);
        // Each RGB channel may be off by up to 5, and alpha is not compared, which allows for
        // rounding when colours are blended and scaled.
        return Math.abs(Color.red(c) - Color.red(colour)) < 6 && Math.abs(Color.green(c) - Color.green(colour)) < 6
                && Math.abs(Color.blue(c) - Color.blue(colour)) < 6;
    }

    /** Where point (x, y) of the script's 1366x768 screen lies in the view, letterboxed. */
    Point toView(int x, int y) {
        // A 2000x1000 view gives scale min(1.464, 1.302) = 1.302 and a screen 1778.6 wide, leaving
        // a left bar of 110.7, so x 0 maps to view x 110 once truncated.
        float scale = Math.min(view.getWidth() / 1366f, view.getHeight() / 768f);
        return new Point((int) ((view.getWidth() - 1366 * scale) / 2 + x * scale), (int) ((view.getHeight() - 768 * scale) / 2 + y * scale));
    }
}
