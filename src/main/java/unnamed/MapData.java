package unnamed;

/**
 * 一张地图文件的内容（/map/ID.bin，见 Glyph.loadMapData）：两段 TileLayer 记录，
 * 第一段是画面，第二段（图块编号 -1）每格一个字节的高度，255 表示不能走。
 */
public class MapData {
    // 地图画面
    public TileLayer source;
    // 每格高度，255 = 墙
    public TileLayer heights;

    /**
     * Both layers must have been read. Each is released in turn.
     */
    public final void release() {
        this.source.release();
        this.heights.release();
    }
}
