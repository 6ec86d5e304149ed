/*
 * Draws text inside the widget's box, wrapped by wrapWidth, in a colour that switches between
 * normalColor and focusColor as focus changes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TextWidget extends Widget {
	public String text = null; 
	public int currentColor; 
	public int normalColor; 
	public int focusColor; 
	public TextWidget(Screen screen, String text, int normalColor, int focusColor, int wrapWidth) {
		super(screen);
	      this.text = text;
	      this.normalColor = normalColor;
	      this.focusColor = focusColor;
	      this.currentColor = normalColor;
	      this.wrapWidth = wrapWidth;
	   }

	     public final short[] paint(Graphics g, int x, int y) {
		      // The clip is saved before drawText and restored after it, so any clip it sets does
		      // not reach later drawing.
		      int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
		      g.setColor(this.currentColor);
		      TextRenderer.drawText(g, this.text, 0, x, y, this.width, this.height, this.wrapWidth);
		      g.setClip(clip[0], clip[1], clip[2], clip[3]);
		      return new short[]{this.width, this.height};
		   }
	     public final void setFocused(boolean focused) {
	         super.setFocused(focused);
	         // The colour follows the requested focus value, even if super leaves the widget
	         // unfocused.
	         this.currentColor = focused?this.focusColor:this.normalColor;
		   }
	}
