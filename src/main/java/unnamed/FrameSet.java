/*
 * Groups a sheet's frames into equal-length animations of frame numbers and draws one frame of one
 * animation with its centre-bottom at a point.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 动画资源：帧图上每一行是一段动画，animations 里存每段动画的帧号
 */
public class FrameSet extends Glyph {
    // Vector of Vector of Integer frame numbers into the sheet
    public Vector animations;
    // 每帧的毫秒数
    public int frameDelay;
    public FrameImage sheet;

    public FrameSet(FrameImage sheet, int animCount, int frameDelay) {
        this.sheet = sheet;
        this.frameDelay = frameDelay;
        this.animations = new Vector();
        // Animation i gets frames i*perAnim onward; with 10 frames and 3 animations each gets 3
        // and frame 9 is unused.
        int perAnim = sheet.getFrameCount() / animCount;
        for (int i = 0; i < animCount; i++) {
            Vector anim = new Vector();
            for (int j = 0; j < perAnim; j++) {
                anim.addElement(new Integer(i * perAnim + j));
            }
            this.animations.addElement(anim);
        }
    }

    /**
     * Draws frame frameIdx of animation animIdx with its centre-bottom at x, y.
     */
    public final void draw(Graphics g, int x, int y, int strip, int animIdx, int frameIdx, int transform) {
        int frame = ((Integer) ((Vector) this.animations.elementAt(animIdx)).elementAt(frameIdx)).intValue();
        // Anchor 0 is top-left, so shifting by half the frame width and the full height puts the
        // centre-bottom at x, y.
        this.sheet.draw(g, x - this.sheet.frameWidth / 2, y - this.sheet.frameHeight, frame, strip, 0, transform);
    }

    public final int frameWidth(int frame) {
        return this.sheet.frameWidth;
    }

    public final int frameHeight(int frame) {
        return this.sheet.frameHeight;
    }

    public final void release() {
        this.animations.removeAllElements();
    }
}
