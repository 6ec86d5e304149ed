package unnamed;

import java.util.Vector;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TriggerList {
    public static Vector triggers;



    public static final void closeSequence(short a0) {
    }

    public static final Trigger findEndTrigger(Actor a0, Actor a1) {
        return null;
    }

    public static final Trigger findStartTrigger(Actor a0, Actor a1) {
        return null;
    }

    public static final Trigger findTrigger(short a0) {
        return null;
    }

    public static final boolean hasState(short a0, short a1) {
        return false;
    }

    public static final void load(DataInputStream a0) throws IOException {
    }

    public static final void reset() {
    }

    public static final void save(DataOutputStream a0) throws IOException {
    }

    public static final void showSequence(short a0) {
    }

    public static final void startAt(short a0) {
    }
}
