/*
 * Draws the program's UI pieces through a MIDP Graphics object. Every bit of effect state lives in
 * static fields. A start or reset method stamps the clock, and a per-frame step or draw method
 * reads it: resetAnimation then stepAnimation then drawAnimatedChar, initPanel then
 * updateTextScroll then drawPanelText, startTransition then drawTransition, and startFade then
 * stepFade then drawFadedImage. The step and draw methods that return a boolean give true while
 * their effect is still running. Wrapped text goes through layoutWrappedText, which breaks lines
 * at a fixed character count. Digit strips and the yes/no image are loaded lazily on first use.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * UI rendering helpers: animated clipping, wrapped text, scrolling panels,
 * digit sprites, screen transitions, gradients and fades.
 */
public final class UiRenderer {

    // Animation state
    public static long animStartTime = 0;
    /**
     * Clip size that stepAnimation grows and drawAnimatedChar applies. Both start at 0, so nothing
     * shows before the first step.
     */
    public static int animWidth = 0;
    public static int animHeight = 0;

    // Text panel rendering state
    public static int panelX, panelY, panelWidth, panelHeight;
    /**
     * Pen position for panel text. initPanel puts Y at the panel bottom and updateTextScroll moves
     * it up.
     */
    public static int textStartX, textStartY;
    public static int textScrollLimit;
    /**
     * 0 means scrolling has not begun. updateTextScroll stamps the clock on its first call, so
     * time before that call is not counted.
     */
    public static long textScrollStart;

    // Menu and scroll arrow sprites
    public static final short[] menuFrameIds = {280, 281, 283, 284};
    /**
     * Created on first use by drawScrollArrows from menuFrameIds in the same order. Entries 0 and
     * 1 are drawn as the vertical pair, 2 and 3 as the horizontal pair.
     */
    public static Sprite[] effectSprites = null;

    // Digit rendering data
    public static Image[] digitImages = null;
    /**
     * Each entry is {cell width, cell height}. Styles cut from one resource share the same inner
     * array, so writing one entry changes every style of that resource.
     */
    public static int[][] digitSizes = null;
    /**
     * Each entry is {plus cell, minus cell, extra symbol cell}. Style 7 is never assigned here, so
     * its three cells stay 0.
     */
    public static short[][] digitFrames = null;
    public static Image yesNoImage = null;

    // Transition/animation effects
    public static byte transitionType = 0;
    /**
     * drawTransition measures progress in whole steps of transitionStepMs milliseconds since this
     * time.
     */
    public static long transitionStart = 0;
    public static long transitionStepMs = 5;
    /**
     * Layout: [0] cell width, [1] cell height, [2] column count, [3] row count.
     */
    public static short[] transitionParams;
    public static boolean transitionReversed = false;
    /**
     * Stagger in steps. In the grid fade each diagonal of cells starts this many steps after the
     * previous one.
     */
    public static int transitionDelay = 0;

    // Gradient colors
    public static int gradientTopColor = 0x102D76;
    /**
     * Read only by drawGradientRect.
     */
    public static int gradientBottomColor = 0xA9F6F8;

    // Animated icon state
    public static Image animatedIcon = null;
    /**
     * Counts calls to drawAnimatedIcon, not elapsed time.
     */
    public static int animFrame = 0;

    // Ticker/counter state
    public static long counterTick = 0;

    // Color blending workspace
    public static int[] imagePixels = null;
    /**
     * Identifies the image whose pixels are cached in imagePixels. It is compared by reference,
     * not by content.
     */
    public static Image pixelsImage = null;
    public static int[] tintedPixels = null;
    public static long fadeStartTime;
    public static boolean fadeIn;
    /**
     * Runs from 0 to 255. startFade and stepFade set it, and drawFadedImage reads it.
     */
    public static int fadeAlpha;

    /**
     * Value moving from startVal with the given velocity and acceleration,
     * clamped so it never passes endVal
     */
    public static final int easeValue(int startVal, int endVal, long startTime, long velocity, long accel) {
        int result = 0;
        long elapsed = System.currentTimeMillis() - startTime;
        // Computes start + v·t + a·t²/2 with t in milliseconds. Example: start 0, end 100,
        // velocity 0, acceleration 1; at t 10 the result is 50, and at t 20 it is 200, clamped to
        // 100.
        result = (int) ((long) startVal + velocity * elapsed + accel * elapsed * elapsed / 2L);
        // The clamp side is chosen by comparing start and end. Only the endVal side is bounded, so
        // a motion heading away from endVal is not limited.
        if (startVal < endVal) {
            result = result < endVal ? result : endVal;
        } else {
            result = result > endVal ? result : endVal;
        }
        return result;
    }

    // ===================================================================
    // ANIMATION CONTROL
    // ===================================================================

    /**
     * Reset animation state
     */
    public static final void resetAnimation() {
        // Must run before stepAnimation. If it never runs, animStartTime is 0, elapsed time is
        // huge, and the first step jumps straight to full size.
        animStartTime = System.currentTimeMillis();
        animWidth = 0;
        animHeight = 0;
    }

    /**
     * Step animation based on elapsed time
     */
    public static final boolean stepAnimation(int targetWidth, int targetHeight) {
        long deltaMs;
        // Elapsed time is capped at 150 ms, so growth lasts exactly that long. Example: target
        // 40×20 at 75 ms gives 20×10, and from 150 ms on it gives 40×20.
        if ((deltaMs = System.currentTimeMillis() - animStartTime) > 150L) {
            deltaMs = 150L;
        }
        
        animWidth = (int) (targetWidth * deltaMs / 150L);
        animWidth = animWidth > targetWidth ? targetWidth : animWidth;
        animHeight = (int) (targetHeight * deltaMs / 150L);
        animHeight = animHeight > targetHeight ? targetHeight : animHeight;
        
        // True while still growing. A target of 0×0 returns false at once.
        return animWidth != targetWidth || animHeight != targetHeight;
    }

    /**
     * Draw character with animated clipping
     */
    public static final void drawAnimatedChar(Graphics g, char c, int x, int y) {
        // The clip is saved and restored around the draw, so only the top-left
        // animWidth×animHeight part of the character shows. At 0×0 nothing is drawn.
        int[] saveClip_ = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.setClip(x, y, animWidth, animHeight);
        g.drawChar(c, x, y, 0);
        g.setClip(saveClip_[0], saveClip_[1], saveClip_[2], saveClip_[3]);
    }

    // ===================================================================
    // TEXT RENDERING WITH OUTLINE
    // ===================================================================

    /**
     * Draw text with outline (used for text boxes)
     * Returns: [x, y] pen position after the drawn text
     */
    public static final int[] drawOutlinedText(Graphics g, String text, int startChar, int endChar, 
                                                int charWidth, int lineHeight, int spacing, int color, 
                                                int outlineColor, int x, int y, int maxWidth, int[] highlights) {
        // Draw outline in 4 directions (left, right, up, down)
        layoutWrappedText(g, text, startChar, endChar, charWidth, lineHeight, spacing, outlineColor, x - 1, y, maxWidth, null);
        // Draws four copies in outlineColor, shifted one pixel left, right, up and down, then the
        // main text on top. Highlights apply only in the last pass, so the outline keeps one
        // colour. Only the last pass's end position is returned.
        layoutWrappedText(g, text, startChar, endChar, charWidth, lineHeight, spacing, outlineColor, x + 1, y, maxWidth, null);
        layoutWrappedText(g, text, startChar, endChar, charWidth, lineHeight, spacing, outlineColor, x, y - 1, maxWidth, null);
        layoutWrappedText(g, text, startChar, endChar, charWidth, lineHeight, spacing, outlineColor, x, y + 1, maxWidth, null);
        
        // Draw center text with highlights
        return layoutWrappedText(g, text, startChar, endChar, charWidth, lineHeight, spacing, color, x, y, maxWidth, highlights);
    }

    /**
     * Draw text with word wrapping
     */
    public static final int[] drawWrappedText(Graphics g, String text, int startChar, int endChar, 
                                               int charWidth, int lineHeight, int spacing, int color, 
                                               int x, int y, int maxWidth) {
        // Same layout with no highlights and no outline.
        return layoutWrappedText(g, text, startChar, endChar, charWidth, lineHeight, spacing, color, x, y, maxWidth, null);
    }

    /**
     * Core text layout engine - wraps text at maxWidth and redraws highlighted ranges in their own colors.
     * Highlights are triples of (start index, length, color).
     */
    public static final int[] layoutWrappedText(Graphics g, String text, int startChar, int endChar, 
                                                 int charWidth, int lineHeight, int spacing, int color, 
                                                 int x, int y, int maxWidth, int[] highlights) {
        // Returns the pen unchanged and draws nothing for null text or an empty or out-of-range
        // span. It does the same when one character is wider than maxWidth, which would otherwise
        // make charsPerLine 0 and divide by zero below.
        if (text == null || charWidth > maxWidth || startChar < 0 || endChar > text.length() || startChar >= endChar) {
            return new int[]{x, y};
        }
        
        // The caller's colour is restored before returning.
        int oldColor = g.getColor();
        g.setColor(color);
        char[] charArray = text.toCharArray();
        int lineY = y;
        int endX = x;
        int endY = y;
        
        // Wraps by character count, never at word boundaries. Example: maxWidth 60 and charWidth 6
        // give 10 per line, so 25 characters become 2 full lines plus 5.
        int charsPerLine = maxWidth / charWidth;
        int numLines = (endChar - startChar) / charsPerLine;
        
        // Draw full lines
        for (int line = 0; line < numLines; line++) {
            // Characters advance by GameMain.CHAR_WIDTH, while wrapping, the returned end position and
            // the highlight positions use the charWidth argument; both must be equal or highlights
            // will not line up.
            drawCharRun(g, charArray, startChar + line * charsPerLine, charsPerLine, x, lineY, GameMain.CHAR_WIDTH);
            endX = x;
            // Each line moves down lineHeight + spacing. When the span is an exact multiple of the
            // line length, the returned pen sits at x on the next, empty line. Example: 20
            // characters return {x, y + 2·(lineHeight + spacing)}.
            endY = lineY += lineHeight + spacing;
        }
        
        // Draw remaining characters on last line
        if (numLines * charsPerLine < endChar - startChar) {
            drawCharRun(g, charArray, startChar + numLines * charsPerLine, 
                      endChar - startChar - numLines * charsPerLine, x, lineY, GameMain.CHAR_WIDTH);
            // End of a partial line. In the 25-character example this is x + 5·6 = x + 30 on the
            // third line.
            endX = x + (endChar - startChar - numLines * charsPerLine) * charWidth;
            endY = lineY;
        }
        
        // Draw highlighted ranges with different colors
        if (highlights != null) {
            for (int i = 0; i < highlights.length; i += 3) {
                // A highlight whose start lies outside [startChar, endChar) is skipped whole. A
                // range that begins before startChar is not drawn even in part.
                if (highlights[i] >= startChar && highlights[i] < endChar) {
                    // The count is cut at endChar. Example: start 8, length 5, endChar 10 draws 2
                    // characters.
                    int count = endChar - highlights[i] >= highlights[i + 1] ? 
                               highlights[i + 1] : endChar - highlights[i];
                    g.setColor(highlights[i + 2]);
                    
                    for (int j = highlights[i]; j < highlights[i] + count; j++) {
                        // The position is recomputed from the index and drawn over the main text.
                        // Example: j − startChar = 13 at 10 per line gives column 3, row 1, so x +
                        // 18 and y + (lineHeight + spacing) with charWidth 6.
                        g.drawChar(charArray[j], x + (j - startChar) % charsPerLine * charWidth,
                                y + ((j - startChar) / charsPerLine) * (lineHeight + spacing), 0);
                    }
                }
            }
        }
        
        g.setColor(oldColor);
        return new int[]{endX, endY};
    }

    /**
     * Draw a run of characters, cut off at the end of the array
     */
    public static final void drawCharRun(Graphics g, char[] charArray, int startIdx, int count, int x, int y, int charSpacing) {
        if (charArray == null) return;
        
        // The count is trimmed at the array end. Example: length 10, start 8, count 5 draws 2
        // characters.
        int endIdx = count + startIdx > charArray.length ? charArray.length - startIdx : count;
        for (int i = 0; i < endIdx; i++) {
            g.drawChar(charArray[startIdx + i], x, y, 0);
            x += charSpacing;
        }
    }

    // ===================================================================
    // SCROLLING TEXT PANEL
    // ===================================================================

    /**
     * Initialize scrolling panel for text display
     */
    public static final void initPanel(int panelX_, int panelY_, int panelWidth_, int panelHeight_, String text) {
        panelX = panelX_;
        panelY = panelY_;
        panelWidth = panelWidth_;
        panelHeight = panelHeight_;
        
        // Measured with the same character width, line height and spacing of 2 that drawPanelText
        // uses, so the scroll limit matches the drawn height.
        int[] textDimensions = measureWrappedText(text, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 2, panelWidth);
        textStartX = panelX;
        // Text starts just below the panel bottom, where the clip in drawPanelText hides it.
        textStartY = panelY + panelHeight;
        // Scrolling this far moves the last line above the panel top. Example: panel 80 tall and
        // text 60 tall give a limit of 140 px, which takes 14 s.
        textScrollLimit = panelHeight + textDimensions[1];
        // Zeroing this makes the next updateTextScroll restart the clock.
        textScrollStart = 0L;
    }

    /**
     * Update scrolling text position
     */
    public static final boolean updateTextScroll(String text) {
        if (textScrollStart == 0L) {
            textScrollStart = System.currentTimeMillis();
        }
        
        long elapsed = System.currentTimeMillis() - textScrollStart;
        // The text moves up one pixel per 100 ms.
        int scrollPos = (int) (elapsed / 100L);
        if (scrollPos > textScrollLimit) scrollPos = textScrollLimit;
        
        textStartY = panelY + panelHeight - scrollPos;
        // True while still moving, and false once the text has scrolled fully out.
        return scrollPos != textScrollLimit;
    }

    /**
     * Draw scrolling text panel
     */
    public static final void drawPanelText(Graphics g, String text, int color, int[] highlights) {
        // Text outside the panel is clipped away. Afterwards the clip is set to a fixed 176×208
        // rectangle at the origin, not to the clip it had before.
        g.setClip(panelX, panelY, panelWidth, panelHeight);
        layoutWrappedText(g, text, 0, text.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 2, color, 
                        textStartX, textStartY, panelWidth, highlights);
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Draw scroll up/down arrows
     */
    public static final void drawScrollArrows(Graphics g, int x, int y, int spacing, byte direction, 
                                               int leftMargin, int padding, int totalLen) {
        // Sprites are built once and reused on later calls.
        if (effectSprites == null) {
            effectSprites = new Sprite[4];
            for (int i = 0; i < effectSprites.length; i++) {
                effectSprites[i] = new Sprite(menuFrameIds[i], 0, 0);
                effectSprites[i].play(0, -1);
            }
        }
        
        // Direction 0 places the pair side by side, spacing apart; any other value stacks them.
        // The first arrow shows when leftMargin > 0, and the second when leftMargin + padding <
        // totalLen. Example: 0, 5, 8 shows only the second arrow.
        if (direction == 0) {
            // Horizontal scroll arrows
            if (leftMargin > 0) {
                effectSprites[2].setPosition(x, y);
                // update runs only when an arrow is drawn, so a hidden arrow's animation does not
                // advance.
                effectSprites[2].update();
                effectSprites[2].paint(g, 0);
            }
            if (leftMargin + padding < totalLen) {
                effectSprites[3].setPosition(x + spacing, y);
                effectSprites[3].update();
                effectSprites[3].paint(g, 0);
            }
        } else {
            // Vertical scroll arrows
            if (leftMargin > 0) {
                effectSprites[0].setPosition(x, y);
                effectSprites[0].update();
                effectSprites[0].paint(g, 0);
            }
            if (leftMargin + padding < totalLen) {
                effectSprites[1].setPosition(x, y + spacing);
                effectSprites[1].update();
                effectSprites[1].paint(g, 0);
            }
        }
    }

    /**
     * Draw progress bar
     */
    public static final void drawProgressBar(Graphics g, int x, int y, int width, int height, 
                                              int current, int total, int segments, int fillColor, int bgColor) {
        // Negative progress is treated as 0.
        if (current < 0) current = 0;
        
        // When segments ≥ total, the fill covers the whole bar whatever current is.
        if (segments >= total) {
            // Solid bar
            drawBeveledBox(g, x, y, width, height, bgColor, false);
            drawBeveledBox(g, x + 1, y, width - 3, height, fillColor, true);
        } else {
            // Segmented bar
            drawBeveledBox(g, x, y, width, height, bgColor, false);
            // Otherwise the fill is a thumb with total − segments + 1 positions. Example: height
            // 60, total 10, segments 4 give 7 positions and a thumb 60/7 = 8 px tall; current 3
            // places it 3·60/7 = 25 px down.
            int fillHeight = current * height / (total - segments + 1);
            drawBeveledBox(g, x + 1, fillHeight + y, width - 3, height / (total - segments + 1), fillColor, true);
        }
    }

    /**
     * Draw beveled box with highlight/shadow
     */
    public static final void drawBeveledBox(Graphics g, int x, int y, int width, int height, 
                                             int fillColor, boolean invertColors) {
        int oldColor = g.getColor();
        // With invertColors false the top and left edges are black and the bottom and right edges
        // white; true swaps them. The caller's colour is restored at the end.
        int highlightColor = invertColors ? 0xFFFFFF : 0;
        int shadowColor = invertColors ? 0 : 0xFFFFFF;
        
        // Draw highlight edges
        g.setColor(highlightColor);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        
        // Draw shadow edges
        g.setColor(shadowColor);
        g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
        g.drawLine(x, y + height - 1, x + width, y + height - 1);
        
        // Fill interior
        g.setColor(fillColor);
        // The interior is inset one pixel on every side, inside the edges.
        g.fillRect(x + 1, y + 1, width - 2, height - 2);
        
        g.setColor(oldColor);
    }

    /**
     * Draw tiled sprite pattern
     */
    public static final void drawTiledSprite(Graphics g, short spriteId, int x, int y, int width, int height) {
        FrameImage frameImg;
        int spriteWidth = (frameImg = GlyphTable.get(spriteId)).width;
        int spriteHeight = frameImg.height;
        Image image = frameImg.image;
        
        int[] oldClip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
        g.setClip(x, y, width, height);
        
        // Tile counts use ceiling division. Example: width 50 with a 16-px sprite needs 4 tiles,
        // and the clip trims the last partial one.
        int tilesX = width / spriteWidth + (width % spriteWidth != 0 ? 1 : 0);
        int tilesY = height / spriteHeight + (height % spriteHeight != 0 ? 1 : 0);
        
        for (int ty = 0; ty < tilesY; ty++) {
            for (int tx = 0; tx < tilesX; tx++) {
                g.drawImage(image, x + tx * spriteWidth, y + ty * spriteHeight, 0);
            }
        }
        
        // Restores the clip saved above.
        g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
    }

    // ===================================================================
    // DIGIT/NUMBER RENDERING
    // ===================================================================

    /**
     * Load digit sprite resources
     */
    public static final void loadDigitImages() {
        // Loads once. drawNumber checks digitImages and measureNumber checks digitSizes; both are
        // set here together.
        if (digitImages != null) return;
        
        // Eight styles: 0–3 are images 3, 0, 1, 2 of resource 523, styles 4–6 are images 2, 1, 0
        // of resource 524, and style 7 is resource 522.
        digitImages = new Image[8];
        digitSizes = new int[8][2];
        digitFrames = new short[8][3];
        
        // Digit sets from resource 523 (13 frames per strip)
        digitImages[0] = GlyphTable.get(523, false).getImage(3);
        // Each strip holds 13 frames of equal width (digits, extra symbol, plus, minus), so one
        // frame is the strip width divided by 13.
        digitSizes[0][0] = GlyphTable.get(523, false).width / 13;
        digitSizes[0][1] = GlyphTable.get(523, false).height;
        digitFrames[0][0] = 11; // plus sign
        digitFrames[0][1] = 12; // minus sign
        // Extra symbol cell for the resource 523 sets.
        digitFrames[0][2] = 10;
        
        digitImages[1] = GlyphTable.get(523, false).getImage(0);
        digitSizes[1] = digitSizes[0];
        digitFrames[1] = digitFrames[0];
        
        digitImages[2] = GlyphTable.get(523, false).getImage(1);
        digitSizes[2] = digitSizes[0];
        digitFrames[2] = digitFrames[0];
        
        digitImages[3] = GlyphTable.get(523, false).getImage(2);
        digitSizes[3] = digitSizes[0];
        digitFrames[3] = digitFrames[0];
        
        // Digit sets from resource 524 (12 frames per strip)
        digitImages[4] = GlyphTable.get(524, false).getImage(2);
        // Resource 524 strips are cut into 12 equal cells.
        digitSizes[4][0] = GlyphTable.get(524, false).width / 12;
        digitSizes[4][1] = GlyphTable.get(524, false).height;
        // For these sets the plus and extra symbol cells are both 10, and minus is 11.
        digitFrames[4][0] = 10;
        digitFrames[4][1] = 11;
        digitFrames[4][2] = 10;
        
        digitImages[5] = GlyphTable.get(524, false).getImage(1);
        digitSizes[5] = digitSizes[4];
        digitFrames[5] = digitFrames[4];
        
        digitImages[6] = GlyphTable.get(524, false).getImage(0);
        digitSizes[6] = digitSizes[4];
        digitFrames[6] = digitFrames[4];
        
        // Digits from resource 522 (10 frames)
        digitImages[7] = GlyphTable.get(522, false).image;
        digitSizes[7][0] = GlyphTable.get(522, false).width / 10;
        digitSizes[7][1] = GlyphTable.get(522, false).height;
    }

    /**
     * Measure width and height of a number string
     */
    public static final int[] measureNumber(int number, int digitStyle, boolean showSign) {
        if (digitSizes == null) {
            loadDigitImages();
        }
        
        int[] size = new int[2];
        // Width counts String.valueOf, which includes '-' for negatives, plus one '+' cell only
        // when number > 0 and showSign. With 8-px cells, −12 gives 24, 12 with sign gives 24, and
        // 0 with sign gives 8.
        size[0] = digitSizes[digitStyle][0] * (String.valueOf(number).length() + 
                  (number > 0 && showSign ? 1 : 0));
        size[1] = digitSizes[digitStyle][1];
        return size;
    }

    /**
     * Draw a number using digit sprites
     */
    public static final int drawNumber(Graphics g, int number, int x, int y, int digitStyle, 
                                        boolean showSign, int anchor) {
        if (digitImages == null) {
            loadDigitImages();
        }
        
        // An out-of-range style draws nothing and returns 0.
        if (digitStyle < 0 || digitStyle >= digitImages.length) {
            return 0;
        }
        
        String numStr = String.valueOf(number);
        int xOffset = 0;
        int width = 0;
        
        // Apply anchor positioning
        switch (anchor) {
            case 36: // BOTTOM | LEFT
                y -= digitSizes[digitStyle][1];
                xOffset = 0;
                width = digitSizes[digitStyle][0] * numStr.length();
                break;
            case 0:
            case 20: // TOP | LEFT
                xOffset = 0;
                width = digitSizes[digitStyle][0] * numStr.length();
                break;
            case 40: // BOTTOM | RIGHT
                y -= digitSizes[digitStyle][1];
                // Digits run leftward from x and the returned width is negative. Example: "123"
                // with 8-px cells returns −24.
                xOffset = -digitSizes[digitStyle][0] * numStr.length();
                width = xOffset;
                break;
            case 17: // TOP | HCENTER
                // Returns half the width. Example: "123" with 8-px cells gives offset −12 and
                // returns 12. A '+' cell is drawn at that offset without shifting it further left.
                xOffset = -digitSizes[digitStyle][0] * numStr.length() / 2;
                width = -xOffset;
                break;
        }
        
        // Draw negative sign if needed
        if (number < 0) {
            // The source x of a cell is its index times the cell width. numStr is then replaced by
            // the absolute digits so '-' is not drawn twice.
            Glyph.drawImage(g, digitImages[digitStyle], digitFrames[digitStyle][1] * digitSizes[digitStyle][0], 0, 
                      digitSizes[digitStyle][0], digitSizes[digitStyle][1], 0, x + xOffset, y, 0);
            xOffset += digitSizes[digitStyle][0];
            numStr = String.valueOf(-number);
        } else if (showSign) {
            // Draw positive sign if requested
            Glyph.drawImage(g, digitImages[digitStyle], digitFrames[digitStyle][0] * digitSizes[digitStyle][0], 0, 
                      digitSizes[digitStyle][0], digitSizes[digitStyle][1], 0, x + xOffset, y, 0);
            xOffset += digitSizes[digitStyle][0];
            // The width takes in the '+' cell as well as the digits.
            width += digitSizes[digitStyle][0];
        }
        
        // Draw each digit
        char[] digits = numStr.toCharArray();
        for (int i = 0; i < digits.length; i++) {
            int digitValue = 0;
            if (digits[i] == '+') {
                digitValue = 0;
            } else if (digits[i] == '-') {
                digitValue = 1;
            } else {
                // Maps '0'..'9' to cells 0..9 of the strip.
                digitValue = digits[i] - 48; // Convert to 0-9
            }
            
            Glyph.drawImage(g, digitImages[digitStyle], digitValue * digitSizes[digitStyle][0], 0, 
                      digitSizes[digitStyle][0], digitSizes[digitStyle][1], 0, x + xOffset, y, 0);
            xOffset += digitSizes[digitStyle][0];
        }
        
        return width;
    }

    /**
     * Draw the extra symbol frame of a digit set
     */
    public static final int drawAlignedDigit(Graphics g, int digitStyle, int x, int y, int anchor) {
        // Same anchor handling as drawNumber, but with no case for 0, so anchor 0 draws at x and
        // returns 0.
        if (digitImages == null) {
            loadDigitImages();
        }
        
        if (digitStyle < 0 || digitStyle >= digitImages.length) {
            return 0;
        }
        
        int xOffset = 0;
        int width = 0;
        
        switch (anchor) {
            case 36: // BOTTOM | LEFT
                y -= digitSizes[digitStyle][1];
                xOffset = 0;
                width = digitSizes[digitStyle][0];
                break;
            case 20: // TOP | LEFT
                xOffset = 0;
                width = digitSizes[digitStyle][0];
                break;
            case 40: // BOTTOM | RIGHT
                y -= digitSizes[digitStyle][1];
                xOffset = -digitSizes[digitStyle][0];
                width = xOffset;
                break;
            case 17: // TOP | HCENTER
                xOffset = -digitSizes[digitStyle][0] / 2;
                width = -xOffset;
                break;
        }
        
        // Draws cell 10 for styles 0–6 and cell 0 for style 7.
        Glyph.drawImage(g, digitImages[digitStyle], digitFrames[digitStyle][2] * digitSizes[digitStyle][0], 0, 
                  digitSizes[digitStyle][0], digitSizes[digitStyle][1], 0, x + xOffset, y, 0);
        return width;
    }

    // ===================================================================
    // YES/NO ICONS
    // ===================================================================

    /**
     * Draw Yes button icon
     */
    public static final void drawYesIcon(Graphics g, int x, int y, int anchor) {
        // The image is shared with drawNoIcon and loaded once. On IOException the trace is
        // printed, the field stays null, the icon is skipped and loading is retried on the next
        // call.
        if (yesNoImage == null) {
            try {
                yesNoImage = Image.createImage("/yes_no.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (yesNoImage != null) {
            // Yes uses the 17×13 region at source x 0.
            Glyph.drawImage(g, yesNoImage, 0, 0, 17, 13, 0, x, y, anchor);
        }
    }

    /**
     * Draw No button icon
     */
    public static final void drawNoIcon(Graphics g, int x, int y, int anchor) {
        if (yesNoImage == null) {
            try {
                yesNoImage = Image.createImage("/yes_no.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if (yesNoImage != null) {
            // No uses the 17×13 region at source x 17.
            Glyph.drawImage(g, yesNoImage, 17, 0, 17, 13, 0, x, y, anchor);
        }
    }

    // ===================================================================
    // TEXT MEASUREMENT AND SPECIAL EFFECTS
    // ===================================================================

    /**
     * Measure text dimensions when wrapped
     */
    public static final int[] measureWrappedText(String text, int charWidth, int lineHeight, int spacing, int maxWidth) {
        int[] size = new int[2];
        
        // Returns {0, 0}, the same cases layoutWrappedText refuses to draw.
        if (text == null || maxWidth < charWidth) {
            return size;
        }
        
        int length = text.length();
        int charsPerLine = maxWidth / charWidth;
        
        // One line: the width is exactly length × charWidth. An empty string lands here with width
        // 0 and one line of height.
        if (charsPerLine >= length) {
            size[0] = charWidth * length;
            size[1] = lineHeight + spacing;
        } else {
            // Example: 25 characters at 10 per line give 3 lines. The width is reported as
            // maxWidth even when maxWidth is not a multiple of charWidth or the last line is
            // short.
            int numLines = length / charsPerLine + (length % charsPerLine != 0 ? 1 : 0);
            size[0] = maxWidth;
            size[1] = (lineHeight + spacing) * numLines;
        }
        
        return size;
    }

    /**
     * Start transition/fade effect
     */
    public static final void startTransition(byte type, boolean reverse) {
        // Types other than 0–2 leave transitionParams and the step length from the previous call.
        transitionType = type;
        transitionReversed = reverse;

        switch (transitionType) {
            case 0: // Pixel grid fade
                if (transitionParams != null) {
                    transitionParams = null;
                }
                transitionStepMs = 5L;
                int gridX = 0;
                int gridY = 0;
                transitionDelay = 20;
                int gridCols = 0;
                int gridRows = 0;
                // A 5-column by 6-row grid of 40×40 cells, with 5 ms steps and a 20-step stagger
                // per diagonal.
                transitionParams = new short[]{40, 40, 5, 6};
                break;

            case 1: // Horizontal slide
                if (transitionParams != null) {
                    transitionParams = null;
                }
                transitionStepMs = 50L;
                int slideX = 0;
                int slideY = 0;
                transitionDelay = 20;
                int slideCount = 0;
                // Eleven 176×20 bands with 50 ms steps. This effect ends after 20 steps, 1000 ms.
                transitionParams = new short[]{176, 20, 0, 11};
                break;

            case 2: // Vertical slide
                if (transitionParams != null) {
                    transitionParams = null;
                }
                transitionStepMs = 50L;
                int columnX = 0;
                int columnY = 0;
                transitionDelay = 208;
                int columnCount = 0;
                // Twelve 15×208 columns with 50 ms steps. This effect ends after 15 steps, 750 ms.
                transitionParams = new short[]{15, 208, 12, 0};
                break;
        }

        // The clock is stamped after setup, so drawTransition counts from here.
        transitionStart = System.currentTimeMillis();
    }

    /**
     * Draw transition frame
     */
    public static final boolean drawTransition(Graphics g) {
        // Elapsed time in steps. With 5 ms steps, 100 ms is 20 steps. Everything drawn is filled
        // black.
        int elapsed = (int) ((System.currentTimeMillis() - transitionStart) / transitionStepMs);
        g.setColor(0);

        switch (transitionType) {
            case 0: { // Pixel grid fade
                if (transitionReversed) {
                    for (int row = 0; row < transitionParams[3]; ++row) {
                        for (int col = 0; col < transitionParams[2]; ++col) {
                            // Reversed: cell (row, col) starts (row + col)·delay steps in and
                            // grows one pixel per step around its centre, from the top-left.
                            // Example: delay 20, elapsed 70, cell row 1 col 2 gives progress 10, a
                            // 10×10 square at (95, 55).
                            int progress = elapsed - (row + col) * transitionDelay;
                            if (progress <= 0) continue;
                            int cellWidth = progress > transitionParams[0] ? transitionParams[0] : progress;
                            int cellHeight = progress > transitionParams[1] ? transitionParams[1] : progress;
                            g.fillRect(col * transitionParams[0] + (transitionParams[0] - cellWidth) / 2, 
                                     row * transitionParams[1] + (transitionParams[1] - cellHeight) / 2, 
                                     cellWidth, cellHeight);
                        }
                    }
                } else {
                    for (int row = 0; row < transitionParams[3]; ++row) {
                        for (int col = 0; col < transitionParams[2]; ++col) {
                            // Forward: the delay counts from the bottom-right corner, (rows − 1 −
                            // row) + (cols − 1 − col). Cell (5, 4) starts at once and (0, 0) after
                            // 9·20 = 180 steps. Each cell stays fully black until its start, then
                            // shrinks to its centre.
                            int progress = elapsed - (transitionParams[3] - row + transitionParams[2] - col - 2) * transitionDelay;
                            if (progress <= 0) {
                                g.fillRect(col * transitionParams[0], row * transitionParams[1], 
                                         transitionParams[0], transitionParams[1]);
                            } else {
                                int cellWidth = transitionParams[0] - (progress > transitionParams[0] ? transitionParams[0] : progress);
                                int cellHeight = transitionParams[1] - (progress > transitionParams[1] ? transitionParams[1] : progress);
                                g.fillRect(col * transitionParams[0] + (transitionParams[0] - cellWidth) / 2, 
                                         row * transitionParams[1] + (transitionParams[1] - cellHeight) / 2, 
                                         cellWidth, cellHeight);
                            }
                        }
                    }
                }
                // Finishes once the last cell's progress reaches both cell sizes: (6 + 5 − 2)·20 +
                // 40 = 220 steps, 1100 ms at 5 ms per step.
                if (elapsed - (transitionParams[3] + transitionParams[2] - 2) * transitionDelay >= transitionParams[0] && 
                    elapsed - (transitionParams[3] + transitionParams[2] - 2) * transitionDelay >= transitionParams[1]) {
                    return false;
                }
                break;
            }

            case 1: { // Horizontal slide
                int barHeight = 0;
                if (transitionReversed) {
                    // Reversed bands grow from 0 to the band height, and forward ones shrink from
                    // full. Each bar is drawn at the top of its 20-px row. Example: reversed at
                    // 250 ms, 5 steps, gives 5-px bars.
                    barHeight = elapsed > transitionParams[1] ? transitionParams[1] : elapsed;
                } else {
                    barHeight = transitionParams[1] - (elapsed > transitionParams[1] ? transitionParams[1] : elapsed);
                }
                if (barHeight != 0) {
                    for (int col = 0; col < transitionParams[3]; ++col) {
                        g.fillRect(0, col * transitionParams[1], transitionParams[0], barHeight);
                    }
                }
                // Ends once 20 steps have passed.
                if (elapsed >= transitionParams[1]) return false;
                return true;
            }

            case 2: { // Vertical slide
                int barWidth = 0;
                if (transitionReversed) {
                    // Same as the bands but across columns, up to 15 px wide, ending after 15
                    // steps.
                    barWidth = elapsed > transitionParams[0] ? transitionParams[0] : elapsed;
                } else {
                    barWidth = transitionParams[0] - (elapsed > transitionParams[0] ? transitionParams[0] : elapsed);
                }
                if (barWidth != 0) {
                    for (int row = 0; row < transitionParams[2]; ++row) {
                        g.fillRect(row * transitionParams[0], 0, barWidth, transitionParams[1]);
                    }
                }
                if (elapsed >= transitionParams[0]) return false;
                return true;
            }
        }
        // Reached by the grid fade before it finishes and by unknown types, which draw nothing and
        // never report an end.
        return true;
    }

    /**
     * Draw gradient rectangle
     */
    public static final void drawGradientRect(Graphics g, int x, int y, int width, int height) {
        // Default colours drawn in 20 vertical bands.
        fillGradient(g, x, y, width, height, gradientTopColor, gradientBottomColor, 20, true);
    }

    /**
     * Fill gradient rectangle (from top color to bottom color)
     */
    public static final void fillGradient(Graphics g, int x, int y, int width, int height, 
                                           int startColor, int endColor, int steps, boolean verticalGradient) {
        // Equal colours take a single fill.
        if (startColor == endColor) {
            g.setColor(startColor);
            g.fillRect(x, y, width, height);
            return;
        }

        // Band size uses integer division. Example: height 105 with 20 steps gives 5-px bands
        // covering 100 px. When the size is smaller than steps, bands are 0 px and the remainder
        // fill below covers everything in endColor.
        int dimension = verticalGradient ? (height / steps) : (width / steps);
        
        // Extract RGB components
        int startR = (startColor & 0xFF0000) >> 16;
        int startG = (startColor & 0xFF00) >> 8;
        int startB = startColor & 0xFF;
        
        int endR = (endColor & 0xFF0000) >> 16;
        int endG = (endColor & 0xFF00) >> 8;
        int endB = endColor & 0xFF;
        
        // Per-band steps truncate toward zero, so the last band stops short of endColor. Example:
        // red from 0x10 to 0xA9 steps by (169 − 16)/20 = 7, so the last band is 16 + 19·7 = 149.
        int stepR = (endR - startR) / steps;
        int stepG = (endG - startG) / steps;
        int stepB = (endB - startB) / steps;
        
        for (int i = 0; i < steps; i++) {
            int r = startR + i * stepR;
            int g_ = startG + i * stepG;
            int b = startB + i * stepB;
            
            // Clamp
            r = r > 255 ? 255 : (r < 0 ? 0 : r);
            g_ = g_ > 255 ? 255 : (g_ < 0 ? 0 : g_);
            b = b > 255 ? 255 : (b < 0 ? 0 : b);
            
            g.setColor(r, g_, b);
            
            if (verticalGradient) {
                g.fillRect(x, y + i * dimension, width, dimension);
            } else {
                g.fillRect(x + i * dimension, y, dimension, height);
            }
        }
        
        // Fill remainder
        if (verticalGradient) {
            // The leftover strip past the last band is filled with endColor exactly.
            if (steps * dimension < height) {
                g.setColor(endColor);
                g.fillRect(x, y + steps * dimension, width, height - steps * dimension);
            }
        } else {
            if (steps * dimension < width) {
                g.setColor(endColor);
                g.fillRect(x + steps * dimension, y, width - steps * dimension, height);
            }
        }
    }

    /**
     * Draw animated counter icon
     */
    public static final void drawAnimatedIcon(Graphics g, int value, int x, int y) {
        if (animatedIcon == null) {
            // The image is fetched once and kept.
            animatedIcon = GlyphTable.get(519, false).image;
        }
        
        ++animFrame;
        // Increments before drawing and wraps after 8, so it cycles over 9 calls. Values 0–3 draw
        // the left 24×18 cell and 4–8 the right one.
        if (animFrame > 8) {
            animFrame = 0;
        }
        
        if (animFrame / 4 == 0) {
            Glyph.drawImage(g, animatedIcon, 0, 0, 24, 18, 0, x, y, 0);
            // The value is drawn in digit style 7 at x + 9. It moves from y + 2 to y + 4 when the
            // right cell shows.
            drawNumber(g, value, x + 9, y + 2, 7, false, 0);
        } else {
            Glyph.drawImage(g, animatedIcon, 24, 0, 24, 18, 0, x, y, 0);
            drawNumber(g, value, x + 9, y + 4, 7, false, 0);
        }
    }

    /**
     * Reset counter animation
     */
    public static final void resetCounter() {
        // The next drawTicker call then highlights dot 1.
        counterTick = 0L;
    }

    /**
     * Draw progress ticker
     */
    public static final void drawTicker(Graphics g, int x, int y) {
        ++counterTick;
        // The tick counts calls, so the highlight moves one dot per call and wraps after dot 8.
        int counter = (int) (counterTick / 1L % 9L);
        int offset = 0;
        // left is x − 40, so the nine dot centres, spaced 10 px apart at left + 10·j, span x − 40
        // to x + 40 around x.
        int left = x - 42 + 2;
        int top = y - 2;
        
        g.setColor(8318195);
        // The 7×7 highlight is drawn first, and the 4×4 dots are drawn over it, so the current dot
        // sits inside a larger square.
        g.fillRect(left + counter * 10 - 3, top - 3, 7, 7);
        g.setColor(16245229);
        
        for (int j = 0; j < 9; ++j) {
            g.fillRect(left + j * 10 - 2, top - 2, 4, 4);
        }
    }

    /**
     * Draw image with fade (uses alpha parameter)
     */
    public static final void drawFadedImage(Graphics g, Image image, int x, int y) {
        // Uses the alpha last set by startFade or stepFade.
        drawTintedImage(g, image, x, y, fadeAlpha);
    }

    /**
     * Draw image with alpha blending
     */
    public static final void drawTintedImage(Graphics g, Image image, int x, int y, int alpha) {
        if (image == null) {
            return;
        }
        
        int width = image.getWidth();
        int height = image.getHeight();
        
        // Cache pixels if needed; the cache is refilled whenever another image is passed.
        if (imagePixels == null || pixelsImage != image) {
            imagePixels = new int[width * height];
            image.getRGB(imagePixels, 0, width, 0, 0, width, height);
            pixelsImage = image;
            tintedPixels = new int[width * height];
        }
        
        // Apply alpha to all pixels, scaling each pixel's own alpha so transparent pixels stay
        // transparent; the cached source pixels are left as they are, and the tinted copy reuses
        // its array from frame to frame.
        for (int i = 0; i < imagePixels.length; i++) {
            // Scales the unsigned top byte, taken with >>>, and keeps the RGB. Example: pixel
            // alpha 255 with alpha 128 gives 128; pixel alpha 0 stays 0. alpha is expected in
            // 0–255.
            tintedPixels[i] = (imagePixels[i] & 0xFFFFFF) | ((imagePixels[i] >>> 24) * alpha / 255 << 24);
        }
        
        // processAlpha is true, so the scaled alpha blends against what is already drawn.
        g.drawRGB(tintedPixels, 0, width, x, y, width, height, true);
    }

    /**
     * Start fade effect
     */
    public static final void startFade(boolean in) {
        fadeIn = in;
        fadeStartTime = System.currentTimeMillis();
        // A fade in starts transparent (0) and a fade out opaque (255).
        fadeAlpha = fadeIn ? 0 : 255;
    }

    /**
     * Step fade effect
     */
    public static final boolean stepFade() {
        // Alpha moves one unit per 2 ms, so the full range takes about 510 ms.
        int elapsed = (int) ((System.currentTimeMillis() - fadeStartTime) / 2L);
        
        if (fadeIn) {
            fadeAlpha = elapsed > 255 ? 255 : elapsed;
            // True while still rising, and false once alpha reaches 255.
            return fadeAlpha != 255;
        } else {
            // Example: at 200 ms, elapsed 100 gives alpha 155. Past 255 the alpha stays at 0 and
            // the method returns false.
            fadeAlpha = elapsed > 255 ? 0 : 255 - elapsed;
            return fadeAlpha != 0;
        }
    }
}
