package unnamed;

import javax.microedition.lcdui.Graphics;

public class MapScene {
    public FrameImage background;

    public MapData data;

    public int height;

    public MapLayer layer;

    public short mapId;

    public int width;



    public MapScene(FrameImage a0) {
    }

    public MapScene(MapData a0, short a1) {
    }

    public final boolean canStep(int a0, int a1, int a2, int a3, int a4) {
        return false;
    }

    public final int heightAt(int a0, int a1) {
        return 0;
    }

    public final boolean isWalkable(int a0, int a1) {
        return false;
    }

    public final void paint(Graphics a0, int a1, int a2) {
    }

    public final void refreshBackground() {
    }

    public final void update() {
    }
}
