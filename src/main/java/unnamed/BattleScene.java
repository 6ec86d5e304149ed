/*
 * Runs one turn-based battle on a tile map. A stage is set up in numbered loading steps or
 * restored from a save stream, then update() advances a state machine once per frame while paint()
 * draws the map and whatever overlay suits the current state. Player and enemy turns alternate
 * through states 1 and 9: units walk, attack, take counter-strikes and fall, while stage triggers,
 * queued dialog events and victory or defeat rules are checked after each resolution. The scene
 * shares its unit lists, the tile-keyed unit table and the map with GameMain. It also keeps static
 * display deltas that the unit card and updateEffects() count toward zero after every hit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An instance comes from the two-argument constructor followed by loadStep(1) through loadStep(5),
 * or from load(), which fills the same fields straight from a save. update() and paint() rely on
 * mapView and level already being set.
 */
public final class BattleScene {
    /**
     * Cleared whenever a turn start builds the queue of status-affected units. States 2 and 10
     * ignore all other work until advanceAfterMoves() reports that this queue has settled and the
     * flag becomes true.
     */
    public static boolean turnFinished = false;
    public short levelId = 0;
    public short stageIndex = 0;
    public StageData level;

    public static short savedCode = 0;
    /**
     * Set in states 6 and 22 when the acting unit needs removal. On the next frame the remove
     * effect is shown and the flag cleared, so the effect is queued once per resolution.
     */
    public static boolean pendingRemoval = false;
    /**
     * Same one-frame handshake as pendingRemoval, raised when the acting unit is found defeated
     * instead.
     */
    public static boolean pendingDefeat = false;
    /**
     * Selects the branch taken by update() and paint(); the values handled here run from 0 to 28.
     */
    public short state = 0;
    /**
     * Target state for state 25 (dialog events) and state 28 (message wait) once they finish.
     */
    public short nextState = 0;

    /**
     * Cursor tile as {column, row}. moveCursorByKey clamps it to the layer size, and save() writes
     * both values at the end of the stream.
     */
    public int[] cursorPos = new int[2];
    /**
     * Two sprites, created on first use by updateCursors and added to the map layer. removeCursors
     * takes them off the layer but keeps this array.
     */
    public MapSprite[] cursorSprites;
    /**
     * Tile the unit stood on when selectUnit ran; cancelMove puts the unit back there.
     */
    private int[] anchorCell = new int[2];
    /**
     * Wait before a turn starts in states 1 and 9, measured from startTime; setStateAfterDelay
     * sets both fields together.
     */
    private long delayMs = 0L;
    private long startTime = 0L;

    /**
     * One list used for several jobs in turn. First it holds the units queued at turn start by
     * queueMovingUnits, then the targets of an attack, then only the attacker while a
     * counter-strike against it resolves.
     */
    public Vector movingUnits;
    /**
     * Units whose flags[1] is set, gathered at turn start. They are focused and driven by
     * ActionSelector before the player gets control.
     */
    public Vector readyUnits = new Vector();

    /**
     * Same table object as GameMain.heroByPos, keyed by Short tile keys. Every finished action
     * removes the selected unit's old key and files it again under its current positionKey().
     */
    public Hashtable unitsByPosition;

    /**
     * Unit being moved or acting; also the attacker whose counter-strike victims are checked in
     * states 8 and 22.
     */
    public Actor selectedUnit;
    /**
     * Unit making a counter-strike. It stays set until the counter resolves, and states 20 and 21
     * credit it instead of selectedUnit when present.
     */
    public Actor targetUnit;
    /**
     * Unit whose card paint() draws. It is refreshed from the cursor tile on frames without cursor
     * movement, and set by setPendingAction while an action animates.
     */
    public Actor hoveredUnit;

    public MapScene mapView;

    /**
     * Animation played once on entering state 3. State 3 waits for it to stop before the UI
     * manager handles messages.
     */
    private Sprite actionMenu;
    /**
     * Table key of the selected unit's tile before it moved. It is removed from unitsByPosition
     * when the unit is filed under its new tile.
     */
    private Short selectedKey;
    public short turnCount = 0;
    /**
     * Rule and action rows for the current stage index. evaluateCondition reads the two rule rows
     * and executeScript runs the two action rows.
     */
    public short[] defeatRule = null;
    public short[] victoryRule = null;
    public short[] defeatActions = null;
    public short[] victoryActions = null;
    /**
     * Each entry is a short[3] handed to DialogBox.setDialogChoice. processEvents leaves the entry
     * whose dialog is running at index 0, and state 25 removes it when that dialog ends.
     */
    public Vector pendingEvents = new Vector();
    /**
     * Counts heroes removed by trigger action 2.
     */
    public int killCount = 0;

    /**
     * Reward text that paint() shows for 1500 ms. popupStartTime stays 0 until the first frame
     * draws it, and popupSize holds the measured width and height.
     */
    public String popupText = null;
    public int[] popupSize = null;
    public long popupStartTime = 0L;

    public static final String[] blankStrings = {"", "",
                                                  "", ""
    };

    /**
     * Title drawn on the state 3 banner; reset to the first blank string when the action menu
     * animation ends.
     */
    public static String menuTitle = blankStrings[0];
    public static String hudText = "";

    /**
     * Panel rectangle and spacing, computed by layoutPanel and read by drawInfoPanel.
     */
    public int panelX = 0;
    public int panelY = 0;
    public int panelWidth = 0;
    public int panelHeight = 0;
    public int padding = 2;
    public int iconGap = 4;
    public int textIndent = 8;
    /**
     * Sprite 103, played once after the intro slide finishes. The info panel is drawn only after
     * it stops.
     */
    public Sprite loadingBar = null;
    public int bannerY = 1;
    /**
     * Start time and easing inputs passed to UiRenderer.easeValue for the intro slide.
     */
    public long animStartedAt = 0L;
    public long animOffset = 0L;
    public long animAccel = 5L;
    /**
     * slideX moves from 0 to 176 and slideY from 176 to 0. The intro counts as finished once both
     * reach their end values.
     */
    public int slideX = 0;
    public int slideY = 0;

    // one status icon per Actor.flags entry (placeholder 614 for all 32)
    public static final short[] roleIconIds = {
        614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614,
        614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614, 614
    };

    // one icon per Actor.equipment entry, 5 rows of 4 (placeholder 614 for all 20)
    public static final short[] itemIconIds = {
        614, 614, 614, 614, 614, 614, 614, 614, 614, 614,
        614, 614, 614, 614, 614, 614, 614, 614, 614, 614
    };

    /**
     * Time the current stat count-down began. A value of 0 makes the next updateEffects call start
     * a new count-down.
     */
    public static long lastActionTime = 0L;
    /**
     * True from the first updateEffects call after setPendingAction until the deltas have been
     * still for a second. paint() draws hoveredUnit's card while it holds.
     */
    public static boolean animating = false;
    /**
     * Change in hp, mp and sp from the last action, stored as after minus before. drawUnitCard
     * shows the stat minus this delta, so the card starts on the old value and reaches the new one
     * as updateEffects brings the delta to 0.
     */
    public static int hpDisplayDelta = 0;
    public static int mpDisplayDelta = 0;
    public static int spDisplayDelta = 0;
    /**
     * Experience still to count down on the unit card. Only a positive value counts down; anything
     * else is clamped to 0 on the next update.
     */
    public static int expDelta = 0;
    /**
     * Time all deltas first reached 0. updateEffects ends the animation more than one second after
     * this.
     */
    public static long idleSince = 0L;

    /**
     * Used only by load(), which sets the needed fields itself.
     */
    private BattleScene() {
    }

    /**
     * Keeps a reference to GameMain.heroByPos, so moves recorded here are seen by GameMain's
     * position lookups.
     */
    public BattleScene(short levelId, short stageIndex) {
        this.levelId = levelId;
        this.stageIndex = stageIndex;
        this.unitsByPosition = GameMain.heroByPos;
    }

    /**
     * Does one part of setup per call. Step 1 loads the stage and its rule rows, 2 the map, 3 runs
     * the stage's start script, 4 places treasures and prepares the banner, and 5 starts battle
     * music. Steps 1 to 4 return false so the caller goes on; 5 or any other value returns true.
     */
    public final boolean loadStep(int step) {
        switch (step) {
            case 1:
                try {
                    this.level = ResourceLoader.loadStage((int) this.levelId);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Every per-stage array in StageData is indexed by this stage index, so it has to
                // be set before the four rule rows are read.
                this.level.index = this.stageIndex;
                this.victoryRule = this.level.victoryRules[this.level.index];
                this.defeatRule = this.level.defeatRules[this.level.index];
                this.victoryActions = this.level.victoryActions[this.level.index];
                this.defeatActions = this.level.defeatActions[this.level.index];
                break;
            case 2:
                // The current map is kept when the battle uses the same map id, and its tileset is
                // put back in the glyph cache.
                if (GameMain.mapScene != null &&
                   GameMain.mapScene.mapId == this.level.mapIds[this.level.index]) {
                    // the map is reused, so keep its tileset in the cache
                    GlyphTable.cache.put(new Integer(GameMain.mapScene.data.source.tileset.id), GameMain.mapScene.data.source.tileset);
                    this.mapView = GameMain.mapScene;
                } else {
                    if (GameMain.mapScene != null) {
                        // The old map's data and layer are released and the reference dropped
                        // before the collector runs, so the new map is not built while both are
                        // held.
                        GameMain.mapScene.data.release();
                        GameMain.mapScene.layer.release();
                        GameMain.mapScene = null;
                        System.gc();
                    }
                    this.mapView = GameMain.mapScene = new MapScene(Glyph.loadMapData(this.level.mapIds[this.level.index]), this.level.mapIds[this.level.index]);
                }
                break;
            case 3:
                // The start script is a flat short array of opcodes, each followed by its
                // operands. 1 places a hero (id, type, direction, column, row), 2 removes one, 3
                // sets hp to a percentage, 4 sets a flag, 5 clears all heroes and 6 queues a
                // dialog event. An unknown opcode skips one short.
                if (this.level.scripts[this.level.index] != null) {
                    short[] sc;
                    for (int i = 0; i < (sc = this.level.scripts[this.level.index]).length;) {
                        Actor u;
                        switch (sc[i]) {
                            case 1:
                                // Operand order differs from the argument order: sc[i+3] is the
                                // direction, while sc[i+4] and sc[i+5] are the column and row. The
                                // constant 2 is the same value load() rebuilds from the sprite's
                                // animation index.
                                GameMain.placeHero(sc[i + 1], sc[i + 2], sc[i + 4], sc[i + 5], 2, sc[i + 3], this.mapView);
                                i += 6;
                                continue;
                            case 2:
                                GameMain.removeHero(sc[i + 1]);
                                i += 2;
                                continue;
                            case 3:
                                u = GameMain.findHero(sc[i + 1]);
                                if (u != null) {
                                    // The result is a percentage of max hp, then clamped to
                                    // 0..maxHp. For example, maxHp 250 with operand 40 gives
                                    // 250*40/100 = 100, while operand 150 gives 375, which is
                                    // clamped to 250.
                                    u.hp = (short) (u.maxHp * sc[i + 2] / 100);
                                    u.hp = (u.hp < 0) ? 0 : ((u.hp > u.maxHp) ? u.maxHp : u.hp);
                                }
                                i += 3;
                                continue;
                            case 4:
                                u = GameMain.findHero(sc[i + 1]);
                                if (u != null) {
                                    // Flag index 2 takes a fifth operand, the status value that
                                    // queueMovingUnits later turns into turn-start damage. That
                                    // makes the opcode 5 shorts long instead of 4.
                                    u.flags[sc[i + 2]] = (byte) sc[i + 3];
                                    if (sc[i + 2] == 2)
                                        u.statusValue = sc[i + 4];
                                }
                                if (sc[i + 2] == 2) {
                                    i += 5;
                                    continue;
                                }

                                i += 4;

                                continue;
                            case 5:
                                GameMain.clearHeroes();
                                i++;
                                continue;
                            case 6:
                                // With nextState 0, state 25 returns to the intro banner state
                                // once the dialog queue empties.
                                this.nextState = 0;
                                this.pendingEvents.addElement(new short[]{
                                            sc[i + 1], sc[i + 2], sc[i + 3]
                                        });
                                processEvents();
                                i += 4;
                                continue;
                        }
                        i++;
                    }
                }
                break;
            case 4:
                // Treasure data is stored under the level id with bit 0x1000 set; for example,
                // level 7 loads treasures 0x1007 (4103).
                TreasureUnit[] treasures = null;
                try {
                    treasures = ResourceLoader.loadTreasures((short)(this.level.id | 0x1000));
                } catch (IOException ex) {
                    ex.printStackTrace();
                }

                GameMain.treasureUnits = treasures;

                if (treasures != null) {
                    for (int i = 0; i < treasures.length; ++i) {
                        // Treasures already opened in earlier play are restored as opened and
                        // placed with frame 2 instead of 0.
                        if (GameMain.unlockedIds.contains(new Short(treasures[i].id))) {
                            treasures[i].opened = true;
                        }
                        // Kind 2 treasures are not placed here. selectUnit adds them to the map
                        // only while a unit with stats[29] set is selected.
                        if (treasures[i].kind != 2) {
                            Actor.place(treasures[i], treasures[i].position[1], treasures[i].position[2], treasures[i].opened ? 2 : 0, treasures[i].position[0]);
                            Actor.attach(treasures[i], GameMain.mapScene);
                            GameMain.addHero(treasures[i], true);
                        }
                    }
                }
                if (UiRenderer.digitImages == null) {
                    UiRenderer.loadDigitImages();
                }

                if (this.state == 0) {
                    this.state = 0;
                }
                // Sets up the sliding intro banner and info panel that state 0 plays.
                initBanner();
                this.popupText = null;
                break;

            case 5:
                GameMain.inBattle = true;
                if (GameMain.musicOn) {
                    GameMain.music.stop();
                    GameMain.music.setMode(0, 5);
                    GameMain.music.start();
                }
                return true;
            default:
                return true;
        }

        return false;
    }

    /**
     * Reads fields in exactly the order save() writes them. It puts the scene straight into state
     * 2, with no intro banner and no start script.
     */
    public static final BattleScene load(DataInputStream input) throws IOException {
        BattleScene battle = new BattleScene();

        GameMain.chargeSlot = input.readByte();
        GameMain.chargeValue = input.readByte();
        try {
            battle.level = ResourceLoader.loadStage((int) input.readShort());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // The stage index comes from the stream, so the rule rows below follow the saved stage.
        battle.level.index = input.readShort();
        battle.turnCount = input.readShort();

        if (UiRenderer.digitImages == null) {
            UiRenderer.loadDigitImages();
        }

        battle.unitsByPosition = GameMain.heroByPos;
        battle.victoryRule = battle.level.victoryRules[battle.level.index];
        battle.defeatRule = battle.level.defeatRules[battle.level.index];
        battle.victoryActions = battle.level.victoryActions[battle.level.index];
        battle.defeatActions = battle.level.defeatActions[battle.level.index];

        // As in loadStep, a map with the same id is reused instead of being loaded again.
        if (GameMain.mapScene != null &&
           GameMain.mapScene.mapId == battle.level.mapIds[battle.level.index]) {

            battle.mapView = GameMain.mapScene;
            Log.print("地图没有改变");
        } else {
            Log.print("重新读取地图");
            battle.mapView = GameMain.mapScene = new MapScene(Glyph.loadMapData(battle.level.mapIds[battle.level.index]), battle.level.mapIds[battle.level.index]);
        }

        // Reads the four hero lists in save() order (party, enemies, enemy allies, allies); only
        // the first call passes false.
        GameMain.readHeroes(input, false);
        GameMain.readHeroes(input, true);
        GameMain.readHeroes(input, true);
        GameMain.readHeroes(input, true);

        // playerUnits is rebuilt from the saved id list, and each hero found is placed at its
        // restored tile. Ids without a hero are skipped.
        GameMain.playerUnits.removeAllElements();
        short count = input.readShort();

        for (int i = 0; i < count; ++i) {
            Actor u = GameMain.findHero(input.readShort());
            if (u != null) {
                // The animation index minus half the direction recovers the base used at
                // placement, since the idle animation after a move is played as base 2 plus
                // direction / 2.
                GameMain.placeHero(u.id, u.type, (short) u.tileX, (short) u.tileY, (short) (u.sprite.animIndex - u.direction / 2), u.direction, GameMain.mapScene);
            }
        }

        TreasureUnit[] treasures = null;

        try {
            treasures = ResourceLoader.loadTreasures((short)(battle.level.id | 0x1000));
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        GameMain.treasureUnits = treasures;

        if (treasures != null) {
            for (int i = 0; i < treasures.length; ++i) {
                if (GameMain.unlockedIds.contains(new Short(treasures[i].id))) {
                    treasures[i].opened = true;
                }
                if (treasures[i].kind != 2) {
                    Actor.place(treasures[i], treasures[i].position[1], treasures[i].position[2], treasures[i].opened ? 2 : 0, treasures[i].position[0]);
                    Actor.attach(treasures[i], GameMain.mapScene);
                    GameMain.addHero(treasures[i], true);
                }
            }
        }

        // The cursor sprites are created on demand here, and the camera is centered on the saved
        // cursor tile.
        battle.cursorPos = new int[2];
        battle.cursorPos[0] = input.readShort();
        battle.cursorPos[1] = input.readShort();
        battle.updateCursors();
        battle.centerCamera();

        battle.state = 2;
        GameMain.inBattle = true;
        if (GameMain.musicOn) {
            GameMain.music.stop();
            GameMain.music.setMode(0, 5);
            GameMain.music.start();
        }

        return battle;
    }

    /**
     * Output layout: charge slot and value as bytes; level id, stage index and turn count as
     * shorts; the four hero lists; the count and ids of playerUnits; then the cursor column and
     * row.
     */
    public final void save(DataOutputStream output) throws IOException {
        output.writeByte((int) GameMain.chargeSlot);
        output.writeByte((int) GameMain.chargeValue);
        output.writeShort((int) this.level.id);
        output.writeShort((int) this.level.index);
        output.writeShort((int) this.turnCount);
        GameMain.writeHeroes(output, GameMain.partyHeroes);
        GameMain.writeHeroes(output, GameMain.enemyUnits);
        GameMain.writeHeroes(output, GameMain.enemyAllyUnits);
        GameMain.writeHeroes(output, GameMain.allyUnits);
        output.writeShort(GameMain.playerUnits.size());
        for (int i = 0; i < GameMain.playerUnits.size(); ++i) {
            output.writeShort((int) ((Actor) GameMain.playerUnits.elementAt(i)).id);
        }
        output.writeShort(this.cursorPos[0]);
        output.writeShort(this.cursorPos[1]);
    }

    /**
     * While chargeFlag is below chargeSlot, switches to state 27 with 2 as the state to return to,
     * and returns true so state 2 stops for this frame. Otherwise it resets the state to 2 and
     * returns false.
     */
    public final boolean showChargePrompt() {

        if (GameMain.chargeFlag < GameMain.chargeSlot) {
            this.state = 27;
            this.nextState = 2;
            StringBuffer buffer;
            (buffer = new StringBuffer("接下来的游戏更精彩，如要继续游戏，需要缴费")).append(GameMain.chargeValue);
            buffer.append("");
            // Two choices with command codes 75 and 62, handled by the UI manager.
            GameMain.uiManager.showPrompt(buffer.toString(), (byte) 62, new String[]{"", ""}, new byte[]{75, 62}, 2);
            return true;
        }

        this.state = 2;
        return false;
    }

    // the turn menu of state 19: end turn (23), save (17), load (18), back to the title (36)
    private void showTurnMenu() {
        GameMain.uiManager.showPrompt(null, (byte) 26, new String[]{"结束回合", "保存进度", "读取进度", "返回主界面"}, new byte[]{23, 17, 18, 36}, 2);
    }

    /**
     * Sprite 0 marks the cursor tile and sprite 1 sits above it; both are added to the map layer.
     */
    private void createCursors() {
        this.cursorSprites = new MapSprite[2];
        this.cursorSprites[0] = new MapSprite((byte) 4, (short) 0, (short) 0, (short) 0, (short) 135, (short) 0, (short) 0, (short) 0, (short) 1);
        this.cursorSprites[1] = new MapSprite((byte) 7, (short) 0, (short) 0, (short) 0, (short) 48, (short) 0, (short) 0, (short) 0, (short) 1);
        this.mapView.layer.addSprite(this.cursorSprites[0]);
        this.mapView.layer.addSprite(this.cursorSprites[1]);
    }

    /**
     * The array is kept, so a later updateCursors positions the same sprites instead of making new
     * ones.
     */
    private void removeCursors() {
        if (this.cursorSprites != null) {
            this.mapView.layer.removeSprite(this.cursorSprites[0]);
            this.mapView.layer.removeSprite(this.cursorSprites[1]);
        }
    }

    /**
     * Places sprite 0 at the tile's screen point shifted by (-17, -11), and sprite 1 17 px right
     * and 29 px higher. Both are filed under the cursor tile's key; centerCamera adds the 17 and
     * 11 back.
     */
    private void updateCursors() {
        if (this.cursorPos == null) this.cursorPos = new int[2];

        if (this.cursorSprites == null)
            createCursors();
        this.cursorSprites[0].screenX = (short) (this.mapView.layer.toScreenX(this.cursorPos[0], this.cursorPos[1]) - 17);
        this.cursorSprites[0].screenY = (short) (this.mapView.layer.toScreenY(this.cursorPos[0], this.cursorPos[1]) - 11);
        this.cursorSprites[0].cell = this.mapView.layer.tileKey(this.cursorPos[0], this.cursorPos[1]);
        this.mapView.layer.placeSprite(this.cursorSprites[0]);
        this.cursorSprites[1].screenX = (short) (this.cursorSprites[0].screenX + 17);
        this.cursorSprites[1].screenY = (short) (this.cursorSprites[0].screenY - 40 + 11);
        this.cursorSprites[1].cell = this.cursorSprites[0].cell;
        this.mapView.layer.placeSprite(this.cursorSprites[1]);
    }

    /**
     * Called once per frame. Each case does one frame of work for its state and usually returns,
     * so a state change takes effect on the next call.
     */
    public final void update() {
        switch (this.state) {
            case 0:
                // The key is accepted only after the slide and the loading bar have finished. Key
                // flags are cleared every frame, so presses during the slide are dropped.
                if (!this.animateSlide() && GameCanvas.consumePressed(65536)) {
                    setStateAfterDelay((short) 1);
                    this.turnCount = 0;

                    disposeBanner();
                }
                GameCanvas.clearPressedKeys();
                return;
            case 1:
                // start of the player's turn
                if (System.currentTimeMillis() - this.startTime >= this.delayMs || GameCanvas.consumePressed(65536)) {
                    // Actions are handed out before the queue is built, because queueMovingUnits
                    // reads the hp, mp and sp deltas that activateUnits has just computed.
                    activateUnits(GameMain.playerUnits);
                    activateUnits(GameMain.allyUnits);
                    deactivateUnits(GameMain.enemyUnits);
                    this.turnCount++;
                    deselectUnit(false);
                    this.state = 2;
                    prepareMoveQueue();
                    this.readyUnits.removeAllElements();
                    collectReadyUnits(GameMain.allyUnits);
                    collectReadyUnits(GameMain.playerUnits);
                    // With no ready unit and no active ally, control goes straight to the player.
                    // The cursor jumps to the first active player unit, or the turn ends at once
                    // if there is none.
                    if (this.readyUnits.isEmpty() && noneActive(GameMain.allyUnits)) {
                        if (!noneActive(GameMain.playerUnits)) {
                            focusNextReadyUnit(GameMain.playerUnits, 0);
                            centerCamera();
                        } else {
                            showEndMessage("我方回合结束", (short) 23);
                        }
                    }
                    // Script hook 5 with {0, 0} marks the start of the player turn. fireTriggers
                    // without units fires only turn-count triggers for the new turnCount.
                    GameMain.runScriptAction((short) 5, new short[]{0, 0});
                    fireTriggers(null, null);
                }
                GameCanvas.clearPressedKeys();
                return;
            case 2:

                // While UI messages are pending, every frame goes to handling them.
                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }

                // Waits until the status queue built at turn start has settled. advanceAfterMoves
                // may also switch to state 20 when a queued unit has died.
                if (!turnFinished) {
                    if (!advanceAfterMoves(false)) {
                        turnFinished = true;
                        return;
                    }
                    return;
                }

                // When a ready unit or an active ally exists, focusNextReadyUnit moves the cursor
                // onto it, and the code after this block drives it automatically. Player input
                // below runs only when there is none.
                if (!focusNextReadyUnit(this.readyUnits, 0) && !focusNextReadyUnit(GameMain.allyUnits, 0)) {
                    if (noneActive(GameMain.playerUnits)) {
                        showEndMessage("我方回合结束", (short) 23);
                        return;
                    }

                    // A charge prompt or a cursor move uses up this frame.
                    if (showChargePrompt() || moveCursorByKey()) {
                        return;
                    }

                    if (GameCanvas.consumeKey(32768)) {
                        // Cycles to the next active player unit after the hovered one. For
                        // example, hovering the unit at index 2 starts the search at 3 and wraps
                        // to 0.
                        int idx = 0;

                        if (this.hoveredUnit != null) {
                            for (int i = 0; i < GameMain.playerUnits.size(); ++i) {
                                Actor u;
                                if ((u = (Actor) GameMain.playerUnits.elementAt(i)).id == this.hoveredUnit.id) {
                                    idx = i + 1;
                                    break;
                                }
                            }
                        }
                        focusNextReadyUnit(GameMain.playerUnits, idx);
                        centerCamera();
                    }

                    if (GameCanvas.consumeKey(65536)) {
                        Actor unit = findUnitAt(this.cursorPos[0], this.cursorPos[1]);

                        // With nothing selected, an empty tile opens the turn menu and a unit tile
                        // selects that unit, each only when script condition 2 allows it. Type 2
                        // units can be selected only while active.
                        if (this.selectedUnit == null) {
                            if (unit == null) {

                                if (GameMain.checkScriptCond((short) 2, new short[]{-1})) {
                                    GameMain.uiManager.reset();
                                    showTurnMenu();
                                    this.state = 19;
                                }
                                return;
                            }

                            if (GameMain.checkScriptCond((short) 2, new short[]{unit.id})) {
                                if (unit.type != 2 || unit.active) {
                                    selectUnit(unit);
                                    this.selectedKey = new Short(this.mapView.layer.tileKey(this.selectedUnit.tileX, this.selectedUnit.tileY));
                                }
                            }
                            // Script action 2 runs for the tapped unit whether or not it was
                            // selected.
                            GameMain.runScriptAction((short) 2, new short[]{unit.id});
                        } else if (Actor.hasMoveLeft(this.selectedUnit)) {
                            if (Actor.canMoveTo(this.selectedUnit, this.cursorPos[0], this.cursorPos[1])) {
                                if (GameMain.checkScriptCond((short) 3, new short[]{(short) this.cursorPos[0], (short) this.cursorPos[1]})) {
                                    Actor.pathTo(this.selectedUnit, this.mapView, this.cursorPos[0], this.cursorPos[1], this.unitsByPosition);
                                    removeCursors();
                                    this.state = 4;
                                }
                            } else {
                                Log.print("Can not move to!");
                            }
                        } else if (unit != null) {
                            if (GameMain.checkScriptCond((short) 2, new short[]{unit.id})) {
                                Actor.leaveCell(this.selectedUnit, this.mapView);
                                selectUnit(unit);
                                this.selectedKey = new Short(this.mapView.layer.tileKey(this.selectedUnit.tileX, this.selectedUnit.tileY));
                            }
                            GameMain.runScriptAction((short) 2, new short[]{unit.id});
                        }
                    }

                    // Back clears the selection and returns the cursor to the unit, or opens the
                    // turn menu when nothing is selected.
                    if (GameCanvas.consumePressed(262144) &&
                        GameMain.checkScriptCond((short) 2, new short[]{-1})) {
                        if (this.selectedUnit != null) {
                            deselectUnit(true);
                        } else {
                            GameMain.uiManager.reset();
                            showTurnMenu();
                            this.state = 19;
                        }
                        return;
                    }
                    return;
                }

                // Reached only after a ready unit or ally was focused. The unit under the cursor
                // is selected and ActionSelector picks its action; a pathIndex other than -1
                // indexes a (column, row) pair in moveCells to walk to.
                Actor actor;
                if ((actor = findUnitAt(this.cursorPos[0], this.cursorPos[1])) != null) {
                    selectUnit(actor);
                    removeCursors();
                    ActionSelector.pick(actor, actor.actionSlot);
                    this.selectedUnit.facing = ActionSelector.direction;
                    if (ActionSelector.pathIndex != -1) {
                        this.selectedKey = new Short(this.mapView.layer.tileKey(this.selectedUnit.tileX, this.selectedUnit.tileY));
                        Actor.pathTo(this.selectedUnit, this.mapView, this.selectedUnit.moveCells[ActionSelector.pathIndex], this.selectedUnit.moveCells[ActionSelector.pathIndex + 1], this.unitsByPosition);
                        moveCursorTo(this.selectedUnit);
                        this.state = 4;
                        return;
                    }
                    // No walk was chosen, so the unit ends its action in place and is filed under
                    // its current tile.
                    Actor.setActive(this.selectedUnit, false);
                    if (this.selectedKey != null) {
                        this.unitsByPosition.remove(this.selectedKey);
                        this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                    }
                    deselectUnit(false);

                    // When the last automatic unit is done, the cursor moves to the first active
                    // player unit.
                    if (noneActive(GameMain.allyUnits) && noneActive(this.readyUnits)) {
                        focusNextReadyUnit(GameMain.playerUnits, 0);
                        centerCamera();
                        return;
                    }
                }
                return;
            case 3:
                // The menu animation plays first. When it stops, it is disposed and the UI manager
                // reset, and later frames only handle messages.
                if (this.actionMenu != null) {
                    this.actionMenu.update();
                    if (!this.actionMenu.playing) {
                        this.actionMenu.dispose();
                        this.actionMenu = null;
                        GameMain.uiManager.reset();
                        GameMain.uiManager.clear();
                        menuTitle = blankStrings[0];
                    }
                    return;
                }
                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }
                return;
            case 4:
                // Stays in this state while walk reports the path unfinished.
                if (Actor.walk(this.selectedUnit, this.selectedUnit.path, this.mapView, 2)) {
                    return;
                }

                // On arrival, the unit's cell marking is cleared and the idle animation for its
                // direction is played.
                Actor.leaveCell(this.selectedUnit, this.mapView);
                this.selectedUnit.sprite.play(2 + this.selectedUnit.direction / 2, -1);

                // A move by the player (no ready unit or ally active) opens the action menu in
                // state 3, and script action 3 receives the destination tile.
                if (noneActive(this.readyUnits) && noneActive(GameMain.allyUnits)) {
                    this.state = 3;

                    if (this.actionMenu == null) {
                        this.actionMenu = new Sprite(585, 88, 129);
                        this.actionMenu.play(0, 1);
                    }
                    GameMain.runScriptAction((short) 3, new short[]{(short) this.cursorPos[0], (short) this.cursorPos[1]});
                    return;
                }
                // An automatic unit is taken off the ready list and, if ActionSelector chose an
                // attack slot, attacks from here.
                this.readyUnits.removeElement(this.selectedUnit);

                if (ActionSelector.slot != -1) {
                    // The route holds two triples. The first builds the attack cells from the
                    // unit's own tile, the second the effect cells around the chosen attack cell.
                    // attackCells holds pairs, so slot indexes a column and slot + 1 its row.
                    byte[] pairs = Actor.getRoute(this.selectedUnit, ActionSelector.direction);

                    if (this.selectedUnit.attackCells == null) {
                        this.selectedUnit.attackCells = Actor.reachableCells(this.selectedUnit, pairs[0], pairs[1], pairs[2], this.selectedUnit.tileX, this.selectedUnit.tileY);
                    }

                    this.selectedUnit.effectCells = null;
                    this.selectedUnit.effectCells = Actor.reachableCells(this.selectedUnit, pairs[3], pairs[4], pairs[5], this.selectedUnit.attackCells[ActionSelector.slot], this.selectedUnit.attackCells[ActionSelector.slot + 1]);
                    // The values before the attack are stored and then replaced by after minus
                    // before. For example, hp falling from 120 to 90 leaves -30, so drawUnitCard
                    // shows 90 - (-30) = 120 and counts down to 90.
                    hpDisplayDelta = this.selectedUnit.hp;
                    mpDisplayDelta = this.selectedUnit.mp;
                    spDisplayDelta = this.selectedUnit.sp;
                    Actor.attack(this.selectedUnit, this, this.selectedUnit.attackCells[ActionSelector.slot], this.selectedUnit.attackCells[ActionSelector.slot + 1]);
                    hpDisplayDelta = this.selectedUnit.hp - hpDisplayDelta;
                    mpDisplayDelta = this.selectedUnit.mp - mpDisplayDelta;
                    spDisplayDelta = this.selectedUnit.sp - spDisplayDelta;
                    expDelta = 0;
                    setPendingAction(this.selectedUnit);
                    Actor.setActive(this.selectedUnit, false);
                    this.state = 6;
                    return;
                }
                // No attack chosen, so the move ends the unit's action.
                Actor.setActive(this.selectedUnit, false);
                if (this.selectedKey != null) {
                    this.unitsByPosition.remove(this.selectedKey);
                    this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                }
                deselectUnit(false);

                // If that was the last automatic unit, the cursor moves to the first active player
                // unit.
                if (noneActive(GameMain.allyUnits) && noneActive(this.readyUnits)) {
                    focusNextReadyUnit(GameMain.playerUnits, 0);
                    centerCamera();
                    this.state = 2;
                    return;
                }
                this.state = 2;
                removeCursors();

                return;
            case 5:
                // Targeting. A cursor move this frame only refreshes the preview; otherwise key
                // 65536 attacks the targets at the cursor and the back key returns to the action
                // menu.
                if (!moveCursorByKey()) {
                    if (GameCanvas.consumeKey(65536)) {
                        Vector targets;
                        if ((targets = Actor.collectAt(this.selectedUnit, this.cursorPos[0], this.cursorPos[1])) != null) {
                            // The target ids go to script condition 2, which can refuse the
                            // attack.
                            short[] ids = new short[targets.size()];
                            for (int i = 0; i < targets.size(); ++i) {
                                ids[i] = ((Actor) targets.elementAt(i)).id;
                            }
                            if (GameMain.checkScriptCond((short) 2, ids)) {
                                this.movingUnits = targets;
                                Actor.enterCell(this.selectedUnit, this.cursorPos[0], this.cursorPos[1]);
                                hpDisplayDelta = this.selectedUnit.hp;
                                mpDisplayDelta = this.selectedUnit.mp;
                                spDisplayDelta = this.selectedUnit.sp;

                                if (this.movingUnits.size() != 0) {
                                    // Range marks are drawn only when at least one target was
                                    // collected.
                                    Actor.markRangeAt(this.selectedUnit, this.cursorPos[0], this.cursorPos[1]);
                                }

                                for (int i = 0; i < this.movingUnits.size(); ++i) {
                                    Actor target = (Actor) this.movingUnits.elementAt(i);
                                    Actor.strike(this.selectedUnit, target);
                                }

                                // Scales the attacker by stats[18] percent of the damage gathered
                                // over the strikes. For example, pendingDamage 200 with stats[18]
                                // 10 gives 20. pendingDamage is then reset so the next attack
                                // starts from zero.
                                Actor.scaleStat(this.selectedUnit, Actor.pendingDamage * this.selectedUnit.stats[18] / 100);
                                Actor.pendingDamage = 0;
                                Actor.resetTurn(this.selectedUnit);
                                Actor.refresh(this.selectedUnit);

                                setPendingAction(this.selectedUnit);
                                hpDisplayDelta = this.selectedUnit.hp - hpDisplayDelta;
                                mpDisplayDelta = this.selectedUnit.mp - mpDisplayDelta;
                                spDisplayDelta = this.selectedUnit.sp - spDisplayDelta;
                                expDelta = this.selectedUnit.lastDamage;
                                Actor.unmark(this.selectedUnit, this.mapView);
                                Actor.clearRange(this.selectedUnit, this.mapView);
                                // An attack uses one action; the unit stays active while any
                                // remain.
                                this.selectedUnit.actionsLeft--;
                                if (this.selectedUnit.actionsLeft <= 0) {
                                    Actor.setActive(this.selectedUnit, false);
                                } else
                                    Actor.setActive(this.selectedUnit, true);

                                if (this.selectedKey != null) {
                                    this.unitsByPosition.remove(this.selectedKey);
                                    this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                                }
                                GameMain.uiManager.reset();
                                removeCursors();
                                this.state = 6;
                            }
                        } else {
                            Log.print("Can not att!");
                        }
                        return;
                    }
                    if (GameCanvas.consumeKey(262144) &&
                        GameMain.checkScriptCond((short) 2, new short[]{-1})) {
                        Actor.clearRange(this.selectedUnit, this.mapView);
                        Actor.unmark(this.selectedUnit, this.mapView);
                        removeCursors();
                        this.state = 3;
                        return;
                    }
                    return;
                } else {
                    Actor.unmark(this.selectedUnit, this.mapView);
                    Actor.previewAt(this.selectedUnit, this.mapView, this.cursorPos[0], this.cursorPos[1]);
                }
                return;
            // Resolves the player's attack in order: the action queue runs, then any pending
            // removal or defeat effect, then messages. Targets are checked only when the attacker
            // is idle and updateEffects has finished.
            case 6:
                if (!ActionChecker.queue.process(this.selectedUnit, this.movingUnits, this.mapView)) {
                    if (pendingRemoval) {
                        GameMain.uiManager.showRemoveEffect(this.selectedUnit.id);
                        pendingRemoval = false;
                    } else if (pendingDefeat) {
                        GameMain.uiManager.showDefeatEffect(this.selectedUnit.id);
                        pendingDefeat = false;
                    }

                    if (GameMain.uiManager.messages.size() != 0) {
                        GameMain.uiManager.handleMessages(GameMain.instance);
                    } else {
                        boolean isDone = true;

                        if (Actor.isBusy(this.selectedUnit)) {
                            isDone = false;
                        }
                        if (updateEffects()) {
                            isDone = false;
                        }
                        if (isDone) {
                            // needsRemoval and isDefeated only raise a flag here; the effect
                            // itself is shown at the top of the next frame.
                            if (Actor.needsRemoval(this.selectedUnit)) {
                                pendingRemoval = true;
                            } else if (!Actor.isDefeated(this.selectedUnit)) {
                                if (this.selectedUnit.actionsLeft <= 0) {
                                    Actor.setActive(this.selectedUnit, false);
                                } else
                                    Actor.setActive(this.selectedUnit, true);
                                if (this.selectedKey != null) {
                                    this.unitsByPosition.remove(this.selectedKey);
                                    this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                                }
                                boolean defeated = false;

                                // Dead targets are marked and fire their triggers. Living targets
                                // that can retaliate strike the attacker at once, and all others
                                // are dropped, with i-- so the next element is not skipped. If
                                // several retaliate, targetUnit ends as the last one.
                                for (int i = 0; i < this.movingUnits.size(); ++i) {
                                    Actor u;
                                    if ((u = (Actor) this.movingUnits.elementAt(i)).hp <= 0) {
                                        defeated = true;
                                        Actor.markDead(u);
                                        fireTriggers(this.selectedUnit, u);
                                    } else if (u.canRetaliate) {
                                        // the target strikes back
                                        this.targetUnit = u;
                                        Actor.enterCell(u, this.selectedUnit.tileX, this.selectedUnit.tileY);
                                        hpDisplayDelta = this.targetUnit.hp;
                                        mpDisplayDelta = this.targetUnit.mp;
                                        spDisplayDelta = this.targetUnit.sp;
                                        u.facing = 0;
                                        Actor.markRangeAt(u, this.selectedUnit.tileX, this.selectedUnit.tileY);
                                        Actor.strike(u, this.selectedUnit);
                                        Actor.scaleStat(u, Actor.pendingDamage * u.stats[18] / 100);
                                        Actor.pendingDamage = 0;
                                        hpDisplayDelta = this.targetUnit.hp - hpDisplayDelta;
                                        mpDisplayDelta = this.targetUnit.mp - mpDisplayDelta;
                                        spDisplayDelta = this.targetUnit.sp - spDisplayDelta;
                                        expDelta = 0;
                                        setPendingAction(u);
                                        Actor.setActive(u, false);
                                    } else {
                                        this.movingUnits.removeElementAt(i--);
                                    }
                                }
                                // When a target died, rewards wait for state 20 instead.
                                if (!defeated) {
                                    collectRewards(this.selectedUnit);
                                }

                                // Deaths lead to state 20, after any dialog events queued by the
                                // death triggers.
                                if (defeated) {
                                    if (this.pendingEvents.isEmpty()) {
                                        this.state = 20;
                                    } else {
                                        this.nextState = 20;

                                        processEvents();
                                    }
                                } else if (this.targetUnit != null) {
                                    this.movingUnits.removeAllElements();
                                    this.movingUnits.addElement(this.selectedUnit);
                                    this.state = 8;
                                } else if (checkBattleEnd()) {

                                    Log.print("finish battle");
                                } else if (noneActive(GameMain.playerUnits)) {

                                    showEndMessage("我方回合结束", (short) 23);
                                } else {
                                    this.state = 2;
                                    deselectUnit(false);
                                    focusNextReadyUnit(GameMain.playerUnits, 0);
                                    centerCamera();
                                }
                            } else {
                                pendingDefeat = true;
                            }
                        }
                    }
                }
                GameCanvas.clearPressedKeys();
                return;
            // Resolves a counter-strike made during the player's turn against the attacker kept in
            // movingUnits.
            case 8:
                if (!ActionChecker.queue.process(this.targetUnit, this.movingUnits, this.mapView) && !updateEffects()) {
                    boolean isDead = false;

                    for (int i = 0; i < this.movingUnits.size(); ++i) {
                        Actor u;
                        if ((u = (Actor) this.movingUnits.elementAt(i)).hp <= 0) {
                            isDead = true;
                            Actor.markDead(u);
                            fireTriggers(this.targetUnit, u);
                        } else {
                            this.movingUnits.removeElementAt(i--);
                        }
                    }

                    // A dead attacker leads to cleanup state 20. With events queued, state 25 runs
                    // them first and then hands over to 20.
                    if (isDead) {
                        this.movingUnits.removeAllElements();
                        this.movingUnits.addElement(this.selectedUnit);
                        if (this.pendingEvents.isEmpty()) {
                            this.state = 20;
                        } else {
                            this.nextState = 20;
                            this.state = 25;
                        }
                    } else {
                        if (checkBattleEnd()) {

                            Log.print("finish battle");
                        } else if (noneActive(GameMain.playerUnits)) {

                            showEndMessage("我方回合结束", (short) 23);
                        } else {
                            this.state = 2;
                            deselectUnit(false);
                            focusNextReadyUnit(GameMain.playerUnits, 0);
                            centerCamera();
                        }
                        // Cleared so later resolutions do not treat a new hit as a counter.
                        this.targetUnit = null;
                    }
                }
                return;
            case 9:
                // start of the enemy turn
                if (System.currentTimeMillis() - this.startTime < this.delayMs &&
                   !GameCanvas.consumePressed(65536)) {
                    return;
                }

                // Same 2000 ms wait or key as state 1. Enemies then get their actions, and the
                // player's side and allies lose theirs.
                activateUnits(GameMain.enemyUnits);
                deactivateUnits(GameMain.playerUnits);
                deactivateUnits(GameMain.allyUnits);
                this.state = 10;
                deselectUnit(false);
                // Enemies and enemy allies with status effects are queued, and enemy ready units
                // are driven before the rest.
                prepareTurnQueue();
                this.readyUnits.removeAllElements();
                collectReadyUnits(GameMain.enemyUnits);

                // With no ready enemy, the first active enemy is focused, or the enemy turn ends
                // at once if none can act.
                if (noneActive(this.readyUnits)) {
                    if (focusNextReadyUnit(GameMain.enemyUnits, 0)) {
                        this.state = 10;
                    } else {
                        showEndMessage("敌方回合结束", (short) 24);
                        endEnemyTurn();
                    }
                } else {
                    focusNextReadyUnit(this.readyUnits, 0);
                }
                removeCursors();
                return;
            // Enemy AI. After the status queue settles, the enemy under the cursor is selected and
            // given an action. The loop stops as soon as one unit starts walking (state 12) or the
            // turn ends, and otherwise moves on to the next active enemy.
            case 10:
                if (!turnFinished) {
                    if (!advanceAfterMoves(true)) {
                        turnFinished = true;
                        return;
                    }
                    return;
                }
                int size = GameMain.enemyUnits.size();
                for (int i = 0; i < size; ++i) {
                    selectUnit(findUnitAt(this.cursorPos[0], this.cursorPos[1]));
                    this.selectedKey = new Short(this.mapView.layer.tileKey(this.selectedUnit.tileX, this.selectedUnit.tileY));

                    // A non-null target means the AI attacks, and the unit always walks first,
                    // even when the chosen cell is its own tile.
                    Actor target = ActionSelector.pick(this.selectedUnit, this.selectedUnit.actionSlot);
                    this.selectedUnit.facing = ActionSelector.direction;
                    if (target != null) {
                        Actor.pathTo(this.selectedUnit, this.mapView, this.selectedUnit.moveCells[ActionSelector.pathIndex], this.selectedUnit.moveCells[ActionSelector.pathIndex + 1], this.unitsByPosition);
                        this.state = 12;
                        moveCursorTo(this.selectedUnit);
                        break;
                    }

                    // Without a target, the unit walks only if its chosen cell differs from its
                    // tile or an attack slot was still chosen. For example, a chosen cell equal to
                    // its tile with slot -1 ends the unit in place.
                    if (ActionSelector.pathIndex != -1 && (this.selectedUnit.moveCells[ActionSelector.pathIndex] != this.selectedUnit.tileX || this.selectedUnit.moveCells[ActionSelector.pathIndex + 1] != this.selectedUnit.tileY || ActionSelector.slot != -1)) {
                        Actor.pathTo(this.selectedUnit, this.mapView, this.selectedUnit.moveCells[ActionSelector.pathIndex], this.selectedUnit.moveCells[ActionSelector.pathIndex + 1], this.unitsByPosition);
                        this.state = 12;
                        moveCursorTo(this.selectedUnit);
                        break;
                    }
                    Actor.setActive(this.selectedUnit, false);
                    if (this.selectedKey != null) {
                        this.unitsByPosition.remove(this.selectedKey);
                        this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                    }
                    // The last enemy is done, so the enemy turn ends with a reinforcement check.
                    if (noneActive(GameMain.enemyUnits)) {
                        showEndMessage("敌方回合结束", (short) 24);
                        endEnemyTurn();
                        deselectUnit(false);
                        break;
                    }
                    this.state = 10;
                    deselectUnit(false);
                    focusNextReadyUnit(GameMain.enemyUnits, 0);
                    removeCursors();
                }
                removeCursors();
                return;
            case 11:
                return;
            // Enemy walk. It works like state 4, but the camera centers on the attack cell before
            // the hit, and the result goes to state 14.
            case 12:
                if (Actor.walk(this.selectedUnit, this.selectedUnit.path, this.mapView, 2)) {
                    return;
                }

                if (ActionSelector.slot != -1) {
                    byte[] pairs = Actor.getRoute(this.selectedUnit, ActionSelector.direction);
                    Log.print("this.curSelectRole.col, this.curSelectRole.row = " + this.selectedUnit.tileX + ", " + this.selectedUnit.tileY);
                    if (this.selectedUnit.attackCells == null) {
                        this.selectedUnit.attackCells = Actor.reachableCells(this.selectedUnit, pairs[0], pairs[1], pairs[2], this.selectedUnit.tileX, this.selectedUnit.tileY);
                    }

                    this.selectedUnit.effectCells = null;
                    this.selectedUnit.effectCells = Actor.reachableCells(this.selectedUnit, pairs[3], pairs[4], pairs[5], this.selectedUnit.attackCells[ActionSelector.slot], this.selectedUnit.attackCells[ActionSelector.slot + 1]);
                    GameMain.centerCameraOn(this.mapView.layer.toScreenX(this.selectedUnit.attackCells[ActionSelector.slot], this.selectedUnit.attackCells[ActionSelector.slot + 1]), this.mapView.layer.toScreenY(this.selectedUnit.attackCells[ActionSelector.slot], this.selectedUnit.attackCells[ActionSelector.slot + 1]), false);
                    hpDisplayDelta = this.selectedUnit.hp;
                    mpDisplayDelta = this.selectedUnit.mp;
                    spDisplayDelta = this.selectedUnit.sp;
                    Actor.attack(this.selectedUnit, this, this.selectedUnit.attackCells[ActionSelector.slot], this.selectedUnit.attackCells[ActionSelector.slot + 1]);
                    hpDisplayDelta = this.selectedUnit.hp - hpDisplayDelta;
                    mpDisplayDelta = this.selectedUnit.mp - mpDisplayDelta;
                    spDisplayDelta = this.selectedUnit.sp - spDisplayDelta;
                    expDelta = 0;
                    setPendingAction(this.selectedUnit);
                    this.state = 14;
                    return;
                }
                Actor.setActive(this.selectedUnit, false);
                if (this.selectedKey != null) {
                    this.unitsByPosition.remove(this.selectedKey);
                    this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                }
                // The last enemy has acted, so the enemy turn ends.
                if (noneActive(GameMain.enemyUnits)) {
                    showEndMessage("敌方回合结束", (short) 24);
                    endEnemyTurn();
                    deselectUnit(false);
                    return;
                }
                this.state = 10;
                deselectUnit(false);
                focusNextReadyUnit(GameMain.enemyUnits, 0);
                removeCursors();
                return;
            case 13:
                return;
            // Resolves an enemy attack. Counter-strikes are applied in place here and then
            // animated in state 22.
            case 14:
                if (!ActionChecker.queue.process(this.selectedUnit, this.movingUnits, this.mapView) && !updateEffects()) {
                    Actor.setActive(this.selectedUnit, false);
                    if (this.selectedKey != null) {
                        this.unitsByPosition.remove(this.selectedKey);
                        this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
                    }
                    boolean isDead = false;

                    for (int i = 0; i < this.movingUnits.size(); ++i) {
                        Actor u;
                        if ((u = (Actor) this.movingUnits.elementAt(i)).hp <= 0) {
                            isDead = true;
                            Actor.markDead(u);
                            fireTriggers(this.selectedUnit, u);
                        } else if (u.canRetaliate) {
                            // the target strikes back
                            this.targetUnit = u;
                            // This counter-strike also resets the defender's turn and uses its
                            // lastDamage as the experience count-down, where the player-turn
                            // counter sets expDelta to 0.
                            Actor.enterCell(u, this.selectedUnit.tileX, this.selectedUnit.tileY);
                            hpDisplayDelta = u.hp;
                            mpDisplayDelta = u.mp;
                            spDisplayDelta = u.sp;
                            u.facing = 0;
                            Actor.markRangeAt(u, (short) this.selectedUnit.tileX, (short) this.selectedUnit.tileY);
                            Actor.strike(u, this.selectedUnit);
                            Actor.scaleStat(u, Actor.pendingDamage * u.stats[18] / 100);
                            Actor.pendingDamage = 0;
                            Actor.setActive(u, false);
                            Actor.resetTurn(u);
                            hpDisplayDelta = u.hp - hpDisplayDelta;
                            mpDisplayDelta = u.mp - mpDisplayDelta;
                            spDisplayDelta = u.sp - spDisplayDelta;
                            expDelta = u.lastDamage;
                            Actor.refresh(u);
                            setPendingAction(u);
                        } else {
                            this.movingUnits.removeElementAt(i--);
                        }
                    }
                    // A target died, so cleanup state 21 follows, after any dialog events.
                    if (isDead) {
                        if (this.pendingEvents.isEmpty()) {
                            this.state = 21;
                            return;
                        }
                        this.nextState = 21;
                        processEvents();
                        return;
                    }
                    // Any target left in the list retaliated, so movingUnits becomes the attacker
                    // alone for state 22.
                    if (this.movingUnits.size() != 0) {
                        this.movingUnits.removeAllElements();
                        this.movingUnits.addElement(this.selectedUnit);
                        this.state = 22;
                        return;
                    }
                    if (checkBattleEnd()) {
                        Log.print("finish battle");
                        return;
                    }
                    if (noneActive(GameMain.enemyUnits)) {
                        showEndMessage("敌方回合结束", (short) 24);
                        endEnemyTurn();
                        return;
                    }
                    this.state = 10;
                    deselectUnit(false);
                    focusNextReadyUnit(GameMain.enemyUnits, 0);
                    removeCursors();
                }
                return;
            // Failure screen, set by executeScript opcode 0. Once messages are gone, any key opens
            // a two-choice prompt with codes 72 and 19.
            case 18:
                GameMain.handleChargeResult(2, "#continuegame");

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }

                if (GameCanvas.pressedKeys != 0) {
                    GameCanvas.clearPressedKeys();
                    GameMain.uiManager.showPrompt("只要花费2元，就可以继续当前失败的战斗，同时使我方全体人员恢复到最佳状态！是否花费2元？", (byte) -1, new String[]{"", ""}, new byte[]{72, 19}, 2);
                }
                return;
            // Turn menu. The menu runs through the UI manager's messages, and the battle returns
            // to state 2 when they are gone.
            case 19:
                GameMain.handleChargeResult(0, "#buyChargeItem");
                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }
                this.state = 2;
                return;
            // Cleanup after deaths in the player's turn. Any unit in movingUnits with finished set
            // keeps the state waiting; the others, unless of type 2 or 3, are removed from the
            // game. The winner is the counter-striker when there was one.
            case 20:
                boolean allDone = true;
                Actor winner = (this.targetUnit != null) ? this.targetUnit : this.selectedUnit;

                for (int i = 0; i < this.movingUnits.size(); ++i) {
                    Actor u = (Actor) this.movingUnits.elementAt(i);
                    if (u.finished) {
                        allDone = false;
                    } else if (u.type != 2 && u.type != 3) {
                        GameMain.removeHero(u.id);
                    }
                }

                // Normal play resumes only when no unit held the state, followed by the same end
                // checks as state 6.
                if (allDone && !collectRewards(winner)) {
                    this.targetUnit = null;

                    if (checkBattleEnd()) {
                        Log.print("finish battle");
                    } else if (noneActive(GameMain.playerUnits)) {
                        showEndMessage("我方回合结束", (short) 23);
                    } else {
                        this.state = 2;
                        deselectUnit(false);
                        focusNextReadyUnit(GameMain.playerUnits, 0);
                        centerCamera();
                    }
                }
                return;
            // Enemy-turn twin of state 20. It ends by moving to the next enemy or by ending the
            // enemy turn.
            case 21:
                boolean treasureCheck = true;
                Actor enemy = (this.targetUnit != null) ? this.targetUnit : this.selectedUnit;

                for (int i = 0; i < this.movingUnits.size(); ++i) {
                    Actor u = (Actor) this.movingUnits.elementAt(i);
                    if (u.finished) {
                        treasureCheck = false;
                    } else if (u.type != 2 && u.type != 3) {
                        GameMain.removeHero(u.id);
                    }
                }

                if (treasureCheck && !collectRewards(enemy)) {
                    this.targetUnit = null;

                    if (checkBattleEnd()) {
                        Log.print("finish battle");
                        return;
                    }

                    if (noneActive(GameMain.enemyUnits)) {
                        showEndMessage("敌方回合结束", (short) 24);
                        endEnemyTurn();
                    } else {
                        this.state = 10;
                        deselectUnit(false);
                        focusNextReadyUnit(GameMain.enemyUnits, 0);
                        removeCursors();
                    }
                }
                return;
            // Counter-strike resolution in the enemy turn, combining the checks of states 6 and 8
            // for targetUnit.
            case 22:
                if (!ActionChecker.queue.process(this.targetUnit, this.movingUnits, this.mapView) && !updateEffects()) {
                    if (pendingRemoval) {
                        GameMain.uiManager.showRemoveEffect(this.targetUnit.id);
                        pendingRemoval = false;
                    } else if (pendingDefeat) {
                        GameMain.uiManager.showDefeatEffect(this.targetUnit.id);
                        pendingDefeat = false;
                    }
                    if (GameMain.uiManager.messages.size() != 0) {
                        GameMain.uiManager.handleMessages(GameMain.instance);
                    } else if (!Actor.isBusy(this.targetUnit)) {
                        if (Actor.needsRemoval(this.targetUnit)) {
                            pendingRemoval = true;
                        } else if (!Actor.isDefeated(this.targetUnit)) {
                            boolean isDead = false;

                            for (int i = 0; i < this.movingUnits.size(); ++i) {
                                Actor u;
                                if ((u = (Actor) this.movingUnits.elementAt(i)).hp <= 0) {
                                    isDead = true;
                                    Actor.markDead(u);
                                    fireTriggers(this.targetUnit, u);
                                } else {
                                    this.movingUnits.removeElementAt(i--);
                                }
                            }
                            if (isDead) {
                                this.movingUnits.removeAllElements();
                                this.movingUnits.addElement(this.selectedUnit);
                                if (this.pendingEvents.isEmpty()) {
                                    this.state = 21;
                                } else {
                                    this.nextState = 21;
                                    processEvents();
                                }
                            } else {
                                if (checkBattleEnd()) {

                                    Log.print("finish battle");
                                } else if (noneActive(GameMain.enemyUnits)) {

                                    showEndMessage("敌方回合结束", (short) 24);
                                    endEnemyTurn();
                                } else {
                                    this.state = 10;
                                    deselectUnit(false);
                                    focusNextReadyUnit(GameMain.enemyUnits, 0);
                                    removeCursors();
                                }
                                this.targetUnit = null;
                            }
                        } else {
                            pendingDefeat = true;
                        }
                    }
                }
                GameCanvas.clearPressedKeys();
                return;
            // Message-wait states. 23 ends the player's turn into 9, and 24 ends the enemy's turn
            // into 1, each after the 2000 ms delay.
            case 23:
                if (GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }
                setStateAfterDelay((short) 9);
                return;
            case 24:
                if (GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }
                setStateAfterDelay((short) 1);
                return;
            // Runs queued dialogs. When the current dialog advances, waiting for input moves to
            // state 27 and a dialog still open keeps this state. A finished dialog drops its event
            // so processEvents can start the next, and an empty queue hands over to nextState.
            case 25:
                if (!this.pendingEvents.isEmpty()) {
                    if (DialogBox.advanceDialog(70)) {
                        DialogBox.nextDialogStep();
                        if (DialogBox.waitingInput) {
                            this.state = 27;
                            return;
                        }
                        if (DialogBox.currentDialog != null) {
                            if (DialogBox.currentDialog.mode == 0) {
                                return;
                            }
                            this.state = 25;
                            return;
                        }
                        this.pendingEvents.removeElementAt(0);
                        processEvents();
                    }
                    return;
                }
                this.state = this.nextState;
                return;
            // The info panel stays until key 65536.
            case 26:
                if (GameCanvas.consumePressed(65536)) {
                    this.state = 2;
                    GameCanvas.clearPressedKeys();
                }
                return;
            // Charge flow. It waits for messages and the popup, repeats command 19 while
            // chargeFlag is below chargeSlot, then returns to dialog state 25.
            case 27:
                GameMain.handleChargeResult(1, "#chargepoint");

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }
                // the pay form and its sending pages are still open
                if (Popup.getInstance().isActive()) {
                    return;
                }

                if (GameMain.chargeFlag < GameMain.chargeSlot) {
                    GameMain.instance.handleCommand((byte) 19, (int[]) null);
                    return;
                }
                this.state = 25;
                return;

            // Waits for messages, such as the treasure result raised by applyMove, then moves to
            // nextState.
            case 28:
                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                    return;
                }
                this.state = this.nextState;

                return;
            default:
                return;
        }
    }

    // spawns reinforcements when the turn conditions of the stage are met
    private void endEnemyTurn() {

        // Only a stage with a non-empty spawn rule row for this index can spawn reinforcements.
        if (this.level.spawnRules != null && this.level.spawnRules[this.level.index] != null && this.level.spawnRules[this.level.index].length > 0) {

            short[] rules = this.level.spawnRules[this.level.index];
            boolean allConditionsMet = true;

            // Every rule has to pass. Type 1 takes (start, end, interval) and passes when start <
            // turnCount < end and turnCount - start is a multiple of interval. For example, start
            // 2, end 10, interval 3 passes on turns 5 and 8.
            for (int i = 0; i < rules.length;) {
                short ruleType = rules[i];
                switch (ruleType) {
                    case 1:

                        int startTurn = rules[i + 1];
                        int endTurn = rules[i + 2];
                        int interval = rules[i + 3];

                        if (this.turnCount <= startTurn || this.turnCount >= endTurn) {
                            allConditionsMet = false;
                        } else if ((this.turnCount - startTurn) % interval != 0) {
                            allConditionsMet = false;
                        }
                        i += 4;
                        break;
                    default:
                        break;
                }
            }

            if (allConditionsMet) {

                // Spawn row layout: [0] the most units to place, [1] the first id, [2] the id
                // bound (exclusive), [3] the unit type, [4] the point count, then one (column,
                // row, direction) triple per point.
                short[] spawnData = this.level.spawns[this.level.index];
                int spawnWave = spawnData[0];

                short currentSpawnIndex = (short) (spawnData[1] - 1);

                // Each point with no unit on it gets at most one unit, using the lowest id above
                // the last one used that no hero holds. For example, [1] = 600 and [2] = 610 try
                // 600, 601 and so on up to 609.
                for (int j = 0; j < spawnData[4] && spawnWave > 0; j++) {

                    if (!GameMain.heroByPos.containsKey(new Short(this.mapView.layer.tileKey(spawnData[4 + j * 3 + 1], spawnData[4 + j * 3 + 2])))) {

                        for (short k = (short) (currentSpawnIndex + 1); k < spawnData[2]; k++) {

                            if (!GameMain.heroById.containsKey(new Short(k))) {
                                currentSpawnIndex = k;

                                GameMain.placeHero(k, spawnData[3], spawnData[4 + j * 3 + 1], spawnData[4 + j * 3 + 2], 0, spawnData[4 + j * 3 + 3], this.mapView);

                                Actor enemy = GameMain.findHero(k);
                                if (enemy != null) {
                                    Actor.setupSpawn(enemy);
                                }
                                spawnWave--;
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds the turn-start queue. A living unit with flags[2] set gets an hp delta computed by
     * scaledDamage from its statusValue and is queued; any other unit with a positive hp, mp or sp
     * delta is restored and queued. Null entries are skipped.
     */
    private void queueMovingUnits(Vector units) {
        for (int i = 0; i < units.size(); i++) {
            Actor u;
            if ((u = (Actor) units.elementAt(i)) != null) {
                if (!u.defeated && u.flags[2] != 0) {
                    u.hpDelta = Actor.scaledDamage(u, (int) u.statusValue);
                    Actor.resetState(u);
                    Actor.scaleDef(u, 8);
                    u.queued = true;
                    this.movingUnits.addElement(u);
                    u.spDelta = 0;
                    u.mpDelta = 0;
                } else if (u.hpDelta > 0 || u.mpDelta > 0 || u.spDelta > 0) {

                    Actor.restore(u);
                    u.queued = true;
                    this.movingUnits.addElement(u);
                }
            }
        }
    }

    /**
     * Player-side queue. It also clears turnFinished, so state 2 waits for this queue.
     */
    private void prepareMoveQueue() {
        if (this.movingUnits == null)
            this.movingUnits = new Vector();
        this.movingUnits.removeAllElements();
        queueMovingUnits(GameMain.playerUnits);
        queueMovingUnits(GameMain.allyUnits);
        turnFinished = false;
    }

    /**
     * Enemy-side twin of prepareMoveQueue, waited on by state 10.
     */
    private void prepareTurnQueue() {
        if (this.movingUnits == null)
            this.movingUnits = new Vector();
        this.movingUnits.removeAllElements();
        queueMovingUnits(GameMain.enemyUnits);
        queueMovingUnits(GameMain.enemyAllyUnits);
        turnFinished = false;
    }

    /**
     * Returns true while any queued unit still has a target slot other than -1. Otherwise
     * survivors are dropped, so the units left have hp 0 or less: each gets status 10, is marked
     * dead and fires triggers. The state then becomes 21 when flag is true or 20 when false, and
     * false is returned.
     */
    private boolean advanceAfterMoves(boolean flag) {
        Actor u;
        if (this.movingUnits == null) {
            this.movingUnits = new Vector();
        }
        boolean allDone = true;
        int j = 0;
        while (j < this.movingUnits.size()) {
            if ((u = (Actor) this.movingUnits.elementAt(j)).targetSlot != -1) {
                allDone = false;
                break;
            }
            if (u.hp > 0) {
                this.movingUnits.removeElementAt(j--);
            }
            j++;
        }
        if (allDone) {
            for (int i = 0; i < this.movingUnits.size(); i++) {
                Actor.setStatus(u = (Actor) this.movingUnits.elementAt(i), 10);
                Actor.markDead(u);
                fireTriggers(null, u);
            }

            if (!this.movingUnits.isEmpty()) {
                if (this.pendingEvents.isEmpty()) {
                    if (flag) {
                        this.state = 21;
                    } else {
                        this.state = 20;
                    }

                } else {
                    if (flag) {
                        this.nextState = 21;
                    } else {
                        this.nextState = 20;
                    }

                    processEvents();
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Gives one action to each living unit whose flags[0] is 0 or whose flags[2] is set, then
     * computes turn regeneration. MP uses stats[14] percent of maxMp, hp stats[25] percent of
     * maxHp, and sp stats[26]. For example, stats[14] 5 with maxMp 200 asks for 10.
     */
    private void activateUnits(Vector units) {
        if (units == null) {
            return;
        }

        for (int i = 0; i < units.size(); i++) {
            Actor u = (Actor) units.elementAt(i);

            if (!u.defeated && (u.flags[0] == 0 || (u.flags[0] != 0 && u.flags[2] != 0))) {
                u.actionsLeft = 1;
                u.actionTick = 0;
                Actor.setActive(u, true);
            }

            if (!u.defeated) {
                u.mpDelta = Actor.scaleStat(u, u.stats[14] * u.maxMp / 100);
                u.hpDelta = Actor.scaledDamage(u, u.stats[25] * u.maxHp / 100);
                u.spDelta = Actor.scaleDef(u, u.stats[26]);
            }

            u.waitTicks = 0;
            Actor.prepare(u);
        }
    }

    /**
     * Takes all actions away and sets a wait of 1 + stats[16] ticks.
     */
    private void deactivateUnits(Vector units) {
        if (units == null) {
            return;
        }

        for (int i = 0; i < units.size(); i++) {
            Actor u = (Actor) units.elementAt(i);

            u.actionsLeft = 0;
            u.actionTick = 127;
            Actor.setActive(u, false);
            u.waitTicks = (short) (1 + u.stats[16]);
        }
    }

    /**
     * Paired with states 1 and 9, which wait until these 2000 ms have passed.
     */
    public final void setStateAfterDelay(short state) {
        this.state = state;
        this.delayMs = 2000L;
        this.startTime = System.currentTimeMillis();
    }

    /**
     * A negative direction ends the selected unit's action, uses up one action and may open a
     * treasure found by tryOpenTreasure. Any other value becomes the facing and enters targeting
     * state 5.
     */
    public final void applyMove(short direction) {

        if (direction < 0) {

            this.selectedUnit.actionsLeft--;

            if (this.selectedUnit.actionsLeft <= 0) {
                Actor.setActive(this.selectedUnit, false);
            } else {
                Actor.setActive(this.selectedUnit, true);
            }

            if (this.selectedKey != null) {
                this.unitsByPosition.remove(this.selectedKey);
                this.unitsByPosition.put(new Short(this.selectedUnit.positionKey()), this.selectedUnit);
            }

            // If no player unit can act, the turn ends, but the treasure check still runs.
            if (noneActive(GameMain.playerUnits)) {

                showEndMessage("我方回合结束", (short) 23);

                tryOpenTreasure(this.selectedUnit);
                deselectUnit(false);
                return;
            }

            this.state = 2;

            // A treasure result makes state 28 wait for its message before returning to state 2.
            if (tryOpenTreasure(this.selectedUnit)) {

                this.state = 28;
                this.nextState = 2;
            }

            deselectUnit(false);
            focusNextReadyUnit(GameMain.playerUnits, 0);

            centerCamera();
            return;
        }

        this.selectedUnit.facing = direction;
        Actor.showRange(this.selectedUnit, this.mapView);
        Actor.previewAt(this.selectedUnit, this.mapView, this.cursorPos[0], this.cursorPos[1]);
        updateCursors();
        this.state = 5;
    }

    /**
     * Undoes a move: the unit goes back to anchorCell, is selected again and the cursor is
     * redrawn.
     */
    public final void cancelMove() {

        Actor.placeAt(this.selectedUnit, this.mapView, this.anchorCell[0], this.anchorCell[1]);
        selectUnit(this.selectedUnit);
        GameMain.uiManager.reset();
        updateCursors();
        this.state = 2;
    }

    /**
     * Searches circularly from startIndex for the first active unit and moves the cursor there
     * without selecting it. For example, with size 4 and start 3 it checks 3, 0, 1, 2. A start at
     * or past the size wraps to 0.
     */
    private boolean focusNextReadyUnit(Vector units, int startIndex) {
        if (units == null) {
            return false;
        }

        int index = startIndex;

        for (int i = 0; i < units.size(); i++) {

            if (index >= units.size()) {
                index = 0;
            }

            Actor u = (Actor) units.elementAt(index);

            if (u.active) {

                this.cursorPos[0] = u.tileX;
                this.cursorPos[1] = u.tileY;

                updateCursors();
                return true;
            }

            index++;
        }

        return false;
    }

    /**
     * Trigger rows and triggerActions rows share the index i. Type 1 fires when the defeated unit
     * has id trigger[2] and the attacker is trigger[1], where -1 matches any attacker.
     */
    private void fireTriggers(Actor attacker, Actor defeatedActor) {
        short[] trigger;

        for (int i = 0; i < this.level.triggers[this.level.index].length; i++) {

            switch ((trigger = this.level.triggers[this.level.index][i])[0]) {
                case 1:

                    if ((trigger[1] == -1 || (attacker != null && attacker.id == trigger[1]))) {

                        if (defeatedActor != null && defeatedActor.defeated) {

                            if (defeatedActor.id == trigger[2]) {

                                runTrigger(i, defeatedActor);
                            }
                        }
                    }
                    break;
                case 3:
                    // only at the turn start (no victim), not again at every fall in that turn
                    if (defeatedActor == null && this.turnCount == (int) trigger[1]) {

                        runTrigger(i, null);
                    }
                    break;
            }
        }
    }

    /**
     * Action 1 queues a dialog event if its hero exists and sets nextState 2 after processEvents,
     * so state 25 hands back to state 2. Action 2 removes the hero and counts it in killCount. A
     * null row does nothing.
     */
    private void runTrigger(int index, Actor context) {

        short[] action;

        if ((action = this.level.triggerActions[this.level.index][index]) != null) {
            switch (action[0]) {
                case 1:

                    if (this.pendingEvents == null) {
                        this.pendingEvents = new Vector();
                    }

                    if (GameMain.findHero(action[1]) != null) {

                        this.pendingEvents.addElement(new short[]{
                                    action[1], action[2], action[3]
                                });

                        processEvents();

                        this.nextState = 2;
                    }
                    break;
                case 2:

                    Actor target;

                    if ((target = GameMain.findHero(action[1])) != null) {

                        GameMain.removeHero(target.id);
                        this.killCount++;
                    }
                    break;
            }
        }
    }

    /**
     * Events with no dialog are dropped. The first one with a dialog becomes current and state 25
     * runs it, with its event left at the head of the queue.
     */
    public final void processEvents() {
        DialogNode node;

        while (!this.pendingEvents.isEmpty()) {

            short[] event = (short[]) this.pendingEvents.elementAt(0);

            if ((node = DialogBox.setDialogChoice(event[0], event[1], event[2])) != null) {

                DialogBox.currentDialog = node;
                this.state = 25;

                return;
            } else {

                this.pendingEvents.removeElementAt(0);
            }
        }
    }

    /**
     * Victory is tested first, so the battle counts as won when both rule sets hold. Either
     * outcome runs its action script, leaves battle mode and removes all treasure units.
     */
    public final boolean checkBattleEnd() {
        int result;
        if ((result = checkWinner()) == 0) {
            executeScript(this.victoryActions);

            GameMain.inBattle = false;
            if (GameMain.treasureUnits != null) {
                for (int i = 0; i < GameMain.treasureUnits.length; i++) {
                    GameMain.removeHero(GameMain.treasureUnits[i].id);
                }
            }
            return true;
        }
        if (result == 1) {
            executeScript(this.defeatActions);

            GameMain.inBattle = false;
            if (GameMain.treasureUnits != null) {
                for (int i = 0; i < GameMain.treasureUnits.length; i++) {
                    GameMain.removeHero(GameMain.treasureUnits[i].id);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Ticks every player unit even when commands is null, then removes the cursor sprites and runs
     * the opcodes. 0 is the failure screen (state 18, 1 short); 1 a scene, 2 a dialog, 6 and 7
     * sequences (2 shorts each); 3 a battle, 4 a level-up and 5 an item grant (3 shorts each).
     */
    private void executeScript(short[] commands) {

        for (int i = 0; i < GameMain.playerUnits.size(); i++) {

            Actor a = (Actor) GameMain.playerUnits.elementAt(i);
            Actor.tick(a);
        }

        if (commands == null) {
            return;
        }
        int k;

        if (this.cursorSprites != null) {
            this.mapView.layer.removeSprite(this.cursorSprites[0]);
            this.mapView.layer.removeSprite(this.cursorSprites[1]);
        }

        for (k = 0; k < commands.length;) {

            switch (commands[k]) {

                case 0:
                    this.state = 18;
                    if (GameMain.musicOn) {
                        GameMain.music.stop();
                        GameMain.music.setMode(0, 0);
                        GameMain.music.start();
                    }
                    GameCanvas.clearPressedKeys();
                    k++;
                    continue;

                case 1:

                    SceneRunner.startScene((short) commands[k + 1]);
                    k += 2;
                    continue;

                case 2:

                    GameMain.startDialog(commands[k + 1]);
                    k += 2;
                    continue;

                case 3:

                    GameMain.startBattle(commands[k + 1], commands[k + 2]);
                    k += 3;
                    continue;

                case 4:

                    Actor u = GameMain.findHero(commands[k + 1]);

                    if (u != null && u.level < commands[k + 2]) {

                        // Experience needed to reach the level in commands[k+2]. For example,
                        // level 3, target 5 and expRemainder 40 give (5-3-1)*100 + 100 - 40 = 160.
                        Actor.addExp(u, (short) ((commands[k + 2] - u.level - 1) * 100 + 100 - u.expRemainder));
                    }
                    k += 3;
                    continue;

                case 5:

                    CommandQueue.grant(commands[k + 1], commands[k + 2], (Actor) null);
                    k += 3;
                    continue;

                case 6:

                    TriggerList.showSequence(commands[k + 1]);
                    k += 2;
                    continue;

                case 7:

                    TriggerList.closeSequence(commands[k + 1]);
                    k += 2;
                    continue;

                default:
                    continue;
            }
        }
    }

    /**
     * Returns 0 for victory, 1 for defeat and -1 while neither rule set holds.
     */
    private int checkWinner() {
        boolean victory;
        if (victory = evaluateCondition(this.victoryRule)) {
            return 0;
        }
        boolean defeat;
        if (defeat = evaluateCondition(this.defeatRule)) {
            return 1;
        }
        return -1;
    }

    /**
     * conditions[0] is 1 for OR and anything else for AND. The first clause's result seeds the
     * total and later clauses combine with it. A row with no clauses gives false, and an unknown
     * clause code skips one short and counts as false.
     */
    private boolean evaluateCondition(short[] conditions) {
        if (conditions == null) {
            return false;
        }

        boolean useOr = (conditions[0] == 1);

        int i = 1;
        boolean satisfied = false;
        boolean firstCondition = true;

        while (i < conditions.length) {

            boolean conditionMet = false;

            switch (conditions[i]) {

                // Clause 0: every unit of the side is defeated. Sides 1 to 4 are enemies, player
                // units, allies and enemy allies; an unknown side counts as met.
                case 0:

                    conditionMet = isSideDefeated(conditions[i + 1]);
                    i += 2;
                    break;

                // Clause 1: no unit of the side is defeated.
                case 1:

                    conditionMet = !sideHasDownUnit(conditions[i + 1]);
                    i += 2;
                    break;

                // Clause 2: the hero is defeated or no longer in heroById.
                case 2: {

                    Actor heroUnit = null;

                    if ((heroUnit = (Actor) GameMain.heroById.get(new Short(conditions[i + 1]))) != null) {
                        conditionMet = heroUnit.defeated;
                    } else {
                        conditionMet = true;
                    }
                    i += 2;
                    break;
                }
                // Clause 3: the hero exists and is not defeated.
                case 3: {

                    Actor heroUnit = null;

                    if ((heroUnit = (Actor) GameMain.heroById.get(new Short(conditions[i + 1]))) != null) {
                        conditionMet = !heroUnit.defeated;
                    } else {
                        conditionMet = false;
                    }
                    i += 2;
                    break;
                }
                // Clause 4 is (mode, n). Mode 0 holds once turnCount > n, and any other mode while
                // turnCount <= n; for example, {4, 0, 10} holds from turn 11.
                case 4:

                    if (conditions[i + 1] == 0) {
                        if (this.turnCount <= (int) conditions[i + 2]) {
                            conditionMet = false;
                        } else {
                            conditionMet = true;
                        }
                    } else if (this.turnCount > (int) conditions[i + 2]) {
                        conditionMet = false;
                    } else {
                        conditionMet = true;
                    }
                    i += 3;
                    break;

                // Clause 5: at least one unit of the side is defeated.
                case 5:

                    conditionMet = sideHasDownUnit(conditions[i + 1]);
                    i += 2;
                    break;

                // Clause 6 checks positions. Sub-form 0 is (0, mode, side, count, pairs...): mode
                // 0 needs any unit of the side on a listed tile, other modes need every unit on
                // one, and an empty side gives false. Other sub-forms are (x, heroId, count,
                // pairs...) for one hero.
                case 6: {
                    if (conditions[i + 1] == 0) {

                        Vector list = null;

                        switch (conditions[i + 3]) {
                            case 1:
                                list = GameMain.enemyUnits;
                                break;
                            case 2:
                                list = GameMain.playerUnits;
                                break;
                            case 3:
                                list = GameMain.allyUnits;
                                break;
                            case 4:
                                list = GameMain.enemyAllyUnits;
                                break;
                        }

                        if (conditions[i + 2] == 0) {
                            Actor u;
                            for (int j = 0; j < list.size(); ++j) {
                                u = (Actor) list.elementAt(j);
                                for (int k = i + 5; k < i + 5 + conditions[i + 4] * 2; k += 2) {
                                    if (u.tileX == conditions[k] && u.tileY == conditions[k + 1]) {
                                        conditionMet = true;
                                        break;
                                    }
                                }
                                if (conditionMet) {
                                    break;
                                }
                            }
                        } else {
                            Actor u;
                            for (int j = 0; j < list.size(); ++j) {
                                u = (Actor) list.elementAt(j);
                                boolean isHit = false;
                                for (int k = i + 5; k < i + 5 + conditions[i + 4] * 2; k += 2) {
                                    if (u.tileX == conditions[k] && u.tileY == conditions[k + 1]) {
                                        isHit = true;
                                        break;
                                    }
                                }
                                if (!isHit) {
                                    conditionMet = false;
                                    break;
                                }
                                conditionMet = true;
                            }
                        }
                        // Skips the whole clause: code, sub-form, mode, side and count, then count
                        // tile pairs.
                        i += 5 + conditions[i + 4] * 2;
                    } else {
                        Actor heroUnit = null;
                        if ((heroUnit = GameMain.findHero(conditions[i + 2])) != null) {
                            for (int j = i + 4; j < i + 4 + conditions[i + 3] * 2; j += 2) {
                                if (heroUnit.tileX == conditions[j] && heroUnit.tileY == conditions[j + 1]) {
                                    conditionMet = true;
                                    break;
                                }
                            }
                        }
                        i += 4 + conditions[i + 3] * 2;
                    }
                    break;
                }
                default:

                    i++;
                    break;
            }

            if (firstCondition) {

                satisfied = conditionMet;
                firstCondition = false;
            } else if (useOr) {

                satisfied |= conditionMet;
            } else {

                satisfied &= conditionMet;
            }
        }

        return satisfied;
    }

    /**
     * Side codes match isSideDefeated; an unknown side or a null list counts as true.
     */
    private boolean sideHasDownUnit(short team) {
        switch (team) {
            case 1:
                return anyUnitDown(GameMain.enemyUnits);
            case 2:
                return anyUnitDown(GameMain.playerUnits);
            case 3:
                return anyUnitDown(GameMain.allyUnits);
            case 4:
                return anyUnitDown(GameMain.enemyAllyUnits);
        }

        return true;
    }

    /**
     * A null list counts as having a defeated unit.
     */
    private boolean anyUnitDown(Vector units) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Actor u = (Actor) units.elementAt(i);

                if (u.defeated) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * An empty or null list counts as all defeated.
     */
    private boolean isSideDefeated(short team) {
        switch (team) {
            case 1:
                return allUnitsDown(GameMain.enemyUnits);
            case 2:
                return allUnitsDown(GameMain.playerUnits);
            case 3:
                return allUnitsDown(GameMain.allyUnits);
            case 4:
                return allUnitsDown(GameMain.enemyAllyUnits);
        }

        return true;
    }

    private boolean allUnitsDown(Vector units) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Actor u = (Actor) units.elementAt(i);
                if (!u.defeated) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * A null or empty list counts as having no active unit.
     */
    private boolean noneActive(Vector units) {
        if (units != null) {
            for (int i = 0; i < units.size(); i++) {
                Actor u = (Actor) units.elementAt(i);

                if (u.active) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Records the anchor tile and selects the unit. A unit with stats[29] set reveals unopened
     * kind 2 treasures not already among heroById's values; any other unit hides them.
     * Actor.register then records the unit with the map and the tile table.
     */
    private void selectUnit(Actor unit) {
        if (unit != null) {

            this.anchorCell[0] = unit.tileX;
            this.anchorCell[1] = unit.tileY;

            this.selectedUnit = unit;

            if (this.selectedUnit.stats[29] != 0) {

                if (GameMain.treasureUnits != null) {
                    for (int i = 0; i < GameMain.treasureUnits.length; ++i) {
                        if (GameMain.treasureUnits[i].kind == 2 && !GameMain.treasureUnits[i].opened && !GameMain.heroById.contains(GameMain.treasureUnits[i])) {
                            Actor.place(GameMain.treasureUnits[i], GameMain.treasureUnits[i].position[1], GameMain.treasureUnits[i].position[2], 0, GameMain.treasureUnits[i].position[0]);
                            Actor.attach(GameMain.treasureUnits[i], GameMain.mapScene);
                            GameMain.addHero(GameMain.treasureUnits[i], true);
                        }
                    }
                }
            }

            else {
                if (GameMain.treasureUnits != null) {
                    for (int i = 0; i < GameMain.treasureUnits.length; ++i) {
                        if (GameMain.treasureUnits[i].kind == 2 && !GameMain.treasureUnits[i].opened) {
                            GameMain.removeHero(GameMain.treasureUnits[i].id);
                        }
                    }
                }
            }
            Actor.register(this.selectedUnit, this.mapView, this.unitsByPosition);
        }
    }

    /**
     * Hides kind 2 treasures revealed for a stats[29] unit, clears the unit's cell marks and drops
     * the selection. With recenter, the cursor and camera first move to the unit.
     */
    private void deselectUnit(boolean recenter) {
        if (this.selectedUnit != null) {
            if (this.selectedUnit.stats[29] != 0 &&
               GameMain.treasureUnits != null) {
                for (int i = 0; i < GameMain.treasureUnits.length; ++i) {
                    if (GameMain.treasureUnits[i].kind == 2 && !GameMain.treasureUnits[i].opened) {
                        GameMain.removeHero(GameMain.treasureUnits[i].id);
                    }
                }
            }

            Actor.leaveCell(this.selectedUnit, this.mapView);
            if (recenter) {
                moveCursorTo(this.selectedUnit);
            }
            this.selectedUnit = null;
        }
    }

    /**
     * Centers on the unit's pixel position rather than its tile, so a unit still walking is
     * followed.
     */
    private void moveCursorTo(Actor unit) {
        if (unit != null) {
            this.cursorPos[0] = unit.tileX;
            this.cursorPos[1] = unit.tileY;
            updateCursors();
            GameMain.centerCameraOn(unit.posX, unit.posY, false);
        }
    }

    /**
     * Adds back the offsets that updateCursors subtracts, centering on the cursor tile's screen
     * point. It does nothing before the cursor sprites exist.
     */
    private void centerCamera() {
        if (this.cursorSprites != null) {

            GameMain.centerCameraOn(this.cursorSprites[0].screenX + 17, this.cursorSprites[0].screenY + 11, false);
        }
    }

    /**
     * Searches enemies, then player units, then allies. Enemy allies are not searched, and when
     * two units share a tile the first list wins.
     */
    private Actor findUnitAt(int col, int row) {
        for (int i = 0; i < GameMain.enemyUnits.size(); ++i) {
            Actor unit;
            if ((unit = (Actor) GameMain.enemyUnits.elementAt(i)).tileX == col && unit.tileY == row)
                return unit;
        }
        for (int i = 0; i < GameMain.playerUnits.size(); ++i) {
            Actor unit;
            if ((unit = (Actor) GameMain.playerUnits.elementAt(i)).tileX == col && unit.tileY == row)
                return unit;
        }
        for (int i = 0; i < GameMain.allyUnits.size(); ++i) {
            Actor unit;
            if ((unit = (Actor) GameMain.allyUnits.elementAt(i)).tileX == col && unit.tileY == row)
                return unit;
        }
        return null;
    }

    /**
     * Handles at most one direction per frame: key 1 lowers the row, 2 raises it, 4 lowers the
     * column, 8 raises it, each clamped to the layer size. Only a frame without movement refreshes
     * hoveredUnit.
     */
    private boolean moveCursorByKey() {
        if (GameCanvas.isKeyTapped(1) || GameCanvas.consumePressed(1)) {
            this.cursorPos[1] = (this.cursorPos[1] <= 0) ? 0 : (this.cursorPos[1] - 1);
            updateCursors();
            centerCamera();
            return true;
        }
        if (GameCanvas.isKeyTapped(2) || GameCanvas.consumePressed(2)) {
            this.cursorPos[1] = (this.cursorPos[1] >= this.mapView.layer.rows - 1) ? (this.mapView.layer.rows - 1) : (this.cursorPos[1] + 1);
            updateCursors();
            centerCamera();
            return true;
        }
        if (GameCanvas.isKeyTapped(4) || GameCanvas.consumePressed(4)) {
            this.cursorPos[0] = (this.cursorPos[0] <= 0) ? 0 : (this.cursorPos[0] - 1);
            updateCursors();
            centerCamera();
            return true;
        }
        if (GameCanvas.isKeyTapped(8) || GameCanvas.consumePressed(8)) {
            this.cursorPos[0] = (this.cursorPos[0] >= this.mapView.layer.columns - 1) ? (this.mapView.layer.columns - 1) : (this.cursorPos[0] + 1);
            updateCursors();
            centerCamera();
            return true;
        }

        this.hoveredUnit = findUnitAt(this.cursorPos[0], this.cursorPos[1]);
        return false;
    }

    /**
     * Clears the 176 x 208 screen and draws the map at the camera position, kept in thousandths of
     * a pixel, plus the shake offset. The overlay then depends on the state.
     */
    public final void paint(Graphics g) {
        boolean hasHover = false;
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);

        this.mapView.paint(g, GameMain.cameraX / 1000 + GameMain.shakeX, GameMain.cameraY / 1000 + GameMain.shakeY);

        switch (this.state) {
            case 0:
                paintBanner(g);
                break;
            case 1:
                drawBanner(g, "", 1889766, 0, 150);
                break;
            case 2:
                if (this.hoveredUnit != null) {
                    // A unit drawn above screen y 157 gets its card at the bottom (y 151), and
                    // hasHover then moves the popup to the top.
                    if (this.hoveredUnit.posY - GameMain.cameraY / 1000 < 157) {
                        drawUnitCard(g, this.hoveredUnit, 0, 151);
                        hasHover = true;
                    } else {
                        drawUnitCard(g, this.hoveredUnit, 0, 0);
                    }
                }

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.drawMessages(g, 0, 0);
                    break;
                }

                if (this.selectedUnit == null) {

                    UiRenderer.drawOutlinedText(g, hudText, 0, 2, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 0, 16777215, 255, 176 - GameMain.CHAR_WIDTH * 2 - 1, 208 - GameMain.LINE_HEIGHT - 1, 176, null);
                } else
                    UiRenderer.drawNoIcon(g, 176, 208, 40);
                break;
            case 3:
                if (this.actionMenu != null) {
                    if (this.actionMenu.playing) {
                        this.actionMenu.paint(g, 0);
                    }
                    break;
                }

                drawBanner(g, menuTitle, 16777215, 0, 164);

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.drawMessages(g, 0, 0);
                }
                break;
            case 5:
                if (this.hoveredUnit != null) {
                    if (this.hoveredUnit.posY - GameMain.cameraY / 1000 < 157) {
                        drawUnitCard(g, this.hoveredUnit, 0, 151);
                        hasHover = true;
                    } else {
                        drawUnitCard(g, this.hoveredUnit, 0, 0);
                    }
                }

                break;
            case 6:
                Actor.drawPortrait(g, this.selectedUnit, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
                // hoveredUnit was set by setPendingAction, so the card shows the unit whose stats
                // are counting.
                if (animating) {
                    if (this.hoveredUnit.posY - GameMain.cameraY / 1000 < 157) {
                        drawUnitCard(g, this.hoveredUnit, 0, 151);
                        hasHover = true;
                    } else {
                        drawUnitCard(g, this.hoveredUnit, 0, 0);
                    }
                }

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0)
                    GameMain.uiManager.drawMessages(g, 0, 0);
                break;
            case 8:
            case 14:
                if (animating) {
                    if (this.hoveredUnit.posY - GameMain.cameraY / 1000 < 157) {
                        drawUnitCard(g, this.hoveredUnit, 0, 151);
                        hasHover = true;
                    } else {
                        drawUnitCard(g, this.hoveredUnit, 0, 0);
                    }
                }
                break;
            case 9:
                drawBanner(g, "", 14248505, 0, 150);
                break;
            case 18:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);

                // Failure text is wrapped to 176 px and centered on both axes.
                int[] arr = UiRenderer.measureWrappedText(GameMain.missionFailedText, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 2, 176);

                UiRenderer.drawWrappedText(g, GameMain.missionFailedText, 0, GameMain.missionFailedText.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 2, 1048575, (176 - arr[0]) / 2, (208 - arr[1]) / 2, 176);

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.drawMessages(g, 0, 0);
                }
                break;
            case 19:
            case 23:
            case 24:
            case 27:
            case 28:
                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.drawMessages(g, 0, 0);
                }
                break;
            case 22:
                Actor.drawPortrait(g, this.targetUnit, GameMain.cameraX / 1000, GameMain.cameraY / 1000);
                if (animating) {
                    if (this.hoveredUnit.posY - GameMain.cameraY / 1000 < 157) {
                        drawUnitCard(g, this.hoveredUnit, 0, 151);
                        hasHover = true;
                    } else {
                        drawUnitCard(g, this.hoveredUnit, 0, 0);
                    }
                }

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.drawMessages(g, 0, 0);
                }
                break;
            case 25:
                DialogBox.drawDialog(g, 0, 138, 176, 70, GlyphTable.get(338));
                break;
            case 26:
                drawInfoPanel(g);
                break;
            default:
                break;
        }

        // The popup shows for 1500 ms from the first frame that draws it, then clears itself.
        if (this.popupText != null) {

            if (this.popupStartTime == 0L) {
                this.popupStartTime = System.currentTimeMillis();
            }

            if (System.currentTimeMillis() - this.popupStartTime <= 1500L) {

                g.setColor(0);

                // the popup goes to the top when the unit card covers the bottom
                int y = hasHover ? 0 : (208 - this.popupSize[1] - 1);

                g.fillRect(0, y, 176, this.popupSize[1] + 2);

                UiRenderer.drawOutlinedText(g, this.popupText, 0, this.popupText.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 1, 16777215, 9136, (176 - this.popupSize[0]) / 2, y + 1, 176, null);
            } else {
                this.popupText = null;
            }
        }
    }

    /**
     * The height fits two icon strips (each a third of sheet 100's height) and the title and
     * subtitle, wrapped at the text column's characters per line; the width is then widened to the
     * full 176. For example, a textIndent of 14 gives a 144 px text column; with 12 px characters
     * that is 12 per line, so a 20-character title takes 2 lines.
     */
    public final void layoutPanel() {

        FrameImage charImg = GlyphTable.get(100, false);

        this.panelX = 0;
        this.padding = 2;
        this.iconGap = 4;
        this.textIndent = this.iconGap + 10;

        this.panelWidth = 176 - (this.panelX + this.textIndent);

        int titleLines = 0;
        int subtitleLines = 0;

        int textColumnWidth = this.panelWidth - this.textIndent - this.iconGap;

        int charsPerLine = textColumnWidth / GameMain.CHAR_WIDTH;

        if (this.level != null) {
            titleLines = this.level.titles[this.level.index].length() / charsPerLine + ((this.level.titles[this.level.index].length() % charsPerLine != 0) ? 1 : 0);

            subtitleLines = this.level.subtitles[this.level.index].length() / charsPerLine + ((this.level.subtitles[this.level.index].length() % charsPerLine != 0) ? 1 : 0);
        }

        this.panelHeight = (charImg.height / 3 + this.padding) * 2 + (GameMain.LINE_HEIGHT + this.padding) * (titleLines + subtitleLines) + this.padding;

        // Centered vertically on the 208 px screen.
        this.panelY = (208 - this.panelHeight) / 2;
        this.panelWidth = 176;
    }

    /**
     * Draws the fill, then two border rectangles just outside it. The first third of sheet 100
     * goes beside the title, and the second third beside the subtitle, placed from the second
     * value drawOutlinedText returned.
     */
    private void drawInfoPanel(Graphics g) {

        g.setColor(6439225);
        g.fillRect(this.panelX, this.panelY, this.panelWidth, this.panelHeight);

        g.setColor(4927770);
        g.drawRect(this.panelX - 2, this.panelY - 2, this.panelWidth + 3, this.panelHeight + 3);

        g.setColor(44799);
        g.drawRect(this.panelX - 1, this.panelY - 1, this.panelWidth + 1, this.panelHeight + 1);

        Image charImg = GlyphTable.get(100, false).image;

        int curY = this.panelY + this.padding;

        Glyph.drawImage(g, charImg, 0, 0, charImg
                .getWidth(), charImg
                .getHeight() / 3, 0, this.panelX + this.iconGap, curY, 0);

        curY += charImg.getHeight() / 3 + this.padding;

        String title = this.level.titles[this.level.index];

        g.setColor(15162906);
        int[] size = UiRenderer.drawOutlinedText(g, title, 0, title.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, this.padding, 15162906, 0, this.panelX + this.textIndent, curY, 176 - (this.panelX + this.textIndent), null);

        curY = size[1] + GameMain.LINE_HEIGHT + this.padding;

        Glyph.drawImage(g, charImg, 0, charImg
                .getHeight() / 3, charImg
                .getWidth(), charImg
                .getHeight() / 3, 0, this.panelX + this.iconGap, curY, 0);

        curY += charImg.getHeight() / 3 + this.padding;

        String subTitle = this.level.subtitles[this.level.index];

        g.setColor(1426804);
        UiRenderer.drawOutlinedText(g, subTitle, 0, subTitle.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, this.padding, 1426804, 0, this.panelX + this.textIndent, curY, 176 - (this.panelX + this.textIndent), null);
    }

    /**
     * Centers the text assuming a fixed character width; for example, 6 characters of width 12
     * start at (176 - 72) / 2 = 52. The bar is LINE_HEIGHT + 10 high, with the text 5 px down.
     */
    private void drawBanner(Graphics g, String text, int color, int x, int y) {

        g.setColor(6439225);
        g.fillRect(x, y, 176, GameMain.LINE_HEIGHT + 10);

        g.setColor(4927770);
        g.drawRect(x - 2, y - 2, 176 + 3, GameMain.LINE_HEIGHT + 10 + 3);

        g.setColor(44799);
        g.drawRect(x - 1, y - 1, 176 + 1, GameMain.LINE_HEIGHT + 10 + 1);

        int textIndent = (176 - text.length() * GameMain.CHAR_WIDTH) / 2;

        g.setColor(color);
        UiRenderer.drawOutlinedText(g, text, 0, text.length(), GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 0, color, 0, x + textIndent, y + 5, 176, null);
    }

    /**
     * Runs only when target is null or of type 2. It adds pending gold, grants every queued
     * reward, builds the popup text from both and clears the queue. It returns false on every
     * path, so callers testing !collectRewards go on to their end checks.
     */
    private boolean collectRewards(Actor target) {
        if (target != null) {
            if (target.type != 2) {
                return false;
            }
        }

        StringBuffer textBuffer = new StringBuffer();

        if (Actor.pendingGold != 0) {
            GameMain.gold += Actor.pendingGold;
            textBuffer.append("");
            textBuffer.append(Actor.pendingGold);
            textBuffer.append('！');
            Actor.pendingGold = 0;
        }

        // Each reward is a short pair (item, amount), named through CommandQueue.itemName.
        for (int i = 0; i < CommandQueue.rewards.size(); ++i) {

            short[] r = (short[]) CommandQueue.rewards.elementAt(i);
            textBuffer.append(CommandQueue.itemName(r[0]));
            textBuffer.append('＋');
            textBuffer.append((int) r[1]);
            textBuffer.append('！');
            CommandQueue.grant(r[0], r[1], (Actor) null);
        }

        CommandQueue.clear();

        this.popupText = null;
        this.popupText = (textBuffer.length() != 0) ? textBuffer.toString() : null;
        this.popupStartTime = 0L;
        this.popupSize = UiRenderer.measureWrappedText(this.popupText, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 1, 176);
        return false;
    }

    /**
     * Scans the cells reachableCells returns around the unit; an entry with a negative id is a
     * treasure. A kind 2 treasure needs a stats[29] unit and a successful grant, then is opened
     * and removed. Kind 0, or kind 1 when any hero has the flag, is opened once its items are
     * granted; other kinds show a locked message. Returns true for the first unopened treasure
     * handled, except a kind 2 that could not be opened, which lets the search go on.
     */
    public final boolean tryOpenTreasure(Actor actor) {
        int[] cells;

        if ((cells = Actor.reachableCells(actor, (byte) 0, 0, 1, actor.tileX, actor.tileY)) != null) {
            for (int i = 0; i < cells.length; i += 2) {

                Actor target;
                TreasureUnit treasure;

                if ((target = (Actor) GameMain.heroByPos.get(new Short(GameMain.mapScene.layer.tileKey(cells[i], cells[i + 1])))) != null &&
                   target.id < 0) {

                    if (!(treasure = (TreasureUnit) target).opened) {

                        if (treasure.kind == 2) {

                            if (actor.stats[29] != 0 &&
                               CommandQueue.grantItems(treasure.keyId, true, true, false)) {

                                GameMain.openTreasure(treasure.id);
                                GameMain.removeHero(treasure.id);

                                return true;
                            }

                            continue;
                        }
                        if (treasure.kind == 0 || (treasure.kind == 1 && GameMain.anyHeroHasFlag())) {

                            if (CommandQueue.grantItems(treasure.keyId, true, true, false)) {

                                GameMain.openTreasure(treasure.id);
                            }
                        } else {

                            GameMain.uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "宝箱紧紧锁着，无法打开", 4927770, (byte) 0, (byte) -1, null);
                        }

                        return true;
                    }
                }
            }
            return false;
        }

        return false;
    }

    /**
     * Puts the loading bar at x 88, centered vertically, resets the slide to its start and lays
     * out the panel.
     */
    private void initBanner() {

        this.loadingBar = new Sprite(103, 0, 0);

        this.animStartedAt = System.currentTimeMillis();
        this.slideX = 0;
        this.slideY = 176;

        this.bannerY = (208 - this.loadingBar.height - 4) / 2;
        this.loadingBar.setPosition(88, this.bannerY + 2);

        layoutPanel();
    }

    /**
     * Also drops sheet 100, the panel's icon sheet, from the glyph cache.
     */
    private void disposeBanner() {
        if (this.loadingBar != null) {
            this.loadingBar.dispose();

            this.loadingBar = null;
        }

        GlyphTable.cache.remove(new Integer(100));
    }

    /**
     * Returns true while the slide eases or the loading bar plays, and false once both are done.
     * The bar starts on the frame both slide values arrive at their ends.
     */
    private boolean animateSlide() {
        if (this.slideX == 176 && this.slideY == 0) {

            if (this.loadingBar.playing) {

                this.loadingBar.update();
                return true;
            }
            return false;
        }

        this.slideX = UiRenderer.easeValue(0, 176000, this.animStartedAt, this.animOffset, this.animAccel) / 1000;

        this.slideY = UiRenderer.easeValue(176000, 0, this.animStartedAt, -this.animOffset, -this.animAccel) / 1000;

        if (this.slideX == 176 && this.slideY == 0) {

            this.loadingBar.play(0, 1);
        }

        return true;
    }

    /**
     * Draws nothing until the slide ends, then the bar, and the info panel once the bar stops.
     */
    private void paintBanner(Graphics g) {
        if (this.slideX == 176 && this.slideY == 0) {

            this.loadingBar.paint(g, 0);

            if (!this.loadingBar.playing) {

                drawInfoPanel(g);
            }
        }
    }

    /**
     * Restarts the count-down timers and makes this unit the one whose card is shown, through the
     * battle held by GameMain.instance.
     */
    public static final void setPendingAction(Actor unit) {
        lastActionTime = 0L;
        idleSince = 0L;
        GameMain.instance.battle.hoveredUnit = unit;
    }

    // counts the displayed stat changes down; false once they settled for a second
    public static final boolean updateEffects() {
        if (lastActionTime == 0L) {

            animating = true;
            lastActionTime = System.currentTimeMillis();
        }

        // dt is the time since the count-down began, in 25 ms steps, and it is subtracted again on
        // every call, so the deltas shrink faster the longer it runs. After 100 ms each call takes
        // 4; after 200 ms it takes 8.
        int dt = (int) ((System.currentTimeMillis() - lastActionTime) / 25L);

        if (hpDisplayDelta > 0) {
            hpDisplayDelta = (hpDisplayDelta - dt > 0) ? (hpDisplayDelta - dt) : 0;
        }
        if (mpDisplayDelta > 0) {
            mpDisplayDelta = (mpDisplayDelta - dt > 0) ? (mpDisplayDelta - dt) : 0;
        }
        if (spDisplayDelta > 0) {
            spDisplayDelta = (spDisplayDelta - dt > 0) ? (spDisplayDelta - dt) : 0;
        }
        if (hpDisplayDelta < 0) {
            hpDisplayDelta = (hpDisplayDelta + dt < 0) ? (hpDisplayDelta + dt) : 0;
        }
        if (mpDisplayDelta < 0) {
            mpDisplayDelta = (mpDisplayDelta + dt < 0) ? (mpDisplayDelta + dt) : 0;
        }
        if (spDisplayDelta < 0) {
            spDisplayDelta = (spDisplayDelta + dt < 0) ? (spDisplayDelta + dt) : 0;
        }
        // Experience only counts down; a negative value becomes 0 at once.
        expDelta = (expDelta - dt > 0) ? (expDelta - dt) : 0;

        // It stops and returns false only after every delta has stayed 0 for over a second.
        if (hpDisplayDelta == 0 && mpDisplayDelta == 0 && spDisplayDelta == 0 && expDelta == 0) {

            if (idleSince == 0L) {
                idleSince = System.currentTimeMillis();
            }
            long idle;
            if ((idle = System.currentTimeMillis() - idleSince) > 1000L) {
                animating = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Draws a 176 x 40 card with a 17 px strip below: portrait, level and name, then hp, mp and sp
     * as current over max, plus experience. Each current value has its display delta subtracted,
     * so it animates. Status and item icons follow below.
     */
    public static final void drawUnitCard(Graphics g, Actor u, int x, int y) {
        if (UiRenderer.digitImages == null) {
            UiRenderer.loadDigitImages();
        }

        UiRenderer.drawTiledSprite(g, (short) 338, x + 0, y + 0, 176, 40);

        g.setColor(8609061);
        g.fillRect(x + 0, y + 0 + 40, 176, 17);

        Image sheetImg;

        if (u.type == 1) {
            sheetImg = GlyphTable.get(14, false).getImage(1);
        } else {
            sheetImg = GlyphTable.get(13, false).getImage(0);
        }

        // Ids below 512 use the first 20 px column of the sheet; others use the column at
        // iconIndex.
        Glyph.drawImage(g, sheetImg, (u.id < 512) ? 0 : (u.iconIndex * 20), 0, 20, 20, 0, x + 3, y + 17, 0);

        Image levelImg = GlyphTable.get(525, false).image;

        // Marker drawn for a unit that is not active.
        if (!u.active) {

            Glyph.drawImage(g, levelImg, 0, 28, 16, 7, 0, x + 7, y + 32, 0);
        }

        Glyph.drawImage(g, levelImg, 0, 14, 16, 7, 0, x + 3, y + 9, 0);

        UiRenderer.drawNumber(g, u.level, x + 20, y + 7, 5, false, 20);

        g.drawString(u.name, x + 28, y + 19, 0);

        y += 5;

        Glyph.drawImage(g, levelImg, 0, 0, 16, 7, 0, x + 104, y + 1, 0);

        int baseX;

        // Values above 9999 are drawn as four copies of glyph 718 instead of digits, with baseX
        // then fixed at 20.
        if (u.hp - hpDisplayDelta > 9999) {

            for (int i = 0; i < 4; i++) {
                Glyph.drawGlyph(g, 718, x + 125 + i * 5, y + 0, 1, -1, 0, 0);
            }

            baseX = 20;
        } else {
            baseX = UiRenderer.drawNumber(g, u.hp - hpDisplayDelta, x + 125, y + 0, 0, false, 20);
        }

        // baseX is the width drawNumber returned, so the separator and the max value follow right
        // after the current value.
        UiRenderer.drawAlignedDigit(g, 0, x + 125 + baseX, y + 0, 0);

        baseX += UiRenderer.digitSizes[0][0];

        if (u.maxHp > 9999) {

            for (int i = 0; i < 4; i++) {
                Glyph.drawGlyph(g, 718, x + 125 + baseX + i * 6, y + 0, 0, -1, 0, 0);
            }
        } else {
            UiRenderer.drawNumber(g, u.maxHp, x + 125 + baseX, y + 0, 7, false, 0);
        }

        Glyph.drawImage(g, levelImg, 0, 7, 16, 7, 0, x + 104, y + 12, 0);

        baseX = UiRenderer.drawNumber(g, u.mp - mpDisplayDelta, x + 125, y + 11, 1, false, 20);

        UiRenderer.drawAlignedDigit(g, 1, x + 125 + baseX, y + 11, 0);

        baseX += UiRenderer.digitSizes[1][0];

        UiRenderer.drawNumber(g, u.maxMp, x + 125 + baseX, y + 11, 7, false, 0);

        Glyph.drawImage(g, levelImg, 0, 35, 16, 7, 0, x + 104, y + 23, 0);

        baseX = UiRenderer.drawNumber(g, u.sp - spDisplayDelta, x + 125, y + 22, 3, false, 20);

        UiRenderer.drawAlignedDigit(g, 3, x + 125 + baseX, y + 22, 0);

        baseX += UiRenderer.digitSizes[3][0];

        UiRenderer.drawNumber(g, u.maxSp, x + 125 + baseX, y + 22, 7, false, 0);

        Glyph.drawImage(g, levelImg, 0, 21, 16, 7, 0, x + 57, y + 4, 0);

        // Shows the experience before the gain, wrapped below 100. For example, expRemainder 30
        // with expDelta 50 gives (30 + 100 - 50) % 100 = 80, while expDelta 0 shows 30.
        UiRenderer.drawNumber(g, (u.expRemainder + (expDelta / 100 + ((u.expRemainder < expDelta % 100) ? 1 : 0)) * 100 - expDelta) % 100, x + 73, y + 2, 5, false, 20);

        drawUnitIcons(g, u, x + 0, y + 40, 176, 40);
    }

    /**
     * Lays icons in rows inside maxWidth and starts a new row 17 px lower when the next icon would
     * reach the right edge. Each width is that of the icon's last frame, which is also the frame
     * drawn. Status flags come first, then the five equipment rows.
     */
    public static final void drawUnitIcons(Graphics g, Actor u, int x, int y, int maxWidth, int maxHeight) {
        int startX = x;

        for (int i = 0; i < u.flags.length; i++) {

            if (u.flags[i] != 0) {

                FrameImage img = GlyphTable.get(roleIconIds[i], false);

                if (x + Glyph.frameWidth(roleIconIds[i], img.getFrameCount() - 1) >= startX + maxWidth) {
                    y += 17;
                    x = startX;
                }

                img.drawFrame(g, x, y, 0, img.getFrameCount() - 1, 0, 0);

                x += Glyph.frameWidth(roleIconIds[i], img.getFrameCount() - 1);
            }
        }

        for (int i = 0; i < 5; i++) {

            for (int j = 0; j < u.equipment[i].length; j++) {

                if (u.equipment[i][j] != 0) {

                    // Flattened index into itemIconIds; for example, with rows of 4, row 2 column
                    // 1 gives 9.
                    int iconIndex = i * u.equipment[i].length + j;
                    FrameImage img = GlyphTable.get(itemIconIds[iconIndex], false);

                    if (x + Glyph.frameWidth(itemIconIds[iconIndex], img.getFrameCount() - 1) >= startX + maxWidth) {
                        y += 17;
                        x = startX;
                    }

                    img.drawFrame(g, x, y, 0, img.getFrameCount() - 1, 0, 0);

                    x += Glyph.frameWidth(itemIconIds[iconIndex], img.getFrameCount() - 1);
                }
            }
        }
    }

    /**
     * Records the state and runs script hook 5: {0, 1} when the player's turn ends (23), {1, 1}
     * when the enemy's does (24).
     */
    public final void showEndMessage(String text, short state) {
        this.state = state;

        switch (state) {
            case 23:

                GameMain.runScriptAction((short) 5, new short[]{
                            0, 1
                        });
                break;

            case 24:

                GameMain.runScriptAction((short) 5, new short[]{
                            1, 1
                        });
                break;
        }
    }

    /**
     * Appends without checking for duplicates, so callers clear readyUnits first; null entries are
     * skipped.
     */
    private void collectReadyUnits(Vector units) {
        for (int i = 0; i < units.size(); i++) {

            Actor u;
            if ((u = (Actor) units.elementAt(i)) != null) {
                if (u.flags[1] != 0)
                    this.readyUnits.addElement(u);
            }
        }
    }
}
