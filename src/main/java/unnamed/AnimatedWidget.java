/*
 * Pops a container open and closed as an outline that grows out of, or shrinks back into, a target
 * point over 200 ms. Once fully open it behaves as a ContainerWidget and also draws a shadow, a
 * double frame and an optional caption bar. Call reset() to begin opening or start() to begin
 * closing, then call update() each frame before paint(). All three share the state, startTime and
 * cur* fields. Input is handled only in the fully open state, and the end of closing is reported
 * through the owner's onAnimationEnd.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class AnimatedWidget extends ContainerWidget {
    /**
     * Current outline origin and size while animating; in states 0 and 1 paint uses these instead
     * of its x and y arguments.
     */
    public short curX;
    public short curY;
    // 0 = opening, 1 = closing, 2 = fully open
    public byte state;
    public short curWidth;
    public short curHeight;
    /**
     * Set by reset() or start(); update measures elapsed milliseconds from it.
     */
    public long startTime;
    /**
     * Point the outline opens out of and closes into, while posX/posY is the fully open position.
     */
    public short targetX;
    public short targetY;
    /**
     * When true, the open paint ends with a UiRenderer.drawNoIcon call.
     */
    public boolean showFrame;
    /**
     * Command sent to GameMain when the fully open widget sees key 262144; 26 unless the second
     * constructor supplies one.
     */
    public byte eventCode;
    private Widget caption;
    private final Screen owner;

    public AnimatedWidget(Screen screen, int width, int height, Widget caption) {
        super(screen, width, height);
        this.owner = screen;
        this.state = 0;
        this.caption = null;
        this.eventCode = 26;
        // Starts focused so handleEvent passes its focus check once the widget is open.
        this.setFocused(true);
        // The caption is only painted as a header bar, so it is made unfocusable and never takes
        // input.
        if (caption != null) {
            this.caption = caption;
            this.caption.focusable = false;
            this.caption.setFocused(false);
        }

        // Border style 2 paints the tiled borderImage in the open state.
        this.border = 2;
        this.showFrame = true;
    }

    public AnimatedWidget(Screen screen, int width, int height, Widget caption, byte eventCode) {
        this(screen, width, height, caption);
        this.eventCode = eventCode;
    }

    /**
     * Prepares opening: zero size, outline at the target point, clock restarted, so growth is
     * timed from this call.
     */
    public final void reset() {
        this.state = 0;
        this.curWidth = 0;
        this.curHeight = 0;
        this.startTime = System.currentTimeMillis();
        this.curX = this.targetX;
        this.curY = this.targetY;
    }

    /**
     * Begins closing from full size at the widget's real position; update() then shrinks it toward
     * the target.
     */
    public final void start() {
        this.startTime = System.currentTimeMillis();
        this.curWidth = this.width;  
        this.curHeight =  this.height;
        this.state = 1;
        this.curX = this.posX;
        this.curY = this.posY;
    }

    /**
     * Each dimension scales linearly with elapsed time and reaches full size at 200 ms; for
     * example, width 100 after 50 ms gives 100*50*1000/200/1000 = 25.
     */
    public final void update() {
        if (this.state == 0) {
            this.curWidth = (short)((int)((long)this.width * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L));
            this.curHeight = (short)((int)((long)this.height * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L));
            // Clamped so frames after 200 ms cannot overshoot the full size.
            this.curWidth = this.curWidth > this.width ? this.width : this.curWidth;
            this.curHeight = this.curHeight > this.height ? this.height : this.curHeight;
            // While opening, the outline slides from the target toward posX by the same fraction
            // of the distance, capped at the whole distance. For example, target 10 and pos 50 at
            // 100 ms give an offset of 20 and curX 30.
            long offsetX = Math.abs((long)(this.targetX - this.posX) * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L);
            offsetX = offsetX > (long)Math.abs(this.targetX - this.posX) ? (long)Math.abs(this.targetX - this.posX) : offsetX;
            this.curX = this.targetX - this.posX > 0 ? (short)((int)((long)this.targetX - offsetX)) : (short)((int)((long)this.targetX + offsetX));
            long offsetY = Math.abs((long)(this.targetY - this.posY) * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L);
            offsetY = offsetY > (long)Math.abs(this.targetY - this.posY) ? (long)Math.abs(this.targetY - this.posY) : offsetY;
            this.curY = this.targetY - this.posY > 0 ? (short)((int)((long)this.targetY - offsetY)) : (short)((int)((long)this.targetY + offsetY));
            // Reaching full size ends opening: pressed keys are cleared so presses made during the
            // animation don't act on the open widget, and state 2 enables input and full painting.
            if (this.curWidth == this.width && this.curHeight == this.height) {
                GameCanvas.clearPressedKeys();
                this.state = 2;
            }
        } else if (this.state == 1) {
            // Closing mirrors opening: size falls from full to zero over 200 ms and is clamped at
            // 0.
            this.curWidth = (short)((int)((long)this.width - ((long)this.width * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L)));
            this.curHeight = (short)((int)((long)this.height - ((long)this.height * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L)));
            this.curWidth = this.curWidth < 0 ? 0 : this.curWidth;
            this.curHeight = this.curHeight < 0 ? 0 : this.curHeight;
            long offsetX = Math.abs((long)(this.targetX - this.posX) * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L);
            offsetX = offsetX > (long)Math.abs(this.targetX - this.posX) ? (long)Math.abs(this.targetX - this.posX) : offsetX;
            // Here the outline moves from posX/posY toward the target point.
            this.curX = this.targetX - this.posX > 0 ? (short)((int)((long)this.posX + offsetX)) : (short)((int)((long)this.posX - offsetX));
            long offsetY = Math.abs((long)(this.targetY - this.posY) * (System.currentTimeMillis() - this.startTime) * 1000L / 200L / 1000L);
            offsetY = offsetY > (long)Math.abs(this.targetY - this.posY) ? (long)Math.abs(this.targetY - this.posY) : offsetY;
            this.curY = this.targetY - this.posY > 0 ? (short)((int)((long)this.posY + offsetY)) : (short)((int)((long)this.posY - offsetY));
            // Once the outline has fully collapsed, the owner screen is told through
            // onAnimationEnd. The state is left at 1, so every later update while still in state 1
            // reports again.
            if (this.curWidth == 0 && this.curHeight == 0) {
                this.owner.onAnimationEnd(this, true);
            }
        }

    }

    /**
     * Does nothing until fully open and focused. The container logic (shortcuts, child,
     * navigation) runs first, then key 262144 sends eventCode with this widget's index as the only
     * argument.
     */
    public void handleEvent(GameMain game) {
        if (this.state == 2) {
            if (!this.focused) {
                return;
            }

            super.handleEvent(game);
            if (GameCanvas.consumeKey(262144)) {
                game.handleCommand(this.eventCode, new int[] {this.index});
            }

        }
    }

    public short[] paint(Graphics g, int x, int y) {
        // While animating, only two nested outline rectangles are drawn from the cur* values; x
        // and y are ignored.
        if (this.state == 0) {
            g.setColor(4927770);
            g.drawRect(this.curX - 2, this.curY - 2, this.curWidth + 3, this.curHeight + 3);
            g.setColor(44799);
            g.drawRect(this.curX - 1, this.curY - 1, this.curWidth + 1, this.curHeight + 1);
        } else if (this.state == 1) {
            g.setColor(4927770);
            g.drawRect(this.curX - 2, this.curY - 2, this.curWidth + 3, this.curHeight + 3);
            g.setColor(44799);
            g.drawRect(this.curX - 1, this.curY - 1, this.curWidth + 1, this.curHeight + 1);
        } else {
            // The shadow is filled 6 pixels down and right first so the frame and contents
            // overdraw it. The two outlines then sit 2 and 1 pixels outside the box.
            if (this.border != 0) {
                g.setColor(0);
                g.fillRect(x + 6, y + 6, this.width, this.height);
                g.setColor(4927770);
                g.drawRect(x - 2, y - 2, this.width + 3, this.height + 3);
                g.setColor(44799);
                g.drawRect(x - 1, y - 1, this.width + 1, this.height + 1);
            }

            switch (this.border) {
                case 1:
                    UiRenderer.drawBeveledBox(g, x, y, this.width, this.height, this.borderColor, true);
                    break;
                case 2:
                    UiRenderer.drawTiledSprite(g, this.borderImage, x, y, this.width, this.height);
            }

            // The caption is centred over a filled header bar, and y is shifted so the items start
            // below it.
            if (this.caption != null) {
                g.setColor(8609061);
                g.fillRect(x, y, this.width, this.caption.height);
                this.caption.paint(g, x + (this.width - this.caption.width) / 2, y);
                y += this.caption.height;
            }

            // Items either sit at their own posX/posY offsets or are placed by the layout inside
            // the scrollTop to scrollTop+pageSize window.
            if (this.items != null) {
                if (this.layout == null) {
                    for (int i = 0; i < this.items.length; ++i) {
                        this.items[i].paint(g, x + this.items[i].posX, y + this.items[i].posY);
                    }
                } else {
                    this.layout.layout(g, this.items, x, y + 2, this.selectedIndex, this.scrollTop, this.scrollTop + this.pageSize, this.width, this.height);
                }
            }

            if (this.showFrame) {
                UiRenderer.drawNoIcon(g, 176, 208, 40);
            }
        }

        return null;
    }
}
