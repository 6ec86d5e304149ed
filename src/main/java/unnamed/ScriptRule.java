package unnamed;

/**
 * 教学脚本的一步（数据 rules 的一条，GameMain.setScriptStep 选第几步）：
 * 进入条件不满足时执行 failActions，满足退出条件时执行 exitActions。
 */
public class ScriptRule {
    /**
     * failActions run while this condition is not met; exitCond and exitActions pair the same way.
     */
    public short[] enterCond;

    public short[] exitActions;

    public short[] exitCond;

    public short[] failActions;
}
