package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 资源的基类（图片、动画、地图层），以及按资源编号绘图的工具
 */
public class Glyph {
    /**
     * Draws frame frame (-1 the whole image) of resource id; see FrameImage.draw.
     */
    public static final void drawGlyph(Graphics g, int id, int x, int y, int frame, int strip, int anchor, int transform) {
        // A missing image draws nothing.
        FrameImage img = GlyphTable.get(id, false);
        if (img != null) {
            img.draw(g, x, y, frame, strip, anchor, transform);
        }
    }

    /**
     * Graphics.drawRegion, with a region that reaches past the image cut back to it.
     */
    public static final void drawImage(Graphics g, Image img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
        // Graphics.drawRegion throws IllegalArgumentException for a source region outside the
        // image, so the region is cut at the right and bottom edges. A region lying wholly outside
        // is not drawn.
        if (srcX + width > img.getWidth()) {
            width = img.getWidth() - srcX;
        }
        if (srcY + height > img.getHeight()) {
            height = img.getHeight() - srcY;
        }
        if (width > 0 && height > 0) {
            g.drawRegion(img, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    public static final int frameWidth(int id, int frame) {
        FrameImage img = GlyphTable.get(id, false);
        // frame < 0 means the whole strip, as in FrameImage.draw.
        return frame < 0 ? img.width : img.frameWidth;
    }

    public static final int frameHeight(int id, int frame) {
        FrameImage img = GlyphTable.get(id, false);
        return frame < 0 ? img.height : img.frameHeight;
    }

    /**
     * Reads tile map /map/ID.bin: a TileLayer record of the picture, then a TileLayer record with
     * tileset -1 and the same rows and columns holding each cell's height (255 = not walkable).
     */
    public static final MapData loadMapData(short mapId) {
        MapData data = new MapData();
        try {
            // Both records come from one stream in this order: picture first, heights second.
            DataInputStream in = new DataInputStream(Glyph.class.getResourceAsStream("/map/" + mapId + ".bin"));
            data.source = new TileLayer();
            data.source.load(in);
            data.heights = new TileLayer();
            data.heights.load(in);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // After a read error, the layers not yet read stay null.
        return data;
    }
}
