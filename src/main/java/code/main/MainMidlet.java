package code.main;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/**
 * 游戏的入口 MIDlet
 */
public class MainMidlet extends MIDlet {
    // 游戏画布，第一次启动时创建
    private GameCanvas canvas = null;

    protected void startApp() {
        // startApp runs again after each resume from pause, so the canvas is made only once and
        // the running game survives a pause.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    // GameCanvas calls this from its own package when its loop ends (command 3, exit).
    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }
}
