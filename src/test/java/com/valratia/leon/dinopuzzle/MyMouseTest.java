/*
 * Checks, with no activity running, that MyMouse scales points from its window rectangle onto the
 * 1366x768 screen and keeps buttons as bits.
 */
package com.valratia.leon.dinopuzzle;

import static org.junit.Assert.assertEquals;

import android.graphics.Rect;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyMouseTest {
    private final MyMouse mouse = new MyMouse(new Rect(0, 0, 0, 0), new Rect(0, 0, 1366, 768));

    @Test
    public void mapsPointsInsideTheWindowAndDropsOthers() {
        mouse.mousePressed(500, 500, 1);
        assertEquals("the empty window takes no press", 0, mouse.getButton());

        // This window is 1778x1000 at x 111, so the press maps to (1000-111)*1366/1778 = 683 and
        // 500*768/1000 = 384.
        mouse.setWindowRect(new Rect(111, 0, 1889, 1000));
        mouse.mousePressed(1000, 500, 1);
        assertEquals(683, mouse.getX());
        assertEquals(384, mouse.getY());
        // x 1889 is the window's exclusive right edge, so this move is dropped and x stays 683.
        mouse.mouseMove(1889, 999);
        assertEquals(683, mouse.getX());
        // y 999 maps to 999*768/1000 = 767.
        mouse.mouseMove(111, 999);
        assertEquals(0, mouse.getX());
        assertEquals(767, mouse.getY());
        mouse.releasButtonClick();
        mouse.mousePressed(50, 500, 1);
        // Bit 2, still set from the press at 1000,500, remains; the press in the bar changes
        // neither the buttons nor x.
        assertEquals("a press in the bar is dropped", 2, mouse.getButton());
        assertEquals(0, mouse.getX());
    }

    @Test
    public void buttonsSetAndClearTheirOwnBits() {
        mouse.setWindowRect(new Rect(0, 0, 1366, 768));
        mouse.mousePressed(10, 20, 1);
        assertEquals(3, mouse.getButton());
        mouse.releasButtonClick();
        assertEquals(2, mouse.getButton());
        mouse.mouseReleased(1);
        assertEquals(0, mouse.getButton());

        mouse.mousePressed(30, 40, 3);
        // Button 3 uses bits 4 and 8 as button 1 uses 1 and 2; button 2 sets no bit and leaves x
        // and y as they were.
        assertEquals(12, mouse.getButton());
        mouse.releasButtonClick();
        assertEquals(8, mouse.getButton());
        mouse.mouseReleased(3);
        assertEquals(0, mouse.getButton());

        mouse.mousePressed(50, 60, 2);
        assertEquals(0, mouse.getButton());
        assertEquals(30, mouse.getX());
        assertEquals(40, mouse.getY());
    }
}
