package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 画在画布最上层的弹出框
 *
 * It shows one Form at a time, the last of pending. While a page is open it takes every key:
 * up/left and down/right (or 2/4 and 8/6) move between the buttons, fire, 5 or the left soft
 * key chooses one, the right soft key closes a page that has buttons. A page without buttons
 * (the sending tip) stays until the game closes it. Choosing a button closes its page and hands
 * an action "#x" to GameCanvas.handleCommand("x", param).
 *
 * Pages by name: "about"; "tip" (a message is being sent); "opion1" (title screen options:
 * music on/off and the opening movie) and "opion2" (options in the game: music on/off).
 */
public class Popup {
    private static Popup instance = null;

    // 打开着的页，最后一个显示在最上面
    public Vector pending = new Vector();

    // 按钮和文字的颜色
    private static final int TEXT_COLOR = 0xFFFFFF;
    private static final int BUTTON_COLOR = 0xE3F50C;
    private static final int FOCUS_COLOR = 0xF68C0C;

    public static final Popup getInstance() {
        // One instance serves the whole game and is made on first use.
        if (instance == null) {
            instance = new Popup();
        }
        return instance;
    }

    public final boolean isActive() {
        return !pending.isEmpty();
    }

    /**
     * Shows the page of that name; replace drops the pages open before.
     */
    public final void show(String page, boolean replace) {
        Form form;
        if (page.equals("about")) {
            form = new Form(8, 40, 160, 128, (byte) 1, 0x000000);
            form.margin = 6;
            form.rowGap = 2;
            form.addText(0, FOCUS_COLOR, 0, "关于\n", "");
            form.addText(1, TEXT_COLOR, 0, "回合制战棋角色扮演游戏。\n方向键移动，确认键选择，左软键确定，右软键返回。", "");
            form.addButton(2, BUTTON_COLOR, FOCUS_COLOR, 3, 1, "【返回】", "", null);
        } else if (page.equals("tip")) {
            form = new Form(8, 80, 160, 48, (byte) 1, 0x000000);
            form.margin = 6;
            form.addText(0, TEXT_COLOR, 0, "正在发送短信，请稍候……", "");
        } else {
            // "opion1" or "opion2"
            form = new Form(8, 56, 160, 96, (byte) 1, 0x000000);
            form.margin = 6;
            form.rowGap = 4;
            form.addText(0, TEXT_COLOR, 0, "音乐：", "");
            form.addText(1, FOCUS_COLOR, 0, GameMain.musicOn ? "开" : "关", "");
            form.addButton(2, BUTTON_COLOR, FOCUS_COLOR, 1, 1, "【开】", "#ON", null);
            form.addButton(3, BUTTON_COLOR, FOCUS_COLOR, 3, 1, "【关】", "#OFF", null);
            if (page.equals("opion1")) {
                form.addButton(4, BUTTON_COLOR, FOCUS_COLOR, 1, 1, "【开场动画】", "#checkStart", null);
            }
            // An empty action only closes the page.
            form.addButton(5, BUTTON_COLOR, FOCUS_COLOR, 3, 1, "【返回】", "", null);
        }
        show(form, replace);
    }

    /**
     * Shows form with its first button chosen; replace drops the pages open before.
     */
    public final void show(Form form, boolean replace) {
        if (replace) {
            pending.removeAllElements();
        }
        // Every show starts on the first button, even for a page shown before.
        form.focus = 0;
        pending.addElement(form);
    }

    /**
     * Takes every page down; GameMain calls it with (true, true) when a send has ended.
     */
    public final void show(boolean close, boolean all) {
        pending.removeAllElements();
    }

    // 关掉最上面的一页
    public final void close() {
        if (!pending.isEmpty()) {
            // The top page is the last one added.
            pending.removeElementAt(pending.size() - 1);
        }
    }

    public final void paint(Graphics g) {
        if (!pending.isEmpty()) {
            ((Form) pending.lastElement()).paint(g);
        }
    }

    /**
     * Gives keyCode back while nothing is open; otherwise uses the key and gives 0.
     */
    public final int mapKey(int keyCode) {
        if (pending.isEmpty()) {
            return keyCode;
        }
        Form form = (Form) pending.lastElement();
        int count = form.buttons.size();
        // A page without buttons still takes the key, so nothing reaches the game until the page
        // is closed.
        if (count == 0) {
            return 0;
        }
        switch (keyCode) {
            case -1: // 上
            case -3: // 左
            // 50, 52, 56, 54 and 53 are the key codes of the number keys 2, 4, 8, 6 and 5.
            case 50:
            case 52:
                // Adding count before subtracting keeps the result non-negative, since Java's % of
                // a negative number is negative. With 3 buttons, focus 0 moves to (0 + 3 - 1) % 3
                // = 2.
                form.focus = (form.focus + count - 1) % count;
                break;
            case -2: // 下
            case -4: // 右
            case 56:
            case 54:
                form.focus = (form.focus + 1) % count;
                break;
            case -5: // 确认
            case -6: // 左软键
            case 53:
                choose(form, (Object[]) form.buttons.elementAt(form.focus));
                break;
            case -7: // 右软键
                // Only this page closes, and the page below it shows again.
                pending.removeElement(form);
                break;
        }
        // Keys not listed here are also taken.
        return 0;
    }

    // 关掉按钮所在的页，再执行按钮的动作
    private void choose(Form form, Object[] button) {
        // The page is taken down before the command runs, so a page the command opens stays on
        // top.
        pending.removeElement(form);
        String action = (String) button[1];
        // button[2] is the command's parameter table, which may be null.
        if (action.startsWith("#")) {
            GameCanvas.handleCommand(action.substring(1), (Hashtable) button[2]);
        }
    }
}
