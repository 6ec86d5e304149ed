/*
 * TestDevice: sets up MicroEmulator's device inside the JUnit JVM, so tests can use
 * javax.microedition.lcdui (Font, Image, Graphics, Canvas) and javax.microedition.rms
 * without starting a MIDlet. Like org.microemu.app.Headless, minus the MIDlet: the
 * default device (J2SEDevice, AWT fonts, no window, java.awt.headless=true, no X
 * display needed), record stores in memory, and a stand-in MIDlet as current MIDlet.
 * Call init() before touching any class whose statics use Font (e.g. in @BeforeClass).
 *
 * It also holds the set-up the test classes share: a GameMain and an offscreen screen to paint
 * it on (createGame, screen), the resets a test starts from (resetDevice, resetGame), and the key
 * masks of GameCanvas.pressedKeys and heldKeys.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * This class holds only static methods and is never built.
 */
public final class TestDevice {
    /** Key masks: the arrows, Fire, and the left (yes) and right (no) soft keys. */
    public static final int UP = 0x1, DOWN = 0x2, LEFT = 0x4, RIGHT = 0x8, FIRE = 0x10000;
    public static final int YES = 0x20000, NO = 0x40000, SOFT_RIGHT = NO;

    /**
     * init is synchronized, so this flag is read and set by one thread at a time.
     */
    private static boolean ready;

    private TestDevice() { }

    /** Sets the device up once per JVM; later calls do nothing. */
    public static synchronized void init() {
        if (ready) {
            return;
        }
        // The flag must be set before any AWT class loads; it has no effect after.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // Resources come from the test classpath, so /x.png finds the game's files.
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            // Platform requests are refused, so no URL is ever opened.
            public boolean platformRequest(String url) { return false; }
        };
        try {
            Common emulator = new Common(context); // registers itself with MIDletBridge
            emulator.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            // In-memory stores leave nothing behind once the JVM ends.
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("MicroEmulator device set-up failed", e);
        }
        // Image.createImage("/x.png") loads through the current MIDlet's class, and
        // Display/Canvas look up a MIDlet context: a stand-in MIDlet serves both, on any thread.
        MIDletBridge.setCurrentMIDlet(new StandInMidlet());
        MIDletBridge.setThreadMIDletContext(null);
        // The flag is set only after every step succeeds, so a failed set-up is tried again on the
        // next call.
        ready = true;
    }

    /** Deletes every record store, so a test starts from an empty RMS. */
    public static synchronized void clearRecordStores() {
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    /**
     * A new GameMain, which makes itself GameMain.instance, as GameCanvas builds one at start.
     * Each call builds a fresh one, so a class that takes it in @BeforeClass starts from the
     * constructor's state (charge record read, glyph cache emptied, fade begun) whatever ran before.
     */
    public static GameMain createGame() {
        init();
        return new GameMain();
    }

    /** A fresh offscreen Graphics of the screen's size (176 x 208) to paint on. */
    public static Graphics screen() {
        init();
        // A fresh image on each call keeps one test's drawing out of the next.
        return Image.createImage(176, 208).getGraphics();
    }

    /** Empty record stores, no key pressed or held, no pop-up page. */
    public static void resetDevice() {
        clearRecordStores();
        Popup.getInstance().pending.removeAllElements();
        GameCanvas.pressedKeys = 0;
        GameCanvas.heldKeys = 0;
    }

    /** resetDevice(), then game as GameMain.instance with no scene (leaveScene(-1)) and no window. */
    public static void resetGame(GameMain game) {
        resetDevice();
        GameMain.instance = game;
        // Scene -1 leaves the game in no scene, with no state from an earlier test.
        GameMain.leaveScene(-1);
        GameMain.uiManager.reset();
    }

    private static final class StandInMidlet extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }
}
