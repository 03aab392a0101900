/*
 * Checks how the script loads and restores saved state, through an app run by Play. Preferences
 * are read and edited between stop and start, so the next launch reads what the test left there.
 */
package com.valratia.leon.dinopuzzle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LgfScriptTest {
    private final Play app = new Play();

    @Before
    public void start() {
        app.start();
    }

    @After
    public void stop() {
        app.stop();
    }

    @Test
    public void loadingAgainKeepsTheLoadedScript() throws Exception {
        LgfScript lgf = ReflectionHelpers.getStaticField(MainActivity.class, "lgf");
        Bitmap screen = lgf.getScreen();
        // A second load of the already loaded script returns false and keeps the same screen
        // bitmap and the scene drawn on it.
        assertFalse(lgf.loadFromFile(app.activity(), app.activity().getPreferences(Context.MODE_PRIVATE)));
        assertSame(screen, lgf.getScreen());
        app.awaitFrame(f -> app.shows(f, 192, 256, GameTest.PIECE), "the scene is gone");
    }

    @Test
    public void restoresOnlyTheSlotsSavedUnderItsVersion() {
        app.stop();
        SharedPreferences prefs = app.activity().getPreferences(Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("datasegment_data_isset_v21", false));
        // The piece is centred at 192 when px is 128 and at 664 once px is 600, so its centre is
        // px plus 64.
        assertEquals("px, the first slot past the constants", 128, prefs.getInt("datasegment_data393", -1));
        prefs.edit().putInt("datasegment_data393", 600).commit();
        app.start();
        app.awaitFrame(f -> app.shows(f, 664, 256, GameTest.PIECE) && app.shows(f, 192, 256, GameTest.BOARD), "px not restored");

        app.stop();
        // With only a v20 flag, the saved slots are ignored and the piece is back at its starting
        // centre, 192.
        prefs.edit().remove("datasegment_data_isset_v21").putBoolean("datasegment_data_isset_v20", true).commit();
        app.start();
        app.awaitFrame(f -> app.shows(f, 192, 256, GameTest.PIECE) && app.shows(f, 664, 256, GameTest.BOARD), "another version's save restored");
    }
}
