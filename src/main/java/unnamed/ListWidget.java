/*
 * A tabbed set of pages: each entry pairs a tab glyph, a label and a page widget at the same
 * index. The selected index picks both the highlighted tab and the page painted below the tab
 * strip. ContainerWidget handles navigation on keys 4 and 8 with wrapping, then firstVisible and
 * lastVisible shift so the selection stays within a window of visibleCount tabs. Pages must be
 * added through addItem so the three arrays stay aligned.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ListWidget extends ContainerWidget {
	public short[] tabGlyphIds;
	public int maxItemWidth;
	public int maxItemHeight;
	public String[] labels;
	public int firstVisible;
	public int lastVisible;
	public int visibleCount;
	/**
	 * Pixels each tab overlaps its neighbour; paint shifts the k-th visible tab left by k times
	 * this.
	 */
	public int tabOverlap;
	/**
	 * Extra tabs kept visible beyond the selection when the strip scrolls; addItem sets it from
	 * the tab count.
	 */
	public int scrollable;
	public int paddingX;
	private final Screen owner;

	public ListWidget(Screen screen, int width, int height) {
		 super(screen, width, height);
	      this.owner = screen;
	      this.tabGlyphIds = new short[0];
	      this.labels = new String[0];
	      this.scrollable = 1;
	      this.paddingX = 3;
	      this.tabOverlap = 5;
	      this.navMode = 2;
	      this.wrap = true;
	}



	/**
	 * Intentionally empty so pages are added only through addItem, which keeps tabGlyphIds, labels
	 * and items aligned.
	 */
	public final void addChild(Widget child) {
	 }


	 public final void addItem(String label, short glyphId, ContainerWidget page) {
		 short[] newTabGlyphIds = new short[this.tabGlyphIds.length + 1];
	      String[] newLabels = new String[this.labels.length + 1];
	      Widget[] newItems = new Widget[this.items.length + 1];
	      System.arraycopy(this.tabGlyphIds, 0, newTabGlyphIds, 0, this.tabGlyphIds.length);
	      System.arraycopy(this.labels, 0, newLabels, 0, this.labels.length);
	      System.arraycopy(this.items, 0, newItems, 0, this.items.length);
	      newTabGlyphIds[this.tabGlyphIds.length] = glyphId;
	      newLabels[this.labels.length] = label;
	      newItems[this.items.length] = page;
	      this.tabGlyphIds = newTabGlyphIds;
	      this.labels = newLabels;
	      this.items = newItems;
	      int itemWidth = Glyph.frameWidth(glyphId, 0);
	      int itemHeight = Glyph.frameHeight(glyphId, 0);
	      this.maxItemWidth = this.maxItemWidth < itemWidth?itemWidth:this.maxItemWidth;
	      this.maxItemHeight = this.maxItemHeight < itemHeight?itemHeight:this.maxItemHeight;
	      // Tabs overlap by tabOverlap, so n tabs fit when n*max - (n-1)*overlap <= width, e.g.
	      // width 176, tab 40, overlap 5 gives 171/35 = 4.
	      this.visibleCount = (this.width - this.tabOverlap) / (this.maxItemWidth - this.tabOverlap);
	      this.firstVisible = 0;
	      this.lastVisible = this.visibleCount > this.tabGlyphIds.length?this.tabGlyphIds.length:this.visibleCount;
	      // Below 5 tabs no margin is kept; from 5 tabs on, one tab of margin.
	      if(this.tabGlyphIds.length < 5) {
	         this.scrollable = 0;
	      } else { 
	         this.scrollable = 1;
	      }

	      // Reselects and focuses the first focusable page after each addition.
	      this.selectedIndex = Screen.firstFocusIndex(this.owner, this.items);
	      this.items[this.selectedIndex].setFocused(true);
	   }
	   public final void handleEvent(GameMain game) {
	      if(this.focused) {
	         // The index before navigation shows which way the selection moved.
	         int previous = this.selectedIndex;
	         super.handleEvent(game);
	         if(this.selectedIndex != previous) {
	            this.items[previous].setFocused(false);
	            this.items[this.selectedIndex].setFocused(true);
	         }

	         if(this.selectedIndex > previous) {
	            // Moving right, once the selection reaches the last window slot minus the margin,
	            // the window shifts so one more tab shows past it unless it is the final tab. For
	            // example, visibleCount 4, margin 1, firstVisible 0, 6 tabs and selection 3 give
	            // firstVisible 1 and lastVisible 5.
	            if(this.selectedIndex >= this.firstVisible + this.visibleCount - this.scrollable) {
	               this.firstVisible = this.selectedIndex - this.visibleCount + 1 + (this.selectedIndex >= this.items.length - 1?0:this.scrollable);
	               this.lastVisible = this.firstVisible + this.visibleCount > this.items.length?this.items.length:this.firstVisible + this.visibleCount;
	            }
	         } else if(this.selectedIndex < previous && this.selectedIndex < this.firstVisible + this.scrollable) {
	            this.firstVisible = this.selectedIndex - (this.selectedIndex <= 0?0:this.scrollable);
	            this.lastVisible = this.firstVisible + this.visibleCount > this.items.length?this.items.length:this.firstVisible + this.visibleCount;
	         }

	         
	      }
	   }

	    public final short[] paint(Graphics g, int x, int y) {
	      // Separator under the strip: two lines, a 2-pixel band and one more line, starting 2
	      // pixels above maxItemHeight.
	      g.setColor(3407806);
	      g.drawLine(x, y + this.maxItemHeight - 2, x + this.width, y + this.maxItemHeight - 2);
	      g.setColor(1848622);
	      g.drawLine(x, y + this.maxItemHeight - 1, x + this.width, y + this.maxItemHeight - 1);
	      g.setColor(13347433);
	      g.fillRect(x, y + this.maxItemHeight, this.width, 2);
	      g.setColor(14465915);
	      g.drawLine(x, y + this.maxItemHeight + 2, x + this.width, y + this.maxItemHeight + 2);
	      int overlap = 0;

	      FrameImage glyph;
	      // tabs left of the selection, drawn left to right
	      for(int idx = this.firstVisible; idx < this.selectedIndex; ++overlap) {
	         if(this.tabGlyphIds != null) {
	            // A tab whose glyph isn't found is skipped.
	            if((glyph = GlyphTable.get(this.tabGlyphIds[idx], false)) != null) { 
	               glyph.draw(g, x + this.paddingX + (idx - this.firstVisible) * this.maxItemWidth - overlap * this.tabOverlap, y, -1, 0, 0, 0);
	            }
	         } else if(this.labels != null) {
	            g.setColor(16777215);
	            g.drawString(this.labels[idx], x + this.paddingX + idx * this.maxItemWidth, y, 0);
	         }

	         ++idx;
	      }

	      // The right-side count starts at the last window slot, which matches that slot's
	      // position when the window is full.
	      overlap = this.visibleCount - 1 > this.tabGlyphIds.length - 1?this.tabGlyphIds.length - 1:this.visibleCount - 1;

	      // tabs right of the selection, drawn right to left
	      for(int idx = this.lastVisible - 1; idx > this.selectedIndex; --overlap) {
	         if(this.tabGlyphIds != null) {
	            if((glyph = GlyphTable.get(this.tabGlyphIds[idx], false)) != null) { 
	               glyph.draw(g, x + this.paddingX + (idx - this.firstVisible) * this.maxItemWidth - overlap * this.tabOverlap, y, -1, 0, 0, 0);
	            }
	         } else if(this.labels != null) {
	            g.setColor(16777215);
	            g.drawString(this.labels[idx], x + this.paddingX + idx * this.maxItemWidth, y, 0);
	         }

	         --idx;
	      }

	      // The selected tab is drawn last, over both neighbours, with its fifth draw argument 1
	      // instead of 0.
	      if(this.tabGlyphIds != null) {
	         if((glyph = GlyphTable.get(this.tabGlyphIds[this.selectedIndex], false)) != null) { 
	            glyph.draw(g, x + this.paddingX + (this.selectedIndex - this.firstVisible) * this.maxItemWidth - (this.selectedIndex - this.firstVisible) * this.tabOverlap, y, -1, 1, 0, 0);
	         }
	      } else if(this.labels != null) {
	         g.setColor(16777215);
	         g.drawString(this.labels[this.selectedIndex], x + this.paddingX + this.selectedIndex * this.maxItemWidth, y, 0);
	      }

	      UiRenderer.drawScrollArrows(g, x, y + 5, this.width - this.paddingX - this.paddingX, (byte)0, this.firstVisible, this.visibleCount, this.tabGlyphIds.length);
	      if(this.items != null) {
	         // Only the selected page is painted, directly under the tab strip.
	         this.items[this.selectedIndex].paint(g, x, y + this.maxItemHeight);
	      }

	      return new short[]{this.width, this.height};
	   }

}
