package unnamed;

/**
 * 行走地图（城镇）的说明：图块地图、主题、人物和出口
 *
 * Read by ResourceLoader.loadMapInfo from data/mapinfo.txt; the fields are filled there.
 */
public class MapInfo {
    /**
     * This is the mapinfo.txt record id. The four exit arrays share one index per exit, and
     * npcData has four numbers per person.
     */
    public short id;
    // 地名，进入时和出口字幕里显示
    public String name;
    // 图块地图编号 /map/N.bin
    public short tileMapId;
    // GameMain.setTheme 的类型 0..2
    public short themeId;
    // 四个一组：人物编号, x, y, 朝向
    public short[] npcData;
    // 每个出口一行：出口所在格子的 x,y 对（null 为无）
    public short[][] exitTiles;
    // 每个出口一行：出口标记的格子 {x, y}（null 为无）
    public short[][] markerTiles;
    // 每个出口一行：走上出口时执行的操作码
    public short[][] exitActions;
    // 每个出口一行：条件编号，0 为无条件
    public short[][] conditions;
}
