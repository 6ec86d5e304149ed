package unnamed;

import javax.microedition.lcdui.Graphics;

public class TextRenderer {
    public static final void drawText(Graphics a0, String a1, int a2, int a3, int a4, int a5, int a6, int a7) {
    }
}
