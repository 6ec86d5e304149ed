package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 界面管理（UiManager）：打开的窗口（消息、菜单、列表、面板）和界面变量，也是所有控件的 owner。
 * Windows are AnimatedWidgets kept in messages, the last one on top; only the top one takes
 * keys. Every choice ends in GameMain.handleCommand(command byte, params).
 */
public class Screen {
    // 打开的窗口，最后一个在最上面
    public Vector messages = new Vector();

    // 界面变量: "索引" selected row of the panel page on top, "数量" quantity prompt value,
    // "物品ID" item chosen in a choice list or the mall, "道具ID" item being used, "积分" points
    public Hashtable vars = new Hashtable();

    /**
     * Bit masks for GameCanvas.pressedKeys and consumeKey: 65536, 131072 and 262144 are bits 16,
     * 17 and 18.
     */
    private static final int FIRE = 65536;
    private static final int SOFT_LEFT = 131072;
    private static final int SOFT_RIGHT = 262144;

    // Window kinds. A message closes on Fire/soft keys and then runs its command; a prompt
    // closes itself when a row is chosen; lists, prompts and quantity prompts are closed by
    // setBlocked(false) (command 26); a panel is closed by the right soft key; a root menu
    // (title, battle actions) stays until close() or reset().
    private static final byte MESSAGE = 0;
    /**
     * The kind is element 0 of windowInfo. handleMessages and setBlocked switch on these values,
     * so renumbering one changes which windows a key or command closes.
     */
    private static final byte PROMPT = 1;
    private static final byte LIST = 2;
    private static final byte PANEL = 3;
    private static final byte ROOT = 4;
    private static final byte QUANTITY = 5;

    // glyph of one tab of a tab strip: strip 0 normal, strip 1 selected
    public static final short TAB_GLYPH = 720;
    // goods of the shop (gold) and of the mall (points)
    public static final short[] SHOP_GOODS = {16, 17, 257, 769};
    /**
     * handleMessages maps the selected mall row to "物品ID" by this index; the points row after the
     * goods has no entry.
     */
    public static final short[] MALL_GOODS = {20481, 20482, 20510};
    private static final String[] SLOT_NAMES = {"武器", "防具", "头盔", "鞋子", "饰品"};
    /**
     * Rows put their text at posY 2, leaving 2 pixels above and below a line.
     */
    private static final int ROW_HEIGHT = GameMain.LINE_HEIGHT + 4;

    // window -> int[]{kind, command, message type, writes "索引"}
    private Hashtable windowInfo = new Hashtable();
    // window -> int[] params of its command
    private Hashtable windowParams = new Hashtable();
    // window -> its list page (single page windows)
    private Hashtable windowPage = new Hashtable();
    // quantity prompt -> Object[]{label, Integer unit price}
    private Hashtable windowTotal = new Hashtable();
    // page name -> page, page -> name, page -> window, page -> Integer command
    private Hashtable pages = new Hashtable();
    private Hashtable pageNames = new Hashtable();
    private Hashtable pageWindow = new Hashtable();
    private Hashtable pageCommand = new Hashtable();
    // choice list window -> Object[]{entries, choice labels, choice commands}
    private Hashtable choiceEntries = new Hashtable();
    // the top window of the last handleMessages
    private Widget lastTop;

    /**
     * First focusable item, 0 when there is none.
     */
    public static final int firstFocusIndex(Screen owner, Widget[] items) {
        // An empty array and one without a focusable item both give 0, so the result cannot be
        // used to index items unchecked.
        for (int i = 0; i < items.length; ++i) {
            if (items[i].focusable) {
                return i;
            }
        }
        return 0;
    }

    /**
     * The focusable item before from (ContainerWidget moves here on UP/LEFT), skipping disabled
     * ones; wraps to the end when wrap is set, else stays at from.
     */
    public static final int nextFocusIndex(Screen owner, Widget[] items, int from, boolean wrap) {
        return focusStep(items, from, wrap, -1);
    }

    /**
     * The focusable item after from (DOWN/RIGHT), skipping disabled ones; wraps to the start.
     */
    public static final int prevFocusIndex(Screen owner, Widget[] items, int from, boolean wrap) {
        return focusStep(items, from, wrap, 1);
    }

    // the next focusable item from from in direction step (-1 or 1); from when there is none
    private static int focusStep(Widget[] items, int from, boolean wrap, int step) {
        // With wrap set, the walk visits every other item once and stops back at from, so it ends
        // even when nothing else is focusable. Example: 4 items, from 3, step 1: i becomes 4 and
        // wraps to 0.
        int i = from;
        while (true) {
            i += step;
            // Without wrap, running off either end keeps the current item.
            if (i < 0 || i >= items.length) {
                if (!wrap) {
                    return from;
                }
                i = i < 0 ? items.length - 1 : 0;
            }
            if (i == from) {
                return from;
            }
            if (items[i].focusable) {
                return i;
            }
        }
    }

    /**
     * A window finished its closing animation.
     */
    public final void onAnimationEnd(Widget widget, boolean closed) {
        if (closed) {
            removeWindow(widget);
        }
    }

    // ------------------------------------------------------------------ windows

    private TextWidget text(String s, int color, int focusColor, int wrap) {
        TextWidget t = new TextWidget(this, s, color, focusColor, wrap);
        // A wrap of 0 or less measures against the full 176 pixel screen width.
        int[] size = UiRenderer.measureWrappedText(s, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 2, wrap > 0 ? wrap : 176);
        t.width = (short) size[0];
        t.height = (short) size[1];
        return t;
    }

    private PanelWidget row(String label, int command, int width, boolean enabled) {
        // Disabled rows are grey and keep that colour when focused; enabled ones turn yellow.
        return row(label, command, width, enabled, enabled ? 0xFFFFFF : 0x909090);
    }

    private PanelWidget row(String label, int command, int width, boolean enabled, int color) {
        PanelWidget row = new PanelWidget(this, width, ROW_HEIGHT);
        TextWidget t = text(label, color, enabled ? 0xFFFF00 : color, 0);
        t.posX = 6;
        t.posY = 2;
        row.addChild(t);
        row.width = (short) width;
        row.height = (short) ROW_HEIGHT;
        row.eventType = (byte) command;
        // Only enabled rows take focus, so focusStep skips placeholder and value rows.
        row.focusable = enabled;
        return row;
    }

    private ContainerWidget page(int width, int pageSize) {
        ContainerWidget page = new ContainerWidget(this, width, pageSize * ROW_HEIGHT);
        page.layout = new ItemLayout(this, (byte) 1, 0, 0, pageSize, 0);
        page.layout.hAlign = 0;
        page.setPageSize(pageSize);
        page.wrap = true;
        return page;
    }

    private AnimatedWidget window(String title, int width, int height, int cancel, int originX, int originY) {
        TextWidget caption = title == null ? null : text(title, 0xFFFFFF, 0xFFFFFF, 0);
        // The caption adds its own height to the body height passed in.
        AnimatedWidget w = new AnimatedWidget(this, width, height + (caption == null ? 0 : caption.height), caption, (byte) cancel);
        // Centred on the 176 by 208 screen: a 156 wide window gets posX 10.
        w.posX = (short) ((176 - w.width) / 2);
        w.posY = (short) ((208 - w.height) / 2);
        // The point passed in becomes the target before reset(); 88, 104 is the screen centre.
        w.targetX = (short) originX;
        w.targetY = (short) originY;
        w.reset();
        return w;
    }

    private void push(AnimatedWidget w, int kind, int command, int type, int[] params, ContainerWidget page) {
        messages.addElement(w);
        // Element 3 is 1 only for panels, so only they write "索引".
        windowInfo.put(w, new int[]{kind, command, type, kind == PANEL ? 1 : 0});
        if (params != null) {
            windowParams.put(w, params);
        }
        if (page != null) {
            windowPage.put(w, page);
        }
    }

    /**
     * Every window has to leave through here, or its side table entries and its pages stay
     * reachable by name.
     */
    private void removeWindow(Widget w) {
        messages.removeElement(w);
        windowInfo.remove(w);
        windowParams.remove(w);
        windowPage.remove(w);
        windowTotal.remove(w);
        choiceEntries.remove(w);
        // forget the pages it showed
        Vector gone = new Vector();
        for (Enumeration e = pageWindow.keys(); e.hasMoreElements(); ) {
            Object page = e.nextElement();
            if (pageWindow.get(page) == w) {
                gone.addElement(page);
            }
        }
        for (int i = 0; i < gone.size(); ++i) {
            Object page = gone.elementAt(i);
            Object name = pageNames.get(page);
            // A newer page opened under the same name keeps its registration; only a name entry
            // pointing at this page goes.
            if (name != null && pages.get(name) == page) {
                pages.remove(name);
            }
            pageNames.remove(page);
            pageWindow.remove(page);
            pageCommand.remove(page);
        }
    }

    private int kindOf(Widget w) {
        // w must have been pushed: a widget without a windowInfo entry fails here.
        return ((int[]) windowInfo.get(w))[0];
    }

    /**
     * A list window: optional text on top, then one row per label.
     */
    private AnimatedWidget menu(String title, String text, String[] labels, byte[] commands, int cancel, int kind, int width) {
        // At most 6 rows are visible at once, and an empty menu still gets one row of height.
        int rows = labels.length < 6 ? labels.length : 6;
        ContainerWidget page = page(width - 8, rows < 1 ? 1 : rows);
        for (int i = 0; i < labels.length; ++i) {
            // Rows past the end of commands, or all rows when commands is null, carry -1 and only
            // close the window.
            page.addChild(row(labels[i], commands != null && i < commands.length ? commands[i] : -1, width - 8, true));
        }
        TextWidget t = null;
        int height = page.height + 6;
        if (text != null) {
            t = text(text, 0xFFFFFF, 0xFFFFFF, width - 8);
            t.focusable = false;
            height += t.height + 2;
        }
        AnimatedWidget w = window(title, width, height, cancel, 88, 104);
        if (t != null) {
            t.posX = 4;
            t.posY = 2;
            w.addChild(t);
        }
        page.posX = 4;
        page.posY = (short) (t == null ? 2 : t.height + 4);
        w.addChild(page);
        push(w, kind, -1, 0, null, page);
        return w;
    }

    // ------------------------------------------------------------------ messages and prompts

    /**
     * A text window. type 0: Fire or a soft key closes it, then command runs (with params);
     * type 1: a question, Fire/left soft = yes runs command, right soft = no runs 26.
     * command -1 runs nothing. color is the background (0 = default blue). The first four
     * arguments are always -1, 0, 0, 0 in every caller and are not used.
     */
    public final void showMessage(short portrait, short x, short y, short flags, String text, int color, byte type, byte command, int[] params) {
        // Wrapped at 148 inside a 156 wide window: 4 pixels of margin on each side.
        TextWidget t = text(text, 0xFFFFFF, 0xFFFFFF, 148);
        AnimatedWidget w = window(null, 156, t.height + 8, -1, 88, 104);
        w.border = 1;
        // 0 picks the default blue, so black cannot be asked for.
        w.borderColor = color == 0 ? 0x102D76 : color;
        w.showFrame = type == 1;
        t.posX = 4;
        t.posY = 4;
        w.addChild(t);
        push(w, MESSAGE, command, type, params, null);
    }

    /**
     * A menu of labels: choosing row i closes it and runs commands[i] with {i} (no command: just
     * closes); the right soft key runs cancel (-1: the menu cannot be cancelled). text, if given,
     * is shown above the rows. The last argument is the layout, always 2 in every caller.
     */
    public final void showPrompt(String text, byte cancel, String[] labels, byte[] commands, int layout) {
        // Without text the menu is 120 pixels wide instead of 156.
        AnimatedWidget w = menu(null, text, labels, commands, cancel, PROMPT, text == null ? 120 : 156);
        // A frame is shown only when the right soft key can cancel.
        w.showFrame = cancel != -1;
    }

    /**
     * Title menu of scene 2: new game 0, load 18, options 74, about 2, exit 39.
     */
    private void showTitleMenu() {
        AnimatedWidget w = menu(null, null, new String[]{"新游戏", "读取进度", "游戏设置", "关于", "退出游戏"},
                new byte[]{0, 18, 74, 2, 39}, -1, ROOT, 96);
        w.showFrame = false;
        w.posY = (short) (208 - w.height - 16);
    }

    /**
     * Runs command for a window that has just closed; -1 only drops the pressed keys.
     */
    private void run(GameMain game, int command, int[] params) {
        if (command != -1) {
            game.handleCommand((byte) command, params);
        } else {
            // Clearing keeps the key that closed the window from reaching what lies below in the
            // same frame.
            GameCanvas.clearPressedKeys();
        }
    }

    /**
     * Keys for the top window. In scene 2 an empty screen gets the title menu.
     */
    public final void handleMessages(GameMain game) {
        if (messages.size() == 0) {
            // Only scene 2 refills an empty stack; elsewhere nothing is shown and no key is taken.
            if (GameMain.sceneId == 2) {
                showTitleMenu();
            }
            return;
        }
        animate();
        AnimatedWidget top = (AnimatedWidget) messages.lastElement();
        // Keys wait while the top window is animating; only state 2 takes them.
        if (top.state != 2) {
            return;
        }
        int[] info = (int[]) windowInfo.get(top);
        int[] params = (int[]) windowParams.get(top);
        // lastTop makes the refresh happen once per change of top window rather than every frame.
        if (top != lastTop) {
            lastTop = top;
            // A panel coming back on top shows the values its sub-windows changed.
            if (info[0] == PANEL) {
                refreshWindow(top);
            }
        }
        switch (info[0]) {
            case MESSAGE:
                if (GameCanvas.consumeKey(FIRE) || GameCanvas.consumeKey(SOFT_LEFT)) {
                    // The window leaves the stack before its command runs, so windows the command
                    // opens land on top of what is left.
                    removeWindow(top);
                    run(game, info[1], params);
                } else if (GameCanvas.consumeKey(SOFT_RIGHT)) {
                    removeWindow(top);
                    // For a question the right soft key means no and runs 26; a plain message runs
                    // its own command on either key.
                    run(game, info[2] == 1 ? 26 : info[1], params);
                }
                return;
            case PROMPT:
                if (GameCanvas.consumeKey(FIRE)) {
                    // The page is looked up before removeWindow, which drops the windowPage entry.
                    ContainerWidget page = (ContainerWidget) windowPage.get(top);
                    removeWindow(top);
                    if (page.items.length != 0 && page.items[page.selectedIndex].focusable) {
                        Widget row = page.items[page.selectedIndex];
                        run(game, row.eventType, new int[]{row.index});
                    } else {
                        GameCanvas.clearPressedKeys();
                    }
                    return;
                }
                break;
            case QUANTITY:
                if (GameCanvas.consumeKey(FIRE)) {
                    removeWindow(top);
                    run(game, info[1], params);
                    return;
                }
                break;
            case PANEL:
                if (GameCanvas.consumeKey(SOFT_RIGHT)) {
                    removeWindow(top);
                    GameCanvas.clearPressedKeys();
                    return;
                }
                break;
        }
        // Choice lists are LIST windows and fall through the switch. Their rows carry no command,
        // so Fire is taken here instead.
        Object[] choice = (Object[]) choiceEntries.get(top);
        if (choice != null && GameCanvas.consumeKey(FIRE)) {
            // a store-room entry of a choice list: remember it, then ask what to do with it
            ContainerWidget list = (ContainerWidget) windowPage.get(top);
            Vector entries = (Vector) choice[0];
            // An empty list has no entry at the selected index; Fire then only drops the keys.
            if (list.selectedIndex < entries.size()) {
                vars.put("物品ID", new Integer(((int[]) entries.elementAt(list.selectedIndex))[0]));
                menu(null, null, (String[]) choice[1], (byte[]) choice[2], 26, PROMPT, 96);
            }
            GameCanvas.clearPressedKeys();
            return;
        }
        ContainerWidget page = focusedPage(top);
        // "索引" is updated every frame before the key is handled, so a command fired now reads the
        // row shown as selected.
        if (page != null && info[3] != 0) {
            vars.put("索引", new Integer(page.selectedIndex));
            if ("商城面板".equals(pageNames.get(page)) && page.selectedIndex < MALL_GOODS.length) {
                vars.put("物品ID", new Integer(MALL_GOODS[page.selectedIndex]));
            }
            // Fire is tested here without being consumed. firePage consumes it for the pages it
            // handles; otherwise it reaches the rows through handleEvent.
            if ((GameCanvas.pressedKeys & FIRE) != 0 && firePage(game, (String) pageNames.get(page), page)) {
                return;
            }
        }
        // Read before handleEvent, which may consume Fire.
        boolean fired = (GameCanvas.pressedKeys & FIRE) != 0;
        top.handleEvent(game);
        // a row's command that opened nothing (e.g. saving into an empty slot) shows its result
        if (fired && info[0] == PANEL && messages.size() != 0 && messages.lastElement() == top) {
            refreshWindow(top);
        }
    }

    private void animate() {
        for (int i = 0; i < messages.size(); ++i) {
            AnimatedWidget w = (AnimatedWidget) messages.elementAt(i);
            // Only windows in state 0 advance; handleMessages and drawMessages both call this.
            if (w.state == 0) {
                w.update();
            }
        }
    }

    /**
     * The list page that takes the keys in window w: the page of the selected tab, or its only
     * page.
     */
    private ContainerWidget focusedPage(AnimatedWidget w) {
        // Tabbed windows have a ListWidget as their selected item.
        if (w.items.length != 0 && w.items[w.selectedIndex] instanceof ListWidget) {
            ListWidget tabs = (ListWidget) w.items[w.selectedIndex];
            ContainerWidget holder = (ContainerWidget) tabs.items[tabs.selectedIndex];
            return (ContainerWidget) holder.items[1];
        }
        return (ContainerWidget) windowPage.get(w);
    }

    /**
     * Draws every window, bottom first, and the yes icon of a question on top.
     */
    public final void drawMessages(Graphics g, int x, int y) {
        animate();
        for (int i = 0; i < messages.size(); ++i) {
            AnimatedWidget w = (AnimatedWidget) messages.elementAt(i);
            w.paint(g, x + w.posX, y + w.posY);
            // The quantity and total lines are drawn only once the window is fully open.
            if (w.state == 2 && kindOf(w) == QUANTITY) {
                drawQuantity(g, w, x + w.posX, y + w.posY);
            }
        }
        if (messages.size() != 0) {
            AnimatedWidget top = (AnimatedWidget) messages.lastElement();
            int[] info = (int[]) windowInfo.get(top);
            // The yes icon belongs only to a question on top, not one covered by another window.
            if (top.state == 2 && info[0] == MESSAGE && info[2] == 1) {
                UiRenderer.drawYesIcon(g, 0, 208, 36);
            }
        }
    }

    // ------------------------------------------------------------------ closing

    /**
     * Closes every window.
     */
    public final void close() {
        while (messages.size() != 0) {
            removeWindow((Widget) messages.lastElement());
        }
        // Forgetting lastTop makes the next window on top count as new, so a panel shown later is
        // refreshed.
        lastTop = null;
    }

    /**
     * Closes every window and forgets the vars.
     */
    public final void reset() {
        close();
        // vars is cleared only here, not in close(), so values like "物品ID" outlive closing
        // windows.
        vars.clear();
    }

    /**
     * Opens the battle action menu (BattleScene calls reset(); clear(); when the action-menu
     * animation ends): attack 10, skills 11, items 12, wait 13; the right soft key cancels the
     * move (35).
     */
    public final void clear() {
        AnimatedWidget w = menu(null, null, new String[]{"攻击", "特技", "道具", "待机"}, new byte[]{10, 11, 12, 13}, 35, ROOT, 64);
        // Bottom right: a width of 64 gives posX 104, 8 pixels from the edge.
        w.posX = (short) (176 - w.width - 8);
        w.posY = (short) (208 - w.height - 24);
        w.targetX = 88;
        w.targetY = 129;
    }

    /**
     * blocked false closes the sub-windows (lists, prompts, quantity prompts) an action opened;
     * true keeps them while the action goes on (nothing to do).
     */
    public final void setBlocked(boolean blocked) {
        if (!blocked) {
            // Walked from the top down so a removal does not shift the windows still to visit.
            // Panels, messages and root menus stay.
            for (int i = messages.size() - 1; i >= 0; --i) {
                Widget w = (Widget) messages.elementAt(i);
                int kind = kindOf(w);
                if (kind == LIST || kind == PROMPT || kind == QUANTITY) {
                    removeWindow(w);
                }
            }
        }
    }

    /**
     * What was shown for actor id goes away.
     */
    public final void dismiss(short id) {
        // id is not looked at; every window closes.
        close();
    }

    // ------------------------------------------------------------------ lists

    /**
     * Heroes (Actors) to choose from: Fire runs command with {index}; right soft runs 26.
     */
    public final void showList(String title, Vector heroes, byte command) {
        String[] labels = new String[heroes.size()];
        byte[] commands = new byte[heroes.size()];
        for (int i = 0; i < labels.length; ++i) {
            labels[i] = heroLine((Actor) heroes.elementAt(i));
            // Every row runs the same command; the chosen row's index tells the heroes apart.
            commands[i] = command;
        }
        menu(title, null, labels, commands, 26, LIST, 156);
    }

    private static String heroLine(Actor a) {
        return a.name + " HP" + a.hp + "/" + a.maxHp;
    }

    /**
     * Store-room entries (int[]{id, qty}) to choose from: Fire puts the entry's id in
     * "物品ID" and asks choices (each running its command); right soft runs 26.
     */
    public final void showChoiceList(String title, String[] choices, byte[] commands, Vector entries, int pageSize, int rowHeight) {
        String[] labels = new String[entries.size()];
        for (int i = 0; i < labels.length; ++i) {
            int[] item = (int[]) entries.elementAt(i);
            labels[i] = itemLine(item);
        }
        // Rows carry no command; Fire on them is handled by the choice branch of handleMessages
        // through choiceEntries.
        AnimatedWidget w = menu(title, labels.length == 0 ? "没有可选的物品" : null, labels, null, 26, LIST, 156);
        choiceEntries.put(w, new Object[]{entries, choices, commands});
    }

    private static String itemLine(int[] item) {
        return CommandQueue.itemName(item[0]) + " x" + item[1];
    }

    /**
     * A number from min to max (SpinnerWidget keeps it in "数量"): Fire closes it and runs
     * command with params, right soft runs 26. With showTotal, label and value * unitPrice are
     * shown below.
     */
    public final void showQuantityPrompt(String title, int color, int min, int max, int digitStyle, String label, int reserved, boolean showTotal,
                                         int unitPrice, int totalStyle, byte command, int[] params) {
        SpinnerWidget spinner = new SpinnerWidget(this, min, max, digitStyle);
        // Below the spinner, room for two rows: the quantity line and the total line.
        int height = spinner.height + ROW_HEIGHT * 2 + 6;
        AnimatedWidget w = window(title, 128, height, 26, 88, 104);
        spinner.posX = (short) ((w.width - spinner.width) / 2);
        spinner.posY = 2;
        w.addChild(spinner);
        push(w, QUANTITY, command, 0, params, null);
        // An empty label turns the total line off; with showTotal false the unit price is stored
        // as 0.
        windowTotal.put(w, new Object[]{showTotal && label != null ? label : "", new Integer(showTotal ? unitPrice : 0)});
    }

    private void drawQuantity(Graphics g, AnimatedWidget w, int x, int y) {
        Object[] total = (Object[]) windowTotal.get(w);
        Integer qty = (Integer) vars.get("数量");
        // No "数量" yet counts as 0.
        int n = qty == null ? 0 : qty.intValue();
        StringBuffer sb = new StringBuffer("数量：").append(n);
        // The two lines fill the bottom two rows, 2 pixels above the lower edge.
        int top = y + w.height - ROW_HEIGHT * 2 - 2;
        g.setColor(0xFFFFFF);
        g.drawString(sb.toString(), x + 6, top, 0);
        if (total != null && ((String) total[0]).length() != 0) {
            // Example: unit price 50 and quantity 3 draw the label followed by 150.
            g.drawString((String) total[0] + n * ((Integer) total[1]).intValue(), x + 6, top + ROW_HEIGHT, 0);
        }
    }

    // ------------------------------------------------------------------ panels

    /**
     * The system panel (F1 on the roaming map), opened at tab type from the point x, y:
     * 0 队伍 (party, Fire 33), 1 仓库面板 (store-room), 2 锻造面板 (forging, Fire 28), 3 商店
     * (shop, Fire 45), 4 系统 (save 17, load 18, mall 58, options 74, to title 36).
     */
    public final void openPanel(int type, int x, int y) {
        openTabs(new String[]{"队伍", "仓库面板", "锻造面板", "商店", "系统"}, type, x, y);
    }

    /**
     * The hero panel of GameMain.selectedHero: 人物属性面板 (UP/DOWN = 63/64 other hero),
     * 装备面板 (Fire: change 14, unequip 34, soul 53), 个人锻造面板 (Fire 65). When it is open
     * already it is filled again.
     */
    public final void showHeroPanel(int type, int x, int y) {
        // When the attribute page is open, the three pages are refilled in place and type, x and y
        // are ignored.
        ContainerWidget page = openPage("人物属性面板");
        if (page != null) {
            open("人物属性面板");
            open("装备面板");
            open("个人锻造面板");
            return;
        }
        openTabs(new String[]{"人物属性面板", "装备面板", "个人锻造面板"}, type, x, y);
    }

    /**
     * The mall: 商城面板 goods paid in points ("积分"), Fire puts "物品ID" and runs 56.
     */
    public final void openShop(int x, int y) {
        openSingle("商城面板", "商城", 56, x, y);
    }

    /**
     * Fills page name again where it is shown.
     */
    public final void open(String name) {
        ContainerWidget page = openPage(name);
        if (page != null) {
            fillPage(name, page);
        }
    }

    /**
     * Fills page name again, or opens it in a window of its own; its rows run command
     * ("保存进度" 38, "读取进度" 37: command with {slot}).
     */
    public final void open(String name, byte command) {
        ContainerWidget page = openPage(name);
        if (page != null) {
            fillPage(name, page);
            return;
        }
        openSingle(name, name, command, 88, 104);
    }

    /**
     * Selects tab index of the top window (or row index of a window without tabs).
     */
    public final void setTab(int index) {
        if (messages.size() == 0) {
            return;
        }
        AnimatedWidget w = (AnimatedWidget) messages.lastElement();
        // Without tabs the list is the window's only page; with tabs it is the tab strip, so index
        // picks a tab.
        ContainerWidget list = (ContainerWidget) windowPage.get(w);
        if (w.items.length != 0 && w.items[w.selectedIndex] instanceof ListWidget) {
            list = (ContainerWidget) w.items[w.selectedIndex];
        }
        if (list == null || index < 0 || index >= list.items.length) {
            return;
        }
        // The old item loses focus before the new one gets it, so only one item shows as focused.
        list.items[list.selectedIndex].setFocused(false);
        list.selectedIndex = index;
        list.items[index].setFocused(true);
    }

    /**
     * showScene(2): skills of the acting unit, which becomes GameMain.selectedHero for command 6
     * (Fire 6 with {index}); showScene(3): store-room items in battle (Fire 4, "索引"); any
     * other id: that hero went up a level.
     */
    public final void showScene(int id) {
        // Only in battle with a unit selected does the acting unit replace selectedHero; otherwise
        // the current one is kept.
        if (id == 2 && GameMain.instance.battle != null && GameMain.instance.battle.selectedUnit != null) {
            GameMain.selectedHero = GameMain.instance.battle.selectedUnit;
        }
        Actor hero = GameMain.selectedHero;
        if (id == 2 && hero != null) {
            int n = hero.skillIds == null ? 0 : hero.skillIds.length;
            String[] labels = new String[n];
            byte[] commands = new byte[n];
            for (int i = 0; i < n; ++i) {
                labels[i] = ResourceLoader.field("skills", hero.skillIds[i], 1);
                commands[i] = 6;
            }
            menu("特技", n == 0 ? "没有特技" : null, labels, commands, 26, LIST, 128);
        } else if (id == 3) {
            ContainerWidget page = page(148, 6);
            AnimatedWidget w = window("道具", 156, page.height + 6, 26, 88, 104);
            page.posX = 4;
            page.posY = 2;
            w.addChild(page);
            push(w, LIST, -1, 0, null, page);
            ((int[]) windowInfo.get(w))[3] = 1;
            // Not registered in pages, so open("道具") does not find it. refreshWindow still refills
            // it through windowPage, and removeWindow forgets it with the window.
            pageCommand.put(page, new Integer(4));
            pageNames.put(page, "道具");
            pageWindow.put(page, w);
            fillPage("道具", page);
        } else {
            Actor a = GameMain.findHero((short) id);
            if (a != null) {
                showMessage((short) -1, (short) 0, (short) 0, (short) 0, a.name + "升到了" + a.level + "级！", 0, (byte) 0, (byte) -1, null);
            }
        }
    }

    /**
     * Battle: actor id leaves the field.
     */
    public final void showRemoveEffect(short id) {
        Actor a = GameMain.findHero(id);
        showMessage((short) -1, (short) 0, (short) 0, (short) 0, (a == null ? "" : a.name) + "撤退了", 0, (byte) 0, (byte) -1, null);
    }

    /**
     * Battle: actor id is defeated.
     */
    public final void showDefeatEffect(short id) {
        Actor a = GameMain.findHero(id);
        showMessage((short) -1, (short) 0, (short) 0, (short) 0, (a == null ? "" : a.name) + "被打倒了", 0, (byte) 0, (byte) -1, null);
    }

    /**
     * The page name when a window showing it is open, else null.
     */
    private ContainerWidget openPage(String name) {
        ContainerWidget page = (ContainerWidget) pages.get(name);
        // A page counts only while a window on the stack shows it.
        if (page != null && messages.contains(pageWindow.get(page))) {
            return page;
        }
        return null;
    }

    private ContainerWidget newPage(String name, AnimatedWidget w, int command) {
        ContainerWidget page = page(148, 6);
        // Replaces any earlier page of the same name; the check in removeWindow keeps this one
        // when the old window closes.
        pages.put(name, page);
        pageNames.put(page, name);
        pageWindow.put(page, w);
        pageCommand.put(page, new Integer(command));
        return page;
    }

    private void openSingle(String name, String title, int command, int x, int y) {
        AnimatedWidget w = window(title, 156, 6 * ROW_HEIGHT + 6, -1, x, y);
        ContainerWidget page = newPage(name, w, command);
        // Filled after newPage, so rows that take their command from pageCommand see it.
        fillPage(name, page);
        page.posX = 4;
        page.posY = 2;
        w.addChild(page);
        // Kind PANEL: the right soft key closes it, and it is refreshed whenever it comes back on
        // top.
        push(w, PANEL, -1, 0, null, page);
    }

    /**
     * A window with a tab strip, one tab per page name; the tab's caption shows the name.
     */
    private void openTabs(String[] names, int tab, int x, int y) {
        // Height: the tab glyph, the title row, six rows of page and 8 pixels of margin.
        int height = GlyphTable.get(TAB_GLYPH, false).height + ROW_HEIGHT + 6 * ROW_HEIGHT + 8;
        AnimatedWidget w = window(null, 164, height, -1, x, y);
        ListWidget tabs = new ListWidget(this, 160, height);
        for (int i = 0; i < names.length; ++i) {
            ContainerWidget holder = new ContainerWidget(this, 160, height);
            TextWidget title = text(names[i], 0xFFFF80, 0xFFFF80, 0);
            title.focusable = false;
            title.posX = 4;
            title.posY = 4;
            holder.addChild(title);
            // Tab pages get command -1; their rows carry the commands fillPage gives them by name.
            ContainerWidget page = newPage(names[i], w, -1);
            fillPage(names[i], page);
            page.posX = 6;
            // Title first, then page: focusedPage and refreshWindow read the page as item 1 of the
            // holder.
            page.posY = (short) (ROW_HEIGHT + 6);
            holder.addChild(page);
            tabs.addItem(names[i], TAB_GLYPH, holder);
        }
        tabs.posX = 2;
        tabs.posY = 2;
        w.addChild(tabs);
        // No windowPage entry: the page is found through the tab strip.
        push(w, PANEL, -1, 0, null, null);
        // Tab 0 is left to the ListWidget's own selection; an out of range tab is ignored.
        if (tab > 0 && tab < names.length) {
            tabs.items[tabs.selectedIndex].setFocused(false);
            tabs.selectedIndex = tab;
            tabs.items[tab].setFocused(true);
        }
    }

    private void refreshWindow(AnimatedWidget w) {
        for (int i = 0; i < w.items.length; ++i) {
            if (w.items[i] instanceof ListWidget) {
                ListWidget tabs = (ListWidget) w.items[i];
                for (int k = 0; k < tabs.items.length; ++k) {
                    // Every tab is refilled, not only the visible one, since a sub-window may have
                    // changed values shown on the others.
                    ContainerWidget page = (ContainerWidget) ((ContainerWidget) tabs.items[k]).items[1];
                    fillPage((String) pageNames.get(page), page);
                }
            }
        }
        ContainerWidget page = (ContainerWidget) windowPage.get(w);
        if (page != null && pageNames.get(page) != null) {
            fillPage((String) pageNames.get(page), page);
        }
    }

    /**
     * Builds the rows of page name from the party's values, keeping the selected row.
     */
    private void fillPage(String name, ContainerWidget page) {
        // Selection and scroll are saved before the rows are thrown away, so the refill can put
        // them back.
        int selected = page.selectedIndex;
        int scroll = page.scrollTop;
        page.items = new Widget[0];
        page.keys = null;
        page.commands = null;
        int width = page.width;
        Integer cmd = (Integer) pageCommand.get(page);
        // Only the store-room, "道具" and save or load rows use this; the other pages have their
        // commands fixed below.
        int command = cmd == null ? -1 : cmd.intValue();
        Actor hero = GameMain.selectedHero;
        // Without a selected hero the first party member is shown; with an empty party the hero
        // pages stay empty.
        if (hero == null && GameMain.partyHeroes.size() != 0) {
            hero = (Actor) GameMain.partyHeroes.elementAt(0);
        }
        if ("队伍".equals(name)) {
            for (int i = 0; i < GameMain.partyHeroes.size(); ++i) {
                Actor a = (Actor) GameMain.partyHeroes.elementAt(i);
                page.addChild(row(a.name + " 等级" + a.level + " HP" + a.hp + "/" + a.maxHp, 33, width, true));
            }
        } else if ("仓库面板".equals(name) || "道具".equals(name)) {
            for (int i = 0; i < CommandQueue.items.size(); ++i) {
                page.addChild(row(itemLine((int[]) CommandQueue.items.elementAt(i)), command, width, true));
            }
            // A disabled placeholder row; firePage's index check then opens no menu for it.
            if (page.items.length == 0) {
                page.addChild(row("仓库是空的", -1, width, false));
            }
        } else if ("锻造面板".equals(name)) {
            CommandQueue.refreshRecipes();
            for (int i = 0; i < CommandQueue.recipes.size(); ++i) {
                short[] recipe = (short[]) CommandQueue.recipes.elementAt(i);
                page.addChild(row(CommandQueue.itemName(recipe[0]) + (recipe[1] != 0 ? " 可锻造" : " 材料不够"), 28, width, true));
            }
            if (page.items.length == 0) {
                page.addChild(row("没有配方", -1, width, false));
            }
        } else if ("商店".equals(name)) {
            for (int i = 0; i < SHOP_GOODS.length; ++i) {
                page.addChild(row(CommandQueue.itemName(SHOP_GOODS[i]) + " " + CommandQueue.priceOf(SHOP_GOODS[i], 1, 100) + "金", 45, width, true));
            }
            // The gold row is disabled, so focus never lands on it.
            page.addChild(row("金钱 " + GameMain.gold, -1, width, false));
        } else if ("系统".equals(name)) {
            String[] labels = {"保存进度", "读取进度", "商城", "游戏设置", "返回主界面"};
            byte[] commands = {17, 18, 58, 74, 36};
            for (int i = 0; i < labels.length; ++i) {
                page.addChild(row(labels[i], commands[i], width, true));
            }
        } else if ("人物属性面板".equals(name)) {
            if (hero != null) {
                String[] lines = {hero.name + " 等级" + hero.level, "HP " + hero.hp + "/" + hero.maxHp, "MP " + hero.mp + "/" + hero.maxMp,
                        "SP " + hero.sp + "/" + hero.maxSp, "攻击 " + hero.stats[7] + " 防御 " + hero.stats[8], "金钱 " + GameMain.gold};
                for (int i = 0; i < lines.length; ++i) {
                    page.addChild(row(lines[i], -1, width, false, 0xFFFFFF));
                }
            }
            page.addShortcut(1, (byte) 63);
            page.addShortcut(2, (byte) 64);
        } else if ("装备面板".equals(name) || "个人锻造面板".equals(name)) {
            for (int i = 0; hero != null && i < hero.equipSlots.length && i < SLOT_NAMES.length; ++i) {
                int id = hero.equipSlots[i];
                // Only personal forging rows carry a command (65); equipment rows leave Fire to
                // firePage.
                page.addChild(row(SLOT_NAMES[i] + "：" + (id == 0 ? "无" : CommandQueue.itemName(id)), "个人锻造面板".equals(name) ? 65 : -1, width, true));
            }
        } else if ("商城面板".equals(name)) {
            for (int i = 0; i < MALL_GOODS.length; ++i) {
                // a negative price is in points, a positive one is paid by SMS
                int price = CommandQueue.priceOf(MALL_GOODS[i], 1, 100);
                page.addChild(row(CommandQueue.itemName(MALL_GOODS[i]) + " " + (price < 0 ? -price + "积分" : price + "元"), 56, width, true));
            }
            // Stored in "积分" on every fill, so a purchase reads the points shown.
            vars.put("积分", new Integer(GameMain.chargeTotal));
            page.addChild(row("积分 " + GameMain.chargeTotal, -1, width, false));
        } else if ("保存进度".equals(name) || "读取进度".equals(name)) {
            for (int i = 0; GameMain.legendNames != null && i < GameMain.legendNames.length; ++i) {
                String[] slot = GameMain.legendNames[i];
                PanelWidget row = row(slot[0], command, width, true);
                page.addChild(row);
                // save slots are record ids from 1
                row.index = i + 1;
                // the play time on a row of its own, too long to share the slot's row
                if (slot[1] != null) {
                    page.addChild(row(slot[1], -1, width, false));
                }
            }
        }
        // keep the selected row where it was
        if (page.items.length != 0) {
            // page.selectedIndex must already be a valid index here; its focus is cleared before
            // the selection moves.
            page.items[page.selectedIndex].setFocused(false);
            // A saved row that is gone or now disabled gives way to the page's current selection.
            if (selected >= page.items.length || !page.items[selected].focusable) {
                selected = page.selectedIndex;
            }
            page.selectedIndex = selected;
            page.items[selected].setFocused(true);
            // Scroll is clamped so the selection stays in view. Example: pageSize 6, selection 8,
            // saved scroll 1: 8 - 1 is 7, not under 6, so scroll becomes 3 and rows 3 to 8 show.
            page.scrollTop = scroll > selected ? selected : scroll;
            if (page.selectedIndex - page.scrollTop >= page.pageSize) {
                page.scrollTop = page.selectedIndex - page.pageSize + 1;
            }
        } else {
            page.selectedIndex = 0;
            page.scrollTop = 0;
        }
    }

    /**
     * Fire on a page whose rows need more than one command byte: the store-room and the
     * equipment slots ask what to do, the shop sends 45 with {id, price}, a choice list asks
     * its choices. Returns whether Fire was taken.
     */
    private boolean firePage(GameMain game, String name, ContainerWidget page) {
        // selectedIndex is a row index; on the store-room it is also the item's place in
        // CommandQueue.items, because the rows are added in that order.
        int index = page.selectedIndex;
        if ("仓库面板".equals(name)) {
            GameCanvas.consumeKey(FIRE);
            if (index < CommandQueue.items.size()) {
                int[] item = (int[]) CommandQueue.items.elementAt(index);
                // The id is cut to its low 16 bits for slotOf. An item with an equipment slot is
                // equipped (68); others are used (4).
                boolean equip = CommandQueue.slotOf((short) (item[0] & 0xFFFF)) >= 0;
                menu(CommandQueue.itemName(item[0]), null, new String[]{equip ? "装备" : "使用", "丢弃", "卖出"},
                        new byte[]{(byte) (equip ? 68 : 4), 30, 47}, 26, PROMPT, 96);
            }
            GameCanvas.clearPressedKeys();
            // Fire counts as taken even on the placeholder row, so handleEvent does not see it.
            return true;
        }
        if ("装备面板".equals(name)) {
            GameCanvas.consumeKey(FIRE);
            // index picks the slot name; rows are added in SLOT_NAMES order.
            menu(SLOT_NAMES[index], null, new String[]{"更换", "卸下", "注灵"}, new byte[]{14, 34, 53}, 26, PROMPT, 96);
            GameCanvas.clearPressedKeys();
            return true;
        }
        if ("商店".equals(name)) {
            GameCanvas.consumeKey(FIRE);
            if (index < SHOP_GOODS.length) {
                // The shop sends the item and its price directly; pressed keys are not cleared
                // here.
                game.handleCommand((byte) 45, new int[]{SHOP_GOODS[index], CommandQueue.priceOf(SHOP_GOODS[index], 1, 100)});
            }
            return true;
        }
        // Other pages leave Fire to handleEvent.
        return false;
    }
}
