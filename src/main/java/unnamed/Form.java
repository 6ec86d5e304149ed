package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 弹出框的一页：一段彩色的连续文字，下面是几排按钮
 *
 * Texts run on in the order they are added, wrapped at the width of the page; "\n" starts a new
 * line, and what does not fit above the buttons is not drawn. The buttons sit in rows at the bottom: slot 1 left, 2 centre, 3 right, and a button whose
 * slot is not right of the one before starts a new row. A button's action "#x" is handed to
 * GameCanvas.handleCommand("x", param) by Popup; an empty action only closes the page.
 */
public class Form {
    // 文字的栏数：GameMain 设为 1，也只画一栏
    public int columns = 1;
    // 行与行之间多空的像素
    public int rowGap = 0;
    // 四边留白的像素
    public int margin = 0;

    // 所在的区域
    public int x;
    public int y;
    public int width;
    public int height;
    // 0 无边框，1 白色边框
    public byte border;
    public int background;

    // 文字：String，颜色在 textColors
    public Vector texts = new Vector();
    public Vector textColors = new Vector();
    // 按钮：每个是 Object[]{label, action, param, int[]{color, focusColor, slot, lines}}
    public Vector buttons = new Vector();
    // 选中的按钮
    public int focus = 0;

    public Form(int x, int y, int width, int height, byte border, int background) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.border = border;
        this.background = background;
    }

    /**
     * Adds text in colour color. Items are kept in call order, which is the order of index at
     * every caller; style 0 and name "" are the only values used and change nothing.
     */
    public final void addText(int index, int color, int style, String text, String name) {
        texts.addElement(text);
        textColors.addElement(new Integer(color));
    }

    /**
     * Adds a button drawn in color, or focusColor while chosen, at slot (1 left, 2 centre,
     * 3 right), lines text lines high.
     */
    public final void addButton(int index, int color, int focusColor, int slot, int lines, String label, String action, Object param) {
        buttons.addElement(new Object[]{label, action, param, new int[]{color, focusColor, slot, lines}});
    }

    // 把按钮分排：返回每个按钮所在的排号，最后一格是排数
    private int[] buttonRows() {
        // There is one entry per button, plus a last one for the row count that callers read at
        // rows[buttons.size()].
        int[] rows = new int[buttons.size() + 1];
        int row = 0;
        // Starting at 99 means the first button never opens a row. After that, a slot not right of
        // the previous one, such as 3 then 1, starts a new row.
        int lastSlot = 99;
        for (int i = 0; i < buttons.size(); i++) {
            int slot = ((int[]) ((Object[]) buttons.elementAt(i))[3])[2];
            if (i > 0 && slot <= lastSlot) {
                row++;
            }
            lastSlot = slot;
            rows[i] = row;
        }
        // With no buttons there are zero rows, so the text may run down to the margin.
        rows[buttons.size()] = buttons.isEmpty() ? 0 : row + 1;
        return rows;
    }

    public final void paint(Graphics g) {
        Font font = GameMain.FONT;
        g.setFont(font);
        int lineHeight = font.getHeight();
        g.setColor(background);
        g.fillRect(x, y, width, height);
        if (border != 0) {
            g.setColor(0xFFFFFF);
            g.drawRect(x, y, width - 1, height - 1);
        }

        // 按钮排的高度
        int[] rows = buttonRows();
        int rowHeight = 0;
        for (int i = 0; i < buttons.size(); i++) {
            // Every row gets the height of the tallest button, lines × lineHeight + rowGap.
            int h = ((int[]) ((Object[]) buttons.elementAt(i))[3])[3] * lineHeight + rowGap;
            if (h > rowHeight) {
                rowHeight = h;
            }
        }
        // Rows stack up from the bottom margin. With height 200, margin 4 and 2 rows of 20, the
        // buttons start 156 below y.
        int buttonsTop = y + height - margin - rows[buttons.size()] * rowHeight;

        // 文字
        int left = x + margin;
        int right = x + width - margin;
        int cx = left;
        int cy = y + margin;
        // Text stops at the first line that would reach into the buttons.
        for (int i = 0; i < texts.size() && cy + lineHeight <= buttonsTop; i++) {
            String text = (String) texts.elementAt(i);
            g.setColor(((Integer) textColors.elementAt(i)).intValue());
            for (int k = 0; k < text.length() && cy + lineHeight <= buttonsTop; k++) {
                char c = text.charAt(k);
                int w = c == '\n' ? 0 : font.charWidth(c);
                // A newline or a character passing right wraps the text. The overflowing character
                // is drawn at the start of the new line; the newline itself is not drawn.
                if (c == '\n' || cx + w > right) {
                    cx = left;
                    cy += lineHeight + rowGap;
                    // Once a wrapped line would overlap the buttons, nothing more is drawn and the
                    // loop ends.
                    if (c == '\n' || cy + lineHeight > buttonsTop) {
                        continue;
                    }
                }
                g.drawChar(c, cx, cy, Graphics.TOP | Graphics.LEFT);
                cx += w;
            }
        }

        // 按钮
        for (int i = 0; i < buttons.size(); i++) {
            Object[] button = (Object[]) buttons.elementAt(i);
            String label = (String) button[0];
            int[] look = (int[]) button[3];
            int w = font.stringWidth(label);
            int bx;
            if (look[2] == 1) {
                bx = x + margin + 2;
            } else if (look[2] == 2) {
                // A centred button ignores margin.
                bx = x + (width - w) / 2;
            } else {
                bx = x + width - margin - 2 - w;
            }
            int by = buttonsTop + rows[i] * rowHeight;
            if (i == focus) {
                g.setColor(look[1]);
                // The focus frame reaches 2 px left of and 1 px above the label.
                g.drawRect(bx - 2, by - 1, w + 3, look[3] * lineHeight + 1);
            } else {
                g.setColor(look[0]);
            }
            g.drawString(label, bx, by, Graphics.TOP | Graphics.LEFT);
        }
    }
}
