package unnamed;

import java.util.Vector;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class CommandQueue {
    public static short capacity;

    public static Vector items;

    public static Vector overflow;

    public static Vector recipes;

    public static Vector rewards;



    public static final void applySelection() {
    }

    public static final short[] buildItems(short[] a0, short[][] a1) {
        return null;
    }

    public static final void cancelSelection() {
    }

    public static final byte canCraft(int a0) {
        return 0;
    }

    public static final void clear() {
    }

    public static final void clearAll() {
    }

    public static final void clearSelection() {
    }

    public static final int[] craftItem(short a0, Actor a1) {
        return null;
    }

    public static final int[] decodeItem(int a0) {
        return null;
    }

    public static final Vector equipCandidates(int a0) {
        return null;
    }

    public static final void fillBuyResult(short a0, short a1, int[] a2) {
    }

    public static final void grant(short a0, short a1, Actor a2) {
    }

    public static final boolean grantItems(short[] a0, boolean a1, boolean a2, boolean a3) {
        return false;
    }

    public static final boolean hasItem(int a0, int a1) {
        return false;
    }

    public static final int injectSoul(int a0, int a1) {
        return 0;
    }

    public static final String itemName(int a0) {
        return null;
    }

    public static final Vector listEquips(byte a0) {
        return null;
    }

    public static final Vector listSouls() {
        return null;
    }

    public static final void load(DataInputStream a0) throws IOException {
    }

    public static final int[] makeItem(int a0) {
        return null;
    }

    public static final void prepareSelection() {
    }

    public static final int priceOf(short a0, int a1, int a2) {
        return 0;
    }

    public static final void refreshRecipes() {
    }

    public static final void removeItem(int a0, int a1) {
    }

    public static final void reset() {
    }

    public static final void resetCraft() {
    }

    public static final void save(DataOutputStream a0) throws IOException {
    }

    public static final byte slotOf(short a0) {
        return 0;
    }

    public static final boolean storeItem(int a0, int a1, Object a2) {
        return false;
    }

    public static final boolean storeItem(int[] a0, Object a1) {
        return false;
    }
}
