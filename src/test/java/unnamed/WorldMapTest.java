package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The world map (scene 3, NodeMap): places of data/nodes.txt blink open, the cursor snaps onto
 * them, Fire opens their menu and its command 40 runs the place's action; and the requirement
 * and check rules behind it.
 */
public class WorldMapTest {
    /**
     * Shared across tests, because the device and screen are created once per class; newGame
     * resets only the game's static state.
     */
    static GameMain main;
    static Graphics g;
    static Actor hero;

    @BeforeClass
    public static void device() {
        main = TestDevice.createGame();
        g = TestDevice.screen();
    }

    /** A new game's state with hero 1 in the party, standing in the town. */
    @Before
    public void newGame() {
        // Game state lives in static fields that outlive a test, so each field the tests read is
        // put back here, before the hero is loaded.
        TestDevice.resetGame(main);
        DialogBox.currentDialog = null;
        GameMain.unlockedIds = new Vector();
        CommandQueue.capacity = 15;
        TriggerList.startAt((short) 1);
        NodeMap.reloadNodes();
        NodeMap.selectedIndex = 0;
        NodeMap.blinkPeriod = 300;
        hero = GameMain.loadHeroData((short) 1);
        GameMain.addHero(hero, false);
        GameMain.sceneId = 4;
    }

    /**
     * Each frame runs logic, then painting. The short sleep lets wall-clock time pass, so
     * time-based effects such as blinking move on between frames.
     */
    static void frames(int n) throws InterruptedException {
        for (int i = 0; i < n; i++) {
            main.tick();
            main.paintScene(g);
            Thread.sleep(5);
        }
    }

    /** Presses key once, after the top window (if any) has opened, and runs until it is taken. */
    static void press(int key) throws InterruptedException {
        Vector windows = GameMain.uiManager.messages;
        // A key pressed while a window is still opening could be lost, so this waits for state 2.
        // The cap of 100 frames keeps a missing window from hanging the test.
        for (int i = 0; i < 100 && !windows.isEmpty() && ((AnimatedWidget) windows.lastElement()).state != 2; i++) {
            frames(1);
        }
        // The bit stays set until the game takes the key and clears it; the loop stops at that
        // point or after 100 frames.
        GameCanvas.pressedKeys |= key;
        for (int i = 0; i < 100 && (GameCanvas.pressedKeys & key) != 0; i++) {
            frames(1);
        }
    }

    static void hold(int key, int n) throws InterruptedException {
        GameCanvas.heldKeys |= key;
        frames(n);
        GameCanvas.heldKeys &= ~key;
        // One more frame lets the game see the release, which is where snapping happens.
        frames(1);
    }

    /**
     * The ids keep the vector's order, so the array comparisons also check the order.
     */
    static short[] ids(Vector nodes) {
        short[] ids = new short[nodes.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Node) nodes.elementAt(i)).id;
        }
        return ids;
    }

    @Test(timeout = 60000)
    public void placesBlinkOpenTheCursorSnapsAndTheMenuStartsTheBattlefieldScene() throws Exception {
        // The map opens through scene 10, which then moves on to sceneNext.
        GameMain.openWorldMap();
        assertEquals(10, GameMain.sceneId);
        assertEquals(3, GameMain.sceneNext);
        long end = System.currentTimeMillis() + 15000;
        while (GameMain.sceneId != 3 && System.currentTimeMillis() < end) {
            frames(1);
        }
        assertEquals(3, GameMain.sceneId);
        assertEquals(396, GameMain.mapScene.background.id);

        // the town and the battlefield have no requirements: both blink, one after the other
        assertEquals(1, NodeMap.phase);
        assertArrayEquals(new short[] {1, 2}, ids(NodeMap.pendingNodes));
        boolean blinked = false;
        // The phase may end between two frames, so blinked records whether blinkOn was true at any
        // point during phase 1.
        for (int i = 0; i < 400 && NodeMap.phase == 1; i++) {
            frames(1);
            blinked |= NodeMap.blinkOn;
        }
        assertTrue(blinked);
        assertEquals(2, NodeMap.phase);
        assertArrayEquals(new short[] {1, 2}, ids(NodeMap.unlockedNodes));
        assertArrayEquals("the temple waits for trigger 100", new short[] {3}, ids(NodeMap.availableNodes));

        // from the town (95,160) up 90 and right 110: released inside the battlefield's box, it
        // snaps to its centre
        assertEquals(95, NodeMap.cursorX);
        assertEquals(160, NodeMap.cursorY);
        // Held keys move 5 pixels a frame: 18 frames take y from 160 to 70. At x 95 that is
        // outside every box, so nothing is hovered.
        hold(UP, 18);
        assertEquals(-1, NodeMap.hoveredIndex);
        // 22 frames take x to 95 + 110 = 205, inside the box, which then snaps to its centre at
        // 215.
        hold(RIGHT, 22);
        assertEquals(180 + 35, NodeMap.cursorX);
        assertEquals(60 + 10, NodeMap.cursorY);
        assertEquals(1, NodeMap.hoveredIndex);

        // Fire: the place's menu (its enabled actions), then Fire on "出征" → command 40
        press(FIRE);
        assertEquals(3, NodeMap.phase);
        assertEquals(1, GameMain.uiManager.messages.size());
        assertArrayEquals(new short[] {0}, NodeMap.selectedSlots);
        press(FIRE);
        assertEquals(10, GameMain.sceneId);
        assertEquals(6, GameMain.sceneNext);
        assertEquals(2, SceneRunner.sceneId);
    }

    /** A place with only these requirements, alone in availableNodes. */
    static Node place(short[] requirements) {
        Node node = new Node();
        node.requirements = requirements;
        // Clearing first makes this node the only one that refreshAvailable can open.
        NodeMap.availableNodes.removeAllElements();
        NodeMap.availableNodes.addElement(node);
        return node;
    }

    static boolean opens(Node node) {
        NodeMap.refreshAvailable();
        return NodeMap.pendingNodes.contains(node);
    }

    @Test
    public void requirementsTriggerStateHeroLevelAndItemCount() {
        // the temple (data) needs trigger 100 running; the blink queue takes it once it runs
        NodeMap.refreshAvailable();
        assertArrayEquals(new short[] {1, 2}, ids(NodeMap.pendingNodes));
        TriggerList.showSequence((short) 100);
        // Nodes 1 and 2 are not listed again: pendingNodes holds only the places opened by the
        // latest refresh.
        NodeMap.refreshAvailable();
        assertArrayEquals(new short[] {3}, ids(NodeMap.pendingNodes));

        Node level = place(new short[] {2, 1, 5});
        assertFalse(opens(level));
        hero.level = 5;
        assertTrue(opens(level));
        assertFalse("a hero not in the party fails", opens(place(new short[] {2, 3, 1})));

        Node item = place(new short[] {3, 16, 2});
        CommandQueue.grantItems(new short[] {16, 1}, false, true, false);
        assertFalse(opens(item));
        CommandQueue.grantItems(new short[] {16, 1}, false, true, false);
        assertTrue(opens(item));

        // The item entry holds by now, so this fails on the trigger entry alone.
        assertFalse("every entry must hold", opens(place(new short[] {3, 16, 2, 1, 100, 2})));
        assertTrue("none at all", opens(place(new short[0])));
    }

    /** Unlocks the data's place id alone, hovered, and runs its menu row 0 as command 40 does. */
    static void choose(int id) {
        NodeMap.unlockedNodes.removeAllElements();
        // Node ids start at 1, and nodes is indexed from 0.
        NodeMap.unlockedNodes.addElement(NodeMap.nodes[id - 1]);
        NodeMap.hoveredIndex = 0;
        NodeMap.selectedSlots = new short[] {0};
        NodeMap.phase = 3;
        main.handleCommand((byte) 40, new int[] {0});
    }

    @Test
    public void actionsRunOnlyWhenTheirChecksPassElseTheFallbackScript() {
        // the temple checks hero 1 at level 5 (condition 301); failing, its script opens
        // hero 1's dialog 300 and nothing else happens
        choose(3);
        assertEquals(4, NodeMap.phase);
        assertEquals(1, DialogBox.currentDialog.actorId);
        assertEquals("以我现在的本事，还进不了山神庙。", DialogBox.currentDialog.texts[0]);
        // The failed check leaves the scene as newGame set it.
        assertEquals(4, GameMain.sceneId);

        DialogBox.currentDialog = null;
        hero.level = 5;
        choose(3);
        assertEquals(3, NodeMap.phase);
        assertEquals("action 2: scene 4", 6, GameMain.sceneNext);
        assertEquals(4, SceneRunner.sceneId);

        // the town: action 1 loads roaming map 1 with the hero at its west gate, facing east
        GameMain.sceneId = 3;
        choose(1);
        assertEquals(4, GameMain.sceneNext);
        assertEquals(1, main.roaming.mapId);
        assertSame(hero, main.roaming.hero);
        assertEquals(1, hero.tileX);
        assertEquals(7, hero.tileY);
        assertEquals(1, hero.direction);
    }
}
