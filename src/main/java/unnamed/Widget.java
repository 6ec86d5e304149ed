package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Base of all widgets; paint returns {width, height} in the subclasses that report a size.
 */
public abstract class Widget {
	
	public byte eventType = -1;
	public boolean focused = false;
	public boolean focusable = true;
	public short posX;
	public short posY;
	public short width;
	public short height;
	public int index;
	public int wrapWidth = 0; 
	public byte border = 0; 
	public int borderColor; 
	public short borderImage = 338;
	public int[] ids = null;
	public byte[] kinds = null;

	public Widget(Screen screen) {
	}

	/**
	 * Grows ids and kinds by one in step, so entry i of each always belongs together; containers
	 * match ids as keys and pass kinds as commands.
	 */
	public final void addEntry(int id, byte kind) {
		int[] newIds;
	      byte[] newKinds;
	      if(this.ids == null) {
	         newIds = new int[1];
	         newKinds = new byte[1];
	         newIds[0] = id;
	         newKinds[0] = kind;
	      } else {
	         newIds = new int[this.ids.length + 1];
	         newKinds = new byte[this.kinds.length + 1];
	         System.arraycopy(this.ids, 0, newIds, 0, this.ids.length);
	         System.arraycopy(this.kinds, 0, newKinds, 0, this.kinds.length);
	         newIds[this.ids.length] = id;
	         newKinds[this.kinds.length] = kind;
	      }

	      this.ids = null;
	      this.kinds = null;
	      this.ids = newIds;
	      this.kinds = newKinds;
	}
	 /**
	  * A non-focusable widget is always forced unfocused, whatever is requested.
	  */
	 public void setFocused(boolean focused) {
	      if(this.focusable) {
	         this.focused = focused;
	      } else {
	         this.focused = false;
	      }

	   }

	 public void handleEvent(GameMain game) {
	   }

	   public abstract short[] paint(Graphics g, int x, int y);
}
