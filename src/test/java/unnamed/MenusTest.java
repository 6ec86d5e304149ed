package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menus and panels of Screen (GameMain.uiManager), driven by keys as the game loop does. */
public class MenusTest {
    static final int POTION = 16, SWORD = 257, GOOD_SWORD = 258, CLOTH = 769, ORE = 4097, COAL = 4098, SOUL = 12305;
    static GameMain game;
    static Screen ui;
    static Actor yun, xue;

    @BeforeClass
    public static void device() {
        // One game and one Screen serve every test; @Before and @After reset their state.
        game = TestDevice.createGame();
        ui = GameMain.uiManager;
    }

    /** A party of heroes 1 (wears sword 257) and 3, an empty store-room of 15 entries. */
    @Before
    public void party() {
        TestDevice.resetDevice();
        GameMain.sceneId = 4;
        GameMain.inBattle = false;
        ui.reset();
        CommandQueue.reset();
        CommandQueue.capacity = 15;
        CommandQueue.resetCraft();
        GameMain.partyHeroes.removeAllElements();
        yun = GameMain.loadHeroData((short) 1);
        xue = GameMain.loadHeroData((short) 3);
        GameMain.partyHeroes.addElement(yun);
        GameMain.partyHeroes.addElement(xue);
        GameMain.selectedHero = yun;
        GameMain.gold = 0;
        GameMain.pendingEquipId = -1;
    }

    /** Leaves no window, party or selected hero behind for other tests. */
    @After
    public void closeAll() {
        ui.reset();
        GameMain.partyHeroes.removeAllElements();
        GameMain.selectedHero = null;
        CommandQueue.reset();
    }

    /** Ends the opening animation of every window and lets the top one see it. */
    static void settle() {
        // Backdating 1000 ms ends the animations; handleMessages lets the top window notice.
        for (int i = 0; i < ui.messages.size(); i++) {
            ((AnimatedWidget) ui.messages.elementAt(i)).startTime = System.currentTimeMillis() - 1000;
        }
        ui.handleMessages(game);
    }

    /** Presses the keys one after another, each handled by the window on top. */
    static void keys(int... masks) {
        for (int i = 0; i < masks.length; i++) {
            // Settling before every key keeps a window that is still opening from dropping it.
            settle();
            GameCanvas.pressedKeys |= masks[i];
            ui.handleMessages(game);
        }
        settle();
    }

    static AnimatedWidget top() {
        return (AnimatedWidget) ui.messages.lastElement();
    }

    /** Text of the message window on top. */
    static String message() {
        // Fails if the top window's first item is no TextWidget.
        return ((TextWidget) top().items[0]).text;
    }

    @Test
    public void titleMenuSendsItsCommands() {
        GameMain.sceneId = 2;
        // One tick in scene 2 builds the title menu.
        game.tick();
        assertEquals("scene 2 shows the title menu", 1, ui.messages.size());
        ContainerWidget rows = (ContainerWidget) top().items[0];
        byte[] sent = new byte[rows.items.length];
        for (int i = 0; i < sent.length; i++) {
            // A row's eventType is the command its Fire sends.
            sent[i] = rows.items[i].eventType;
        }
        assertArrayEquals(new byte[]{0, 18, 74, 2, 39}, sent);

        keys(DOWN, FIRE); // 读取进度: command 18 opens the slot list over the menu
        assertEquals(2, ui.messages.size());
        keys(NO);
        assertEquals(1, ui.messages.size());
        // Focus is still on row 1: UP goes to row 0, then wraps to row 4.
        keys(UP, UP, FIRE); // wraps to 退出游戏: command 39 asks
        assertEquals("确定离开游戏吗？", message());
        keys(NO);
        assertEquals(1, ui.messages.size());
    }

    @Test
    public void heroPanelFromThePartyAndTheNextHero() {
        ui.openPanel(0, 18, 198);
        keys(DOWN, FIRE); // 队伍, second hero: command 33
        assertSame(xue, GameMain.selectedHero);
        assertEquals(2, ui.messages.size());
        keys(DOWN); // 人物属性面板: command 64, the next hero in the same panel
        assertSame(yun, GameMain.selectedHero);
        assertEquals(2, ui.messages.size());
        keys(NO);
        assertEquals(1, ui.messages.size());
    }

    @Test
    public void equipFromTheStoreRoomAndUnequip() {
        CommandQueue.storeItem(CLOTH, 1, null);
        // Cloth adds 4 to stats[8].
        int defense = yun.stats[8];
        ui.showHeroPanel(1, 88, 104); // 装备面板
        keys(DOWN, FIRE, FIRE); // 防具 → 更换: command 14, 装备列表 of the slot
        keys(FIRE, FIRE); // 布衣 → 装备: command 15
        assertEquals(CLOTH, yun.equipSlots[1]);
        assertEquals(defense + 4, yun.stats[8]);
        assertFalse(CommandQueue.hasItem(CLOTH, 1));
        assertEquals("the lists close, the panel stays", 1, ui.messages.size());

        keys(FIRE, DOWN, FIRE); // 卸下: command 34
        assertEquals(0, yun.equipSlots[1]);
        assertEquals(defense, yun.stats[8]);
        assertTrue(CommandQueue.hasItem(CLOTH, 1));

        keys(NO);
        ui.openPanel(1, 75, 198); // 仓库面板
        keys(FIRE, FIRE); // 布衣 → 装备: command 68, 选择装备对象
        keys(FIRE); // 阿云: command 67
        assertEquals(CLOTH, yun.equipSlots[1]);
        assertFalse(CommandQueue.hasItem(CLOTH, 1));
    }

    @Test
    public void potionOnAHeroAndDiscardACount() {
        CommandQueue.storeItem(POTION, 3, null);
        yun.hp = 5;
        ui.openPanel(1, 75, 198); // 仓库面板
        keys(FIRE, FIRE); // 小还丹 → 使用: command 4, 使用道具
        keys(FIRE); // 阿云: command 76
        // From 5 hp, one potion gives 55.
        assertEquals(55, yun.hp);
        assertTrue(CommandQueue.hasItem(POTION, 2));
        assertFalse(CommandQueue.hasItem(POTION, 3));
        assertEquals(1, ui.messages.size());

        keys(FIRE, DOWN, FIRE); // 丢弃: command 30, how many
        // RIGHT raises the count from 1 to 2.
        keys(RIGHT, FIRE); // 2: command 29 asks
        assertEquals("是否丢弃2个小还丹?", message());
        keys(YES); // command 25
        assertFalse(CommandQueue.hasItem(POTION, 1));
    }

    @Test
    public void forgingUsesTheMaterialsOrRefuses() {
        CommandQueue.storeItem(ORE, 4, null);
        CommandQueue.storeItem(COAL, 2, null);
        ui.openPanel(2, 50, 198); // 锻造面板
        // Each forging takes 2 ore and 1 coal: 4 and 2 cover two, then the third is refused.
        keys(FIRE, YES); // commands 28, 7: the worn sword is the material, the new one is worn
        assertEquals(GOOD_SWORD, yun.equipSlots[0]);
        assertTrue(CommandQueue.hasItem(ORE, 2));
        keys(FIRE);

        GameMain.selectedHero = xue;
        xue.equipSlots[0] = SWORD;
        ui.showHeroPanel(2, 88, 104); // 个人锻造面板
        keys(FIRE, YES); // commands 65, 66
        assertEquals(GOOD_SWORD, xue.equipSlots[0]);
        assertFalse(CommandQueue.hasItem(ORE, 1));
        assertFalse(CommandQueue.hasItem(COAL, 1));
        keys(FIRE, NO); // the message, back to 锻造面板
        keys(FIRE); // command 28
        assertEquals("材料不够，无法锻造！", message());
    }

    @Test
    public void soulIsInjectedOnce() {
        CommandQueue.storeItem(SOUL, 1, null);
        ui.showHeroPanel(1, 88, 104);
        keys(FIRE, DOWN, DOWN, FIRE); // 武器 → 注灵: command 53, 灵魂列表
        keys(FIRE, FIRE); // 火之魂 → 注入: command 54 asks
        keys(YES); // command 55
        assertEquals(SOUL << 16 | SWORD, yun.equipSlots[0]);
        assertFalse(CommandQueue.hasItem(SOUL, 1));
        assertEquals(1, ui.messages.size());
    }

    @Test
    public void shopBuysForGoldAndSellsForAQuarter() {
        GameMain.gold = 30;
        ui.openPanel(3, 100, 198); // 商店
        // 30 − 20 leaves 10, too little for a second potion.
        keys(FIRE, FIRE, YES); // 小还丹 20: commands 45, 46, 9
        assertEquals(10, GameMain.gold);
        assertTrue(CommandQueue.hasItem(POTION, 1));
        keys(FIRE); // the purchase message
        keys(FIRE, FIRE, YES);
        assertEquals("金钱不够！", message());
        keys(FIRE, LEFT, LEFT); // the message, then back to 仓库面板
        keys(FIRE, DOWN, DOWN, FIRE); // 小还丹 → 卖出: command 47
        keys(FIRE, YES); // commands 48, 8
        // The sale adds 5, a quarter of 20: 10 + 5 = 15.
        assertEquals(15, GameMain.gold);
        assertFalse(CommandQueue.hasItem(POTION, 1));
    }

    @Test
    public void mallSpendsPointsOrRefuses() {
        GameMain.chargeTotal = 15;
        ui.openShop(159, 198);
        // 15 − 10 leaves 5 points, shown in 积分; a second pack at 10 is refused.
        keys(FIRE, YES); // 补给礼包 10 points: commands 56, 57
        assertEquals(5, GameMain.chargeTotal);
        assertTrue(CommandQueue.hasItem(POTION, 5));
        assertEquals(new Integer(5), ui.vars.get("积分"));
        keys(FIRE, YES);
        assertEquals("积分不足", message());
    }

    @Test
    public void focusSkipsDisabledRowsAndQuantityStaysInBounds() {
        Widget[] rows = {new TextWidget(ui, "a", 0, 0, 0), new TextWidget(ui, "b", 0, 0, 0), new TextWidget(ui, "c", 0, 0, 0)};
        rows[0].focusable = false;
        rows[1].focusable = false;
        // With a single focusable row, moving either way stays on it.
        assertEquals(2, Screen.firstFocusIndex(ui, rows));
        assertEquals(2, Screen.nextFocusIndex(ui, rows, 2, true));
        assertEquals(2, Screen.prevFocusIndex(ui, rows, 2, true));
        rows[0].focusable = true;
        assertEquals("up from the last skips b", 0, Screen.nextFocusIndex(ui, rows, 2, true));
        assertEquals("down wraps to the first", 0, Screen.prevFocusIndex(ui, rows, 2, true));
        assertEquals("no wrap: stays", 0, Screen.nextFocusIndex(ui, rows, 0, false));

        // Starts at 4; the bounds 1 and 12 hold the count, so extra keys stop at either end.
        ui.showQuantityPrompt("丢弃", 0, 1, 12, 4, null, 0, false, 0, 4, (byte) 29, null);
        keys(DOWN, DOWN);
        assertEquals(new Integer(12), ui.vars.get("数量"));
        keys(UP, LEFT, LEFT);
        assertEquals(new Integer(1), ui.vars.get("数量"));
        keys(NO); // command 26 closes it
        assertEquals(0, ui.messages.size());
    }
}
