/*
 * Lets the player pick a number between minValue and maxValue using four button sprites around a
 * number. Every change is written into the owner screen's vars under "数量" so other widgets can
 * read it. Each handled key steps the value and plays the matching button's sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SpinnerWidget extends Widget {
	private int minValue;
	private int maxValue;
	private int digitStyle;
	private int value;
	private Sprite[] buttons; 
	private final Screen owner;

	public SpinnerWidget(Screen screen, int minValue, int maxValue, int digitStyle) {
	super(screen);
    this.owner = screen;
    this.minValue = minValue;
    this.maxValue = maxValue;
    this.digitStyle = digitStyle;
    // Starts at 1 and is stored at once, so the vars entry exists before any input.
    this.value = 1;
    screen.vars.put("数量", new Integer(this.value));
    int[] size = UiRenderer.measureNumber(maxValue, digitStyle, false);
    // The extra 24 pixels in each dimension leave room for the buttons around the number.
    this.width = (short)(size[0] + 24);
    this.height = (short)(size[1] + 24);
    this.buttons = new Sprite[4]; 
    this.buttons[0] = new Sprite(280, 0, 0); 
    this.buttons[1] = new Sprite(281, 0, 0);
    this.buttons[2] = new Sprite(283, 0, 0);
    this.buttons[3] = new Sprite(284, 0, 0);
	 }


	 /**
	  * Acts on keys whether or not focused, one key per call. Keys 1 and 2 step by 10, keys 4 and
	  * 8 by 1, each clamped to the range; for example, value 5 with min 1 and key 1 gives 1.
	  */
	 public final void handleEvent(GameMain game) {
	      if(GameCanvas.consumeKey(1)) {
	         this.value = this.value - 10 < this.minValue?this.minValue:this.value - 10;
	         this.owner.vars.put("数量", new Integer(this.value));
	         this.buttons[0].play(0, 1);
	      } else if(GameCanvas.consumeKey(2)) {
	         this.value = this.value + 10 > this.maxValue?this.maxValue:this.value + 10;
	         this.owner.vars.put("数量", new Integer(this.value));
	         this.buttons[1].play(0, 1);
	      } else if(GameCanvas.consumeKey(4)) {
	         this.value = this.value - 1 < this.minValue?this.minValue:this.value - 1;
	         this.owner.vars.put("数量", new Integer(this.value));
	         // Key 4 animates buttons[3], the right-hand sprite, and key 8 animates buttons[2],
	         // the left-hand one.
	         this.buttons[3].play(0, 1);
	      } else if(GameCanvas.consumeKey(8)) {
	         this.value = this.value + 1 > this.maxValue?this.maxValue:this.value + 1;
	         this.owner.vars.put("数量", new Integer(this.value));
	         this.buttons[2].play(0, 1);
	      }

	   }



	     public final short[] paint(Graphics g, int x, int y) {
			      // Top, bottom, left and right positions, in buttons order.
			      this.buttons[0].setPosition(x + (this.width - 10) / 2, y);
			      this.buttons[1].setPosition(x + (this.width - 10) / 2, y + this.height - 9);
			      this.buttons[2].setPosition(x, y + (this.height - 10) / 2);
			      this.buttons[3].setPosition(x + this.width - 9, y + (this.height - 10) / 2);

			      for(int i = 0; i < this.buttons.length; ++i) {
			         this.buttons[i].update();
			         this.buttons[i].paint(g, 0);
			      }

			      g.setColor(4927770);
			      // The number box is inset 9 pixels on each side, over the inner parts of the
			      // buttons.
			      g.fillRect(x + 9, y + 9, this.width - 18, this.height - 18);
			      UiRenderer.drawNumber(g, this.value, x + this.width / 2, y + 9 + 3, this.digitStyle, false, 17);
			      return new short[]{this.width, this.height};
		}

	     /**
	      * Static accessor for the private value.
	      */
	     public static final int getValue(SpinnerWidget spinner) {
		      return spinner.value;
    }

}
