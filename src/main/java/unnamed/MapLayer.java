package unnamed;

import java.util.Vector;

public class MapLayer {
    public Vector animations;

    public int columns;

    public int rows;

    public int tileSize;

    public Vector[] units;



    public final void addSprite(Sprite2 a0) {
    }

    public final void placeSprite(Sprite2 a0) {
    }

    public final void release() {
    }

    public final void removeSprite(Sprite2 a0) {
    }

    public final short tileKey(int a0, int a1) {
        return 0;
    }

    public final int toScreenX(int a0, int a1) {
        return 0;
    }

    public final int toScreenY(int a0, int a1) {
        return 0;
    }
}
