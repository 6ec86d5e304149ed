/*
 * Runs the game on a full-screen canvas whose constructor starts its own thread, which builds a
 * GameMain scene and then loops until stop() is called. Each pass either ticks that scene or, with
 * no scene, moves the cursor and camera from direction keys, then pads the frame to about 100 ms
 * and repaints. Key and touch input is folded into two static bit masks, one latched until read
 * and one tracking keys still down, which the loop and scene poll. paint draws the scene, or the
 * map and player sprite, and always the popup last; handleCommand forwards named commands to the
 * scene.
 */
package unnamed;

import code.main.MainMidlet;

import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏的主画布
 */
public final class GameCanvas extends Canvas implements Runnable {
    // 实例
    private static GameCanvas instance = null;
    // 主线程开关
    private volatile boolean running = true;

    // 游戏的上下文
    private MainMidlet midlet;
    // 当前场景，为空时绘制地图
    private static GameMain scene = null;

    public static int frameCounter = 0;

    public MapScene mapScene;
    public Sprite playerSprite = null;
    // 光标坐标
    public int cursorX = 0;
    /**
     * Changed only in the no-scene branch of run: 2 units per tapped frame vertically, 4
     * horizontally.
     */
    public int cursorY = 0;

    public static long lastTickTime = 0;
    // 最近一次按键的时间，-1 表示已松开
    public static long lastKeyTime = -1;

    // 获得的实例
    public static final GameCanvas getInstance() {
        // Stays null until the constructor runs, so callers before then get null plus a log line.
        if (instance == null) {
            Log.print("MainCanvas对象未创建，引用实例失败！");
            return null;
        }

        return instance;
    }

    // 开始对象
    public GameCanvas(MainMidlet midlet) {
        // Assigned before the thread starts so static callers and the loop can already reach this
        // canvas.
        instance = this;
        setFullScreenMode(true);

        this.midlet = midlet;

        // run() calls initScene on this new thread, so the scene is built there, not in the
        // constructor's caller.
        new Thread(this).start();
    }
    public final void initScene() {
        // Sets the flag back to true, so a stop() that lands before this call is undone.
        running = true;

        scene = new GameMain();
    }
    // 线程的运行
    public final void run() {
        initScene();

        while (running) {
            try {
                // 把代码执行的时间补进思考当中吧
                long frameStart = System.currentTimeMillis();

                // With no scene, the map view below reads direction bits 0x1 up, 0x2 down, 0x4
                // left, 0x8 right, set by keyPressed.
                if (scene != null) {
                    scene.tick();
                }
                else{
                    // 更新相机
                    GameMain.updateCameraGlide();
                    // Glide targets are in thousandths of a pixel; paint divides the camera by
                    // 1000, so 320 * 1000 means 320 pixels.
                    if (isKeyTapped(0x2)) {
                        cursorY += 2;
                        GameMain.startCameraGlide(0, 320 * 1000);
                    }
                    if (isKeyTapped(0x1)) {
                        cursorY -= 2;
                        GameMain.startCameraGlide(0, 0);
                    }
                    if (isKeyTapped(0x4)) {
                        cursorX -= 4;
                        GameMain.startCameraGlide(0, 320 * 1000);
                    }
                    if (isKeyTapped(0x8)) {
                        cursorX += 4;
                        GameMain.startCameraGlide(240 * 1000, 320 * 1000);
                    }
                }

                // Pads the frame to 100 ms: a tick taking 30 ms sleeps 70 ms; one taking 120 ms
                // gives a negative value and no sleep.
                long sleepMs = 100L - (System.currentTimeMillis() - frameStart);
                if (sleepMs > 0L) {
                    Thread.sleep(sleepMs);
                }

                repaint();

                // serviceRepaints blocks until the queued paint finishes, so drawing completes
                // before the next tick on this thread.
                serviceRepaints();
            } catch (Exception e) {
                // A failure only ends the current frame; the loop keeps running.
                e.printStackTrace();
            }
        }

        // Reached only after stop() clears the flag and the current pass ends.
        midlet.destroyApp(false);
    }
    // 最核心的绘图方法
    public final void paint(Graphics g) {
        if (scene != null) {
            g.setFont(GameMain.FONT);
            // The font is set on every scene paint, so the scene starts from GameMain.FONT each
            // frame.
            scene.paintScene(g);
        }
        else if(mapScene!=null){
            //绘制地图
            mapScene.paint(g, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
            //绘制角色
            playerSprite.update();
            // Reached whenever mapScene is set, with no null check on playerSprite, so both must
            // be assigned together.
            playerSprite.paint(g, 0);

        }

        // Drawn after either branch, so the popup sits on top of everything.
        Popup.getInstance().paint(g);
    }

    // 线程停止
    public final void stop() {
        // volatile, so the loop thread sees the change on its next condition check.
        running = false;
    }

    /**
     * Latched bits: set on press, cleared only by consumePressed or clearPressedKeys, so a short
     * tap between frames is not lost.
     */
    public static int pressedKeys = 0;

    /**
     * Live bits: set on press and cleared on release of the same key.
     */
    public static int heldKeys = 0;
    // 读取并清除某键的按下事件
    public static final boolean consumeKey(int key) {
        return consumePressed(key);
    }

    // 某件点击的事件
    public static final boolean isKeyTapped(int key) {
        // Reports a held key only once more than 300 ms have passed since the last press; a key
        // still down after that reports true every frame. For example, a press at t reads false at
        // t+100 and true at t+400.
        if (System.currentTimeMillis() - lastKeyTime > 300L) {
            return isKeyHeld(key);
        }

        return false;
    }

    // 获取这次按键的情况
    public static final boolean consumePressed(int key) {
        // Any overlap with the mask counts; all bits of the mask are then cleared together.
        if ((pressedKeys & key) <= 0) {
            return false;
        } else { //清除按键的合法性
            pressedKeys &= ~key;
            return true;
        }
    }

    // 判断键按下没
    public static final boolean isKeyHeld(int key) {
        if ((heldKeys & key) > 0) {
            return true;
        }

        return false;
    }

    // 清除掉上一次的
    public static final void clearPressedKeys() {
        pressedKeys = 0;
    }
    public static final boolean checkHit(byte hitType, int x, int y, int radiusX, int radiusY) {
        // Returns false for every input, so checkHitArea is always false too.
        return false;
    }
    public static final boolean checkHitArea(int x, int y, int radiusX, int radiusY){
        return checkHit((byte) 1, x, y, radiusX, radiusY);
    }

    public final void hideNotify() {

    }

    public final void showNotify() {

    }
    public final void keyPressed(int keyCode) {
        keyCode = Popup.getInstance().mapKey(keyCode);
        // Popup can remap the code first; a mapped value of 0 swallows the key.
        if (keyCode == 0) {
            return;
        }

        // Stamped before the bit mapping, so isKeyTapped starts its 300 ms wait even for codes
        // that set no bit.
        lastKeyTime = System.currentTimeMillis();

        // -6 and -7 set the high bits 0x20000 and 0x40000; the digit, '*' and '#' branches use the
        // ASCII character codes.
        if (keyCode == -6) {
            pressedKeys |= 0x20000;
            heldKeys |= 0x20000;
        } else if (keyCode == -7) {
            pressedKeys |= 0x40000;
            heldKeys |= 0x40000;
        } else if (keyCode == 49) {
            pressedKeys |= 0x0010;
            heldKeys |= 0x0010;
        } else if (keyCode == 50) {
            pressedKeys |= 0x0020;
            heldKeys |= 0x0020;
        } else if (keyCode == 51) {
            pressedKeys |= 0x0040;
            heldKeys |= 0x0040;
        } else if (keyCode == 52) {
            pressedKeys |= 0x0080;
            heldKeys |= 0x0080;
        } else if (keyCode == 53) {
            pressedKeys |= 0x0100;
            heldKeys |= 0x0100;
        } else if (keyCode == 54) {
            pressedKeys |= 0x0200;
            heldKeys |= 0x0200;
        } else if (keyCode == 55) {
            pressedKeys |= 0x0400;
            heldKeys |= 0x0400;
        } else if (keyCode == 56) {
            pressedKeys |= 0x0800;
            heldKeys |= 0x0800;
        } else if (keyCode == 57) {
            pressedKeys |= 0x1000;
            heldKeys |= 0x1000;
        } else if (keyCode == 48) {
            pressedKeys |= 0x2000;
            heldKeys |= 0x2000;
        } else if (keyCode == 42) {
            pressedKeys |= 0x4000;
            heldKeys |= 0x4000;
        } else if (keyCode == 35) {
            pressedKeys |= 0x8000;
            heldKeys |= 0x8000;
        }

        // 检查游戏部分输入
        // Runs after the keypad checks, so one keyCode can set both a keypad bit and a game-action
        // bit, e.g. '2' may also map to UP and set 0x20 and 0x1 together.
        int action = getGameAction(keyCode);
        if (action == FIRE) {
            pressedKeys |= 0x10000;
            heldKeys |= 0x10000;
        } else if (action == UP) {
            pressedKeys |= 0x1;
            heldKeys |= 0x1;
        } else if (action == DOWN) {
            pressedKeys |= 0x2;
            heldKeys |= 0x2;
        } else if (action == LEFT) {
            pressedKeys |= 0x4;
            heldKeys |= 0x4;
        } else if (action == RIGHT) {
            pressedKeys |= 0x8;
            heldKeys |= 0x8;
        }
    }

    public final void keyReleased(int keyCode) {
        // Cleared on any release, so after releasing one key, another still held passes
        // isKeyTapped right away.
        lastKeyTime = -1;

        if (keyCode == -6) {
            heldKeys &= ~0x20000;
        } else if (keyCode == -7) {
            heldKeys &= ~0x40000;
        } else if (keyCode == 49) {
            heldKeys &= ~0x0010;
        } else if (keyCode == 50) {
            heldKeys &= ~0x0020;
        } else if (keyCode == 51) {
            heldKeys &= ~0x0040;
        } else if (keyCode == 52) {
            heldKeys &= ~0x0080;
        } else if (keyCode == 53) {
            heldKeys &= ~0x0100;
        } else if (keyCode == 54) {
            heldKeys &= ~0x0200;
        } else if (keyCode == 55) {
            heldKeys &= ~0x0400;
        } else if (keyCode == 56) {
            heldKeys &= ~0x0800;
        } else if (keyCode == 57) {
            heldKeys &= ~0x1000;
        } else if (keyCode == 48) {
            heldKeys &= ~0x2000;
        } else if (keyCode == 42) {
            heldKeys &= ~0x4000;
        } else if (keyCode == 35) {
            heldKeys &= ~0x8000;
        }

        // Clears the game-action bit in the same way as the keypad bit above it, matching the two
        // bits keyPressed may have set.
        int action = getGameAction(keyCode);
        if (action == FIRE) {
            heldKeys &= ~0x10000;
        } else {
            if (action == UP) {
                heldKeys &= ~0x1;
                return;
            }

            if (action == DOWN) {
                heldKeys &= ~0x2;
                return;
            }

            if (action == LEFT) {
                heldKeys &= ~0x4;
                return;
            }

            if (action == RIGHT) {
                heldKeys &= ~0x8;
                return;
            }
        }
    }

    public final void pointerPressed(int x, int y) {
        if (!Popup.getInstance().isActive()) {
            return;
        }
    }

    public final void pointerReleased(int x, int y) {
        // Touch regions in a 240 by 320 layout: bottom-left acts as the -6 soft key, bottom-right
        // as -7, top-left as '0'. A tap sends the press and then the release of that key.
        if (x > 0 && x < 67 && y > 288 && y < 320) {
            keyPressed(-6);
            keyReleased(-6);

            return;
        }
        if (x > 173 && x < 240 && y > 288 && y < 320) {
            keyPressed(-7);
            keyReleased(-7);

            return;
        }
        if (x > 0 && x < 67 && y > 0 && y < 40) {
            keyPressed(48);
            keyReleased(48);
        }
    }

    public final void pointerDragged(int x, int y) {

    }

    public static final boolean handleCommand(String command, Hashtable p) {
        // With no scene, every command is ignored, checkStart included, and the result is still
        // true.
        if (scene != null) {
            if (command.equals("ON")) {
                scene.handleCommand((byte) 70, (int[]) null);
            }else if (command.equals("OFF")) {
                scene.handleCommand((byte) 71, (int[]) null);
            }else if (command.equals("checkStart")) {
                // Unlike the other commands, this starts scene 89 through SceneRunner rather than
                // calling the current scene.
                SceneRunner.startScene((short) 89);
            }else if (command.equals("buyChargeItem")) {
                scene.handleCommand((byte) 57, (int[]) null);
            }else if (command.equals("continuegame")) {
                scene.handleCommand((byte) 73, (int[]) null);
            }else if (command.equals("chargepoint")) {
                scene.handleCommand((byte) 61, (int[]) null);
            }
        }

        return true;
    }
    public static final boolean handleOtherCommand(String command, Hashtable p){
    	// Returns false for every command.
    	return false;
    }
}
