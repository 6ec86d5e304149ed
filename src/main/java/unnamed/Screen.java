package unnamed;

import java.util.Vector;
import java.util.Hashtable;
import javax.microedition.lcdui.Graphics;

public class Screen {
    public Vector messages;

    public Hashtable vars;



    public static final int firstFocusIndex(Screen a0, Widget[] a1) {
        return 0;
    }

    public static final int nextFocusIndex(Screen a0, Widget[] a1, int a2, boolean a3) {
        return 0;
    }

    public final void onAnimationEnd(Widget a0, boolean a1) {
    }

    public static final int prevFocusIndex(Screen a0, Widget[] a1, int a2, boolean a3) {
        return 0;
    }

    public Screen() {
    }

    public final void clear() {
    }

    public final void close() {
    }

    public final void dismiss(short a0) {
    }

    public final void drawMessages(Graphics a0, int a1, int a2) {
    }

    public final void handleMessages(GameMain a0) {
    }

    public final void open(String a0) {
    }

    public final void open(String a0, byte a1) {
    }

    public final void openPanel(int a0, int a1, int a2) {
    }

    public final void openShop(int a0, int a1) {
    }

    public final void reset() {
    }

    public final void setBlocked(boolean a0) {
    }

    public final void setTab(int a0) {
    }

    public final void showChoiceList(String a0, String[] a1, byte[] a2, Vector a3, int a4, int a5) {
    }

    public final void showDefeatEffect(short a0) {
    }

    public final void showHeroPanel(int a0, int a1, int a2) {
    }

    public final void showList(String a0, Vector a1, byte a2) {
    }

    public final void showMessage(short a0, short a1, short a2, short a3, String a4, int a5, byte a6, byte a7, int[] a8) {
    }

    public final void showPrompt(String a0, byte a1, String[] a2, byte[] a3, int a4) {
    }

    public final void showQuantityPrompt(String a0, int a1, int a2, int a3, int a4, String a5, int a6, boolean a7, int a8, int a9, byte a10, int[] a11) {
    }

    public final void showRemoveEffect(short a0) {
    }

    public final void showScene(int a0) {
    }
}
