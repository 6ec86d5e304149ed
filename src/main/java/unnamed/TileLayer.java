/*
 * Holds a tile map layer read from a stream and draws it by clipping cells out of a shared tileset
 * image. load reads the tileset id, grid size, tile size and mode, then reads the map unless mode
 * is 1. drawVisible draws only the tiles under a viewport, and drawAll draws every cell shifted by
 * an offset. release removes the tileset from GlyphTable.cache.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class TileLayer
  extends Glyph
{
  public byte mode = 0;
  public FrameImage tileset;
  public int tileWidth = 16;
  public int tileHeight = 16;
  public short[][] map;
  
  public final void load(DataInputStream stream)
    throws IOException
  {
    short rows;
    // A negative id leaves the layer without a tileset, and both draw methods then return at once.
    // The same variable is reused below for the row count.
    if ((rows = stream.readShort()) >= 0) {
      this.tileset = GlyphTable.get(rows);
    } else {
      this.tileset = null;
    }
    rows = stream.readShort();
    short cols = stream.readShort();
    this.tileWidth = stream.readShort();
    this.tileHeight = stream.readShort();
    this.mode = stream.readByte();
    if (this.mode == 1) {
      return;
    }
    // Each cell is read as one byte with read(), so indices range from 0 to 255, or -1 at end of
    // stream.
    this.map = new short[rows][cols];
    for (int i = 0; i < rows; i++) {
      for (int j = 0; j < cols; j++) {
        this.map[i][j] = ((short)stream.read());
      }
    }
  }
  
  public final void release()
  {
    if ((this.tileset != null) && (GlyphTable.cache.containsKey(new Integer(this.tileset.id)))) {
      GlyphTable.cache.remove(new Integer(this.tileset.id));
    }
    this.tileset = null;
    this.map = null;
  }
  
  public final void drawVisible(Graphics g, int x, int y, int viewX, int viewY, int viewWidth, int viewHeight)
  {
    if (this.tileset == null) {
      return;
    }
    // number of tile columns in the tileset image
    int columns = this.tileset.width / this.tileWidth + (this.tileset.width % this.tileWidth == 0 ? 0 : 1);
    
    int firstCol = viewX / this.tileWidth;
    int firstRow = viewY / this.tileHeight;
    int lastCol = firstCol + MathUtil.ceilDiv(viewWidth, this.tileWidth);
    int lastRow = firstRow + MathUtil.ceilDiv(viewHeight, this.tileHeight);
    if (firstCol < 0) {
      firstCol = 0;
    }
    if (firstRow < 0) {
      firstRow = 0;
    }
    if (lastCol >= this.map[0].length) {
      lastCol = this.map[0].length - 1;
    }
    if (lastRow >= this.map.length) {
      lastRow = this.map.length - 1;
    }
    for (int row = firstRow; row <= lastRow; row++) {
      for (int col = firstCol; col <= lastCol; col++)
      {
        // Subtracting viewX modulo tileWidth shifts the first column left, so a partly scrolled
        // tile lines up. For example, viewX 40 with 16 px tiles moves it 8 px.
        int tileX = (col - firstCol) * this.tileWidth + x - viewX % this.tileWidth;
        int tileY = (row - firstRow) * this.tileHeight + y - viewY % this.tileHeight;
        
        int clipX = tileX > x ? tileX : x;
        int clipY = tileY > y ? tileY : y;
        
        int clipWidth = tileX + this.tileWidth < x + viewWidth ? this.tileWidth - (clipX - tileX) : x + viewWidth - clipX;
        int clipHeight = tileY + this.tileHeight < y + viewHeight ? this.tileHeight - (clipY - tileY) : y + viewHeight - clipY;
        
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        // The index picks a cell in the tileset grid. With 5 columns, index 7 is column 2, row 1,
        // so the image is drawn 32 px left and 16 px up and only that cell falls inside the clip.
        clipX = this.map[row][col] % columns * this.tileWidth;
        clipY = this.map[row][col] / columns * this.tileHeight;
        this.tileset.draw(g, tileX - clipX, tileY - clipY, 0, -1, 0, 0);
      }
    }
    g.setClip(0, 0, 32767, 32767);
  }
  
  public final void drawAll(Graphics g, int offsetX, int offsetY, int viewX, int viewY, int viewWidth, int viewHeight)
  {
    if (this.tileset == null) {
      return;
    }
    int columns = this.tileset.width / this.tileWidth + (this.tileset.width % this.tileWidth == 0 ? 0 : 1);
    
    for (int row = 0; row < this.map.length; row++) {
      for (int col = 0; col < this.map[row].length; col++)
      {
        g.setClip(col * this.tileWidth - offsetX, row * this.tileHeight - offsetY, this.tileWidth, this.tileHeight);
        int srcX = this.map[row][col] % columns * this.tileWidth;
        int srcY = this.map[row][col] / columns * this.tileHeight;
        this.tileset.draw(g, col * this.tileWidth - srcX - offsetX, row * this.tileHeight - srcY - offsetY, 0, -1, 0, 0);
      }
    }
  }
}
