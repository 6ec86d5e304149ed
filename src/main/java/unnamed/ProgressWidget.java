package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a number; its size is measured once from maxValue so the widget does not resize as value
 * changes.
 */
public class ProgressWidget extends Widget {
    public int value;
    private int length;
    private int padding;
    private boolean vertical;

    public ProgressWidget(Screen screen, int value, int maxValue, int length, boolean vertical, int padding) {
        super(screen);
        this.value = value;
        this.length = length;
        this.padding = padding;
        this.vertical = vertical;
        // Measuring the largest value reserves room for the widest number this widget should show.
        int[] size = UiRenderer.measureNumber(maxValue, length, vertical);
        this.width = (short)size[0];
        this.height = (short)size[1];
    }

    public short[] paint(Graphics g, int x, int y) {
        UiRenderer.drawNumber(g, this.value, x, y, this.length, this.vertical, this.padding);
        return new short[]{this.width, this.height};
    }
}
