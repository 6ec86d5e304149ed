package unnamed;

/**
 * 宝箱：编号为负的角色，放在地图上（ResourceLoader.loadTreasures 读入）。
 * Actor.place with animBase 0 shows it closed, 2 opened.
 */
public class TreasureUnit extends Actor {
    /**
     * Chest ids are negative, keeping them apart from the people ids.
     */
    public TreasureUnit(short id) {
        super(id, null);
    }

    // 打开时得到的物品：id, 数量 成对（CommandQueue.grantItems）
    public short[] keyId;

    // 0 随时可开，1 需要队伍有标记 28，2 隐藏：选中的单位 stats[29] 不为 0 时才出现
    public byte kind;

    public boolean opened;

    // {方向, x, y}
    public short[] position;
}
