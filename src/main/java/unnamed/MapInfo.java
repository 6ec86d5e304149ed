package unnamed;

public class MapInfo {
    public short[][] conditions;

    public short[][] exitActions;

    public short[][] exitTiles;

    public short id;

    public short[][] markerTiles;

    public String name;

    public short[] npcData;

    public short themeId;

    public short tileMapId;


}
