/*
 * Shows a sprite that switches between its idle and active play() arguments as focus changes.
 * While focused, key 65536 sends eventType to GameMain. Its size is taken from the sprite once, at
 * construction.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemWidget extends Widget {
	public int idleX;
	public  int idleY;
	public int activeX; 
	public int activeY; 
	public Sprite sprite = null;

	public ItemWidget(Screen screen, Sprite sprite, int activeX, int activeY, int idleX, int idleY, byte eventType) {
		super(screen);
	    this.sprite = sprite;
	    this.activeX = activeX;
	    this.activeY = activeY;
	    this.idleX = idleX;
	    this.idleY = idleY;
	    this.eventType = eventType;
	    if(sprite != null) {
	      this.width = (short)sprite.width;
	      this.height = (short)sprite.height;
	      // Starts on the idle pair so it shows before any focus change.
	      sprite.play(idleX, idleY);
	    }

	 }

	 public final void handleEvent(GameMain game) {
	      if(this.focused) {
	         if(GameCanvas.consumeKey(65536)) {
	            game.handleCommand(this.eventType, (int[])null);
	         }

	      }
	   }
	 public final void setFocused(boolean focused) {
		      // Without a sprite, or when not focusable, the focus flag is left unchanged.
		      if(this.focusable && this.sprite != null) {
		         this.focused = focused;
		         if(this.focused) {
		            this.sprite.play(this.activeX, this.activeY);
		         } else {
		            this.sprite.play(this.idleX, this.idleY);
		         }

		      }
		   }

	 public final short[] paint(Graphics g, int x, int y) {
	      if(this.sprite != null) { 
	         this.sprite.setPosition(x, y);
	         this.sprite.update();
	         this.sprite.paint(g, 0);
	      }
	      // The size stays 0 by 0 when the widget is built without a sprite.
	      return new short[]{this.width, this.height};

	   }

}
