package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenusTest {
    static final int UP = 1, DOWN = 2, FIRE = 65536, YES = 131072, NO = 262144;
    static GameMain game;
    static Screen ui;

    @BeforeClass
    public static void device() {
        TestDevice.init();
        game = new GameMain();
        ui = GameMain.uiManager;
    }

    @Before
    public void clean() {
        TestDevice.clearRecordStores();
        Popup.getInstance().pending.removeAllElements();
        GameCanvas.pressedKeys = 0;
        ui.reset();
    }

    /** Lets the top window finish its 200 ms opening, as the game loop would. */
    static void settle() throws InterruptedException {
        Thread.sleep(230);
        ui.handleMessages(game);
    }

    /** One key press handled by the top window. */
    static void key(int mask) throws InterruptedException {
        settle();
        GameCanvas.pressedKeys |= mask;
        ui.handleMessages(game);
    }

    static AnimatedWidget top() {
        return (AnimatedWidget) ui.messages.lastElement();
    }

    @Test
    public void titleMenuSendsItsCommands() throws Exception {
        GameMain.sceneId = 2;
        game.tick();
        assertEquals("scene 2 shows the title menu", 1, ui.messages.size());
        ContainerWidget rows = (ContainerWidget) top().items[0];
        byte[] sent = new byte[rows.items.length];
        for (int i = 0; i < sent.length; i++) {
            sent[i] = rows.items[i].eventType;
        }
        assertArrayEquals(new byte[]{0, 18, 74, 2, 39}, sent);

        key(DOWN);
        key(FIRE); // 读取进度 → command 18 → the load panel over the title menu
        assertEquals(2, ui.messages.size());
        key(NO); // the panel closes, the menu stays
        assertEquals(1, ui.messages.size());
        key(UP);
        key(UP); // wraps to 退出游戏 → command 39 asks
        key(FIRE);
        assertEquals(2, ui.messages.size());
        key(NO); // no: the question closes
        assertEquals(1, ui.messages.size());
        assertEquals(4, rows.selectedIndex);
    }
}
