package unnamed;

import java.util.Vector;

/**
 * 地图的格子：行列、格子大小，每格上的角色（units），以及标记和光标（MapSprite）。
 * 格子编号 tileKey 从 1 开始：(x, y) 是 y * columns + x + 1，units[key - 1] 是那一格。
 */
public class MapLayer {
    // 出口标记、光标等 MapSprite
    public Vector animations;

    public int columns;

    public int rows;

    public int tileSize;

    // 每格一个 Vector，放在这一格上的 Actor
    public Vector[] units;

    /**
     * Every cell gets an empty Vector, so any cell can be read without a null check.
     */
    public MapLayer(int rows, int columns, int tileSize) {
        this.rows = rows;
        this.columns = columns;
        this.tileSize = tileSize;
        this.units = new Vector[rows * columns];
        for (int i = 0; i < this.units.length; i++) {
            this.units[i] = new Vector();
        }
        this.animations = new Vector();
    }

    public final void addSprite(MapSprite sprite) {
        this.animations.addElement(sprite);
    }

    /**
     * Called after a sprite's cell or position changed; puts it back on the layer if it was
     * taken off.
     */
    public final void placeSprite(MapSprite sprite) {
        // The check keeps a sprite from being listed, and drawn, twice.
        if (!this.animations.contains(sprite)) {
            this.animations.addElement(sprite);
        }
    }

    public final void removeSprite(MapSprite sprite) {
        this.animations.removeElement(sprite);
    }

    public final void release() {
        this.animations.removeAllElements();
        // After release units is null, so the layer must not be painted or updated again.
        this.units = null;
    }

    public final short tileKey(int x, int y) {
        // For example, (2, 3) on 10 columns gives 3 * 10 + 2 + 1 = 33, which is units[32]. The
        // short cast limits a map to 32767 cells.
        return (short) (y * this.columns + x + 1);
    }

    // 格子左上角在地图上的像素位置
    public final int toScreenX(int x, int y) {
        // Cells are square, and the row plays no part in x.
        return x * this.tileSize;
    }

    public final int toScreenY(int x, int y) {
        return y * this.tileSize;
    }
}
