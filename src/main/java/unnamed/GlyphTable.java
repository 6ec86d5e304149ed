package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * 图片资源表：资源编号 n 的图片是 /img/n.png，帧的切法在数据 glyphs 里
 */
public class GlyphTable {
    // Integer id -> FrameImage or FrameSet
    public static Hashtable cache = new Hashtable();
    // 缓存最多容纳的像素数
    private static int capacity;
    private static int cachedPixels;

    /**
     * Until init is called the capacity is 0, so every kept resource empties the cache first.
     */
    public static final void init(int pixels) {
        capacity = pixels;
        cache.clear();
        cachedPixels = 0;
    }

    public static final FrameImage get(int id) {
        return get(id, false);
    }

    /**
     * Loads image id, or gives the cached one; noCache loads it without keeping it.
     * The layout record of glyphs is "strips frameWidth frameHeight" (0 = whole strip).
     */
    public static final FrameImage get(int id, boolean noCache) {
        Object cached = cache.get(new Integer(id));
        if (cached instanceof FrameImage) {
            return (FrameImage) cached;
        }
        // A FrameSet cached under this id gives its sheet, so the image and the animation of one
        // id share one entry.
        if (cached instanceof FrameSet) {
            return ((FrameSet) cached).sheet;
        }
        Image sheet;
        try {
            sheet = Image.createImage("/img/" + id + ".png");
        } catch (IOException e) {
            Log.print("no image " + id);
            return null;
        }
        short[] layout = ResourceLoader.shorts(ResourceLoader.field("glyphs", id, 0));
        // With no layout record the image is one strip and one frame.
        FrameImage img = layout == null ? new FrameImage(id, sheet, 1, 0, 0) : new FrameImage(id, sheet, layout[0], layout[1], layout[2]);
        if (!noCache) {
            // The cost is the whole sheet's area, e.g. 64 x 128 = 8192 pixels.
            keep(id, img, sheet.getWidth() * sheet.getHeight());
        }
        return img;
    }

    /**
     * Loads animation set id. Its glyphs record has a second line "animations frameDelay".
     */
    public static final FrameSet loadFrames(int id, boolean noCache) {
        Object cached = cache.get(new Integer(id));
        if (cached instanceof FrameSet) {
            return (FrameSet) cached;
        }
        // The sheet is loaded uncached, so only the FrameSet counts against the capacity.
        FrameImage sheet = get(id, true);
        short[] anims = ResourceLoader.shorts(ResourceLoader.field("glyphs", id, 1));
        // Without an animation record, all frames form one animation at 100 ms a frame.
        FrameSet set = anims == null ? new FrameSet(sheet, 1, 100) : new FrameSet(sheet, anims[0], anims[1]);
        if (!noCache) {
            keep(id, set, sheet.width * sheet.height);
        }
        return set;
    }

    // A resource that would pass the capacity empties the cache first; holders keep their own.
    private static void keep(int id, Glyph resource, int pixels) {
        // The table is public and can be emptied outside keep. An empty table then counts no
        // pixels.
        if (cache.isEmpty()) {
            cachedPixels = 0;
        }
        // A resource larger than the whole capacity is still kept, and the next keep empties the
        // cache.
        if (cachedPixels + pixels > capacity) {
            cache.clear();
            cachedPixels = 0;
        }
        cachedPixels += pixels;
        cache.put(new Integer(id), resource);
    }
}
