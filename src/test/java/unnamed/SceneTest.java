/*
 * Runs the cut-scene flow and the script rules under it against one shared GameMain. The full-flow
 * tests call tick and paintScene in a loop, as the canvas does, and poll GameMain.sceneId until it
 * reaches a target scene or a deadline passes. The smaller tests drive SceneRunner directly:
 * runEvents on a hand-built event script, loadStep and update on a setup script, and a TriggerList
 * save and load round trip. All game state is static and shared, so clean must reset it before
 * each test.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Cut-scenes: new game (loading screen, scene 1) and the opening movie (scene 89), and the script
 * rules they rest on.
 */
public class SceneTest {
    /**
     * Created once for the class; each test starts from the state that clean restores.
     */
    static GameMain main;
    static Graphics g;

    @BeforeClass
    public static void device() {
        main = TestDevice.createGame();
        g = TestDevice.screen();
    }

    @Before
    public void clean() {
        // Only the movie test sets chargeFirstTime back to true; every other test starts at scene
        // 2 without it.
        TestDevice.resetGame(main);
        GameMain.chargeFirstTime = false;
        GameMain.sceneId = 2;
    }

    /** Ticks and paints as GameCanvas does until sceneId is scene, at most ms. */
    static void runUntilScene(int scene, long ms) throws InterruptedException {
        // The deadline ends the loop, so a scene that is never reached fails the assert with the
        // scene actually reached instead of running into the JUnit timeout.
        long end = System.currentTimeMillis() + ms;
        while (GameMain.sceneId != scene && System.currentTimeMillis() < end) {
            main.tick();
            main.paintScene(g);
            // Script parts are timed by the wall clock, so the sleep lets them advance between
            // frames.
            Thread.sleep(20);
        }
        assertEquals(scene, GameMain.sceneId);
    }

    @Test(timeout = 30000)
    public void newGameShowsTipThenSceneOneAndEndsInTheTown() throws Exception {
        // Command 0 moves straight to scene 10 with scene 6 queued next.
        main.handleCommand((byte) 0, null);
        assertEquals(10, GameMain.sceneId);
        assertEquals(6, GameMain.sceneNext);
        assertNotNull(ResourceLoader.record("tips", 1));
        // The status text must come from the tips record loaded above.
        assertFalse("a tip, not the fallback", "载入中".equals(main.statusText));
        runUntilScene(6, 15000);

        assertEquals(1, GameMain.mapScene.mapId);
        assertNotNull("hero 1 placed", GameMain.findHero((short) 1));
        assertNotNull("hero 3 placed", GameMain.findHero((short) 3));
        // narration first (full-screen text), then the dialog box, each page turned with Fire
        boolean narration = false;
        boolean box = false;
        long end = System.currentTimeMillis() + 10000;
        // Each pass presses the key again because the game clears the bit once it has taken it;
        // the flags record whether states 3 and 1 were both reached before scene 6 ended.
        while (GameMain.sceneId == 6 && System.currentTimeMillis() < end) {
            if (SceneRunner.instance.state == 3) {
                narration = true;
            }
            if (SceneRunner.instance.state == 1) {
                box = true;
                assertTrue(DialogBox.currentDialog.actorId == 1 || DialogBox.currentDialog.actorId == 3);
            }
            GameCanvas.pressedKeys |= 0x10000;
            main.tick();
            main.paintScene(g);
            Thread.sleep(10);
        }
        assertTrue(narration);
        assertTrue(box);
        // event script "4 1": the roaming map 1 through the loading screen
        assertEquals(10, GameMain.sceneId);
        assertEquals(4, GameMain.sceneNext);
        assertNotNull(main.roaming);
    }

    @Test(timeout = 40000)
    public void openingMoviePlaysOnFirstLaunchAndReturnsToTitle() throws Exception {
        GameMain.chargeFirstTime = true;
        // With chargeFirstTime set, one tick from scene 13 with key bit 0x20000 reaches scene 10
        // and queues cut-scene 89.
        GameMain.sceneId = 13;
        GameCanvas.pressedKeys |= 0x20000; // music on
        main.tick();
        assertEquals(10, GameMain.sceneId);
        assertEquals(89, SceneRunner.sceneId);
        runUntilScene(6, 15000);
        assertEquals(1, GameMain.mapScene.mapId);
        boolean caption = false;
        long end = System.currentTimeMillis() + 20000;
        while (GameMain.sceneId == 6 && System.currentTimeMillis() < end) {
            if (SceneRunner.message != null) {
                caption = true;
                UiRenderer.textScrollStart = 1; // each caption scrolls out at once
            }
            main.tick();
            main.paintScene(g);
            Thread.sleep(10);
        }
        assertTrue(caption);
        // The movie ends at scene 2 and clears chargeFirstTime.
        assertEquals(2, GameMain.sceneId);
        assertFalse("the prompt is not asked again", GameMain.chargeFirstTime);
    }

    @Test
    public void endScriptOpcodes() throws Exception {
        SceneRunner scene = new SceneRunner();
        // 1 loading text from a dialog line, 2 next scene; the unknown opcode 9 stops the script
        scene.eventScript = new short[] { 1, 0, 89, 1, 2, 2, 9, 3, 1, 0 };
        // From scene 6, queuing cut-scene 2 sends the game through scene 10 back to scene 6.
        GameMain.sceneId = 6;
        scene.runEvents();
        assertEquals("边陲小镇，风云将起。", main.loadingText);
        assertEquals(2, SceneRunner.sceneId);
        assertEquals(10, GameMain.sceneId);
        assertEquals(6, GameMain.sceneNext);
        assertNull("no battle after the unknown opcode", main.battle);
    }

    @Test
    public void setupScriptAndTimedParts() throws Exception {
        SceneRunner.sceneId = 89;
        assertFalse(SceneRunner.loadStep(1));
        assertFalse(SceneRunner.loadStep(2));
        // After steps 1 and 2 the runner shares GameMain.mapScene as its current map.
        SceneRunner scene = SceneRunner.instance;
        assertSame(scene.currentMap, GameMain.mapScene);
        // setup opcode 7: caption panel, the map view shrinks to 120 rows
        scene.scriptCode = new short[] { 7, 0, 89, 2 };
        assertFalse(SceneRunner.loadStep(3));
        assertEquals("一段传奇，由此开始……", SceneRunner.message);
        assertEquals(120, GameMain.screenHeight);
        // parts: 1 waits 500 ms, 2 waits for 1 to end
        assertTrue(scene.update());
        Sprite first = scene.findSprite((short) 1);
        Sprite second = scene.findSprite((short) 2);
        assertEquals(0, first.phase);
        Thread.sleep(550);
        scene.update();
        assertEquals(1, first.phase);
        assertEquals(0, second.phase);
        UiRenderer.textScrollStart = 1;
        scene.update();
        assertEquals(2, first.phase);
        scene.update();
        assertEquals(1, second.phase);
    }

    @Test
    public void triggersStartEndAndSurviveSaving() throws Exception {
        // Trigger 1 starts in state 1; closing it leaves it in state 2, and showSequence(5) puts
        // trigger 5 first in the list.
        TriggerList.startAt((short) 1);
        assertTrue(TriggerList.hasState((short) 1, (short) 1));
        TriggerList.showSequence((short) 5);
        TriggerList.closeSequence((short) 1);
        assertSame(TriggerList.findTrigger((short) 5), TriggerList.triggers.elementAt(0));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        TriggerList.save(new DataOutputStream(bytes));
        TriggerList.reset();
        // reset puts trigger 1 back in state 0, so the asserts after load can only pass on
        // restored data: state 2, trigger 5 ready, and a single entry.
        assertTrue(TriggerList.hasState((short) 1, (short) 0));
        TriggerList.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertTrue(TriggerList.hasState((short) 1, (short) 2));
        assertTrue(TriggerList.findTrigger((short) 5).isReady());
        assertEquals(1, TriggerList.triggers.size());
    }
}
