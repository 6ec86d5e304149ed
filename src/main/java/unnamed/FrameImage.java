/*
 * Splits one image into equal strips stacked top to bottom and cuts each strip into a grid of
 * frames numbered row by row. draw picks a strip, then the whole strip or one frame's rectangle,
 * and passes it to Glyph.drawImage, which trims regions past the image edge.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片资源：一张图，可按格切成若干帧，也可由多条同样大小的色带（strip）叠成
 */
public class FrameImage extends Glyph {
    // 资源编号，也是 GlyphTable.cache 的键
    public int id;
    // 第 0 条色带
    public Image image;
    // 一条色带的宽高
    public int width;
    public int height;
    // 每条色带一张图
    public Image[] strips;
    // 一帧的宽高，帧在色带里按行排列
    public int frameWidth;
    public int frameHeight;

    public FrameImage(int id, Image sheet, int stripCount, int frameWidth, int frameHeight) {
        this.id = id;
        this.width = sheet.getWidth();
        // Integer division drops leftover rows; a 100-pixel sheet with 3 strips gives 33-pixel
        // strips, and its last row is never used.
        this.height = sheet.getHeight() / stripCount;
        this.strips = new Image[stripCount];
        if (stripCount == 1) {
            this.strips[0] = sheet;
        } else {
            for (int i = 0; i < stripCount; i++) {
                this.strips[i] = Image.createImage(sheet, 0, i * this.height, this.width, this.height, 0);
            }
        }
        this.image = this.strips[0];
        // A size of 0 means the whole strip is one frame.
        this.frameWidth = frameWidth > 0 ? frameWidth : this.width;
        this.frameHeight = frameHeight > 0 ? frameHeight : this.height;
    }

    /**
     * frame -1 draws the whole strip; strip -1 is strip 0; transform is a MIDP Sprite transform.
     */
    public final void draw(Graphics g, int x, int y, int frame, int strip, int anchor, int transform) {
        Image img = this.strips[strip < 0 ? 0 : strip];
        if (frame < 0) {
            Glyph.drawImage(g, img, 0, 0, this.width, this.height, transform, x, y, anchor);
            return;
        }
        int columns = this.width / this.frameWidth;
        // With width 64 and frameWidth 16 there are 4 columns, so frame 6 is column 2, row 1, read
        // from (32, frameHeight).
        Glyph.drawImage(g, img, frame % columns * this.frameWidth, frame / columns * this.frameHeight, this.frameWidth, this.frameHeight, transform, x, y, anchor);
    }

    public final void drawFrame(Graphics g, int x, int y, int strip, int frame, int anchor, int transform) {
        draw(g, x, y, frame, strip, anchor, transform);
    }

    public final int getFrameCount() {
        // Partial frames at the right or bottom edge are not counted.
        return (this.width / this.frameWidth) * (this.height / this.frameHeight);
    }

    public final Image getImage(int strip) {
        return this.strips[strip];
    }
}
