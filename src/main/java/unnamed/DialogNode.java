package unnamed;

/**
 * 一段对话（数据 dialogs 的一条，键 (actorId << 16) + 对话编号）：若干行，choice 是当前行。
 */
public class DialogNode {
    // 说话的人物
    public short actorId;

    // 当前行
    public short choice;

    // 名字牌图片编号，-1 用 304 并在上面写 frameChars
    public short dialogId;

    /**
     * The characters written on plate 304 when dialogId is -1.
     */
    public char[] frameChars;

    // 每行的头像框（DialogBox.frameIds 的下标）
    public byte[] frames;

    // 0 = 全屏旁白，1 = 对话框
    public byte mode;

    // 每行要变色的字：(起点, 长度, 颜色) 三个一组，或 null
    public int[][] positions;

    // 每行读完后执行的脚本（DialogBox.nextDialogStep 的操作码）
    public short[][] scripts;

    /**
     * One text per line, indexed like frames, positions and scripts.
     */
    public String[] texts;
}
