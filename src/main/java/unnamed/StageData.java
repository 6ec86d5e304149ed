package unnamed;

public class StageData {
    public short[][] defeatActions;

    public short[][] defeatRules;

    public short id;

    public short index;

    public short[] mapIds;

    public short[][] scripts;

    public short[][] spawnRules;

    public short[][] spawns;

    public String[] subtitles;

    public String[] titles;

    public short[][][] triggerActions;

    public short[][][] triggers;

    public short[][] victoryActions;

    public short[][] victoryRules;


}
