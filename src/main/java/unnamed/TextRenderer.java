package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文字绘制：在 width x height 的框里从第 start 个字起按 wrapWidth 折行画出，颜色用 g 当前的颜色。
 */
public class TextRenderer {
    /**
     * wrapWidth 0 keeps the text on one line; the box clips what does not fit (width or height 0
     * = no clip). The caller restores the clip.
     */
    public static final void drawText(Graphics g, String text, int start, int x, int y, int width, int height, int wrapWidth) {
        if (text == null) {
            return;
        }
        // clipRect intersects with the current clip, so the box can only shrink it.
        if (width > 0 && height > 0) {
            g.clipRect(x, y, width, height);
        }
        // Without wrapping, the width allows one character more than the whole text, so it never
        // breaks: 5 characters give 6 * CHAR_WIDTH.
        int maxWidth = wrapWidth > 0 ? wrapWidth : GameMain.CHAR_WIDTH * (text.length() + 1);
        UiRenderer.layoutWrappedText(g, text, start, text.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 2, g.getColor(), x, y, maxWidth, null);
    }
}
