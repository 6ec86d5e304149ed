package unnamed;

import java.util.Vector;
import java.util.Hashtable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

public class Actor {
    public int actionsLeft;

    public int actionSlot;

    public int actionTick;

    public boolean active;

    public int atkDelta;

    public int[] attackCells;

    public int[] baseStats;

    public boolean canRetaliate;

    public int defDelta;

    public boolean defeated;

    public short direction;

    public int[] effectCells;

    public byte[][] equipment;

    public int[] equipSlots;

    public int expRemainder;

    public short facing;

    public boolean finished;

    public byte[] flags;

    public short hp;

    public int hpDelta;

    public int iconIndex;

    public short id;

    public int lastDamage;

    public short level;

    public short maxHp;

    public short maxMp;

    public short maxSp;

    public int[] moveCells;

    public static int moveFlags;

    public short mp;

    public String name;

    public short[] path;

    public static int pendingDamage;

    public static int pendingGold;

    public int posX;

    public int posY;

    public boolean queued;

    public byte[] sealed;

    public short[] skillIds;

    public short sp;

    public Sprite sprite;

    public int[] stats;

    public short statusValue;

    public boolean talking;

    public int targetSlot;

    public int tileX;

    public int tileY;

    public short type;

    public short waitTicks;



    public Actor(short a0, short[] a1) {
    }

    public static final void addExp(Actor a0, short a1) {
    }

    public static final void applyEffect(Actor a0, short a1, short[] a2, Actor a3) {
    }

    public static final void attach(Actor a0, MapScene a1) {
    }

    public static final void attack(Actor a0, BattleScene a1, int a2, int a3) {
    }

    public static final boolean canMoveTo(Actor a0, int a1, int a2) {
        return false;
    }

    public static final void clearRange(Actor a0, MapScene a1) {
    }

    public static final void clearSkills(Actor a0) {
    }

    public static final Vector collectAt(Actor a0, int a1, int a2) {
        return null;
    }

    public static final void detach(Actor a0) {
    }

    public static final short directionTo(Actor a0, int a1, int a2) {
        return 0;
    }

    public static final void drawPortrait(Graphics a0, Actor a1, int a2, int a3) {
    }

    public static final void enterBattle(Actor a0, MapScene a1) {
    }

    public static final void enterCell(Actor a0, int a1, int a2) {
    }

    public static final void faceTo(Actor a0, int a1, int a2) {
    }

    public static final FrameImage getPortrait(short a0) {
        return null;
    }

    public static final byte[] getRoute(Actor a0, short a1) {
        return null;
    }

    public static final boolean hasMoveLeft(Actor a0) {
        return false;
    }

    public static final boolean hasSp(Actor a0, short a1) {
        return false;
    }

    public static final boolean isBusy(Actor a0) {
        return false;
    }

    public static final boolean isDefeated(Actor a0) {
        return false;
    }

    public static final void leave(Actor a0) {
    }

    public static final void leaveBattle(Actor a0, MapScene a1) {
    }

    public static final void leaveCell(Actor a0, MapScene a1) {
    }

    public static final void levelUp(Actor a0) {
    }

    public static final void markDead(Actor a0) {
    }

    public static final void markRangeAt(Actor a0, int a1, int a2) {
    }

    public static final void moveStraight(Actor a0, int a1, int a2) {
    }

    public static final boolean needsRemoval(Actor a0) {
        return false;
    }

    public static final void pathTo(Actor a0, MapScene a1, int a2, int a3, Hashtable a4) {
    }

    public static final void pathToLimited(Actor a0, MapScene a1, int a2, int a3, Hashtable a4, short a5) {
    }

    public static final void place(Actor a0, short a1, short a2, int a3, short a4) {
    }

    public static final void placeAt(Actor a0, MapScene a1, int a2, int a3) {
    }

    public final short positionKey() {
        return 0;
    }

    public static final void prepare(Actor a0) {
    }

    public static final void previewAt(Actor a0, MapScene a1, int a2, int a3) {
    }

    public static final int[] reachableCells(Actor a0, byte a1, int a2, int a3, int a4, int a5) {
        return null;
    }

    public static final Actor read(DataInputStream a0) throws IOException {
        return null;
    }

    public static final void recalcStats(Actor a0) {
    }

    public static final void refresh(Actor a0) {
    }

    public static final void refreshStats(Actor a0) {
    }

    public static final void refreshView(Actor a0) {
    }

    public static final void register(Actor a0, MapScene a1, Hashtable a2) {
    }

    public static final void release(Actor a0) {
    }

    public static final void remove(short a0) {
    }

    public static final void resetState(Actor a0) {
    }

    public static final void resetTurn(Actor a0) {
    }

    public static final void restore(Actor a0) {
    }

    public static final int scaledDamage(Actor a0, int a1) {
        return 0;
    }

    public static final int scaleDef(Actor a0, int a1) {
        return 0;
    }

    public static final int scaleStat(Actor a0, int a1) {
        return 0;
    }

    public static final void setActive(Actor a0, boolean a1) {
    }

    public static final void setPortraitFrame(Actor a0, short a1) {
    }

    public static final void setStatus(Actor a0, int a1) {
    }

    public static final void setupSpawn(Actor a0) {
    }

    public static final void showRange(Actor a0, MapScene a1) {
    }

    public static final void strike(Actor a0, Actor a1) {
    }

    public static final void tick(Actor a0) {
    }

    public static final void unbind(Actor a0) {
    }

    public static final void unmark(Actor a0, MapScene a1) {
    }

    public static final void updateFollow(Actor a0) {
    }

    public static final boolean walk(Actor a0, short[] a1, MapScene a2, int a3) {
        return false;
    }

    public static final void write(Actor a0, DataOutputStream a1) throws IOException {
    }
}
