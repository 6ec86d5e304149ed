package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The tactical battle (scene 5): stage 1 played through BattleScene as GameMain drives it, and the
 * rules it rests on (damage, reach, victory and defeat, level-up).
 */
public class BattleTest {
    static GameMain main;
    static Graphics g;

    @BeforeClass
    public static void device() {
        main = TestDevice.createGame();
        g = TestDevice.screen();
    }

    @Before
    public void clean() {
        TestDevice.resetGame(main);
        // Each test starts from scene 2, whatever the previous test left.
        GameMain.sceneId = 2;
        CommandQueue.capacity = 20;
        GameMain.unlockedIds = new Vector(); // as newGame does
        NodeMap.reloadNodes();
    }

    /** One frame as GameCanvas runs it. */
    static void frame() throws InterruptedException {
        main.tick();
        main.paintScene(g);
        // The wait loops below are bounded by wall-clock time, so each frame lets a little time
        // pass.
        Thread.sleep(5);
    }

    /** Frames until the battle is in state, pressing keys each frame, at most ms. */
    static void runUntilState(int state, int keys, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (battle().state != state && System.currentTimeMillis() < end) {
            // OR-ed in again on every frame, so the keys stay held until the state is reached.
            GameCanvas.pressedKeys |= keys;
            frame();
        }
        assertEquals(state, battle().state);
    }

    static void press(int key) throws InterruptedException {
        GameCanvas.pressedKeys |= key;
        frame();
    }

    /** Waits for a menu window to open, then Fire on row. */
    static void menuRow(int row) throws InterruptedException {
        long end = System.currentTimeMillis() + 3000;
        // A non-empty messages list is taken as the window being open.
        while (GameMain.uiManager.messages.isEmpty() && System.currentTimeMillis() < end) {
            frame();
        }
        Thread.sleep(250);
        frame();
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The action menu after a move: attack. */
    static void menuAttack() throws InterruptedException {
        // State 3 is the action menu; row 0, attack, leads to state 5, choosing a target.
        runUntilState(3, 0, 3000);
        menuRow(0);
        assertEquals(5, battle().state);
    }

    static BattleScene battle() {
        return main.battle;
    }

    static Actor hero(int id) {
        return GameMain.findHero((short) id);
    }

    /** Into the battle of stage 1 through the loading screen, up to the player's input. */
    static void startStageOne() throws InterruptedException {
        GameMain.startBattle((short) 1, (short) 0);
        // Scene 10 is the loading screen, which hands over to scene 5.
        assertEquals(10, GameMain.sceneId);
        long end = System.currentTimeMillis() + 15000;
        while (GameMain.sceneId != 5 && System.currentTimeMillis() < end) {
            frame();
        }
        assertEquals(5, GameMain.sceneId);
        // FIRE pages through the opening script until state 2, the player's input.
        runUntilState(2, FIRE, 10000);
        frame(); // the turn's queued effects settle first
        GameCanvas.clearPressedKeys();
    }

    @Test(timeout = 60000)
    public void battleTurnsAttackEnemyTurnAndVictory() throws Exception {
        startStageOne();
        assertTrue(GameMain.inBattle);
        assertEquals(3, GameMain.mapScene.mapId);
        Actor hero = hero(1);
        Actor bandit = hero(513);
        assertEquals(3, GameMain.enemyUnits.size());
        assertEquals(2, GameMain.playerUnits.size());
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
        // action menu: attack, the cursor up onto the bandit, fire
        menuAttack();
        press(UP);
        press(FIRE);
        assertEquals("17 attack - 2 defense", 30 - 15, bandit.hp);
        // 10 exp for a hit that does not kill.
        assertEquals(10, hero.expRemainder);
        // the bandit strikes back: 15 - 4
        runUntilState(2, 0, 8000);
        assertEquals(60 - 11, hero.hp);
        assertFalse(hero.active);
        // right soft with nothing selected: the turn menu, end turn; the enemy turn runs and
        // hands back to turn 2, whose trigger speaks
        press(SOFT_RIGHT);
        assertEquals(19, battle().state);
        menuRow(0);
        assertEquals(23, battle().state);
        runUntilState(25, FIRE, 30000);
        assertEquals(2, battle().turnCount);
        assertEquals(1, DialogBox.currentDialog.actorId);
        // Either hero may be struck. 49 is hero 1 after the first exchange, and 45 is hero 3's
        // full HP.
        assertTrue("the enemies struck", hero.hp < 49 || hero(3).hp < 45);
        runUntilState(2, FIRE, 10000);
        frame();
        // hero 1 struck back and felled bandit 513; 514 shot at hero 1 from 2 cells away
        assertNull(hero(513));
        Actor second = hero(514);
        assertEquals(6, second.tileX);
        assertEquals(4, second.tileY);
        // the last bandit falls to hero 3's MP skill 火球术 (reach 3): hero 3 (7, 10) walks to
        // (7, 6), 特技, the first skill, the cursor onto 514 at (6, 4)
        GameMain.removeHero((short) 515);
        second.hp = 1;
        Actor mage = hero(3);
        // From hero 1 at (6, 6), one step right and four down reach hero 3 at (7, 10).
        press(RIGHT);
        for (int i = 0; i < 4; i++) {
            press(DOWN);
        }
        press(FIRE);
        assertSame(mage, battle().selectedUnit);
        // Four steps up: (7, 6).
        for (int i = 0; i < 4; i++) {
            press(UP);
        }
        press(FIRE);
        runUntilState(3, 0, 3000);
        menuRow(1);
        menuRow(0);
        assertEquals(5, battle().state);
        // From (7, 6), one step left and two up land on 514 at (6, 4).
        press(LEFT);
        press(UP);
        press(UP);
        press(FIRE);
        // 20 MP less the skill's cost of 8.
        assertEquals(20 - 8, mage.mp);
        long end = System.currentTimeMillis() + 10000;
        while (GameMain.sceneId == 5 && System.currentTimeMillis() < end) {
            frame();
        }
        // victory actions: a potion, then scene 3 (a line) and the world map
        assertEquals(10, GameMain.sceneId);
        // The loading screen again, with scene 6 queued next and SceneRunner holding scene 3.
        assertEquals(6, GameMain.sceneNext);
        assertEquals(3, SceneRunner.sceneId);
        assertFalse(GameMain.inBattle);
        assertTrue("victory gives a potion (16)", CommandQueue.hasItem(16, 1));
        end = System.currentTimeMillis() + 20000;
        while (GameMain.sceneId != 3 && System.currentTimeMillis() < end) {
            GameCanvas.pressedKeys |= FIRE;
            frame();
        }
        assertEquals(3, GameMain.sceneId);
    }

    /** Stage 1 loaded by the loader steps, without the loading screen. */
    static BattleScene loadStageOne() {
        BattleScene b = new BattleScene((short) 1, (short) 0);
        main.battle = b;
        // Steps 1 to 4 report not done; step 5 finishes the load.
        for (int step = 1; step <= 4; step++) {
            assertFalse(b.loadStep(step));
        }
        assertTrue(b.loadStep(5));
        return b;
    }

    @Test
    public void damageReachAndMoveRange() {
        loadStageOne();
        Actor hero = hero(1);
        Actor bandit = hero(513);
        assertEquals("attack 12 + sword 5", 17, hero.stats[Actor.ATTACK]);
        // 17 attack - 2 defense.
        assertEquals(15, Actor.damage(hero, bandit, (short) 0));
        // 15 + 15.
        assertEquals("skill 102 adds its power 15", 30, Actor.damage(hero, bandit, (short) 102));
        bandit.stats[Actor.DEFENSE] = 50;
        assertEquals("at least 1", 1, Actor.damage(hero, bandit, (short) 0));
        // reach: steps 1..1 around (5, 5) are the 4 neighbours; at the corner only 2 are on the map
        assertEquals(8, Actor.reachableCells(hero, (byte) 0, 1, 1, 5, 5).length);
        assertEquals(4, Actor.reachableCells(hero, (byte) 0, 1, 1, 0, 0).length);
        // Steps 0..1 of shape 2 give 9 cells, so 18 values.
        assertEquals("square 0..1", 18, Actor.reachableCells(hero, (byte) 2, 0, 1, 5, 5).length);
        byte[] fire = Actor.getRoute(hero, (short) 101);
        assertArrayEquals(new byte[] {0, 1, 3, 0, 0, 1}, fire);
        // moves: 4 steps from (6, 9); water at (5, 8) and units block, no cell beyond 4 steps
        Actor.register(hero, GameMain.mapScene, GameMain.heroByPos);
        assertTrue(Actor.canMoveTo(hero, 6, 6));
        assertTrue(Actor.canMoveTo(hero, 6, 9));
        assertFalse("water", Actor.canMoveTo(hero, 5, 8));
        assertFalse("hero 3 stands there", Actor.canMoveTo(hero, 7, 10));
        assertFalse("5 steps", Actor.canMoveTo(hero, 6, 4));
        Actor.pathTo(hero, GameMain.mapScene, 6, 6, GameMain.heroByPos);
        // The path holds x, y pairs: the start plus 3 steps gives 4 cells, so 8 values, and
        // path[1] is the start y, 9.
        assertEquals("start tile, then 3 steps", 8, hero.path.length);
        assertEquals(9, hero.path[1]);
        while (Actor.walk(hero, hero.path, GameMain.mapScene, 2)) {
        }
        assertEquals(6, hero.tileY);
        // The pixel position is the cell centre for 16-pixel cells: 6 * 16 + 8.
        assertEquals(6 * 16 + 8, hero.posX);
        // positionKey is 1-based, hence key - 1.
        assertTrue(GameMain.mapScene.layer.units[hero.positionKey() - 1].contains(hero));
    }

    @Test
    public void skillsAndItemsPayTheirCostAndHitTheirSide() {
        loadStageOne();
        Actor mage = hero(3);
        Actor hero = hero(1);
        Actor bandit = hero(513);
        // MP skill 101 (power 10, cost 8): no strike back after a skill
        mage.facing = 101;
        Actor.strike(mage, bandit);
        // Power 10 + attack 8 - defense 2 = 16.
        assertEquals(30 - (10 + 8 - 2), bandit.hp);
        assertFalse(bandit.canRetaliate);
        // resetTurn pays the cost and clears facing to 0.
        Actor.resetTurn(mage);
        assertEquals(20 - 8, mage.mp);
        assertEquals("action done", 0, mage.facing);
        // potion 16 from the item menu: on a friend next to the user, +50 HP up to max, used up
        CommandQueue.grant((short) 16, (short) 1, null);
        // Puts hero 1 one cell above the mage, next to it.
        Actor.placeAt(hero, GameMain.mapScene, mage.tileX, mage.tileY - 1);
        hero.hp = 30;
        mage.facing = 16;
        Actor.showRange(mage, GameMain.mapScene);
        // collectAt gives null, not an empty list, where no friend stands.
        assertNull("no friend there", Actor.collectAt(mage, mage.tileX + 1, mage.tileY));
        Vector targets = Actor.collectAt(mage, hero.tileX, hero.tileY);
        assertEquals(1, targets.size());
        Actor.strike(mage, hero);
        Actor.resetTurn(mage);
        // 30 + 50, capped at the maximum of 60.
        assertEquals(60, hero.hp);
        assertFalse(CommandQueue.hasItem(16, 1));
        // SP skill 102 costs 10 SP: hero 1 has 20
        assertTrue(Actor.hasSp(hero, (short) 102));
        hero.sp = 9;
        assertFalse(Actor.hasSp(hero, (short) 102));
        // the accessory 10241 sets flags[28]: the unit card draws a status icon for it
        hero.equipSlots[4] = 10241;
        Actor.recalcStats(hero);
        assertEquals(1, hero.flags[28]);
        BattleScene.drawUnitCard(g, hero, 0, 0);
        hero.equipSlots[4] = 0;
        Actor.recalcStats(hero);
        assertEquals(0, hero.flags[28]);
    }

    @Test
    public void enemyPicksTheFirstActionThatReachesElseMovesCloser() {
        loadStageOne();
        Actor bandit = hero(513);
        Actor.register(bandit, GameMain.mapScene, GameMain.heroByPos);
        // hero 1 at (6, 9) is 4 steps away, the bandit moves 3 and hits from 2: in reach, and
        // from the first cell nearest itself, so out of hero 1's reach (1): he can't strike back
        assertSame(hero(1), ActionSelector.pick(bandit, 0));
        assertEquals(0, ActionSelector.direction);
        // moveCells holds x, y pairs, and pathIndex points at the x of the chosen cell.
        int x = bandit.moveCells[ActionSelector.pathIndex];
        int y = bandit.moveCells[ActionSelector.pathIndex + 1];
        // Manhattan distance 2 from hero 1 at (6, 9).
        assertEquals(2, Math.abs(x - 6) + Math.abs(y - 9));
        Actor.placeAt(bandit, GameMain.mapScene, x, y);
        Actor.strike(bandit, hero(1));
        assertEquals("15 attack - 4 defense", 60 - 11, hero(1).hp);
        assertFalse(hero(1).canRetaliate);
        // bandit 515 at (9, 1) cannot reach: it only walks towards the nearest hero
        Actor far = hero(515);
        Actor.register(far, GameMain.mapScene, GameMain.heroByPos);
        assertNull(ActionSelector.pick(far, 0));
        // Slot -1 means no action was chosen, only a move.
        assertEquals(-1, ActionSelector.slot);
        x = far.moveCells[ActionSelector.pathIndex];
        y = far.moveCells[ActionSelector.pathIndex + 1];
        // The chosen cell is nearer hero 1 than the start at (9, 1), which is 3 + 8 = 11 steps
        // away.
        assertTrue(Math.abs(x - 6) + Math.abs(y - 9) < Math.abs(9 - 6) + Math.abs(1 - 9));
    }

    @Test
    public void victoryAndDefeatRules() {
        BattleScene b = loadStageOne();
        assertFalse(b.checkBattleEnd());
        // all heroes down: defeat action 0, the mission-failed screen
        Actor.markDead(hero(1));
        assertFalse("one hero left", b.checkBattleEnd());
        Actor.markDead(hero(3));
        assertTrue(b.checkBattleEnd());
        assertEquals(18, b.state);
        assertFalse(GameMain.inBattle);
        b.paint(g);
        assertEquals("fallen heroes get up", 1, hero(1).hp);
        assertTrue(GameMain.isHeroOnMap(hero(1)));
        Actor.leave(hero(1)); // bought "continue": full restore
        assertEquals(60, hero(1).hp);
        // all enemies down: victory actions (give item 1, roaming map 1)
        b = loadStageOne();
        for (int i = 0; i < GameMain.enemyUnits.size(); i++) {
            Actor.markDead((Actor) GameMain.enemyUnits.elementAt(i));
        }
        assertTrue(b.checkBattleEnd());
        assertEquals(10, GameMain.sceneId);
        assertEquals(6, GameMain.sceneNext);
        // reaching cells (rule 6): an enemy on one of 2 cells, every enemy on the cells, hero 1 on
        // one of 2 cells
        short[][] rules = {{0, 6, 0, 0, 1, 2, 0, 0}, {0, 6, 0, 1, 1, 3}, {0, 6, 1, 1, 2, 0, 0}};
        int[][] units = {{513}, {513, 514, 515}, {1}};
        for (int r = 0; r < rules.length; r++) {
            b = loadStageOne();
            // Leaves room for the rule plus one x, y pair per unit, filled with the cells the
            // units stand on at load, so every rule holds.
            b.victoryRule = new short[rules[r].length + 2 * units[r].length];
            System.arraycopy(rules[r], 0, b.victoryRule, 0, rules[r].length);
            for (int i = 0; i < units[r].length; i++) {
                b.victoryRule[rules[r].length + 2 * i] = (short) hero(units[r][i]).tileX;
                b.victoryRule[rules[r].length + 2 * i + 1] = (short) hero(units[r][i]).tileY;
            }
            assertTrue("rule " + r, b.checkBattleEnd());
        }
    }

    @Test
    public void unitCardDrawsStatusAndEquipmentIconsAndSignedNumbersTakeTheirWidth() {
        loadStageOne();
        hero(1).flags[0] = 1;
        hero(1).equipment[4][3] = 1;
        BattleScene.drawUnitCard(g, hero(1), 0, 151);
        // The sign and each digit take digitSizes[4][0], so 3 of them.
        assertEquals("'+' and 2 digits", 3 * UiRenderer.digitSizes[4][0],
                UiRenderer.drawNumber(g, 12, 0, 0, 4, true, 20));
    }

    @Test
    public void expLevelsEveryHundredAndHeroesSurviveSaving() throws Exception {
        loadStageOne();
        Actor hero = hero(3);
        hero.hp = 5;
        // 90 exp stays under 100, so the level stays at 1.
        Actor.addExp(hero, (short) 90);
        assertEquals(1, hero.level);
        // 90 + 160 = 250 gives two levels with 50 left over.
        Actor.addExp(hero, (short) 160);
        assertEquals(3, hero.level);
        assertEquals(50, hero.expRemainder);
        // Each level adds 10 max HP and 2 attack.
        assertEquals(45 + 20, hero.maxHp);
        assertEquals("a level refills", hero.maxHp, hero.hp);
        assertEquals(8 + 4, hero.stats[Actor.ATTACK]);
        // a killing blow gives 10 + the victim's exp 30 and its gold 20
        Actor bandit = hero(513);
        bandit.hp = 1;
        Actor.pendingGold = 0;
        Actor.strike(hero, bandit);
        // 50 + 10 + 30 = 90, still below 100.
        assertEquals(90, hero.expRemainder);
        assertEquals(20, Actor.pendingGold);
        // the save keeps what a hero needs back
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        Actor.write(hero, new java.io.DataOutputStream(bytes));
        Actor copy = Actor.read(new java.io.DataInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3, copy.level);
        assertEquals(90, copy.expRemainder);
        assertEquals(hero.maxHp, copy.maxHp);
        assertEquals(hero.stats[Actor.DEFENSE], copy.stats[Actor.DEFENSE]);
        assertEquals(769, copy.equipSlots[1]);
        assertEquals(101, copy.skillIds[0]);
        assertEquals(hero.tileX, copy.tileX);
        assertEquals(hero.direction, copy.direction);
        assertEquals(2, copy.type);
        assertEquals("小雪", copy.name);
    }
}
