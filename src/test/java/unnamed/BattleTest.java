package unnamed;

import static org.junit.Assert.*;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tactical battle (scene 5): stage 1 played through BattleScene as GameMain drives it, and the
 * rules it rests on (damage, reach, victory and defeat, level-up).
 */
public class BattleTest {
    static final int UP = 1, DOWN = 2, LEFT = 4, RIGHT = 8, FIRE = 0x10000;
    static GameMain main;
    static Graphics g;

    @BeforeClass
    public static void device() {
        TestDevice.init();
        main = new GameMain();
        g = Image.createImage(176, 208).getGraphics();
    }

    @Before
    public void clean() {
        TestDevice.clearRecordStores();
        GameCanvas.pressedKeys = 0;
        GameCanvas.heldKeys = 0;
        GameMain.instance = main;
        GameMain.enterScene(-1);
        GameMain.sceneId = 2;
        if (GameMain.uiManager.messages == null) { // TODO drop when Screen is in
            GameMain.uiManager.messages = new Vector();
        }
    }

    /** One frame as GameCanvas runs it. */
    static void frame() throws InterruptedException {
        main.tick();
        main.paintScene(g);
        Thread.sleep(5);
    }

    /** Frames until the battle is in state, pressing keys each frame, at most ms. */
    static void runUntilState(int state, int keys, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (battle().state != state && System.currentTimeMillis() < end) {
            GameCanvas.pressedKeys |= keys;
            frame();
        }
        assertEquals(state, battle().state);
    }

    static void press(int key) throws InterruptedException {
        GameCanvas.pressedKeys |= key;
        frame();
    }

    static BattleScene battle() {
        return main.dialog;
    }

    static Actor hero(int id) {
        return GameMain.findHero((short) id);
    }

    /** Into the battle of stage 1 through the loading screen, up to the player's input. */
    static void startStageOne() throws InterruptedException {
        GameMain.startBattle((short) 1, (short) 0);
        assertEquals(10, GameMain.sceneId);
        long end = System.currentTimeMillis() + 15000;
        while (GameMain.sceneId != 5 && System.currentTimeMillis() < end) {
            frame();
        }
        assertEquals(5, GameMain.sceneId);
        runUntilState(2, FIRE, 10000);
        frame(); // the turn's queued effects settle first
        GameCanvas.clearPressedKeys();
    }

    @Test(timeout = 60000)
    public void battleTurnsAttackEnemyTurnAndVictory() throws Exception {
        startStageOne();
        assertTrue(GameMain.busy);
        assertEquals(3, GameMain.mapData.mapId);
        Actor hero = hero(1);
        Actor bandit = hero(513);
        assertEquals(3, GameMain.itemsA.size());
        assertEquals(2, GameMain.itemsD.size());
        // the cursor starts on hero 1 (6, 9); pick it, go up to (6, 6) next to bandit 513 (6, 5)
        assertEquals(6, battle().cursorPos[0]);
        assertEquals(9, battle().cursorPos[1]);
        press(FIRE);
        assertSame(hero, battle().selectedUnit);
        press(UP);
        press(UP);
        press(UP);
        assertEquals(6, battle().cursorPos[1]);
        press(FIRE);
        assertEquals(4, battle().state);
        runUntilState(3, 0, 3000);
        assertEquals(6, hero.tileX);
        assertEquals(6, hero.tileY);
        // action menu: attack (command 10), the cursor up onto the bandit, fire
        main.handleCommand((byte) 10, null);
        assertEquals(5, battle().state);
        press(UP);
        press(FIRE);
        assertEquals("17 attack - 2 defense", 30 - 15, bandit.hp);
        assertEquals(10, hero.expRemainder);
        // the bandit strikes back: 10 - 4
        runUntilState(2, 0, 8000);
        assertEquals(60 - 6, hero.hp);
        assertFalse(hero.active);
        // end of turn, the enemy turn runs and hands back to turn 2, whose trigger speaks
        main.handleCommand((byte) 23, null);
        runUntilState(25, FIRE, 30000);
        assertEquals(2, battle().turnCount);
        assertEquals(1, DialogBox.currentDialog.actorId);
        assertTrue("the enemies struck", hero.hp < 54 || hero(3).hp < 45);
        runUntilState(2, FIRE, 10000);
        frame();
        // hero 1 struck back and felled bandit 513; 514 came up to hero 1
        assertNull(hero(513));
        Actor second = hero(514);
        assertEquals(6, second.tileX);
        assertEquals(5, second.tileY);
        // the last bandit falls: victory actions give a potion and go to the town
        GameMain.removeHero((short) 515);
        second.hp = 1;
        press(FIRE);
        press(FIRE);
        runUntilState(3, 0, 3000);
        main.handleCommand((byte) 10, null);
        press(UP);
        press(FIRE);
        long end = System.currentTimeMillis() + 10000;
        while (GameMain.sceneId == 5 && System.currentTimeMillis() < end) {
            frame();
        }
        System.out.println("DBG end state " + battle().state + " itemsA " + GameMain.itemsA.size() + " second " + second.hp + " def " + second.defeated + " sel " + battle().selectedUnit + " cur " + battle().cursorPos[0] + "," + battle().cursorPos[1]+ " h1 " + hero.tileX + "," + hero.tileY);
        assertEquals(10, GameMain.sceneId);
        assertEquals(4, GameMain.sceneNext);
        assertFalse(GameMain.busy);
    }
}
