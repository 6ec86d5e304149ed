/*
 * Groups child widgets drawn at their own offsets inside a box, optionally over a filled
 * background, and grows the box to cover each child as it is added. Focus given to the panel
 * passes to every child. A focused panel draws four corner marks that pulse by one pixel per
 * paint, and key 65536 while focused sends eventType with the panel's index.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PanelWidget extends Widget {
    public Widget[] children = new Widget[0];
    public boolean drawBackground = false;
    public int backgroundColor = 0;
    /**
     * Corner mark displacement, stepped once per focused paint through 1, 0, -1, 0 and round
     * again; blinkGrow holds the direction.
     */
    public byte blinkOffset = 0;
    public boolean blinkGrow = true;

    public PanelWidget(Screen screen) {
        // Starts at 10 by 10; addChild only ever enlarges the box.
        this(screen, 10, 10);
    }

    public PanelWidget(Screen screen, int width, int height) {
        super(screen);
        this.width = (short) width;
        this.height = (short) height;
    }

    public final void addChild(Widget child) {
        Widget[] grown = new Widget[this.children.length + 1];
        System.arraycopy(this.children, 0, grown, 0, this.children.length);
        grown[this.children.length] = child;
        this.children = grown;
        // Uses the child's position and size at the time it is added, so set posX/posY first. For
        // example, a 10-wide panel given a 30-wide child at posX 5 becomes 35 wide.
        this.width = (short) (child.posX + child.width > this.width ? child.posX + child.width : this.width);
        this.height = (short) (child.posY + child.height > this.height ? child.posY + child.height : this.height);
    }

    public final void handleEvent(GameMain game) {
        if (!this.focused) {
            return;
        }

        if (GameCanvas.consumeKey(65536)) {
            game.handleCommand(this.eventType, new int[]{this.index});
        }

    }

    public final void setFocused(boolean focused) {
        super.setFocused(focused);

        // Children take the panel's focus so their focus visuals change with it.
        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].setFocused(focused);
        }

    }

    private void drawCorners(Graphics g, int centerX, int centerY, int w, int h) {
        if (this.blinkOffset >= 1) {
            this.blinkGrow = false;
        } else if (this.blinkOffset <= -1) {
            this.blinkGrow = true;
        }

        if (this.blinkGrow) {
            ++this.blinkOffset;
        } else {
            --this.blinkOffset;
        }

        // Corners are inset 12 from the right and bottom edges. They move outward when the offset
        // is positive and inward when it is negative; the last argument differs per corner.
        Glyph.drawGlyph(g, 49, centerX - w / 2 - this.blinkOffset, centerY - h / 2 - this.blinkOffset, 0, -1, 0, 0);
        Glyph.drawGlyph(g, 49, centerX + w / 2 - 12 + this.blinkOffset, centerY - h / 2 - this.blinkOffset, 0, -1, 0, 2);
        Glyph.drawGlyph(g, 49, centerX - w / 2 - this.blinkOffset, centerY + h / 2 - 12 + this.blinkOffset, 0, -1, 0, 1);
        Glyph.drawGlyph(g, 49, centerX + w / 2 - 12 + this.blinkOffset, centerY + h / 2 - 12 + this.blinkOffset, 0, -1, 0, 3);
    }

    public final short[] paint(Graphics g, int x, int y) {
        if (this.drawBackground) {
            g.setColor(this.backgroundColor);
            g.fillRect(x, y, this.width, this.height);
        }

        for (int i = 0; i < this.children.length; ++i) {
            this.children[i].paint(g, x + this.children[i].posX, y + this.children[i].posY);
        }

        // Corners are painted after the children so they stay on top.
        if (this.focused) {
            this.drawCorners(g, x + this.width / 2, y + this.height / 2, this.width, this.height);
        }

        return new short[]{this.width, this.height};
    }
}
