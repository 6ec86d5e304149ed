package unnamed;

public class ActionSelector {
    public static short direction;

    public static int pathIndex;

    public static int slot;



    public static final Actor pick(Actor a0, int a1) {
        return null;
    }
}
