/*
 * Paints the widgets from index from up to but excluding to, either in a horizontal row or in a
 * vertically centred column with scroll arrows. It returns the total {width, height} used.
 * Positions advance by each child's returned size, so every child's paint must return one. An
 * align other than 0 or 1 paints nothing and returns zeros.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ItemLayout {
	public byte align;


	public short rowGap; 
	public short gap;   
	/**
	 * Number of rows the column assumes when centring, and the page count given to the scroll
	 * arrows.
	 */
	public short span;        
	public byte hAlign = 2;

	public ItemLayout(Screen screen, byte align, int rowGap, int gap, int span, int reserved) {
		 this.align = align;
         this.gap = (short)gap;
         this.rowGap = (short)rowGap;
         this.span = (short)span;
	}

	public final short[] layout(Graphics g, Widget[] widgets, int x, int y, int selected, int from, int to, int areaWidth, int areaHeight) {
	     short[] size = new short[2];
	     if(widgets == null || widgets.length == 0) {
	         return size;
	     }
	
	    int startX = x;
	    short[] childSize = null;
	    int childX = 0;
	    if(widgets != null) {
	        switch(this.align) {
	        case 0:
	            // horizontal row
	            for(int idx = from; idx < widgets.length && idx < to; ++idx) {
	                childSize = widgets[idx].paint(g, x, y);
	                // The row width includes a trailing gap after the last child.
	                x += childSize[0] + this.gap;
	                size[0] += childSize[0] + this.gap;
	                size[1] = (short)(size[1] < childSize[1]?childSize[1]:size[1]);
	            }
	            break;
	        case 1:
	            // vertical column, centred in the area
	            y += (areaHeight - (widgets[0].height + this.rowGap) * this.span) / 2;
				// Arrows start 10 pixels above the first row and span the column height plus 10.
				int arrowsY = y - 10;
				for(int idx = from; idx < widgets.length && idx < to; ++idx) {
					// hAlign 1 aligns right and 2, the default field value, centres; any other
					// value aligns left.
					switch(this.hAlign) {
					default:
						childX = startX;
						break;
					case 1:
						childX = startX + areaWidth - widgets[idx].width;
						break;
					case 2:
						childX = startX + (areaWidth - widgets[idx].width) / 2;
					}

					childSize = widgets[idx].paint(g, childX, y);
					y += childSize[1] + this.rowGap;
					size[0] = (short)(size[0] < childSize[0]?childSize[0]:size[0]);
					size[1] = (short)(size[1] + childSize[1] + this.rowGap);
				}

				byte mark = 1;
				UiRenderer.drawScrollArrows(g, x + areaWidth / 2, arrowsY, size[1] + 10, mark, from, this.span, widgets.length);
			break;
        }
    }

    return size;
	      
	}
 

}
