package unnamed;

import java.util.Vector;

public class ActionChecker {
    public static ActionChecker queue;



    public final boolean process(Actor a0, Vector a1, MapScene a2) {
        return false;
    }
}
