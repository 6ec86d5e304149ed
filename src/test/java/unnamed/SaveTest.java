package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Saving and loading (KXLegend / KXLegendInfo): a game saved in the town and one saved in battle
 * load back through the slot lists and the loading screen, and the slot list's record rules.
 */
public class SaveTest {
    static GameMain main;
    static Graphics g;

    /**
     * One GameMain serves the whole class; clean() puts it back to the title before each test.
     */
    @BeforeClass
    public static void device() {
        main = TestDevice.createGame();
        g = TestDevice.screen();
    }

    @Before
    public void clean() {
        TestDevice.resetGame(main);
        // Scene 2 is the title, so both tests start where the slot lists can be opened from the
        // title.
        GameMain.sceneId = 2;
        GameMain.chargeLevel = 3;
        main.buildLegendList(3);
    }

    static void frame() throws InterruptedException {
        main.tick();
        main.paintScene(g);
        // The short sleep lets the time-based animations and timers move on between frames.
        Thread.sleep(5);
    }

    /** Frames until sceneId is scene (the loading screen runs in between). */
    static void runUntilScene(int scene) throws InterruptedException {
        // A 15 s cap ends a wait for a scene that never comes, and the assert below then fails
        // instead of the loop hanging.
        long end = System.currentTimeMillis() + 15000;
        while (GameMain.sceneId != scene && System.currentTimeMillis() < end) {
            frame();
        }
        assertEquals(scene, GameMain.sceneId);
    }

    /** Presses key in the window on top, once its opening animation is over. */
    static void press(int key) {
        Vector windows = GameMain.uiManager.messages;
        for (int i = 0; i < windows.size(); i++) {
            ((AnimatedWidget) windows.elementAt(i)).startTime = System.currentTimeMillis() - 1000;
        }
        // A pass with no key comes first, so the key set below reaches the windows only in the
        // second pass.
        GameMain.uiManager.handleMessages(main);
        GameCanvas.pressedKeys |= key;
        GameMain.uiManager.handleMessages(main);
    }

    /**
     * Command 17 or 18 opens the slot list, Down and Fire pick slot; a question that follows is
     * answered yes and its text returned (null without one).
     */
    static String slot(int listCommand, int slot) {
        main.handleCommand((byte) listCommand, null);
        // Slot 1 is the first row, so slot n takes n - 1 presses of Down.
        for (int i = 1; i < slot; i++) {
            press(DOWN);
        }
        press(FIRE);
        String question = null;
        if (!GameMain.uiManager.messages.isEmpty()) {
            AnimatedWidget top = (AnimatedWidget) GameMain.uiManager.messages.lastElement();
            // Only a window whose first item is text counts as the question.
            if (top.items[0] instanceof TextWidget) {
                question = ((TextWidget) top.items[0]).text;
                press(YES);
            }
        }
        // Closing what is left means the next slot call starts with no window open.
        GameMain.uiManager.reset();
        return question;
    }

    /**
     * The long timeout covers two loading screens, a battle opening and a load from the title.
     */
    @Test(timeout = 60000)
    public void townAndBattleSavesLoadBackFromInGameAndTitle() throws Exception {
        // a new game's state, heroes 1 and 3 in the party, in the town at (6, 10) facing north
        main.newGame();
        SceneRunner.reset();
        Actor hero = GameMain.loadHeroData((short) 1);
        Actor.place(hero, (short) 6, (short) 10, 0, (short) 3);
        GameMain.addHero(hero, false);
        GameMain.addHero(GameMain.loadHeroData((short) 3), false);
        GameMain.startDialog((short) 1);
        runUntilScene(4);
        // Saving to an empty slot asks nothing, so no question text comes back.
        assertNull("an empty slot is written at once", slot(17, 1));
        assertEquals("等级1 阿云", GameMain.legendNames[0][0]);

        // changes, then saved again over slot 1
        GameMain.gold = 777;
        hero.hp -= 7;
        CommandQueue.storeItem(257, 2, null);
        GameMain.openTreasure((short) -1);
        TriggerList.showSequence((short) 100);
        Node temple = NodeMap.findNode((short) 3);
        // Node id 3 is nodes[2], the place checked after the load.
        NodeMap.unlockedNodes.addElement(temple);
        NodeMap.availableNodes.removeElement(temple);
        // The hero's new tile (9, 5), facing 1, is what the town save must bring back.
        Actor.place(hero, (short) 9, (short) 5, 0, (short) 1);
        assertEquals("目前已经有保存信息，是否覆盖？", slot(17, 1));

        // the battle of stage 1, saved in slot 2 after a few changes
        GameMain.startBattle((short) 1, (short) 0);
        runUntilScene(5);
        // Fire pages through the battle's opening until state 2, where the player acts; the
        // 2000-frame cap stops a miss from hanging the test.
        for (int i = 0; i < 2000 && main.battle.state != 2; i++) {
            GameCanvas.pressedKeys |= FIRE;
            frame();
        }
        Actor bandit = GameMain.findHero((short) 513);
        bandit.hp = 3;
        int banditX = bandit.tileX;
        main.battle.turnCount = 4;
        main.battle.cursorPos[0] = 7;
        // right soft with nothing selected opens the turn menu; its second row saves
        GameCanvas.clearPressedKeys();
        frame(); // the turn's queued effects settle first
        GameCanvas.pressedKeys |= NO;
        frame();
        // State 19 is the turn menu the right soft key opened.
        assertEquals(19, main.battle.state);
        // Down and Fire pick the save row, then Down and Fire pick slot 2.
        press(DOWN);
        press(FIRE);
        press(DOWN);
        press(FIRE);
        GameMain.uiManager.reset();
        assertEquals("等级1 阿云", GameMain.legendNames[1][0]);

        // from inside the battle, load the town
        assertEquals("读取进度后，当前未保存的进度将会丢失，是否读取？", slot(18, 1));
        runUntilScene(4);
        hero = main.roaming.hero;
        assertEquals(1, main.roaming.mapInfo.id);
        assertEquals(1, hero.id);
        assertEquals(9, hero.tileX);
        assertEquals(5, hero.tileY);
        assertEquals(1, hero.direction);
        assertTrue(GameMain.isHeroOnMap(hero));
        assertEquals(hero.maxHp - 7, hero.hp);
        assertEquals(2, GameMain.partyHeroes.size());
        assertEquals(777, GameMain.gold);
        assertTrue(CommandQueue.hasItem(257, 2));
        assertTrue("opened chest", GameMain.findTreasure((short) -1).opened);
        assertTrue(TriggerList.hasState((short) 100, (short) 1));
        assertTrue("unlocked place", NodeMap.isUnlocked(NodeMap.nodes[2]));

        // back to the title (36 asks, 19), then load the battle
        main.handleCommand((byte) 36, null);
        press(YES);
        assertEquals(2, GameMain.sceneId);
        // From the title the load asks a plainer question.
        assertEquals("确定要读取该进度？", slot(18, 2));
        runUntilScene(5);
        BattleScene battle = main.battle;
        assertEquals(1, battle.level.id);
        assertEquals(0, battle.level.index);
        assertEquals(3, GameMain.mapScene.mapId);
        assertEquals(4, battle.turnCount);
        assertEquals(7, battle.cursorPos[0]);
        bandit = GameMain.findHero((short) 513);
        assertEquals(3, bandit.hp);
        assertEquals(banditX, bandit.tileX);
        assertTrue(GameMain.isHeroOnMap(bandit));
        assertEquals(3, GameMain.enemyUnits.size());
        assertEquals(2, GameMain.playerUnits.size());
        // the player's turn goes on: Fire on hero 1 selects him
        Actor yun = GameMain.findHero((short) 1);
        // The cursor goes onto hero 1's tile so Fire selects him.
        battle.cursorPos[0] = yun.tileX;
        battle.cursorPos[1] = yun.tileY;
        frame(); // the turn's queued effects settle first
        GameCanvas.pressedKeys |= FIRE;
        frame();
        assertSame(yun, battle.selectedUnit);
    }

    @Test
    public void slotListShowsLevelNameAndPlayTimeOrTheSlotNumber() throws Exception {
        // KXLegendInfo record = slot: byte level, UTF name, long play time in ms
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(12);
        out.writeUTF("阿云");
        // 3723000 ms is 3600 s + 120 s + 3 s, shown as 1 h 2 min 3 s.
        out.writeLong(3723000L);
        RecordStore rs = new RecordStore("KXLegendInfo");
        rs.open();
        // Record 2 is slot 2, shown at legendNames[1].
        rs.writeRecord(2, bytes.toByteArray());
        rs.close();
        // Four slots give five rows: one for each slot, plus the play time under the filled slot
        // 2.
        GameMain.chargeLevel = 4;
        main.handleCommand((byte) 18, null);
        AnimatedWidget list = (AnimatedWidget) GameMain.uiManager.messages.lastElement();
        ContainerWidget page = null;
        for (int i = 0; i < list.items.length; i++) {
            if (list.items[i] instanceof ContainerWidget) {
                page = (ContainerWidget) list.items[i];
            }
        }
        assertEquals("one row a slot, and the play time under a filled one", 5, page.items.length);
        assertArrayEquals(new String[]{"存档 1", null}, GameMain.legendNames[0]);
        assertArrayEquals(new String[]{"等级12 阿云", "1小时2分钟3秒"}, GameMain.legendNames[1]);
        assertArrayEquals(new String[]{"存档 4", null}, GameMain.legendNames[3]);
        // Row 1 is slot 2's name and row 2 is its play time, pushed under it.
        String row = ((TextWidget) ((PanelWidget) page.items[1]).children[0]).text;
        assertEquals("等级12 阿云", row);
        assertEquals("1小时2分钟3秒", ((TextWidget) ((PanelWidget) page.items[2]).children[0]).text);
        // The cursor starts on slot 1, which is empty.
        press(FIRE); // slot 1: nothing saved there
        AnimatedWidget top = (AnimatedWidget) GameMain.uiManager.messages.lastElement();
        assertEquals("无任何游戏记录！", ((TextWidget) top.items[0]).text);
    }
}
