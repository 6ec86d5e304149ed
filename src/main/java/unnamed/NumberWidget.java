/*
 * Draws an integer in a digit style, sign mode and anchor. The size is measured once from
 * maxValue, so later values keep that box; value is public and read at each paint.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class NumberWidget extends Widget {
    public int value;
    private int digitStyle;
    private int anchor;
    private boolean showSign;

    public NumberWidget(Screen screen, int value, int maxValue, int digitStyle, boolean showSign, int anchor) {
        super(screen);
        this.value = value;
        this.digitStyle = digitStyle;
        this.anchor = anchor;
        this.showSign = showSign;
        int[] size = UiRenderer.measureNumber(maxValue, digitStyle, showSign);
        this.width = (short)size[0];
        this.height = (short)size[1];
    }

    public short[] paint(Graphics g, int x, int y) {
        UiRenderer.drawNumber(g, this.value, x, y, this.digitStyle, this.showSign, this.anchor);
        return new short[]{this.width, this.height};
    }
}
