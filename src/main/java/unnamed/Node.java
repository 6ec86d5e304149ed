package unnamed;

/**
 * 世界地图上的一个地点
 *
 * Read by ResourceLoader.loadNodes from data/nodes.txt; NodeMap keeps the table.
 */
public class Node {
    /**
     * This is the nodes.txt record id, one more than its index. flags, labels, checks and actions
     * share one index per action.
     */
    public short id;
    public String name;
    // 地点图标的图片编号
    public short iconId;
    // 图标左上角 {x, y}；点击范围是 70x20
    public short[] position;
    // 三个一组：1 剧情,状态 · 2 英雄,等级 · 3 物品,数量
    public short[] requirements;
    // 每个操作一项：是否可用（存档）
    public boolean[] flags;
    // 每个操作一项：菜单上的文字
    public String[] labels;
    // 每个操作一行：条件编号，0 为无条件
    public short[][] checks;
    // 每个操作一行：1 地图,x,y,朝向 · 2 场景 · 3 镜头 x,y
    public short[][] actions;
}
