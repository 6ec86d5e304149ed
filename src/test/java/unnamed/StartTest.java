/*
 * JUnit tests that drive the game's start-up by hand: a new GameMain is ticked and painted on an
 * offscreen screen, and keys reach it through one shared GameCanvas whose own loop was ended in
 * setup. Each test starts from TestDevice.resetDevice and ends with pop-up pages cleared, so
 * record stores, key masks and open pages do not leak between tests. They check the scene order
 * from splash to title, the title menu entries, tinted image drawing, key masks, record store
 * round trips, and how a declined first-launch prompt is stored.
 */
package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import code.main.MainMidlet;

public class StartTest {
    /** The MIDlet of a canvas under test: notes its end instead of leaving the emulator. */
    static final class EndingMidlet extends MainMidlet {
        /**
         * Volatile so the polling loop in endedCanvas sees the write from whichever thread runs
         * destroyApp.
         */
        volatile boolean destroyed;

        /**
         * Records the end instead of leaving the emulator, so the JVM and later tests keep
         * running.
         */
        public void destroyApp(boolean unconditional) {
            destroyed = true;
        }
    }

    /**
     * Shared by every test; only its key handlers are used, called directly by press and keyMasks.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.init();
        canvas = endedCanvas();
    }

    /** A GameCanvas whose own loop has been ended by command 3, for its key handling. */
    static GameCanvas endedCanvas() throws Exception {
        EndingMidlet midlet = new EndingMidlet();
        GameCanvas c = new GameCanvas(midlet);
        // Polls for at most 200 rounds of 20 ms, about 4 s; GameMain.instance can still be null
        // until the canvas has built its game, so command 3 is re-sent each round until destroyApp
        // has run.
        for (int i = 0; i < 200 && !midlet.destroyed; i++) {
            if (GameMain.instance != null) {
                GameMain.instance.handleCommand((byte) 3, null);
            }
            Thread.sleep(20);
        }
        assertTrue("command 3 ends the application", midlet.destroyed);
        return c;
    }

    @After
    public void closePopup() {
        // A page left open, as keyMasks leaves one, would otherwise swallow the keys of the next
        // test.
        Popup.getInstance().pending.removeAllElements();
    }

    @Before
    public void clean() {
        TestDevice.resetDevice();
    }

    /**
     * A press and release in one go: the key's mask stays pressed for the game to consume, but is
     * no longer held.
     */
    static void press(int keyCode) {
        canvas.keyPressed(keyCode);
        canvas.keyReleased(keyCode);
    }

    @Test(timeout = 10000)
    public void startRunsSplashPromptsAndTitle() throws Exception {
        GameMain main = new GameMain();
        Graphics g = TestDevice.screen();
        // Each scene change is appended once, so the string records the order of scenes, beginning
        // with 17.
        StringBuffer scenes = new StringBuffer("17 ");
        int last = GameMain.sceneId;
        // Scene 16 is the first-launch prompt; the test's timeout ends the loop if it is never
        // reached.
        while (GameMain.sceneId != 16) {
            UiRenderer.fadeStartTime = 0; // fades end at once, the 2 s holds stay
            main.tick();
            main.paintScene(g);
            if (GameMain.sceneId != last) {
                last = GameMain.sceneId;
                scenes.append(last).append(' ');
            }
            Thread.sleep(20);
        }
        assertEquals("17 0 18 14 1 15 16 ", scenes.toString());
        // -7 is the right soft key, mask 0x40000, and -6 is the left one, 0x20000.
        press(-7); // no to the opening movie
        main.tick();
        main.paintScene(g);
        assertEquals(13, GameMain.sceneId);
        press(-6); // music on
        main.tick();
        assertEquals(2, GameMain.sceneId);
        assertTrue(GameMain.musicOn);
        main.tick();
        main.paintScene(g);
        assertEquals("the title menu is open", 1, GameMain.uiManager.messages.size());
    }

    // ticks until the title menu is ready, moves down by rows and chooses; the menu stays open
    static void chooseTitleEntry(GameMain main, int rows) throws Exception {
        Graphics g = TestDevice.screen();
        // Waits until the title menu is the only window and has reached state 2, the state in
        // which a window takes keys.
        while (GameMain.uiManager.messages.size() != 1
                || ((AnimatedWidget) GameMain.uiManager.messages.lastElement()).state != 2) {
            main.tick();
            main.paintScene(g);
            Thread.sleep(10);
        }
        for (int i = 0; i < rows; i++) {
            // -2 is the down arrow, mask 0x2; -5 is Fire, mask 0x10000.
            press(-2);
            main.tick();
        }
        press(-5);
        main.tick();
        main.paintScene(g);
        Popup.getInstance().paint(g);
    }

    @Test(timeout = 10000)
    public void titleEntries() throws Exception {
        GameMain main = new GameMain();
        GameMain.sceneId = 2; // as the music prompt leaves it
        GameMain.uiManager.reset();
        chooseTitleEntry(main, 2); // options
        assertTrue(Popup.getInstance().isActive());
        press(-4); // 【关】
        press(-5);
        assertFalse(GameMain.musicOn);
        chooseTitleEntry(main, 0);
        press(-5); // 【开】
        assertTrue(GameMain.musicOn);
        assertFalse(Popup.getInstance().isActive());

        chooseTitleEntry(main, 1); // about
        assertTrue(Popup.getInstance().isActive());
        press(-7);
        assertFalse(Popup.getInstance().isActive());

        chooseTitleEntry(main, 1); // exit asks first
        // Exit stacks a confirmation window on the title menu instead of ending at once.
        assertEquals(2, GameMain.uiManager.messages.size());
    }

    @Test
    public void logoFadeDrawsEachImageItIsGiven() {
        Image screen = Image.createImage(8, 8);
        int[] red = {0xFFFF0000, 0xFFFF0000, 0xFFFF0000, 0xFFFF0000};
        int[] blue = new int[16];
        for (int i = 0; i < blue.length; i++) {
            blue[i] = 0xFF0000FF;
        }
        // Clearing the shared pixel buffer makes the first draw size it for 4 pixels; the 4 x 4
        // blue image must still be drawn whole.
        UiRenderer.imagePixels = null;
        UiRenderer.drawTintedImage(screen.getGraphics(), Image.createRGBImage(red, 2, 2, true), 0, 0, 255);
        // a larger image next: its own 16 pixels are drawn
        UiRenderer.drawTintedImage(screen.getGraphics(), Image.createRGBImage(blue, 4, 4, true), 0, 0, 255);
        int[] pixels = new int[2];
        // Reads (0,0) into pixels[0] and (3,3) into pixels[1]; (3,3) lies outside the 2 x 2 red
        // image, so it is blue only if all 16 pixels were drawn.
        screen.getRGB(pixels, 0, 2, 0, 0, 1, 1);
        screen.getRGB(pixels, 1, 2, 3, 3, 1, 1);
        assertEquals(0xFF0000FF, pixels[0]);
        assertEquals(0xFF0000FF, pixels[1]);
    }

    @Test
    public void keyMasks() {
        // Codes 48, 42 and 35 are the characters '0', '*' and '#'.
        int[] codes = {-1, -2, -3, -4, -5, -6, -7, 48, 42, 35};
        int[] masks = {0x1, 0x2, 0x4, 0x8, 0x10000, 0x20000, 0x40000, 0x2000, 0x4000, 0x8000};
        for (int i = 0; i < codes.length; i++) {
            // Clears pressed keys so consumeKey sees only this key's press.
            GameCanvas.pressedKeys = 0;
            canvas.keyPressed(codes[i]);
            assertEquals("held " + codes[i], masks[i], GameCanvas.heldKeys);
            canvas.keyReleased(codes[i]);
            assertEquals("released " + codes[i], 0, GameCanvas.heldKeys);
            assertTrue(GameCanvas.consumeKey(masks[i]));
            assertFalse("a press is taken once", GameCanvas.consumeKey(masks[i]));
        }
        Popup.getInstance().show("about", true);
        canvas.keyPressed(-6);
        assertEquals("the open pop-up takes the key", 0, GameCanvas.pressedKeys | GameCanvas.heldKeys);
    }

    @Test
    public void recordStoreRoundTrip() {
        RecordStore rs = new RecordStore("KXLegend");
        rs.open();
        rs.writeRecord(3, new byte[]{1, 2});
        // Writing record 3 into an empty store adds records 1 and 2, which hasRecord reports
        // absent.
        assertFalse("records below are only padding", rs.hasRecord(1));
        assertArrayEquals(new byte[]{1, 2}, rs.readRecord(3));
        rs.writeRecord(3, new byte[]{7});
        rs.writeRecord(1, new byte[]{5});
        rs.close();
        // A second close is tolerated and still leaves the writes readable after reopening.
        rs.close();
        rs = new RecordStore("KXLegend");
        rs.open();
        assertArrayEquals(new byte[]{7}, rs.readRecord(3));
        assertArrayEquals(new byte[]{5}, rs.readRecord(1));
        rs.deleteRecord(3);
        assertFalse(rs.hasRecord(3));
        assertNull(rs.readRecord(3));
        rs.writeRecord(3, new byte[]{9}); // a deleted record can be written again
        assertArrayEquals(new byte[]{9}, rs.readRecord(3));
        assertNull(rs.readRecord(4));
        rs.close();
    }

    // from the end of the splash: 15 leads to the first-launch prompt or past it
    static int afterSplash(GameMain main) {
        // A fade start of 0 ends the splash fade, so a single tick leaves scene 15.
        GameMain.sceneId = 15;
        UiRenderer.fadeStartTime = 0;
        main.tick();
        return GameMain.sceneId;
    }

    @Test
    public void declinedFirstLaunchIsRemembered() {
        GameMain main = new GameMain();
        // On a first launch the prompt appears; yes leaves the stored flag unchanged, no stores
        // it, so the third GameMain reads chargeFirstTime as false and goes straight to scene 13.
        assertEquals(16, afterSplash(main));
        press(-6); // yes: the prompt stays for the next start
        main.tick();
        assertEquals(13, GameMain.sceneId);
        main = new GameMain();
        assertEquals(16, afterSplash(main));
        press(-7); // no
        main.tick();
        assertEquals(13, GameMain.sceneId);
        main = new GameMain();
        assertFalse(GameMain.chargeFirstTime);
        assertEquals(13, afterSplash(main));
    }
}
