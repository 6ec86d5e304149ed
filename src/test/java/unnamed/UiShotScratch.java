package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class UiShotScratch {
    static GameMain game;
    static void shot(String name) throws Exception {
        Thread.sleep(230);
        GameMain.uiManager.handleMessages(game);
        Image img = Image.createImage(176, 208);
        Graphics g = img.getGraphics();
        g.setFont(GameMain.FONT);
        if (GameMain.sceneId == 2) game.paintScene(g); else { g.setColor(0x204020); g.fillRect(0,0,176,208); GameMain.uiManager.drawMessages(g, 0, 0);}
        int[] rgb = new int[176 * 208];
        img.getRGB(rgb, 0, 176, 0, 0, 176, 208);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(176, 208, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 176, 208, rgb, 0, 176);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/ui/" + name + ".png"));
    }
    static void key(int m) throws Exception { Thread.sleep(230); GameMain.uiManager.handleMessages(game); GameCanvas.pressedKeys |= m; GameMain.uiManager.handleMessages(game); }

    @Test
    public void shots() throws Exception {
        TestDevice.init();
        game = new GameMain();
        Screen ui = GameMain.uiManager;
        GameMain.sceneId = 2; ui.reset(); game.tick();
        shot("title");
        GameMain.sceneId = 4; ui.reset();
        CommandQueue.capacity = 15; CommandQueue.clearAll(); CommandQueue.resetCraft();
        CommandQueue.storeItem(1, 3, null); CommandQueue.storeItem(257, 1, null); CommandQueue.storeItem(4097, 2, null);
        GameMain.partyHeroes.removeAllElements();
        GameMain.partyHeroes.addElement(GameMain.loadHeroData((short) 1));
        GameMain.partyHeroes.addElement(GameMain.loadHeroData((short) 3));
        GameMain.gold = 500;
        ui.openPanel(0, 18, 198);
        shot("sys0");
        for (int i = 1; i < 5; i++) { key(8); shot("sys" + i); }
        key(4); key(4); key(4);
        key(65536); shot("storeprompt");
        key(262144);
        key(4); key(65536); shot("hero");
        key(8); shot("equip"); key(65536); shot("equipprompt");
        ui.reset();
        ui.showMessage((short)-1,(short)0,(short)0,(short)0,"确定要离开当前游戏，返回主界面吗？",0,(byte)1,(byte)19,null);
        shot("question");
        ui.reset();
        game.handleCommand((byte)45, new int[]{1, 20});
        shot("quantity");
        ui.reset(); ui.openShop(159, 198); shot("mall");
        ui.reset(); GameMain.sceneId = 5; GameMain.selectedHero = (Actor) GameMain.partyHeroes.elementAt(0); ui.clear(); shot("battle");
        ui.showScene(2); shot("skills");
    }
}
