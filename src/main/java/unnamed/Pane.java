/*
 * Contract for a pane that takes labelled entries, renders into a rectangle with a Theme, counts,
 * resets and binds.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public interface Pane {
   void addItems(int id, String[] labels, byte[] kinds, GameMain game);

   void reset();

   short[] render(Graphics g, int x, int y, int width, int height, int offset, Theme theme, int mode);

   int getCount();

   void bind(Theme theme, int value);
}
