package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 一张地图：图块画面（data）、格子与格子上的角色（layer）；世界地图只有一张背景图（background）。
 * paint 先画图块，再一行一行（从上到下）画格子上的角色，最后画 MapSprite 贴片。
 * 角色的精灵画在 (posX - cameraX, posY - cameraY)，即 Actor.posX/posY 是脚下（精灵的中下点）在地图上的像素位置。
 */
public class MapScene {
    // 世界地图的背景图，格子地图为 null
    public FrameImage background;

    public MapData data;

    // 地图的像素宽高
    public int height;

    public MapLayer layer;

    public short mapId;

    public int width;

    // 高度层里表示“不能走”的值
    public static final int WALL = 255;

    /**
     * The world map: one picture and no tiles.
     */
    public MapScene(FrameImage picture) {
        this.background = picture;
        this.width = picture.width;
        this.height = picture.height;
    }

    public MapScene(MapData data, short mapId) {
        this.data = data;
        this.mapId = mapId;
        TileLayer tiles = data.source;
        // Rows and columns come from the picture layer. The heights layer is read with the same
        // indices, so it needs the same rows and columns.
        this.layer = new MapLayer(tiles.map.length, tiles.map[0].length, tiles.tileWidth);
        // For example, 20 columns of 16-pixel tiles make a map 320 pixels wide.
        this.width = this.layer.columns * tiles.tileWidth;
        this.height = this.layer.rows * tiles.tileHeight;
    }

    /**
     * A step needs a walkable target and at most one level of height difference. Bit 1 of
     * moveFlags lets a unit pass any height.
     */
    public final boolean canStep(int fromX, int fromY, int toX, int toY, int moveFlags) {
        if (!isWalkable(toX, toY)) {
            return false;
        }
        if ((moveFlags & 1) != 0) {
            return true;
        }
        // For example, from height 2 a step to 3 is allowed, but a step to 4 is not.
        return Math.abs(heightAt(fromX, fromY) - heightAt(toX, toY)) <= 1;
    }

    /**
     * Outside the map the height is -1, which differs from every cell, so slides stop at the edge.
     */
    public final int heightAt(int x, int y) {
        // This is the same bounds test as isWalkable, which is false outside, so canStep never
        // leaves the map.
        if (x < 0 || y < 0 || y >= this.layer.rows || x >= this.layer.columns) {
            return -1;
        }
        return this.data.heights.map[y][x];
    }

    public final boolean isWalkable(int x, int y) {
        if (x < 0 || y < 0 || y >= this.layer.rows || x >= this.layer.columns) {
            return false;
        }
        return this.data.heights.map[y][x] != WALL;
    }

    /**
     * Draws the part of the map seen from cameraX, cameraY (pixels) in the GameMain screen size.
     */
    public final void paint(Graphics g, int cameraX, int cameraY) {
        if (this.layer == null) {
            // Frame -1 draws the whole picture of strip 0, shifted by the camera.
            this.background.draw(g, -cameraX, -cameraY, -1, -1, 0, 0);
            return;
        }
        this.data.source.drawVisible(g, 0, 0, cameraX, cameraY, GameMain.screenWidth, GameMain.screenHeight);
        int size = this.layer.tileSize;
        // For example, cameraY 40, 16-pixel tiles and a 208-pixel screen give rows 2 to 248 / 16 +
        // 2 = 17, then cut to the last row.
        int firstRow = cameraY / size;
        // Sprites stand on their cell and reach upwards, so rows below the view are drawn too.
        int lastRow = (cameraY + GameMain.screenHeight) / size + 2;
        if (firstRow < 0) {
            firstRow = 0;
        }
        if (lastRow >= this.layer.rows) {
            lastRow = this.layer.rows - 1;
        }
        // Actors are clipped to the screen. Every column is visited, and the clip hides those off
        // screen.
        g.setClip(0, 0, GameMain.screenWidth, GameMain.screenHeight);
        for (int row = firstRow; row <= lastRow; row++) {
            for (int col = 0; col < this.layer.columns; col++) {
                // Going row by row from the top lets actors lower on the map cover the ones above
                // them.
                Vector cell = this.layer.units[row * this.layer.columns + col];
                for (int i = 0; i < cell.size(); i++) {
                    Actor actor = (Actor) cell.elementAt(i);
                    if (actor.sprite != null) {
                        // The sprite is placed anew each frame from the actor's map position, so
                        // moving an actor needs only posX and posY.
                        actor.sprite.x = actor.posX - cameraX;
                        actor.sprite.y = actor.posY - cameraY;
                        actor.sprite.paint(g, 0);
                    }
                }
            }
        }
        // Drawn last, the MapSprites lie on top of every actor.
        for (int i = 0; i < this.layer.animations.size(); i++) {
            ((MapSprite) this.layer.animations.elementAt(i)).paint(g, cameraX, cameraY);
        }
        g.setClip(0, 0, 176, 208);
    }

    /**
     * The tiles are drawn afresh every frame, so a new theme needs nothing cached redrawn.
     */
    public final void refreshBackground() {
    }

    /**
     * Once a frame: moves the animations of the actors on the map and of the MapSprites.
     */
    public final void update() {
        if (this.layer == null) {
            return;
        }
        // All cells are updated, not only visible ones, so animations off screen keep time.
        for (int i = 0; i < this.layer.units.length; i++) {
            Vector cell = this.layer.units[i];
            for (int j = 0; j < cell.size(); j++) {
                Actor actor = (Actor) cell.elementAt(j);
                if (actor.sprite != null) {
                    actor.sprite.update();
                }
            }
        }
        // MapSprites keep animating even while hidden.
        for (int i = 0; i < this.layer.animations.size(); i++) {
            ((MapSprite) this.layer.animations.elementAt(i)).sprite.update();
        }
    }
}
