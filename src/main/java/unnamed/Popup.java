package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public class Popup {
    public Vector pending;



    public final void close() {
    }

    public static final Popup getInstance() {
        return null;
    }

    public final boolean isActive() {
        return false;
    }

    public final int mapKey(int a0) {
        return 0;
    }

    public final void paint(Graphics a0) {
    }

    public final void show(Form a0, boolean a1) {
    }

    public final void show(String a0, boolean a1) {
    }

    public final void show(boolean a0, boolean a1) {
    }
}
