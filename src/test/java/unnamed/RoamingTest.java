package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The roaming map (scene 4, RoamingScene): the town of the campaign (MapInfo 1 on tile map 2) —
 * walking, walls and people, talking, the chest and the exits — and the rules they rest on.
 */
public class RoamingTest {
    static final int POTION = 16;

    static GameMain main;
    static Graphics g;

    @BeforeClass
    public static void device() {
        main = TestDevice.createGame();
        g = TestDevice.screen();
    }

    /** A new game's state with hero 1 in the party, then the town loaded at (x, y) facing dir. */
    static RoamingScene town(int x, int y, int dir) throws InterruptedException {
        TestDevice.resetGame(main);
        DialogBox.currentDialog = null;
        // unlockedIds is cleared here too, as battle() does for a new game.
        GameMain.unlockedIds = new Vector();
        CommandQueue.capacity = 15;
        TriggerList.startAt((short) 1);
        NodeMap.reloadNodes();
        Actor hero = GameMain.loadHeroData((short) 1);
        Actor.place(hero, (short) x, (short) y, 0, (short) dir);
        GameMain.addHero(hero, false);
        // Scene 6 is set before the dialog, so it leads into the town as a new game does.
        GameMain.sceneId = 6; // from scene 1, as a new game does
        GameMain.startDialog((short) 1);
        long end = System.currentTimeMillis() + 15000;
        // Bounded by 15 seconds; the assertion after the loop reports a town that never loaded.
        while (GameMain.sceneId != 4 && System.currentTimeMillis() < end) {
            frame();
            Thread.sleep(20);
        }
        assertEquals(4, GameMain.sceneId);
        return main.roaming;
    }

    /** One frame as GameCanvas runs it. */
    static void frame() {
        main.tick();
        main.paintScene(g);
    }

    /** Holds key for n frames, then lets it go and runs until the hero stands still. */
    static void hold(int key, int n) {
        // Held keys walk every frame, unlike pressedKeys; after release, 10 frames let the last
        // step end.
        GameCanvas.heldKeys |= key;
        for (int i = 0; i < n; i++) {
            frame();
        }
        GameCanvas.heldKeys &= ~key;
        for (int i = 0; i < 10; i++) {
            frame();
        }
    }

    /**
     * Presses key once and runs frames until the game has taken it; an opening window first gets
     * time to open (it drops the keys pressed while it opens).
     */
    static void press(int key) throws InterruptedException {
        Vector windows = GameMain.uiManager.messages;
        // Up to 100 frames for the top window to reach state 2, the state in which it takes keys.
        for (int i = 0; i < 100 && !windows.isEmpty() && ((AnimatedWidget) windows.lastElement()).state != 2; i++) {
            frame();
            Thread.sleep(5);
        }
        GameCanvas.pressedKeys |= key;
        // The game clears the bit once it has taken the key; 200 frames bound the wait.
        for (int i = 0; i < 200 && (GameCanvas.pressedKeys & key) != 0; i++) {
            frame();
            Thread.sleep(5);
        }
        frame();
    }

    /** Presses Fire until the scene is back in state 2 (walking) or sceneId changes. */
    static void fireUntilWalking(RoamingScene roaming) throws InterruptedException {
        // Stops on a scene change, which the assertion then reports.
        for (int i = 0; i < 300 && (roaming.state != 2 || !GameMain.uiManager.messages.isEmpty()) && GameMain.sceneId == 4; i++) {
            press(FIRE);
        }
        assertEquals(2, roaming.state);
    }

    @Test(timeout = 60000)
    public void walkTheTownTalkOpenTheChestAndLeave() throws Exception {
        RoamingScene roaming = town(6, 10, 3);
        assertEquals("青石镇", roaming.mapInfo.name);
        assertEquals(2, roaming.mapView.mapId);
        assertEquals("place caption", "青石镇", roaming.caption);
        Actor hero = roaming.hero;

        // north until the house wall at y 4 stops him
        hold(UP, 80);
        assertEquals(6, hero.tileX);
        assertEquals(5, hero.tileY);
        assertEquals(3, hero.direction);

        // the merchant (actor 11 at 9,9) stops him; Fire talks to him
        Actor.place(hero, (short) 9, (short) 11, 0, (short) 3);
        // The merchant at 9,9 stops the hero on the tile below him, 10.
        hold(UP, 30);
        assertEquals(10, hero.tileY);
        press(FIRE);
        assertEquals(3, roaming.state);
        assertEquals(11, DialogBox.currentDialog.actorId);
        // the first line ends in the yes/no question (dialog opcode 7)
        for (int i = 0; i < 100 && GameMain.uiManager.messages.isEmpty(); i++) {
            press(FIRE);
        }
        assertEquals(4, roaming.state);
        press(FIRE); // 是 (command 51) → line 2
        assertEquals(3, roaming.state);
        assertEquals(2, DialogBox.currentDialog.choice);
        fireUntilWalking(roaming);
        assertTrue("yes starts trigger 100", TriggerList.hasState((short) 100, (short) 1));

        // the chest at 11,4: once the potion, then "打开着的宝箱"
        Actor.place(hero, (short) 11, (short) 6, 0, (short) 3);
        // The chest at 11,4 stops the hero at 5, below it.
        hold(UP, 30);
        assertEquals(5, hero.tileY);
        assertFalse(CommandQueue.hasItem(POTION, 1));
        press(FIRE);
        assertTrue(CommandQueue.hasItem(POTION, 1));
        assertTrue(GameMain.findTreasure((short) -1).opened);
        // The chest's id is recorded, so it stays open.
        assertTrue(GameMain.unlockedIds.contains(new Short((short) -1)));
        fireUntilWalking(roaming);
        // A second Fire shows a message and gives no second potion.
        press(FIRE);
        assertEquals(4, roaming.state);
        assertFalse(CommandQueue.hasItem(POTION, 2));
        fireUntilWalking(roaming);

        // the east gate: the first battle, stage 1 index 0
        Actor.place(hero, (short) 12, (short) 7, 0, (short) 1);
        hold(RIGHT, 10);
        // Scene 10 with sceneNext 5: the battle scene comes next.
        assertEquals(10, GameMain.sceneId);
        assertEquals(5, GameMain.sceneNext);
        assertNotNull(main.battle);
    }

    @Test(timeout = 60000)
    public void exitsCheckTheirConditionsThenLeadWhereTheirActionsSay() throws Exception {
        RoamingScene roaming = town(12, 7, 1);
        Actor hero = roaming.hero;
        // the chest is closed: condition 101 fails, its script has the chief speak, and his line
        // walks the hero back off the east gate
        hold(RIGHT, 10);
        assertEquals(3, roaming.state);
        assertEquals(10, DialogBox.currentDialog.actorId);
        assertEquals("东边危险，先去打开宝箱，把药带上吧。", DialogBox.currentDialog.texts[0]);
        fireUntilWalking(roaming);
        // Frames for the walk back off the gate to finish.
        for (int i = 0; i < 30; i++) {
            frame();
        }
        assertEquals(4, GameMain.sceneId);
        assertEquals(2, roaming.state);
        assertEquals(12, hero.tileX);
        assertEquals(2, hero.direction);

        // the west gate: the world map with the town selected and its action 0 enabled
        NodeMap.nodes[0].flags[0] = false;
        Actor.place(hero, (short) 1, (short) 8, 0, (short) 2);
        hold(LEFT, 10);
        assertEquals(10, GameMain.sceneId);
        assertEquals(3, GameMain.sceneNext);
        assertEquals(0, NodeMap.selectedIndex);
        assertTrue(NodeMap.nodes[0].flags[0]);
    }

    @Test(timeout = 60000)
    public void dialogOpcodesNextLineSetLineAndTheNoAnswer() throws Exception {
        RoamingScene roaming = town(3, 10, 3);
        // the chief: line 0 goes on to line 1 (opcode 1), which sets line 0 for next time (4)
        press(FIRE);
        assertEquals(10, DialogBox.currentDialog.actorId);
        DialogNode chief = DialogBox.currentDialog;
        for (int i = 0; i < 100 && chief.choice == 0; i++) {
            press(FIRE);
        }
        assertEquals(1, chief.choice);
        assertSame(chief, DialogBox.currentDialog);
        fireUntilWalking(roaming);
        assertEquals(0, chief.choice);
        assertNull(DialogBox.currentDialog);

        // the merchant: 否 (command 52) gives line 3, starts no trigger and asks again next time
        Actor.place(roaming.hero, (short) 9, (short) 10, 0, (short) 3);
        press(FIRE);
        DialogNode merchant = DialogBox.currentDialog;
        for (int i = 0; i < 100 && GameMain.uiManager.messages.isEmpty(); i++) {
            press(FIRE);
        }
        // a no answer priced in both shorts (65536 gold) is turned down with 100 gold
        GameMain.gold = 100;
        // The high short 1 and low 0 make 1 × 65536 + 0 gold; the answer is refused and the
        // question stays.
        GameMain.choiceConditions[1] = new short[] {5, 1, 0};
        int asked = merchant.choice;
        main.handleCommand((byte) 52, null);
        assertEquals(asked, merchant.choice);
        // Emptied so the real 否 below goes through.
        GameMain.choiceConditions[1] = new short[0];
        press(FIRE); // closes the message
        press(DOWN);
        press(FIRE);
        assertEquals(3, roaming.state);
        assertEquals(3, merchant.choice);
        fireUntilWalking(roaming);
        assertEquals(0, merchant.choice);
        assertFalse(TriggerList.hasState((short) 100, (short) 1));
    }

    @Test(timeout = 60000)
    public void talkingEndsOneTriggerAndStartsTheNext() throws Exception {
        RoamingScene roaming = town(3, 10, 3);
        // trigger 1 (from the new game) ends with the chief's welcome, dialog (10, 1)
        press(FIRE);
        assertTrue(TriggerList.hasState((short) 1, (short) 2));
        assertEquals("欢迎来到青石镇，年轻人。", DialogBox.currentDialog.texts[DialogBox.currentDialog.choice]);
        fireUntilWalking(roaming);
        // trigger 2 waited for 1: talking to him again starts it, dialog (10, 2) from line 0
        press(FIRE);
        assertTrue(TriggerList.hasState((short) 2, (short) 1));
        assertEquals(0, DialogBox.currentDialog.choice);
        fireUntilWalking(roaming);
        // while 2 runs he says its line 1
        press(FIRE);
        assertEquals("路上小心。", DialogBox.currentDialog.texts[DialogBox.currentDialog.choice]);
    }

    @Test(timeout = 60000)
    public void lockedChestOffersTheCharmThenOpensForItsWearer() throws Exception {
        RoamingScene roaming = town(2, 11, 0);
        // no 偷天盗圣 (10241): the question offers to buy it in the mall (command 56)
        press(FIRE);
        String text = ((TextWidget) ((AnimatedWidget) GameMain.uiManager.messages.lastElement()).items[0]).text;
        assertTrue(text, text.endsWith("是否现在购买偷天盗圣？"));
        assertEquals(new Integer(20510), GameMain.uiManager.vars.get("物品ID"));
        press(NO);
        fireUntilWalking(roaming);
        // in the store-room: it offers to equip it (command 80)
        CommandQueue.storeItem(10241, 1, null);
        press(FIRE);
        text = ((TextWidget) ((AnimatedWidget) GameMain.uiManager.messages.lastElement()).items[0]).text;
        assertTrue(text, text.endsWith("是否现在装备偷天盗圣？"));
        press(NO);
        fireUntilWalking(roaming);
        assertFalse(CommandQueue.hasItem(12305, 1));
        // worn (party flag 28): the chest opens
        roaming.hero.flags[28] = 1;
        press(FIRE);
        assertTrue(CommandQueue.hasItem(12305, 1));
    }

    @Test(timeout = 60000)
    public void softKeysOpenTheSystemPanelAndTheMall() throws Exception {
        RoamingScene roaming = town(6, 10, 3);
        press(0x20000); // F1
        assertEquals(5, roaming.state);
        assertEquals(1, GameMain.uiManager.messages.size());
        press(0x40000); // right soft closes the panel
        frame();
        assertEquals(2, roaming.state);

        // Disabled, the mall key shows only a message, still state 5.
        GameMain.mallEnabled = false;
        press(0x40000); // F2: "目前还不能使用商城功能！"
        assertEquals(5, roaming.state);
        fireUntilWalking(roaming);
        GameMain.mallEnabled = true; // the mall (商城面板)
        press(0x40000);
        assertEquals(5, roaming.state);
        assertEquals(1, GameMain.uiManager.messages.size());
    }
}
