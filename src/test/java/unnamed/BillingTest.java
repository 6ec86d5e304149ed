/*
 * Drives the game's paid-content paths on the test device and checks that a failed SMS payment
 * grants nothing. device() builds one ended canvas and screen for the whole class. Before each
 * test the device is reset and GameMain.smsSender is cleared, and after each test the pop-up's
 * pending pages are emptied. Helpers read the pop-up's top page, sum store-room counts, write and
 * list charge records, and step battles one frame at a time with tick then paintScene. The tests
 * cover the mall purchase, the charge-record layout, the defeat continue offer and the chapter
 * gate.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.TestDevice.*;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class BillingTest {
    /**
     * Set once in device(); tests send raw key codes through it so the open pop-up receives them.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.init();
        canvas = StartTest.endedCanvas();
        // g is declared further down beside the frame helpers; setting it here gives frame() a
        // Graphics before any battle test paints.
        g = TestDevice.screen();
    }

    @After
    public void closePopup() {
        // A page left pending would make page() in the next test read a stale form, because it
        // reads lastElement.
        Popup.getInstance().pending.removeAllElements();
    }

    @Before
    public void clean() {
        TestDevice.resetDevice();
        // Clearing the sender lets a test assert that its own buy action created a new one.
        GameMain.smsSender = null;
    }

    // all the texts of the page on top of the pop-up
    static String page() {
        // lastElement throws on an empty Vector, so call this only while a pop-up page is pending.
        Form form = (Form) Popup.getInstance().pending.lastElement();
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < form.texts.size(); i++) {
            sb.append(form.texts.elementAt(i));
        }
        return sb.toString();
    }

    /**
     * Sums every matching store-room entry, because one item id can be split over several stacks;
     * entries {16,99} and {16,51} give 150.
     */
    static int count(int itemId) {
        int n = 0;
        for (int i = 0; i < CommandQueue.items.size(); i++) {
            int[] item = (int[]) CommandQueue.items.elementAt(i);
            if (item[0] == itemId) {
                n += item[1];
            }
        }
        return n;
    }

    @Test
    public void smsBuyEndsUnpaid() {
        GameMain main = new GameMain();
        CommandQueue.reset();
        CommandQueue.capacity = 15; // as a new game has it
        // Taken before the buy, so the test can later show that the failed payment left the count
        // unchanged.
        int potions = count(16);
        // The buy command reads the item to buy from this UI variable.
        GameMain.uiManager.vars.put("物品ID", new Integer(20482));
        main.handleCommand((byte) 56, null); // the mall's buy
        assertTrue(Popup.getInstance().isActive());
        assertTrue(page(), page().startsWith("购买金币礼包，您需要花费2元（不含通讯费），需发送1条收费短信，您已经发送0条短信"));

        canvas.keyPressed(-5); // 【点播】
        canvas.keyReleased(-5);
        assertEquals("the pop-up took the key", 0, GameCanvas.pressedKeys);
        assertNotNull(GameMain.smsSender);
        // By the time the key is released the send has already finished with a FAILED result; the
        // player sees the outcome only after handleChargeResult runs.
        assertFalse(GameMain.smsSender.sending);
        assertEquals(SmsSender.FAILED, GameMain.smsSender.result);

        // Handling the result sets the sender back to null and replaces the page with the failure
        // text, while the item count and chargeTotal stay the same.
        GameMain.handleChargeResult(0, "#buyChargeItem"); // as the map polls it
        assertEquals("发送失败，请重新发送！\n", page());
        assertNull(GameMain.smsSender);
        assertEquals(potions, count(16));
        assertEquals(0, GameMain.chargeTotal);
        canvas.keyPressed(-5); // 【返回】
        assertFalse(Popup.getInstance().isActive());
    }

    // one pending purchase per unit, its record rewritten in place
    static void pending(int unitId, int sent) {
        // Sets every field that updateChargeRecord writes; port and content carry the unit id, so
        // readChargeRecord can be checked to load the right record.
        GameMain.hasSmsInfo = false;
        GameMain.smsSent = (byte) sent;
        GameMain.smsRequired = 2;
        GameMain.smsExtra = 0;
        GameMain.smsPortCode = "1066" + unitId;
        GameMain.smsContent = "c" + unitId;
        GameMain.smsTip = "t";
        GameMain.updateChargeRecord(unitId);
    }

    /**
     * Reads records 2 to 9 and takes the first two bytes of each as a big-endian unit id, or "-"
     * for a missing record; bytes 0x50 and 0x02 give 20482.
     */
    static Vector units() {
        Vector ids = new Vector();
        RecordStore rs = new RecordStore("KXLegendCharge");
        rs.open();
        for (int i = 2; i < 10; i++) {
            byte[] data = rs.readRecord(i);
            ids.addElement(data == null ? "-" : String.valueOf((data[0] << 8) | (data[1] & 0xFF)));
        }
        rs.close();
        return ids;
    }

    @Test
    public void chargeRecordsStayContiguous() {
        GameMain main = new GameMain();
        // Writes the summary record first, which the last assertion expects to stay record 1.
        GameMain.saveCharge();
        pending(3, 0);
        pending(5, 0);
        pending(20482, 0);
        pending(5, 1); // rewritten in place
        // Records fill from 2 upward in order of first use, and the second write for unit 5 adds
        // no record.
        assertEquals("[3, 5, 20482, -, -, -, -, -]", units().toString());
        assertTrue(main.readChargeRecord(5));
        assertEquals(1, GameMain.smsSent);
        assertEquals("10665", GameMain.smsPortCode);

        // Later records shift down, so no gap is left before the next free record.
        GameMain.removeChargeRecord(3);
        assertEquals("[5, 20482, -, -, -, -, -, -]", units().toString());
        GameMain.removeChargeRecord(20482);
        GameMain.removeChargeRecord(99); // none: nothing moves
        assertEquals("[5, -, -, -, -, -, -, -]", units().toString());
        pending(7, 0); // goes into the emptied record 3
        assertEquals("[5, 7, -, -, -, -, -, -]", units().toString());
        assertTrue(main.readChargeRecord(7));
        // A removed unit can no longer be read back.
        assertFalse(main.readChargeRecord(20482));

        RecordStore rs = new RecordStore("KXLegendCharge");
        rs.open();
        assertTrue("the summary stays record 1", rs.hasRecord(1));
        rs.close();
    }

    // the battle's charge prompts, driven frame by frame as GameCanvas runs them
    static Graphics g;

    /**
     * One game-loop step: update, then paint onto the shared screen; the short sleep lets
     * time-based animations move on between frames.
     */
    static void frame() throws InterruptedException {
        GameMain.instance.tick();
        GameMain.instance.paintScene(g);
        Thread.sleep(5);
    }

    /** Battle stage id through the loading screen, Fire on every frame until the battle is in state. */
    static BattleScene battle(int id, int state) throws InterruptedException {
        GameMain.instance = new GameMain();
        GameMain.leaveScene(-1);
        GameMain.uiManager.reset();
        GameMain.unlockedIds = new Vector(); // as newGame does
        NodeMap.reloadNodes();
        GameMain.chargeFlag = 0;
        GameMain.startBattle((short) id, (short) 0);
        // Stops after at most 3000 frames; the assertion after the loop then reports the state
        // actually reached if scene 5 or the wanted state never comes.
        for (int i = 0; i < 3000 && (GameMain.sceneId != 5 || GameMain.instance.battle.state != state); i++) {
            // Fire is set again on every frame to push through the loading screen and any prompts
            // on the way.
            GameCanvas.pressedKeys |= FIRE;
            frame();
        }
        // Drops the held Fire so it does not reach the first prompt the test drives itself.
        GameCanvas.clearPressedKeys();
        assertEquals(state, GameMain.instance.battle.state);
        return GameMain.instance.battle;
    }

    /** key in the window on top, once its opening animation is over. */
    static void press(int key) throws InterruptedException {
        for (int i = 0; i < GameMain.uiManager.messages.size(); i++) {
            ((AnimatedWidget) GameMain.uiManager.messages.elementAt(i)).startTime = System.currentTimeMillis() - 1000;
        }
        frame();
        GameCanvas.pressedKeys |= key;
        frame();
    }

    /**
     * Moves the focus down row times from the first row, then presses Fire; row(0) picks the first
     * choice.
     */
    static void row(int row) throws InterruptedException {
        for (int i = 0; i < row; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void popupKey() {
        canvas.keyPressed(-5);
        canvas.keyReleased(-5);
    }

    @Test(timeout = 60000)
    public void continueAfterDefeatEndsUnpaidAndNoGoesToTheTitle() throws Exception {
        BattleScene b = battle(1, 2);
        assertEquals("stage 1 has no gate", 0, GameMain.chargeSlot);
        Actor hero = GameMain.findHero((short) 1);
        // Both party heroes are marked dead, so checkBattleEnd reports the end and the battle
        // moves to state 18.
        Actor.markDead(hero);
        Actor.markDead(GameMain.findHero((short) 3));
        assertTrue(b.checkBattleEnd());
        assertEquals(18, b.state);
        GameCanvas.pressedKeys |= FIRE; // any key: the continue offer, yes → 72
        frame();
        row(0);
        assertTrue(page(), page().startsWith("购买继续游戏，您需要花费2元"));
        popupKey(); // 【点播】 → 73, the stand-in fails
        frame();
        assertEquals("发送失败，请重新发送！\n", page());
        assertEquals(18, b.state);
        assertTrue("not restored", hero.hp < hero.maxHp);
        assertEquals(0, GameMain.chargeTotal);
        popupKey(); // 【返回】
        GameCanvas.pressedKeys |= FIRE; // no → 19
        frame();
        row(1);
        assertEquals(2, GameMain.sceneId);
    }

    @Test(timeout = 60000)
    public void chapterGateStaysClosedUnpaidAndQuitOffersTheSave() throws Exception {
        // Stage 2 stops in state 27 at the chapter gate, with slot 1 and value 2 set.
        battle(2, 27);
        assertEquals(1, GameMain.chargeSlot);
        assertEquals(2, GameMain.chargeValue);
        row(0); // pay → 75
        assertTrue(page(), page().startsWith("购买开启新章节，您需要花费2元"));
        frame();
        assertEquals("the battle waits for the pop-up", 5, GameMain.sceneId);
        popupKey(); // 【点播】 → 61, unpaid
        frame();
        assertEquals("发送失败，请重新发送！\n", page());
        assertEquals(0, GameMain.chargeFlag);
        popupKey();
        frame();
        assertEquals(2, GameMain.sceneId);

        battle(2, 27);
        row(1); // quit → 62, yes → 17: the slot list, slot 1 saved
        press(YES);
        press(FIRE);
        RecordStore rs = new RecordStore("KXLegend");
        rs.open();
        assertTrue(rs.hasRecord(1));
        rs.close();
        // Soft right leaves the slot list, and the next frame returns to scene 2.
        press(SOFT_RIGHT);
        frame();
        assertEquals(2, GameMain.sceneId);
    }
}
