/*
 * Base for every widget: position relative to the parent, size, focus, border style and shortcut
 * bindings. Containers forward handleEvent to their selected child and paint children at absolute
 * coordinates. The leaf widgets here return {width, height} from paint, which ItemLayout uses to
 * advance, while the container classes return null.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Widget {
	
	public byte eventType = -1;
	public boolean focused = false;
	public boolean focusable = true;
	public short posX;
	public short posY;
	public short width;
	public short height;
	/**
	 * Slot in the parent's items, set by ContainerWidget.addChild.
	 */
	public int index;
	public int wrapWidth = 0; 
	/**
	 * 0 draws no border, 1 a beveled box in borderColor, 2 the tiled borderImage, as
	 * ContainerWidget paints them.
	 */
	public byte border = 0; 
	public int borderColor; 
	public short borderImage = 338;
	public int[] keys = null;
	public byte[] commands = null;

	public Widget(Screen screen) {
	}

	/**
	 * Grows keys and commands by one in step, so entry i of each always belongs together; a
	 * container runs commands[i] when keys[i] is pressed.
	 */
	public final void addShortcut(int key, byte command) {
		int[] newKeys;
	      byte[] newCommands;
	      if(this.keys == null) {
	         newKeys = new int[1];
	         newCommands = new byte[1];
	         newKeys[0] = key;
	         newCommands[0] = command;
	      } else {
	         newKeys = new int[this.keys.length + 1];
	         newCommands = new byte[this.commands.length + 1];
	         System.arraycopy(this.keys, 0, newKeys, 0, this.keys.length);
	         System.arraycopy(this.commands, 0, newCommands, 0, this.commands.length);
	         newKeys[this.keys.length] = key;
	         newCommands[this.commands.length] = command;
	      }

	      this.keys = null;
	      this.commands = null;
	      this.keys = newKeys;
	      this.commands = newCommands;
	}
	 /**
	  * A widget that can't take focus is always left unfocused, whatever the argument.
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
