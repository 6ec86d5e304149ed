package unnamed;

public class Trigger {
    public short triggerKey;



    public final short evaluate(Actor a0, Actor a1) {
        return 0;
    }

    public final boolean isDone() {
        return false;
    }

    public final boolean isReady() {
        return false;
    }
}
