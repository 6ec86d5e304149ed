/*
 * Holds an ordered array of child widgets, one of them selected, and routes input to that child.
 * It moves the selection between focusable children through Screen's focus-index helpers, passing
 * wrap to them. It also keeps a window of pageSize items starting at scrollTop. paint places
 * children by their own offsets or hands the window to an ItemLayout.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ContainerWidget extends Widget {
	public boolean wrap;
	public int selectedIndex;
	public int scrollTop;
	public int pageSize;
	public Widget[] items;
	/**
	 * Bit 1 enables navigation on keys 1 and 2, bit 2 on keys 4 and 8.
	 */
	public byte navMode;
	public ItemLayout layout;
	private final Screen owner;

	public ContainerWidget(Screen screen, int width, int height) {
		super(screen);
	      this.owner = screen;
	      this.selectedIndex = 0;
	      this.scrollTop = 0;
	      this.pageSize = 0;
	      this.navMode = 1;
	      this.items = new Widget[0];
	      this.width = (short)width;
	      this.height = (short)height;
	   }
	 /**
	  * Keeps the layout's span equal to the page size; a layout assigned after this call keeps its
	  * own span.
	  */
	 public final void setPageSize(int pageSize) { 
	      this.pageSize = pageSize;
	      if(this.layout != null) {
	         this.layout.span = (short)pageSize;
	      }

	   }

	   public void handleEvent(GameMain game) {
	      if(!this.focused) {
	         return;
	      }

	      // Each shortcut key found pressed runs its paired command with no arguments, so several
	      // can fire in one call.
	      if(this.keys != null) {
	         for(int i = 0; i < this.keys.length; ++i) {
	            if(GameCanvas.consumeKey(this.keys[i])) {
	               game.handleCommand(this.commands[i], (int[])null);
	            }
	         }
	      }

	      if(this.items.length == 0) {
	         return;
	      }

	      // The selected child sees input before navigation, so it can take keys first.
	      this.items[this.selectedIndex].handleEvent(game);
	      // Key 1 or 4, if its navMode bit is set, moves to the next focusable child, and key 2 or
	      // 8 to the previous one. With none of them the method returns. Short-circuiting stops at
	      // the first key that matches.
	      if(((this.navMode & 1) == 0 || !GameCanvas.consumeKey(1)) && ((this.navMode & 2) == 0 || !GameCanvas.consumeKey(4))) {
	         if(((this.navMode & 1) == 0 || !GameCanvas.consumeKey(2)) && ((this.navMode & 2) == 0 || !GameCanvas.consumeKey(8))) {
	            return;
	         }

	         if(this.items != null && this.items.length != 0) {
	            this.items[this.selectedIndex].setFocused(false);
	            this.selectedIndex = Screen.prevFocusIndex(this.owner, this.items, this.selectedIndex, this.wrap);
	            this.items[this.selectedIndex].setFocused(true);
	            // Keeps the selection inside the window. For example, pageSize 4, scrollTop 0 and
	            // a wrap back to index 6 give scrollTop 6 - 4 + 1 = 3.
	            if(this.selectedIndex - this.scrollTop >= this.pageSize) {
	               this.scrollTop = this.selectedIndex - this.pageSize + 1;
	            } else if(this.selectedIndex < this.scrollTop) {
	               this.scrollTop = this.selectedIndex;
	            }

	            
	         }
	      } else if(this.items != null && this.items.length != 0) {
	         this.items[this.selectedIndex].setFocused(false);
	         this.selectedIndex = Screen.nextFocusIndex(this.owner, this.items, this.selectedIndex, this.wrap);
	         this.items[this.selectedIndex].setFocused(true);
	         // Checked first because a wrap to the start leaves selectedIndex below scrollTop.
	         if(this.selectedIndex < this.scrollTop) {
	            this.scrollTop = this.selectedIndex;
	         } else if(this.selectedIndex - this.scrollTop >= this.pageSize) {
	            this.scrollTop = this.selectedIndex - this.pageSize + 1;
	         }
	      }

	   }
	   public short[] paint(Graphics g, int x, int y) {
	      switch(this.border) {
	      case 1:
	         UiRenderer.drawBeveledBox(g, x, y, this.width, this.height, this.borderColor, true);
	         break;
	      case 2:
	         UiRenderer.drawTiledSprite(g, this.borderImage, x, y, this.width, this.height);
	      }

	      if(this.items != null) {
	         if(this.layout == null) {
	            for(int i = 0; i < this.items.length; ++i) {
	               this.items[i].paint(g, x + this.items[i].posX, y + this.items[i].posY);
	            }

	            return null;
	         } else {
	            this.layout.layout(g, this.items, x, y + 2, this.selectedIndex, this.scrollTop, this.scrollTop + this.pageSize, this.width, this.height);
	            return null;
	         }
	      } else {
	         return null;
	      }
	   }
	   /**
	    * Appends the child, records its slot in index, then reselects and focuses the first
	    * focusable child.
	    */
	   public void addChild(Widget child) {
		      child.index = this.items.length;
		      Widget[] grown = new Widget[this.items.length + 1];
		      System.arraycopy(this.items, 0, grown, 0, this.items.length);
		      grown[this.items.length] = child;
		      this.items = grown;
		      this.selectedIndex = Screen.firstFocusIndex(this.owner, this.items);
		      this.items[this.selectedIndex].setFocused(true);
		   }

}
