/*
 * TestDevice: sets up MicroEmulator's device inside the JUnit JVM, so tests can use
 * javax.microedition.lcdui (Font, Image, Graphics, Canvas) and javax.microedition.rms
 * without starting a MIDlet. Like org.microemu.app.Headless, minus the MIDlet: the
 * default device (J2SEDevice, AWT fonts, no window, java.awt.headless=true, no X
 * display needed), record stores in memory, and a stand-in MIDlet as current MIDlet.
 * Call init() before touching any class whose statics use Font (e.g. in @BeforeClass).
 */
package unnamed;

import java.io.InputStream;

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

public final class TestDevice {
    private static boolean ready;

    private TestDevice() { }

    /** Sets the device up once per JVM; later calls do nothing. */
    public static synchronized void init() {
        if (ready) {
            return;
        }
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
            public InputStream getResourceAsStream(String name) { return TestDevice.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        try {
            Common emulator = new Common(context); // registers itself with MIDletBridge
            emulator.setDevice(DeviceImpl.create(context, TestDevice.class.getClassLoader(),
                    DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
            emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        } catch (java.io.IOException e) {
            throw new IllegalStateException("MicroEmulator device set-up failed", e);
        }
        // Image.createImage("/x.png") loads through the current MIDlet's class, and
        // Display/Canvas look up a MIDlet context: a stand-in MIDlet serves both, on any thread.
        MIDletBridge.setCurrentMIDlet(new StandInMidlet());
        MIDletBridge.setThreadMIDletContext(null);
        ready = true;
    }

    /** Deletes every record store, so a test starts from an empty RMS. */
    public static synchronized void clearRecordStores() {
        init();
        MIDletBridge.getRecordStoreManager().deleteStores();
    }

    private static final class StandInMidlet extends MIDlet {
        protected void startApp() { }
        protected void pauseApp() { }
        protected void destroyApp(boolean unconditional) { }
    }
}
