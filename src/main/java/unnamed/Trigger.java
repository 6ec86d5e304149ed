package unnamed;

/**
 * 一个剧情开关（数据 triggers 的一条）：编号 triggerKey，状态 0 未开始、1 进行中、2 已结束。
 * 进行中的开关决定人物说哪段话（对话键 (人物 << 16) + triggerKey）和用哪份人物数据。
 */
public class Trigger {
    public short triggerKey;

    public byte state;

    // 主角与这个人物交谈时开始（0 = 无）
    public short startActor;

    // 进行中时与这个人物交谈就结束（0 = 无）
    public short endActor;

    // 先要结束的开关（0 = 无）
    public short after;

    // (人物, 对话行) 成对：进行中时和这个人物交谈显示的行
    public short[] lines;

    public Trigger(short triggerKey) {
        this.triggerKey = triggerKey;
    }

    /**
     * The dialog line target says while this trigger runs, or 0 to keep the dialog's own line.
     */
    public final short evaluate(Actor hero, Actor target) {
        if (this.lines != null) {
            // i + 1 < length skips a trailing unpaired entry, so an odd-length array is never read
            // past its end.
            for (int i = 0; i + 1 < this.lines.length; i += 2) {
                if (this.lines[i] == target.id) {
                    return this.lines[i + 1];
                }
            }
        }
        // Also returned when target has no pair here; the caller then keeps the dialog's own line.
        return 0;
    }

    public final boolean isDone() {
        return this.state == 2;
    }

    public final boolean isReady() {
        return this.state == 1;
    }
}
