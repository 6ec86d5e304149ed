package unnamed;

import java.util.Hashtable;
import java.util.Vector;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 剧情开关表。数据 triggers 的记录 @ID（ID 为 1..499，同对话编号的范围）：
 * 0: startActor endActor after（0 = 无）；1: 人物 对话行 成对（Trigger.evaluate），- 为无。
 * 数据里没有的编号也能开关，只是没有交谈条件。
 */
public class TriggerList {
    // 进行中的开关，最新开始的在前
    public static Vector triggers = new Vector();

    // Short 编号 -> Trigger，全部开关
    private static Hashtable table;

    /**
     * Ids above this can still be made by findTrigger, but they are never scanned, so an ended one
     * is not saved.
     */
    private static final int MAX_ID = 499;

    /**
     * The trigger of id; one missing from the data is made on first use.
     */
    public static final Trigger findTrigger(short id) {
        if (table == null) {
            reset();
        }
        Trigger trigger = (Trigger) table.get(new Short(id));
        // An unknown id gets an empty trigger that is kept, so its state lasts like that of one
        // from the data.
        if (trigger == null) {
            trigger = new Trigger(id);
            table.put(new Short(id), trigger);
        }
        return trigger;
    }

    public static final void showSequence(short id) {
        Trigger trigger = findTrigger(id);
        trigger.state = 1;
        // Starting a running trigger again keeps its place instead of adding a duplicate.
        if (!triggers.contains(trigger)) {
            triggers.insertElementAt(trigger, 0);
        }
    }

    public static final void closeSequence(short id) {
        Trigger trigger = findTrigger(id);
        // It leaves the running list but stays in the table with state 2, which is what save
        // writes.
        trigger.state = 2;
        triggers.removeElement(trigger);
    }

    public static final boolean hasState(short id, short state) {
        return findTrigger(id).state == state;
    }

    /**
     * A trigger not yet begun that starts when the hero talks to target, once the trigger it
     * waits for has ended.
     */
    public static final Trigger findStartTrigger(Actor hero, Actor target) {
        if (table == null) {
            reset();
        }
        // Scanning in id order makes the lowest id win when several start on the same actor.
        for (int id = 1; id <= MAX_ID; id++) {
            Trigger trigger = (Trigger) table.get(new Short((short) id));
            if (trigger != null && trigger.state == 0 && trigger.startActor == target.id
                    && (trigger.after == 0 || hasState(trigger.after, (short) 2))) {
                return trigger;
            }
        }
        return null;
    }

    public static final Trigger findEndTrigger(Actor hero, Actor target) {
        for (int i = 0; i < triggers.size(); i++) {
            Trigger trigger = (Trigger) triggers.elementAt(i);
            // endActor 0 means none, so an actor with id 0 never ends a trigger. The list is
            // newest first, so the newest wins.
            if (trigger.endActor == target.id && trigger.endActor != 0) {
                return trigger;
            }
        }
        return null;
    }

    /**
     * Every trigger back to "not begun", read afresh from the data.
     */
    public static final void reset() {
        // Cleared first so the running list never holds triggers of a discarded table.
        triggers.removeAllElements();
        table = new Hashtable();
        for (int id = 1; id <= MAX_ID; id++) {
            String[] fields = ResourceLoader.record("triggers", id);
            if (fields != null) {
                Trigger trigger = new Trigger((short) id);
                // Field 0 must hold at least three numbers.
                short[] actors = ResourceLoader.shorts(fields[0]);
                trigger.startActor = actors[0];
                trigger.endActor = actors[1];
                trigger.after = actors[2];
                trigger.lines = fields.length > 1 ? ResourceLoader.shorts(fields[1]) : null;
                table.put(new Short((short) id), trigger);
            }
        }
    }

    /**
     * A new game: every trigger reset, then trigger id running.
     */
    public static final void startAt(short id) {
        reset();
        showSequence(id);
    }

    /**
     * short n, then n times (short id, byte state): the running triggers first, newest first, then
     * the ended ones.
     */
    public static final void save(DataOutputStream out) throws IOException {
        if (table == null) {
            reset();
        }
        Vector ended = new Vector();
        for (int id = 1; id <= MAX_ID; id++) {
            Trigger trigger = (Trigger) table.get(new Short((short) id));
            if (trigger != null && trigger.state == 2) {
                ended.addElement(trigger);
            }
        }
        // The count covers both lists and is written before either of them.
        out.writeShort(triggers.size() + ended.size());
        for (int i = 0; i < triggers.size(); i++) {
            Trigger trigger = (Trigger) triggers.elementAt(i);
            out.writeShort(trigger.triggerKey);
            out.writeByte(trigger.state);
        }
        // Triggers not yet begun are never written; the reset in load brings them back as state 0.
        for (int i = 0; i < ended.size(); i++) {
            Trigger trigger = (Trigger) ended.elementAt(i);
            out.writeShort(trigger.triggerKey);
            out.writeByte(trigger.state);
        }
    }

    public static final void load(DataInputStream in) throws IOException {
        reset();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            // Ids missing from the data are recreated here by findTrigger.
            Trigger trigger = findTrigger(in.readShort());
            trigger.state = in.readByte();
            // Appending in file order rebuilds the newest-first order that save wrote.
            if (trigger.state == 1) {
                triggers.addElement(trigger);
            }
        }
    }
}
