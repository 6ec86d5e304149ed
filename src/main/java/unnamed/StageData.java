package unnamed;

/**
 * 战斗关卡（ResourceLoader.loadStage）：每个子关卡 k（index）一张地图、开场脚本、胜负条件与结果、触发器、增援。
 *
 * Rules: [0] 1 = any condition (OR), else all (AND); then conditions 0 side all down, 1 side none
 * down, 2 actor dead or absent, 3 actor alive, 4 mode turn, 5 side any down, 6 cell checks.
 * Sides: 1 enemies (enemyUnits), 2 player (playerUnits), 3 allies (allyUnits), 4 enemyAllyUnits.
 * Scripts: 1 placeHero id group dir x y, 2 remove id, 3 hp% id percent, 4 flag id index value
 * [status], 5 clear, 6 dialog actor dialog line. Victory/defeat actions: 0 mission failed, 1 scene,
 * 2 roaming map, 3 battle stage index, 4 level actor level, 5 give item qty, 6/7 trigger on/off.
 * triggers[k][i]: {1, killer or -1, victim} or {3, turn}; triggerActions[k][i]: {1, actor, dialog,
 * line} or {2, actor} (removed). spawnRules[k]: {1, start, end, interval}...; spawns[k]: {waves,
 * firstId, endId, group, n, n x (x, y, dir)}.
 */
public class StageData {
    public short id;
    // 当前子关卡（由调用方设定）
    public short index;

    /**
     * Holds one entry per sub-stage. index picks the entry here and in every per-stage array
     * below.
     */
    public short[] mapIds;
    // 胜利目标、失败条件的说明（关卡信息面板）
    public String[] titles;
    public String[] subtitles;
    public short[][] scripts;
    /**
     * Each row starts with the OR/AND flag at [0]. The class comment lists the condition codes.
     */
    public short[][] victoryRules;
    public short[][] defeatRules;
    public short[][] victoryActions;
    public short[][] defeatActions;
    /**
     * Indexed [k][i]. The same i selects the matching row of triggerActions.
     */
    public short[][][] triggers;
    public short[][][] triggerActions;
    public short[][] spawnRules;
    public short[][] spawns;
}
