/*
 * Shows one glyph frame as a non-focusable widget, sized from Glyph's frame width and height for
 * tileId and srcX.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpriteWidget extends Widget {
	public  short tileId = -1; 
	public short srcX = -1;
	public  short srcY = 0; 
	public short frame = 0; 

	/**
	 * Parameters take srcY before srcX, the reverse of the field order.
	 */
	public SpriteWidget(Screen screen, short tileId, short srcY, short srcX, short frame) { 
	      super(screen);
	      this.tileId = tileId;
	      this.focusable = false;
	      this.srcY = srcY;
	      this.srcX = srcX;
	      this.frame = frame;
	      this.width = (short)Glyph.frameWidth(tileId, srcX);
	      this.height = (short)Glyph.frameHeight(tileId, srcX);
	   }

	public final short[] paint(Graphics g, int x, int y) {
	    Glyph.drawGlyph(g, this.tileId, x, y, this.srcX, this.srcY, 0, this.frame);
	    short[] size = new short[2];
	    size[0] = this.width;
	    size[1] = this.height;
	    return size;
	   }
	}
