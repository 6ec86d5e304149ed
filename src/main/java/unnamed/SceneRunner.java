/*
 * startScene hands control to a loading scene by setting GameMain.sceneId to 10 with 6 as the next
 * scene. loadStep then builds the scene in order: step 1 replaces the shared instance, which steps
 * 2 to 4 read, so it must run first. Each frame, update advances sprites and the caption scroll,
 * or in state 2 forwards UI messages until none are left. render paints the map or a flash colour
 * according to state, then overlays dialog, messages or the caption panel. runEvents runs the
 * closing opcodes, and reset clears the instance and restores the full screen size.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * Drives one scripted scene: loads it in numbered steps through loadStep, then runs its
 * sprites, caption and dialog each frame and draws it.
 */
public final class SceneRunner
{
    public long elapsedTime = 0L;
    /**
     * Selects what render draws: 0 map, 1 map with dialog box, 2 map with UI messages, 3
     * full-screen dialog text.
     */
    public short state;
    /**
     * View size copied into GameMain.screenWidth and screenHeight by showCaption, which lowers the
     * height to 120.
     */
    public int viewWidth = 176;
    public int viewHeight = 208;
    public int cameraX = 0;
    public int cameraY = 0;
    public int loadLimitLow = 88000;
    public int loadLimitHigh = 104000;
    public int fadeTimer = 0;
    public int fadeStep = 0;
    public int pendingScene = 0;
    public int pendingStep = 0;
    public int pendingFlag = 0;
    public int scriptPos = 0;
    /**
     * Caption text; while non-null, render draws the caption panel and update scrolls it.
     */
    public static String message;
    public static int[] messageOffsets;
    /**
     * Scene id stored by startScene and read by loadStep step 1.
     */
    public static short sceneId;
    public short targetMapId;
    public Sprite[] sprites = null;
    public MapScene currentMap = null;
    /**
     * Setup opcodes run by loadStep step 3.
     */
    public short[] scriptCode = null;
    /**
     * Closing opcodes run by runEvents; null means nothing runs.
     */
    public short[] eventScript = null;
    public boolean flashEnabled = false;
    public int flashColor = 0;
    public static SceneRunner instance;

    /**
     * Leaves the current scene and stores id for loadStep; scene 89 shows a dedicated long-loading
     * notice, and any other scene reloads the default status text.
     */
    public static final void startScene(short id) {
        GameMain.leaveScene(GameMain.sceneId);
        sceneId = id;
        GameMain.sceneArg = 0;
        GameMain.sceneNext = 6;
        GameMain.sceneId = 10;
        if (id == 89) {
            GameMain.instance.loadStatusText("开场动画载入较为漫长，请耐心等待。如果以后还想欣赏开场动画，可以在游戏主菜单的系统设置中选择【欣赏片头】。");
        } else {
            GameMain.instance.reloadText();
        }
    }

    /**
     * One loading step per call: 1 reads the scene, 2 sets up its map, 3 runs its setup script, 4
     * updates it. Steps 1 to 3 return false; 4 and any other step return true.
     */
    public static final boolean loadStep(int step) {
        switch (step) {
        case 1: {
            try {
                // On IOException, instance keeps its previous value.
                instance = ResourceLoader.loadScene(sceneId);
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
            return false;
        }
        case 2: {
            // First map: build it and clear both hero tables and the camera.
            if (GameMain.mapScene == null) {
                instance.currentMap = new MapScene(Glyph.loadMapData(instance.targetMapId), instance.targetMapId);
                GameMain.mapScene = instance.currentMap;
                GameMain.heroById.clear();
                GameMain.heroByPos.clear();
                GameMain.cameraY = 0;
                GameMain.cameraX = 0;
                return false;
            }
            // Same map as before: reuse it and put its tileset back into GlyphTable.cache; heroes
            // and camera are kept.
            if (GameMain.mapScene.mapId == instance.targetMapId) {
                GlyphTable.cache.put(new Integer(GameMain.mapScene.data.source.tileset.id), GameMain.mapScene.data.source.tileset);
                instance.currentMap = GameMain.mapScene;
                Log.print("地图没有变化！！！！！！！");
                return false;
            }
            // A different map: the old map's data and layer are released and all references are
            // dropped before System.gc, so the old map can be freed before the new one is loaded.
            GameMain.cameraY = 0;
            GameMain.cameraX = 0;
            GameMain.mapScene.data.release();
            GameMain.mapScene.layer.release();
            GameMain.mapScene = null;
            System.gc();
            instance.currentMap = new MapScene(Glyph.loadMapData(instance.targetMapId), instance.targetMapId);
            GameMain.mapScene = instance.currentMap;
            GameMain.heroById.clear();
            GameMain.heroByPos.clear();
            return false;
        }
        case 3: {
            int i = 0;
            // Each opcode consumes its operands; an unknown value skips one short and the run
            // continues.
            while (i < instance.scriptCode.length) {
                switch (instance.scriptCode[i]) {
                case 1: {
                    // Six shorts: operands 1, 2, 4 and 5 are passed in that order, then 0, then
                    // operand 3 and the map.
                    GameMain.placeHero(instance.scriptCode[i + 1], instance.scriptCode[i + 2], instance.scriptCode[i + 4], instance.scriptCode[i + 5], 0, instance.scriptCode[i + 3], instance.currentMap);
                    i += 6;
                    continue;
                }
                case 2: {
                    GameMain.removeHero(instance.scriptCode[i + 1]);
                    i += 2;
                    continue;
                }
                case 3: {
                    Log.print("clear");
                    if (GameMain.enemyUnits != null) {
                        // enemyUnits is read by index while removeHero runs; if removeHero takes
                        // entries out of enemyUnits, later entries shift down and are skipped.
                        for (int j = 0; j < GameMain.enemyUnits.size(); ++j) {
                            final Actor actor;
                            GameMain.removeHero((actor = (Actor)GameMain.enemyUnits.elementAt(j)).id);
                        }
                        ++i;
                        continue;
                    }
                    ++i;
                    continue;
                }
                case 4: {
                    GameMain.clearHeroes();
                    ++i;
                    continue;
                }
                case 5: {
                    final Actor actor;
                    // The animation index is given directly here, while dialog opcode 6 derives it
                    // as direction / 2.
                    if ((actor = GameMain.findHero(instance.scriptCode[i + 1])) != null) {
                        actor.direction = instance.scriptCode[i + 3];
                        actor.sprite.play(instance.scriptCode[i + 2], -1);
                    }
                    i += 4;
                    continue;
                }
                case 6: {
                    GameMain.cycleSelectedHero(instance.scriptCode[i + 1]);
                    i += 2;
                    continue;
                }
                case 7: {
                    showCaption(instance.scriptCode[i + 1], instance.scriptCode[i + 2], instance.scriptCode[i + 3]);
                    i += 4;
                    continue;
                }
                default: {
                    ++i;
                    continue;
                }
                }
            }
            return false;
        }
        case 4: {
            instance.update();
            return true;
        }
        default: {
            return true;
        }
        }
    }

    /**
     * Setup opcode 7 and timed part 3 (Sprite): the line of the dialog as the caption. A dialog
     * caption shrinks the view to 120 pixels high and opens the text panel under it. screenWidth
     * and screenHeight are copied from this scene, and reset() puts them back to 176x208.
     */
    static final void showCaption(short actorId, short dialogId, short line) {
        final DialogNode dialog;
        if ((dialog = DialogBox.setDialogChoice(actorId, dialogId, line)) != null) {
            SceneRunner.message = dialog.texts[dialog.choice];
            SceneRunner.messageOffsets = dialog.positions[dialog.choice];
            instance.viewHeight = 120;
            UiRenderer.initPanel(3, 138, 170, 57, SceneRunner.message);
            GameMain.screenWidth = instance.viewWidth;
            GameMain.screenHeight = instance.viewHeight;
        }
    }

    public static final void reset() {
        // Clearing message stops render from drawing the caption panel, and the screen size goes
        // back to the full 176x208 that showCaption reduced.
        instance = null;
        GameMain.screenWidth = 176;
        GameMain.screenHeight = 208;
        SceneRunner.message = null;
    }

    /**
     * Runs the whole script from the start; any opcode outside 0 to 6 ends the run at once,
     * whereas setup opcodes skip unknown values.
     */
    public final void runEvents() {
        if (this.eventScript == null) {
            return;
        }
        int i = 0;
        while (i < this.eventScript.length) {
            switch (this.eventScript[i]) {
            case 0: {
                GameMain.returnToTitle();
                ++i;
                continue;
            }
            case 1: {
                final DialogNode dialog;
                if ((dialog = DialogBox.setDialogChoice(this.eventScript[i + 1], this.eventScript[i + 2], this.eventScript[i + 3])) != null) {
                    GameMain.instance.loadingText = dialog.texts[dialog.choice];
                }
                else {
                    GameMain.instance.loadingText = null;
                }
                i += 4;
                continue;
            }
            case 2: {
                startScene(this.eventScript[i + 1]);
                i += 2;
                continue;
            }
            case 3: {
                GameMain.startBattle(this.eventScript[i + 1], this.eventScript[i + 2]);
                i += 3;
                continue;
            }
            case 4: {
                GameMain.startDialog(this.eventScript[i + 1]);
                i += 2;
                continue;
            }
            case 5: {
                GameMain.openWorldMap();
                // Node numbers in the script start at 1 and array indexes at 0: node 3 selects
                // index 2 and sets the flag named by the next operand.
                NodeMap.selectedIndex = this.eventScript[i + 1] - 1;
                NodeMap.nodes[this.eventScript[i + 1] - 1].flags[this.eventScript[i + 2]] = true;
                i += 3;
                continue;
            }
            case 6: {
                // Ends the scene: keys are cleared, the first-charge save happens once, music
                // stops and scene 2 is set; it returns to the title at once only when no UI
                // messages are queued.
                GameCanvas.clearPressedKeys();
                GameMain.leaveScene(GameMain.sceneId);
                if (GameMain.chargeFirstTime) {
                    GameMain.chargeFirstTime = false;
                    GameMain.saveCharge();
                }
                GameMain.music.stop();
                GameMain.sceneId = 2;
                if (GameMain.uiManager.messages.size() == 0) {
                    GameMain.returnToTitle();
                }
                ++i;
                continue;
            }
            default: {
                return;
            }
            }
        }
    }

    /**
     * In state 2, messages are handled until the queue is empty or null, then the state becomes 1
     * if a dialog is open or 0 otherwise; that branch returns true. In other states, a phase 0
     * sprite starts once it is ready and a phase 1 sprite steps. The result is true while any
     * sprite is in phase 0 or 1 or the caption is still scrolling.
     */
    public final boolean update() {
        boolean b = false;
       
        switch (this.state) {
           
            case 2: {
                if (GameMain.uiManager.messages == null || GameMain.uiManager.messages.size() == 0) {
                    if (DialogBox.currentDialog != null) {
                        this.state = 1;
                    }
                    else {
                        this.state = 0;
                    }
                    return true;
                }
                GameMain.uiManager.handleMessages(GameMain.instance);
                return true;
            }
            default: {
                int n = 0;
               
                if (this.sprites != null) {
                    while (n < this.sprites.length) {
                        if (this.sprites[n].phase == 0) {
                            if (this.sprites[n].isReady()) {
                                this.sprites[n].start();
                            }
                            b = true;
                        }
                        else if (this.sprites[n].phase == 1) {
                            this.sprites[n].step();
                            b = true;
                        }
                        ++n;
                    }
                }
                if (SceneRunner.message != null && UiRenderer.updateTextScroll(SceneRunner.message)) {
                    b = true;
                }
                return b;
            }
        }
    }

    public final void render(final Graphics graphics) {
        
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        switch (this.state) {
        
           
            case 0: {
                 if (this.flashEnabled) {
                    graphics.setColor(this.flashColor);
                    graphics.fillRect(0, 0, 176, 208);
                }
                else {
                    // Camera values are in thousandths of a pixel, and shake offsets add whole
                    // pixels; cameraX 44500 gives 44.
                    this.currentMap.paint(graphics, GameMain.cameraX / 1000 + GameMain.shakeX, GameMain.cameraY / 1000 + GameMain.shakeY);
                    
                }
                 break;
            }
            case 1: {
                if (this.flashEnabled) {
                    graphics.setColor(this.flashColor);
                    graphics.fillRect(0, 0, 176, 208);
                }
                else {
                    this.currentMap.paint(graphics, GameMain.cameraX / 1000 + GameMain.shakeX, GameMain.cameraY / 1000 + GameMain.shakeY);
                }
                // The box spans y 138 to 208, with glyph 338 as the background tile; advanceDialog
                // and skipDialog drop that glyph from the cache when the dialog ends.
                DialogBox.drawDialog(graphics, 0, 150 - 12, 176, 58 + 12, GlyphTable.get(338));
                break;
                
            }
           
            case 2: {
                if (this.flashEnabled) {
                    graphics.setColor(this.flashColor);
                    graphics.fillRect(0, 0, 176, 208);
                }
                else {
                    this.currentMap.paint(graphics, GameMain.cameraX / 1000 + GameMain.shakeX, GameMain.cameraY / 1000 + GameMain.shakeY);
                }
                GameMain.uiManager.drawMessages(graphics, 0, 0);
                break;
            }
            case 3: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                // Height 0 makes drawDialogText draw as soon as dummyReveal has set focusArea to
                // 0.
                DialogBox.drawDialogText(graphics, 176, 0);
                break;
            }
        }
        // Drawn after every state, so the caption panel covers the bottom 80 rows of whatever the
        // state painted.
        if (SceneRunner.message != null) {
            graphics.setColor(0);
            graphics.fillRect(0, 128, 176, 80);
            // Two mirrored 88-pixel gradients meet at the centre to form the panel's top edge.
            UiRenderer.fillGradient(graphics, 0, 128, 88, 3, 5521671, 14404635, 9, false);
            UiRenderer.fillGradient(graphics, 88, 128, 88, 3, 14404635, 5521671, 9, false);
            UiRenderer.drawPanelText(graphics, SceneRunner.message, 15391795, SceneRunner.messageOffsets);
        }
    }

    /**
     * Returns the first sprite with the given id, or null when none matches or no sprites are
     * loaded.
     */
    public final Sprite findSprite(final short n) {
        if (this.sprites != null) {
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i].id == n) {
                    return this.sprites[i];
                }
            }
        }
        return null;
    }
}
