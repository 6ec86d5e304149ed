/*
 * Shows the integer stored in the owner screen's vars under propertyKey, reread on every paint; a
 * missing entry shows 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class PropertyWidget extends NumberWidget {
	private final Screen owner;
	private String propertyKey;

	public PropertyWidget(Screen screen, String propertyKey, int digitStyle, boolean showSign, int anchor) {
		// Measured against Integer.MAX_VALUE so the box is sized for the largest int.
		super(screen, 0, Integer.MAX_VALUE, digitStyle, showSign, anchor);
		this.owner = screen;
	    this.propertyKey = propertyKey != null?propertyKey:"";
	
	 }

	 public final short[] paint(Graphics g, int x, int y) {
	      // The stored value must be an Integer or this cast fails.
	      Integer stored = (Integer)this.owner.vars.get(this.propertyKey);
	      this.value = stored == null?0:stored.intValue();
	      return super.paint(g, x, y);
	   }

}
