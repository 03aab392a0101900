/*
 * Plays the puzzle through the Play helper and checks colours in the frames the app posts, at
 * points of the script's 1366x768 screen. Each test gets a fresh activity from start and loses its
 * surface in stop, so touches and restarts within one test share that run's state. The drag helper
 * leaves the piece held, so each test chooses when to let go.
 */
package com.valratia.leon.dinopuzzle;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The jobs, through the app as it runs: what the frames it posts show after each touch. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameTest {
    /**
     * Opaque colours the tests look for: board background, piece and empty slot. shows compares
     * only their RGB, within 5 per channel.
     */
    static final int BOARD = 0xff2e7d32, PIECE = 0xffffc107, SLOT = 0xff1e40b0;
    private final Play app = new Play();

    /** A colour behind the script's dim: black at alpha 127 over it. */
    static int dim(int colour) {
        // Integer division truncates, so PIECE gives red 255*128/255 = 128, green 193*128/255 = 96
        // and blue 7*128/255 = 3.
        return Color.rgb(Color.red(colour) * 128 / 255, Color.green(colour) * 128 / 255, Color.blue(colour) * 128 / 255);
    }

    @Before
    public void start() {
        app.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    private void touch(int action, int x, int y) {
        Point p = app.toView(x, y);
        app.touch(action, p.x, p.y);
    }

    /** Presses at the piece's centre (cx, cy) and moves it to centre (x, y), still held. */
    private void drag(int cx, int cy, int x, int y) {
        touch(MotionEvent.ACTION_DOWN, cx, cy);
        touch(MotionEvent.ACTION_MOVE, x, y);
    }

    @Test
    public void startShowsTheBoardLetterboxedWithSlotAndPiece() {
        Bitmap frame = app.awaitFrame(f -> app.shows(f, 192, 256, PIECE) && app.shows(f, 1152, 384, SLOT), "no piece or slot");
        Point left = app.toView(0, 384), right = app.toView(1366, 384);
        // Four view pixels beyond the screen's left and right edges must still be black, the
        // colour the surface starts with.
        assertTrue("bars", frame.getPixel(left.x - 4, left.y) == Color.BLACK && frame.getPixel(right.x + 4, right.y) == Color.BLACK);
        assertTrue("board", app.shows(frame, 4, 384, BOARD) && app.shows(frame, 1360, 384, BOARD) && app.shows(frame, 683, 700, BOARD));
    }

    @Test
    public void startAfterAFailedLoadInTheSameProcessLoadsTheScript() {
        app.stop();
        app.start(new LgfScript());
        app.awaitFrame(f -> app.shows(f, 192, 256, PIECE) && app.shows(f, 1152, 384, SLOT), "no piece or slot");
    }

    @Test
    public void playDragsThePieceIntoTheSlot() {
        // x 120 lies left of the piece centred at 192, so this press must not grab it and the
        // piece stays where it was.
        drag(120, 256, 600, 500);
        touch(MotionEvent.ACTION_UP, 600, 500);
        app.awaitFrame(f -> app.shows(f, 192, 256, PIECE) && app.shows(f, 600, 500, BOARD), "a press left of the piece moved it");

        drag(192, 256, 600, 500);
        Point bar = app.toView(0, 300);
        // A move into the left bar, outside the screen, must not carry the piece off: it is still
        // found where it was last moved.
        app.touch(MotionEvent.ACTION_MOVE, bar.x - 8, bar.y);
        touch(MotionEvent.ACTION_UP, 600, 500);
        app.awaitFrame(f -> app.shows(f, 600, 500, PIECE) && app.shows(f, 192, 256, BOARD), "the piece is not where it was dropped");

        drag(600, 500, 1152, 384);
        touch(MotionEvent.ACTION_UP, 1152, 384);
        app.awaitFrame(f -> app.shows(f, 1152, 384, dim(PIECE)) && app.shows(f, 600, 500, dim(BOARD)), "not snapped and dimmed");

        // After the puzzle is solved, a tap at the bottom centre brings the empty slot back.
        touch(MotionEvent.ACTION_DOWN, 683, 700);
        touch(MotionEvent.ACTION_UP, 683, 700);
        app.awaitFrame(f -> app.shows(f, 1152, 384, SLOT) && app.shows(f, 683, 700, BOARD), "no new puzzle");
    }

    @Test
    public void resumesWhereItWasLeft() {
        drag(192, 256, 600, 500);
        // restart clears the static script as a new process would, so the moved piece can come
        // back only from what was saved.
        app.step("restart");
        app.awaitFrame(f -> app.shows(f, 600, 500, PIECE) && app.shows(f, 192, 256, BOARD), "the moved piece did not come back");

        drag(600, 500, 1152, 384);
        touch(MotionEvent.ACTION_UP, 1152, 384);
        app.step("restart");
        app.awaitFrame(f -> app.shows(f, 1152, 384, dim(PIECE)), "the solved puzzle did not come back dimmed");
    }
}
