/*
 * Runs the game's top-level loop and holds its shared static state for a 176 by 208 screen. The
 * constructor loads resources and saved purchase settings. tick and paintScene then drive a scene
 * state machine keyed by sceneId, passing through scene 10, a loading screen, before each switch
 * to sceneNext. Units live in several typed lists plus two hash tables, which addHero, removeHero
 * and clearHeroes keep in step, and leaveScene frees per-scene data at each switch. handleCommand
 * is the single entry for menu command codes; many open message boxes or prompts that carry a
 * further code, forming chains such as 45, 46 and 9. Save slots, the slot list and purchase
 * records are stored in record stores whose byte layouts must match between each writer and its
 * reader.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Extends Random so the single instance can serve as the shared generator: randomInt calls the
 * protected next(int) through instance, so the constructor must have run before any random draw.
 */
public final class GameMain extends Random {

    /**
     * Shared small plain font. CHAR_WIDTH is the width of one full-width glyph and serves as the
     * fixed per-character cell in all text layout below, and LINE_HEIGHT is the line step.
     */
    public static final Font FONT = Font.getFont(64, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int CHAR_WIDTH = FONT.charWidth('宽');
    public static final int LINE_HEIGHT = FONT.getHeight();
    /**
     * Handles menus, panels and message boxes; its vars table carries selections such as "索引",
     * "数量", "物品ID" and "道具ID" from one chained command to the next.
     */
    public static Screen uiManager = new Screen();
    /**
     * Play time shown in the save slots is the current time minus playTimeBase plus
     * playTimeOffset; newGame sets the offset to zero and openSaveSlot restores it from the slot's
     * info record.
     */
    public static long playTimeBase = 0L;
    public static long playTimeOffset = 0L;
    /**
     * chargeFlag, chargeTotal, chargeLevel and chargeFirstTime are persisted in record 1 of
     * KXLegendCharge by saveCharge and restored by loadCharge; chargeSlot and chargeValue are not
     * written there.
     */
    public static byte chargeFlag = 0;
    /**
     * Price of the purchase in progress, held as a byte. A negative value is a points price; after
     * a successful SMS purchase, twice this value is added to chargeTotal.
     */
    public static byte chargeValue = 0;
    public static byte chargeSlot = 0;
    public static int chargeTotal = 0;
    /**
     * Unit id of the purchase in progress; handleChargeResult uses it to rewrite or remove that
     * unit's SMS record and to grant its items.
     */
    public static int pendingId = 0;
    /**
     * Passed as the slot count to buildLegendList, so it sets how many save slots the save and
     * load screens list; loadCharge sets 3 when no settings record exists.
     */
    public static int chargeLevel = 3;
    /**
     * Stays true until the player answers scene 16 with key code 262144. While it is true,
     * choosing a music option in scene 13 starts scene 89 instead of opening scene 2.
     */
    public static boolean chargeFirstTime = true;
    /**
     * Current scene id, read by tick and paintScene; 10 is the loading screen, and sceneNext is
     * the scene tick enters once loading has finished.
     */
    public static int sceneId;
    public static int sceneNext;
    /**
     * Camera position in thousandths of a pixel; setCameraPos clamps it to the map bounds when a
     * map is loaded.
     */
    public static int cameraY = 0;
    public static int cameraX = 0;
    /**
     * Pixel offsets of the current shake frame, taken in pairs from shakeOffsets by
     * isScrollWaiting and set to zero by resetScroll.
     */
    public static int shakeX = 0;
    public static int shakeY = 0;
    /**
     * Glide state: start and target in thousandths of a pixel, the start time, and per-axis
     * coefficients passed to UiRenderer.easeValue. startCameraGlide sets all of it and
     * updateCameraGlide reads it.
     */
    private static int glideTargetX = 0;
    private static int glideTargetY = 0;
    private static int glideStartX = 0;
    private static int glideStartY = 0;
    private static long glideStartTime = 0L;
    private static int glideAccelX = 0;
    /**
     * Direction factor, which startCameraGlide sets to plus or minus 100 before any use, replacing
     * this initial 1000.
     */
    private static int glideDirX = 1000;
    private static int glideAccelY = 0;
    private static int glideDirY = 1000;
    private static boolean gliding = false;
    /**
     * Second easing coefficient per axis, derived from the glide distance in startCameraGlide and
     * passed to UiRenderer.easeValue.
     */
    public static int scrollSpeedX = 10;
    public static int scrollSpeedY = 10;
    /**
     * Camera position after the previous glide frame; updateCameraGlide compares against it to
     * catch the eased value moving backwards.
     */
    public static int prevX = 0;
    public static int prevY = 0;
    /**
     * Screen size in pixels used by the camera math; the painting code uses the same 176 and 208
     * as literals.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    public static MusicPlayer music;
    public static boolean musicOn;
    /**
     * Sender for the SMS step in progress. The purchase commands create it when it is null, and
     * handleChargeResult sets it back to null after every finished send.
     */
    public static SmsSender smsSender;
    /**
     * Gates the shop in command 58; both writeSaveSlot and loadGame set it to true.
     */
    public static boolean mallEnabled = true;
    /**
     * Reply of Sdk.request; showBuyPrompt copies it into the sms fields and clears it at once.
     */
    public static PurchaseInfo pendingPurchase;
    /**
     * The sms fields mirror one purchase record of KXLegendCharge (records 2 and up):
     * readChargeRecord fills them from a record, showBuyPrompt fills them from a new request, and
     * updateChargeRecord writes them back.
     */
    public static boolean hasSmsInfo = false;
    /**
     * Number of paid messages a purchase needs; handleChargeResult completes the purchase once
     * smsSent reaches it.
     */
    public static byte smsRequired = 0;
    /**
     * 0 while the free message of a purchase with free port data is still unsent, and 1 after it
     * has been sent.
     */
    public static byte smsChannel = 0;
    public static byte smsSent = 0;
    public static int smsExtra = 0;
    public static String freePortCode = null;
    public static String freeContent = null;
    public static String smsPortCode = null;
    public static String smsContent = null;
    public static String smsTip = null;
    public static int sceneArg = 0;
    /**
     * Background StateWatcher started by updateIntro for a loading screen; tick drops it once it
     * is no longer running.
     */
    public StateWatcher loader;
    /**
     * Arguments and conditions for the two dialog choices: row 0 serves command 51 and row 1
     * serves command 52. A condition row starts with an opcode: 3 is followed by an item id and
     * count, 5 by a gold amount split over two shorts.
     */
    public static short[][] choiceArgs = null;
    public static short[][] choiceConditions = null;
    public static TreasureUnit[] treasureUnits = null;

    public static Hashtable cache = null;
    /**
     * Ids of opened treasures as Short objects, without duplicates; every save slot writes and
     * reads this list.
     */
    public static Vector unlockedIds = null;

    /**
     * Set by the constructor; static helpers such as randomInt and the scene switches reach the
     * game through it.
     */
    public static GameMain instance;
    public RoamingScene roaming;
    public BattleScene battle;
    public String loadingText = null;
    public String statusText = null;
    public long startTime;
    /**
     * Top-left position that centres statusText on the loading screen, measured with a 156-pixel
     * wrap width.
     */
    public int textX;
    public int textY;
    /**
     * Every leaveScene clears this and handleChargeResult code 2 sets it. handleCommand uses it to
     * choose between battle and field behaviour for item use, skills and equipping.
     */
    public static boolean inBattle = false;
    /**
     * Record store KXLegend, kept open from openSaveSlot until phase 3 of loadGame, and reopened
     * by the save and load commands.
     */
    private RecordStore saveStore = null;
    /**
     * Stream over the slot being loaded; loadGame reads it across phases and releases it in phase
     * 3.
     */
    private DataInputStream loadStream = null;
    /**
     * Scene id stored in the slot being loaded; it selects which scene state phase 2 of loadGame
     * reads.
     */
    public int saveSlotMode = 0;
    public static MapScene mapScene;
    /**
     * shakeTick is when the shake frame last advanced and shakeStart is when startScroll began,
     * both in milliseconds.
     */
    public static long shakeTick = 0L;
    public static long shakeStart = 0L;
    public static short shakeMode = 0;
    public static short[] shakeOffsets = null;
    public static int shakeIndex = 0;
    /**
     * Flash state: isFlashing toggles flashOn every interval, flashColor is packed as 0xRRGGBB,
     * and flashStart is the reference for the timeout.
     */
    public static boolean flashOn = false;
    public static int flashColor = 0;
    public static long flashToggleTime = 0L;
    public static long flashStart = 0L;
    /**
     * Every registered unit, keyed by its Short id. heroByPos holds only units placed on the map,
     * keyed by the tile key of their position.
     */
    public static Hashtable heroById = new Hashtable();
    public static Hashtable heroByPos = new Hashtable();
    /**
     * Item id waiting for an owner, or -1 for none. Crafting in command 7 or the store selection
     * in command 68 sets it, and command 67 consumes it and resets it.
     */
    public static int pendingEquipId = -1;
    /**
     * Candidate owners listed by command 68; command 67 indexes this list with params[0].
     */
    public static Vector equipChoices = null;
    /**
     * Units by type, as filed by addHero: 1 enemyUnits, 2 playerUnits and partyHeroes, 3
     * allyUnits, 4 enemyAllyUnits. removeHero never touches partyHeroes, so it is only emptied
     * explicitly.
     */
    public static Vector enemyUnits = new Vector();
    public static Vector enemyAllyUnits = new Vector();
    public static Vector allyUnits = new Vector();
    public static Vector playerUnits = new Vector();
    public static Vector partyHeroes = new Vector();
    /**
     * Hero that the skill, equipment and crafting commands act on; most of those commands
     * dereference it without a null check.
     */
    public static Actor selectedHero;
    public static int gold = 0;
    /**
     * Script rules loaded once by setScriptStep, or null when scripting is off; ruleIndex is the
     * zero-based index of the active rule.
     */
    public static ScriptRule[] ruleSet;
    public static int ruleIndex;
    public Image logoImage;
    private long splashStart;
    public static String missionFailedText = "任务失败！";
    /**
     * Loading screen phase: 0 opening transition, 1 loader running with the tip shown, 2 closing
     * transition over the destination scene, 3 finished, at which point tick enters sceneNext.
     */
    public int uiState = 0;
    /**
     * Transition style from 0 to 2, picked at random for each loading screen and reused for the
     * closing transition in enterMain.
     */
    public byte loadPhase = 0;
    /**
     * Per-slot play times and display texts for the save and load screens, filled by
     * buildLegendList; legendNames[i][1] stays null for an empty slot.
     */
    public static long[] legendTimes = null;
    public static String[][] legendNames = null;

    /**
     * Sets the unit id and price used by the purchase commands; command 61 copies chargeSlot into
     * pendingId and command 75 shows its purchase prompt.
     */
    public static final void setChargeSlot(byte value, byte amount) {
        chargeSlot = value;
        chargeValue = amount;
    }

    /**
     * Returns an int in [0, bound) from the shared instance, using the same method as
     * Random.nextInt(int). It throws for a bound of zero or below and needs instance to be set.
     */
    public static final int randomInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("n must be positive");
        }
        // A power of two is detected because bound & -bound keeps only the lowest set bit, which
        // equals bound only when a single bit is set. The top bits of a 31-bit draw are then used:
        // bound 8 gives (8 * r) >> 31, the three highest bits of r.
        if ((bound & -bound) == bound) {
            return (int) ((bound * (long) instance.next(31)) >> 31);
        }
        int r;
        int t;
        // Rejection loop: r - t + (bound - 1) overflows to a negative value exactly when r falls
        // in the final, incomplete block of bound values. Such a draw would favour small results,
        // so it is repeated.
        for (;;) {
            r = instance.next(31);
            t = r % bound;
            if (r - t + (bound - 1) >= 0) {
                break;
            }
        }
        return t;
    }

    /**
     * Begins a shake by choosing a table of (x, y) pixel pairs and restarting both timers;
     * isScrollWaiting steps through the table. Mode 1 moves only vertically, mode 2 only
     * horizontally, and mode 3 circles four points at a distance of 2.
     */
    public static final void startScroll(short mode) {
        shakeMode = mode;
        shakeIndex = 0;
        switch (mode) {
            case 1:
                shakeOffsets = new short[]{0, -2, 0, 0, 0, 2, 0, 0};
                break;

            case 2:
                shakeOffsets = new short[]{-2, 0, 0, 0, 2, 0, 0, 0};
                break;

            case 3:
                // Any other mode keeps the previous table, so isScrollWaiting needs an earlier
                // call with mode 1 to 3 before it can index shakeOffsets.
                shakeOffsets = new short[]{-2, 0, 0, 2, 2, 0, 0, -2};
        }
        shakeStart = shakeTick = System.currentTimeMillis();
    }

    /**
     * Polled once per frame. When 10 ms or more have passed, it moves to the next pair and wraps
     * at the end of the table. It then returns true while the shake should go on: always for a
     * negative timeout, otherwise until timeout ms after startScroll. For example, mode 2 yields
     * (-2,0), (0,0), (2,0), (0,0), then starts again.
     */
    public static final boolean isScrollWaiting(long timeout) {
        if (System.currentTimeMillis() - shakeTick >= 10L) {
            switch (shakeMode) {
                case 1:
                case 2:
                case 3:
                    // Only modes 1 to 3 write shakeX and shakeY, but the index advances for any
                    // mode.
                    shakeX = shakeOffsets[shakeIndex];
                    shakeY = shakeOffsets[(shakeIndex + 1)];
                    break;
            }
            shakeIndex += 2;
            shakeIndex = shakeIndex >= shakeOffsets.length ? 0 : shakeIndex;
            shakeTick = System.currentTimeMillis();
        }
        if (timeout < 0L) {
            return true;
        }

        if (System.currentTimeMillis() - shakeStart >= timeout) {
            return false;
        }
        return true;
    }

    /**
     * Zeroes the offsets but keeps the mode and table, so a later isScrollWaiting call applies
     * offsets again.
     */
    public static final void resetScroll() {
        shakeX = 0;
        shakeY = 0;
    }

    /**
     * Sets the two gradient colours UiRenderer uses for backgrounds (type 2 sets both to 0), then
     * asks a loaded map to rebuild its background. Unknown types leave the colours unchanged but
     * still trigger the refresh.
     */
    public static final void setTheme(short type) {
        switch (type) {
            case 0:
                UiRenderer.gradientTopColor = 1060214;
                UiRenderer.gradientBottomColor = 11138808;
                break;
            case 1:
                UiRenderer.gradientTopColor = 12780805;
                UiRenderer.gradientBottomColor = 16441825;
                break;
            case 2:
                UiRenderer.gradientTopColor = 0;
                UiRenderer.gradientBottomColor = 0;
                break;
        }
        if (mapScene != null) {
            mapScene.refreshBackground();
        }
    }

    /**
     * Packs the components as 0xRRGGBB by shifting and adding, so (255, 128, 0) gives 16744448.
     * Components outside 0 to 255 would spill into the neighbouring field. The flash starts with
     * flashOn true.
     */
    public static final void setFlashColor(int r, int g, int b) {
        flashColor = (r << 16) + (g << 8) + b;
        flashOn = true;
        flashStart = System.currentTimeMillis();
        flashToggleTime = flashStart;
    }

    /**
     * Toggles flashOn each time interval ms have passed since the last toggle, then returns
     * whether the flash should go on: always for a negative timeout, otherwise until timeout ms
     * after setFlashColor. With interval 100 and timeout 500, it switches about five times before
     * returning false.
     */
    public static final boolean isFlashing(long interval, long timeout) {
        if (System.currentTimeMillis() - flashToggleTime >= interval) {
            flashOn = (!flashOn);
            flashToggleTime = System.currentTimeMillis();
        }
        if (timeout < 0L) {
            return true;
        }
        if (System.currentTimeMillis() - flashStart >= timeout) {
            return false;
        }
        return true;
    }

    /**
     * Only clears flashOn; the next isFlashing call toggles it on again, so the flash stays off
     * only while isFlashing is no longer polled.
     */
    public static final void stopFlash() {
        flashOn = false;
    }

    /**
     * Keeps the point exactly at the screen centre: 88000 and 104000 are half of 176 and 208
     * pixels in thousandths, and the inner rectangle has zero size. Example: point (100, 50) with
     * the camera at 0 gives x 100000, above 88000, so cameraX becomes 12000; y 50000 is below
     * 104000 and asks for -54000, which setCameraPos clamps to 0 when a map is loaded.
     */
    public static final void moveCameraTo(int pixelX, int pixelY) {
        keepCameraInRect(pixelX, pixelY, 88000, 104000, 0, 0);
    }

    /**
     * Camera coordinates are in thousandths of a pixel, so pixel values are scaled by 1000. The
     * camera moves only by the amount needed to bring the point back inside the inner rectangle,
     * and it always snaps rather than glides.
     */
    public static final void keepCameraInRect(int pixelX, int pixelY, int innerLeft, int innerTop, int innerWidth, int innerHeight) {
        boolean flag = false;
        // x and y are the point's screen position in thousandths. flag records whether either axis
        // left the rectangle, so the camera is left untouched when the point is already inside.
        int x = pixelX * 1000 - cameraX;
        int y = pixelY * 1000 - cameraY;
        int localCameraX = cameraX;
        int localCameraY = cameraY;
        // Each axis moves by exactly the overshoot. Example: with innerLeft 20000, innerWidth
        // 40000 and the camera at 0, a point at 70 pixels gives 70000, which is 10000 past 60000,
        // so the camera moves to 10000.
        if (x < innerLeft) {
            localCameraX = cameraX - (innerLeft - x);
            flag = true;
        } else if (x > innerLeft + innerWidth) {
            localCameraX = cameraX + (x - innerLeft - innerWidth);
            flag = true;
        }
        if (y < innerTop) {
            localCameraY = cameraY - (innerTop - y);
            flag = true;
        } else if (y > innerTop + innerHeight) {
            localCameraY = cameraY + (y - innerTop - innerHeight);
            flag = true;
        }
        if (flag) {
            setCameraPos(localCameraX, localCameraY, true);
        }
    }

    /**
     * Half the screen is subtracted from the pixel position before scaling to thousandths.
     */
    public static final void centerCameraOn(int pixelX, int pixelY, boolean instantly) {
        // Example: point (200, 300) on a 176 by 208 screen gives (112000, 196000), which
        // setCameraPos may still clamp to the map edges.
        setCameraPos((pixelX - screenWidth / 2) * 1000, (pixelY - screenHeight / 2) * 1000, instantly);
    }

    /**
     * Clamps each axis to [0, (map size - screen size) * 1000], testing the lower bound first,
     * then either snaps or starts a glide to the clamped target. Example: a map 400 pixels wide
     * allows at most 224000, so a request for 300000 becomes 224000. Without a map scene there is
     * no clamping.
     */
    public static final void setCameraPos(int x, int y, boolean instantly) {
        if (mapScene != null) {
            x = x <= 0 ? 0 : (x >= (mapScene.width - screenWidth) * 1000 ? (mapScene.width - screenWidth) * 1000 : x);
            y = y <= 0 ? 0 : (y >= (mapScene.height - screenHeight) * 1000 ? (mapScene.height - screenHeight) * 1000 : y);
        }
        // Setting gliding to false here cancels any glide in progress, and setting the targets
        // keeps them equal to the snapped position.
        if (instantly) {
            cameraX = x;
            glideTargetX = x;
            cameraY = y;
            glideTargetY = y;
            gliding = false;
        } else {
            startCameraGlide(x, y);
        }
    }

    /**
     * Prepares a time-based glide from the current camera position to the target; the easing
     * itself is done by UiRenderer.easeValue, which receives start, target, start time and these
     * two coefficients per axis. The direction factor is +100 for a positive distance and -100
     * otherwise, so a zero distance counts as negative.
     */
    public static final void startCameraGlide(int targetX, int targetY) {
        int distX = targetX - cameraX;
        if (distX > 0) {
            glideDirX = 100;
        } else {
            glideDirX = -100;
        }
        // Integer division truncates toward zero. Example: distX 100000 gives -((100000 + 50000) *
        // 2) / 250000 = -1, so glideAccelX = 100 - 500 * -1 = 600; distX -100000 gives 1 and -600.
        // For any distance, the sign of the coefficient matches the direction, which the overshoot
        // test in updateCameraGlide relies on.
        scrollSpeedX = -((distX + 500 * glideDirX) * 2) / 250000;
        glideAccelX = glideDirX - 500 * scrollSpeedX;
        int distY = targetY - cameraY;
        if (distY > 0) {
            glideDirY = 100;
        } else {
            glideDirY = -100;
        }
        scrollSpeedY = -((distY + 500 * glideDirY) * 2) / 250000;
        glideAccelY = glideDirY - 500 * scrollSpeedY;
        // prevX and prevY start at the current camera position so the first overshoot test
        // compares against the starting point.
        glideStartX = cameraX;
        glideStartY = cameraY;
        glideTargetX = targetX;
        glideTargetY = targetY;
        prevX = cameraX;
        prevY = cameraY;
        glideStartTime = System.currentTimeMillis();
        gliding = true;
    }

    /**
     * Called at the top of every tick. Returns true while a glide is running, including the frame
     * that reaches the target, and false when idle; while idle it keeps the glide start equal to
     * the camera position.
     */
    public static final boolean updateCameraGlide() {
        if (gliding) {
            // An axis already at its target is not eased again, so it stays fixed while the other
            // axis finishes.
            if (cameraX != glideTargetX) {
                cameraX = UiRenderer.easeValue(glideStartX, glideTargetX, glideStartTime, glideAccelX, scrollSpeedX);
            }
            if (cameraY != glideTargetY) {
                cameraY = UiRenderer.easeValue(glideStartY, glideTargetY, glideStartTime, glideAccelY, scrollSpeedY);
            }
            // Overshoot guard: a positive coefficient means the target lies in the increasing
            // direction, so any step back below prevX snaps the camera to the target; the negative
            // case mirrors this. The glide therefore ends even if the eased value turns back
            // before hitting the target exactly.
            if (glideAccelX > 0) {
                if (cameraX < prevX) {
                    cameraX = glideTargetX;
                }
            } else if (cameraX > prevX) {
                cameraX = glideTargetX;
            }
            if (glideAccelY > 0) {
                if (cameraY < prevY) {
                    cameraY = glideTargetY;
                }
            } else if (cameraY > prevY) {
                cameraY = glideTargetY;
            }
            prevX = cameraX;
            prevY = cameraY;
            // The glide ends only when both axes equal their targets.
            if (cameraX == glideTargetX && cameraY == glideTargetY) {
                gliding = false;
            }
            return true;
        }
        glideStartX = cameraX;
        glideStartY = cameraY;
        return false;
    }

    /**
     * Registers a unit in heroById and in the list for its type. With onMap set and a map loaded,
     * it is also indexed by tile and entered into the map through Actor.enterBattle. Types other
     * than 1 to 4 are kept only in heroById; a null actor is ignored.
     */
    public static final void addHero(Actor hero, boolean onMap) {
        if (hero != null) {
            heroById.put(new Short(hero.id), hero);
            switch (hero.type) {
                case 1:
                    addToList(hero, enemyUnits);
                    break;
                case 2:
                    addToList(hero, playerUnits);
                    addToList(hero, partyHeroes);
                    break;
                case 3:
                    addToList(hero, allyUnits);
                    break;
                case 4:
                    addToList(hero, enemyAllyUnits);
            }
            if ((mapScene != null) && onMap) {
                // The key comes from the map layer, while removeHero removes by
                // hero.positionKey(), so the two must give the same key for the entry to be found
                // again.
                heroByPos.put(new Short(mapScene.layer.tileKey(hero.tileX, hero.tileY)), hero);
                Actor.enterBattle(hero, mapScene);
            }
        }
    }

    /**
     * Removes every unit in the four type lists through removeHero, so each one also leaves the
     * map. The lists are walked from the end because removeHero deletes from the very list being
     * walked. partyHeroes is not emptied here, and the final clears drop units that were
     * registered only in the tables.
     */
    public static final void clearHeroes() {
        Actor hero;
        for (int i = enemyUnits.size() - 1; i >= 0; --i) {
            hero = (Actor) enemyUnits.elementAt(i);
            removeHero(hero.id);
        }
        for (int i = enemyAllyUnits.size() - 1; i >= 0; --i) {
            hero = (Actor) enemyAllyUnits.elementAt(i);
            removeHero(hero.id);
        }
        for (int i = allyUnits.size() - 1; i >= 0; --i) {
            hero = (Actor) allyUnits.elementAt(i);
            removeHero(hero.id);
        }
        for (int i = playerUnits.size() - 1; i >= 0; --i) {
            hero = (Actor) playerUnits.elementAt(i);
            removeHero(hero.id);
        }
        heroById.clear();
        heroByPos.clear();
    }

    /**
     * Drops the unit from both tables, from its type list and, when a map is loaded, from the map;
     * partyHeroes is left as it is. An id that findHero cannot resolve is only logged.
     */
    public static final void removeHero(short id) {
        Log.print(new StringBuffer().append("删除 id = ").append(id).toString());

        Actor hero;
        if ((hero = findHero(id)) != null) {
            heroById.remove(new Short(hero.id));
            heroByPos.remove(new Short(hero.positionKey()));
            switch (hero.type) {
                case 1:
                    enemyUnits.removeElement(hero);
                    break;
                case 2:
                    playerUnits.removeElement(hero);
                    break;
                case 3:
                    allyUnits.removeElement(hero);
                    break;
                case 4:
                    enemyAllyUnits.removeElement(hero);
            }
            if (mapScene != null) {
                Actor.leaveBattle(hero, mapScene);
            }
        } else {
            Log.print(new StringBuffer().append("无法删除的id = ").append(id).toString());
        }
    }

    /**
     * Moves selectedHero through partyHeroes with wrap-around: direction 0 goes to the previous
     * hero and 1 to the next, so index 0 of three with direction 0 gives index 2. Returns false
     * and keeps the selection when the hero is not in the party; any other direction reselects the
     * same hero and returns true. selectedHero must not be null.
     */
    public static final boolean cycleSelectedHero(int direction) {
        short selectedId = selectedHero.id;
        int currentIndex = -1;
        Actor hero;
        for (int i = 0; i < partyHeroes.size(); ++i) {
            hero = (Actor) partyHeroes.elementAt(i);
            if (hero.id == selectedId) {
                currentIndex = i;
                break;
            }
        }
        if (currentIndex == -1) {
            return false;
        }
        switch (direction) {
            case 0:
                currentIndex = currentIndex - 1 < 0 ? partyHeroes.size() - 1 : currentIndex - 1;
                break;
            case 1:
                currentIndex = currentIndex + 1 >= partyHeroes.size() ? 0 : currentIndex + 1;
        }
        selectedHero = (Actor) partyHeroes.elementAt(currentIndex);
        return true;
    }

    /**
     * Looks in heroById first, then scans partyHeroes, playerUnits, enemyAllyUnits, allyUnits and
     * enemyUnits in that order, so a unit removed from the tables but still in the party is found.
     * Returns null if nothing has the id.
     */
    public static final Actor findHero(short id) {
        Actor actor;
        if ((actor = (Actor) heroById.get(new Short(id))) == null
                && (actor = findInList(id, partyHeroes)) != null) {
            return actor;
        }
        if ((actor == null) && (actor = findInList(id, playerUnits)) != null) {
            return actor;
        }
        if ((actor == null) && (actor = findInList(id, enemyAllyUnits)) != null) {
            return actor;
        }
        if ((actor == null) && (actor = findInList(id, allyUnits)) != null) {
            return actor;
        }
        if ((actor == null) && (actor = findInList(id, enemyUnits)) != null) {
            return actor;
        }
        return actor;
    }

    /**
     * Asks the map layer's unit set at the unit's position; the array is indexed by positionKey()
     * - 1, so position keys start at 1.
     */
    public static final boolean isHeroOnMap(Actor actor) {
        if ((mapScene != null) && (mapScene.layer != null)) {
            return mapScene.layer.units[actor.positionKey() - 1].contains(actor);
        }
        return false;
    }

    /**
     * Linear search by id; a null list gives null.
     */
    private static Actor findInList(short id, Vector actors) {
        if (actors == null) {
            return null;
        }
        for (int i = 0; i < actors.size(); ++i) {
            Actor actor = (Actor) actors.elementAt(i);
            if (actor.id == id) {
                return actor;
            }
        }
        return null;
    }

    /**
     * Adds a unit to one list unless a unit with the same id is already there, in which case it
     * only logs. Ids 1 and 2 are inserted at the front so they lead the list; all other ids are
     * appended.
     */
    private static void addToList(Actor actor, Vector actors) {
        if ((actors == null) || (actor == null)) {
            return;
        }
        boolean flag = false;
        for (int i = 0; i < actors.size(); ++i) {
            Actor curActor = (Actor) actors.elementAt(i);
            if (actor.id == curActor.id) {
                flag = true;
                Log.print(new StringBuffer().append("已经存在人物：r.ID = ").append(actor.id).toString());
                break;
            }
        }
        if (!flag) {
            // Id 2 replaces id 1, and id 4 replaces id 3. The old unit is removed everywhere, its
            // level, stats and equipment pass to the new one through inheritFrom, and a running
            // SceneRunner is set to state 2. This happens in the first addToList call for the new
            // unit, so in the second call the old id is gone and nothing repeats.
            if ((actor.id == 2) && (findHero((short) 1) != null)) {
                Actor replacedHero = findHero((short) 1);
                removeHero((short) 1);
                partyHeroes.removeElement(replacedHero);
                inheritFrom(actor, replacedHero);
                if (SceneRunner.instance != null) {
                    SceneRunner.instance.state = 2;
                }
            }
            if ((actor.id == 4) && (findHero((short) 3) != null)) {
                Actor replacedHero = findHero((short) 3);
                removeHero((short) 3);
                partyHeroes.removeElement(replacedHero);
                inheritFrom(actor, replacedHero);
                if (SceneRunner.instance != null) {
                    SceneRunner.instance.state = 2;
                }
            }
            if ((actor.id != 1) && (actor.id != 2)) {
                actors.addElement(actor);
            } else {
                actors.insertElementAt(actor, 0);
            }
        }
    }

    /**
     * Moves progress from oldHero to newHero. If newHero starts higher, oldHero's current level,
     * maxima, attack and defence are stored in newHero.baseStats, and oldHero is levelled up to
     * newHero's level. In both cases newHero then takes oldHero's level, maxima, stats and
     * equipment, with HP, MP and SP refilled. Example: new level 5 and old level 3 store the
     * level-3 values, call levelUp twice, copy at level 5, then call showScene for the new id.
     */
    private static void inheritFrom(Actor newHero, Actor oldHero) {
        boolean upgraded = false;
        if (newHero.level > oldHero.level) {
            newHero.baseStats[0] = oldHero.level;
            newHero.baseStats[1] = oldHero.maxHp;
            newHero.baseStats[2] = oldHero.maxMp;
            newHero.baseStats[3] = oldHero.maxSp;
            newHero.baseStats[4] = oldHero.stats[Actor.ATTACK];
            newHero.baseStats[5] = oldHero.stats[Actor.DEFENSE];
            // The loop ends only when levelUp has raised oldHero.level to newHero.level.
            while (newHero.level - oldHero.level > 0) {
                Actor.levelUp(oldHero);
            }
            upgraded = true;
        }
        newHero.level = oldHero.level;
        newHero.maxHp = oldHero.maxHp;
        newHero.maxMp = oldHero.maxMp;
        newHero.maxSp = oldHero.maxSp;
        newHero.hp = newHero.maxHp;
        newHero.mp = newHero.maxMp;
        newHero.sp = newHero.maxSp;
        for (int i = 0; i < newHero.stats.length; ++i) {
            newHero.stats[i] = oldHero.stats[i];
        }
        Actor.refreshStats(newHero);
        // Equipment is copied over the length of oldHero's array, so newHero's array must be at
        // least as long.
        for (int i = 0; i < oldHero.equipSlots.length; ++i) {
            newHero.equipSlots[i] = oldHero.equipSlots[i];
        }
        Actor.recalcStats(newHero);
        Actor.refreshView(newHero);
        if (upgraded) {
            uiManager.showScene(newHero.id);
        }
    }

    /**
     * Ids from 512 to 8191 share resources in blocks of 256 because the low byte is cleared: 564
     * (0x234) becomes 512 (0x200). Ids outside that range are returned unchanged.
     */
    private static short clampId(short id) {
        if ((id < 512) || (id > 8191)) {
            return id;
        }
        return (short) (id & 0xFF00);
    }

    /**
     * Builds a unit from resource data. Ids above 28672 get a unit with null data. Otherwise the
     * resource key is clampId(id) in the high 16 bits plus each entry's key from
     * TriggerList.triggers in turn, then with no trigger key; the first key that has data wins.
     * Example: id 5 with trigger key 3 tries 327683, then 327680. Returns null if no key has data.
     */
    public static final Actor loadHeroData(short id) {
        short[] data = null;
        Actor actor;
        if (id > 28672) {
            actor = new Actor(id, null);
            return actor;
        }
        for (int i = 0; i < TriggerList.triggers.size(); ++i) {
            Trigger trigger = (Trigger) TriggerList.triggers.elementAt(i);
            int resId = (clampId(id) << 16) + trigger.triggerKey;
            // An IOException for one key is printed and the next key is tried.
            try {
                if ((data = ResourceLoader.loadActorData(resId)) != null) {
                    actor = new Actor(id, data);
                    return actor;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        int baseRes = clampId(id) << 16;
        try {
            if ((data = ResourceLoader.loadActorData(baseRes)) != null) {
                actor = new Actor(id, data);
                return actor;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Places the unit with this id at tile (x, y), giving it the group as its type; a registered
     * unit is reused, otherwise the unit is loaded. A reused unit is unregistered first so addHero
     * files it under the new group, and a party member moved to another group also leaves
     * partyHeroes. Nothing happens without a map or when loading fails.
     */
    public static final void placeHero(short id, short group, short x, short y, int animBase, short direction, MapScene map) {
        if (map == null) {
            return;
        }
        Actor actor;
        if ((actor = findHero(id)) == null) {
            actor = loadHeroData(id);
        } else {
            removeHero(actor.id);
            if ((actor.type == 2) && (actor.type != group)) {
                partyHeroes.removeElement(actor);
            }
        }
        if (actor != null) {
            Actor.place(actor, x, y, animBase, direction);
            Actor.attach(actor, map);
            actor.type = group;
            addHero(actor, true);
        }
    }

    /**
     * Places a registered unit again at its current tile with a new direction and animation base
     * 0, and attaches it to the map again; its registration does not change.
     */
    public static final void refreshHero(short id, short direction, MapScene map) {
        if (map == null) {
            return;
        }
        Actor actor;
        if ((actor = findHero(id)) != null) {
            Actor.place(actor, (short) actor.tileX, (short) actor.tileY, 0, direction);
            Actor.attach(actor, map);
        }
    }

    /**
     * Each scene switch first leaves the current scene, builds the target, then enters scene 10
     * with sceneNext as the destination. reloadText starts the loading screen, and tick enters
     * sceneNext once uiState reaches 3.
     */
    public static final void startBattle(short unitId, short layerId) {
        if (instance != null) {
            leaveScene(sceneId);
            instance.battle = new BattleScene(unitId, layerId);
            sceneArg = 0;
            sceneNext = 5;
            sceneId = 10;
            instance.reloadText();
        }
    }

    /**
     * Builds a roaming scene for the id and loads into scene 4, where tick shows the place caption
     * on arrival.
     */
    public static final void startDialog(short dialogId) {
        if (instance != null) {
            if ((instance.roaming != null) && (instance.roaming.mapInfo != null)) {
                instance.roaming = null;
            }
            leaveScene(sceneId);
            instance.roaming = new RoamingScene(dialogId);
            sceneArg = 0;
            sceneNext = 4;
            sceneId = 10;
            instance.reloadText();
        }
    }

    /**
     * Loads into scene 3, the node map; no scene object is built here.
     */
    public static final void openWorldMap() {
        leaveScene(sceneId);
        sceneArg = 0;
        sceneNext = 3;
        sceneId = 10;
        instance.reloadText();
    }

    /**
     * Switches straight to scene 2 without the loading screen, resetting the menu manager and
     * dropping pending key presses.
     */
    public static final void returnToTitle() {
        leaveScene(sceneId);
        sceneId = 2;
        uiManager.reset();
        GameCanvas.clearPressedKeys();
    }

    /**
     * Reads a short count followed by that many units in Actor.read format, which is the layout
     * writeHeroes produces. With withPlacement, each unit is attached to mapScene and indexed on
     * the map.
     */
    public static final void readHeroes(DataInputStream in, boolean withPlacement) throws IOException {
        short count = in.readShort();
        for (int i = 0; i < count; ++i) {
            Actor actor = Actor.read(in);
            if (withPlacement) {
                Actor.attach(actor, mapScene);
            }
            addHero(actor, withPlacement);
        }
    }

    /**
     * A null list writes a count of 0, so readHeroes reads nothing back.
     */
    public static final void writeHeroes(DataOutputStream out, Vector actors) throws IOException {
        if (actors != null) {
            out.writeShort(actors.size());
            for (int i = 0; i < actors.size(); ++i) {
                Actor actor = (Actor) actors.elementAt(i);
                Actor.write(actor, out);
            }
        } else {
            out.writeShort(0);
        }
    }

    /**
     * Selects the active script rule, counting from 1: step 3 sets ruleIndex 2. A step of zero or
     * below turns scripting off by dropping ruleSet. Rules are loaded on first use; if loading
     * fails, ruleSet stays null and the step is ignored.
     */
    public static final void setScriptStep(int step) {
        if (step <= 0) {
            ruleSet = null;
            return;
        }
        if (ruleSet == null) {
            try {
                ruleSet = ResourceLoader.loadRules();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (ruleSet != null) {
            ruleIndex = step - 1;
        }
    }

    /**
     * Gate run before a player action. It passes when there are no rules; otherwise, if the active
     * rule's enterCond does not match, the rule's failActions run and the action is refused.
     */
    public static final boolean checkScriptCond(short field, short[] params) {
        if ((ruleSet != null) && !matchScriptCond(ruleSet[ruleIndex].enterCond, field, params)) {
            runScriptCommands(ruleSet[ruleIndex].failActions);
            return false;
        }
        return true;
    }

    /**
     * Run after an action: when the active rule's exitCond matches, its exitActions run, and these
     * may change the active rule through opcode 3.
     */
    public static final void runScriptAction(short field, short[] params) {
        if ((ruleSet != null) && matchScriptCond(ruleSet[ruleIndex].exitCond, field, params)) {
            runScriptCommands(ruleSet[ruleIndex].exitActions);
        }
    }

    /**
     * A condition is a list of records, each an opcode followed by its arguments, and it matches
     * if any record matches. A null condition matches, an empty one does not, and an unknown
     * opcode matches at once. field gives the kind of event params describes: 1 a command code, 2
     * a set of values, 3 (x, y) pairs, 5 a pair of values.
     */
    private static boolean matchScriptCond(short[] cond, short field, short[] params) {
        if (cond == null) {
            return true;
        }
        for (int i = 0; i < cond.length;) {
            switch (cond[i]) {
                // Opcode 1, two shorts: matches a field 1 event whose first param equals the
                // argument, so {1, 6} matches command 6 from handleCommand.
                case 1:
                    if ((field == 1) && (params[0] == cond[(i + 1)])) {
                        return true;
                    }
                    i += 2;
                    break;
                // Opcode 2, two shorts: matches a field 2 event with any param equal to the
                // argument.
                case 2:
                    if (field == 2) {
                        for (int j = 0; j < params.length; ++j) {
                            if (params[j] == cond[(i + 1)]) {
                                return true;
                            }
                        }
                    }
                    i += 2;
                    break;
                // Opcode 3, three shorts: matches a field 3 event with an (x, y) pair equal to the
                // arguments, or any field 3 event when the first argument is -1.
                case 3:
                    if (field == 3) {
                        if (cond[(i + 1)] == -1) {
                            return true;
                        }
                        for (int j = 0; j < params.length; j += 2) {
                            if ((params[j] == cond[(i + 1)])
                                    && (params[(j + 1)] == cond[(i + 2)])) {
                                return true;
                            }
                        }
                    }
                    i += 3;
                    break;
                // Opcode 4, four shorts (unit id, minimum, maximum): matches when some (x, y) pair
                // lies within that Manhattan distance range of the unit's tile. Example: unit at
                // (4, 4), pair (5, 5) and range 2 to 3 give distance 2 and a match. A missing unit
                // never matches.
                case 4:
                    if (field == 3) {
                        Actor actor = findHero(cond[(i + 1)]);
                        if (actor != null) {
                            for (int j = 0; j < params.length; j += 2) {
                                int dist = Math.abs(params[j] - actor.tileX)
                                        + Math.abs(params[(j + 1)] - actor.tileY);
                                if ((dist >= cond[(i + 2)]) && (dist <= cond[(i + 3)])) {
                                    return true;
                                }
                            }
                        }
                    }
                    i += 4;
                    break;
                // Opcode 5, three shorts: matches a field 5 event whose first two params equal the
                // arguments.
                case 5:
                    if ((field == 5) && (params[0] == cond[(i + 1)])
                            && (params[1] == cond[(i + 2)])) {
                        return true;
                    }
                    i += 3;
                    break;
                default:
                    return true;
            }
        }
        return false;
    }

    /**
     * Runs a command list in which each command is an opcode followed by its arguments. The loop's
     * own i++ steps past the opcode and each case skips its arguments, so an unknown opcode
     * advances by one short only.
     */
    private static void runScriptCommands(short[] cmds) {
        if (cmds == null) {
            return;
        }
        for (int i = 0; i < cmds.length; i++) {
            switch (cmds[i]) {
                // Opcode 1, three arguments: in battle only, queues an event of three shorts,
                // keeps the current battle state as nextState, and processes the event at once.
                case 1:
                    if (sceneId == 5) {
                        instance.battle.nextState = instance.battle.state;
                        short[] ev = {cmds[(i + 1)], cmds[(i + 2)], cmds[(i + 3)]};
                        instance.battle.pendingEvents.addElement(ev);
                        instance.battle.processEvents();
                    }
                    i += 3;
                    break;
                // Opcode 2, three arguments: in battle only, shows one text of a dialog node,
                // chosen by the third argument, with command code 26.
                case 2:
                    if (sceneId == 5) {
                        DialogNode node = DialogBox.findDialog(cmds[(i + 1)], cmds[(i + 2)]);
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, node.texts[cmds[(i + 3)]], 0, (byte) 0, (byte) 26, null);
                    }
                    i += 3;
                    break;
                // Opcode 3, one argument: sets the active rule, which changes what later checks
                // and exit actions test.
                case 3:
                    setScriptStep(cmds[(i + 1)]);
                    i++;
            }
        }
    }

    /**
     * Loads the glyph table, music player, resources and saved purchase settings, then registers
     * instance, turns music on, loads /dlogo.png and starts scene 17 with a fade. A failed
     * resource or image load is only printed.
     */
    public GameMain() {
        GlyphTable.init(122500);
        music = new MusicPlayer();
        try {
            ResourceLoader.init();
            NodeMap.reloadNodes();
        } catch (IOException e) {
            e.printStackTrace();
        }
        loadCharge();
        instance = this;
        sceneId = -1;
        musicOn = true;
        try {
            logoImage = Image.createImage("/dlogo.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        sceneId = 17;
        UiRenderer.startFade(true);
    }

    /**
     * Starts the two-second display of the current splash image; tick compares splashStart against
     * 2000 ms.
     */
    private void enterIntro() {
        sceneId = 0;
        splashStart = System.currentTimeMillis();
    }

    private void enterLogo() {
        sceneId = 1;
        splashStart = System.currentTimeMillis();
    }

    /**
     * Advances one frame: first any camera glide, then the current scene. The splash chain is 17,
     * 0, 18, 14, 1, 15, and then 16 on first run or 13 otherwise. Scenes 17 and 14 wait for a fade
     * on a newly loaded image, 0 and 1 hold it for 2000 ms, and 18 and 15 wait for the following
     * fade.
     */
    public final void tick() {
        updateCameraGlide();

        switch (sceneId) {
            case 0:
                if (System.currentTimeMillis() - splashStart > 2000L) {
                    // After the first image, scene 18 waits for its fade to end, then loads
                    // /logo.png and moves to scene 14.
                    sceneId = 18;
                    UiRenderer.startFade(false);
                    return;
                }
                break;
            case 1:
                if (System.currentTimeMillis() - splashStart > 2000L) {
                    sceneId = 15;
                    UiRenderer.startFade(false);
                    return;
                }
                break;
            case 2:
                uiManager.handleMessages(this);
                break;
            case 3:
                if (mapScene != null) {
                    mapScene.update();
                }
                NodeMap.updateState();
                break;
            case 4:
                if (roaming != null) {
                    if (mapScene != null) {
                        mapScene.update();
                    }
                    roaming.update();
                }
                break;
            case 5:
                // In scene 5 without a battle object, a default battle with unit 1 and layer 0 is
                // built before updating.
                if (battle == null) {
                    battle = new BattleScene((short) 1, (short) 0);
                }
                if (battle != null) {
                    if (mapScene != null) {
                        mapScene.update();
                    }
                    battle.update();
                }
                break;
            case 6:
                if (SceneRunner.instance != null) {
                    if (mapScene != null) {
                        mapScene.update();
                    }
                    // When SceneRunner.update returns false, runEvents takes over for that frame.
                    if (!SceneRunner.instance.update()) {
                        SceneRunner.instance.runEvents();
                    }
                }
                break;
            case 10:
                // The loader is dropped once it stops running, so updateIntro can start a new one
                // for the next load.
                if ((loader != null) && (!loader.running)) {
                    loader = null;
                }
                // uiState 3 means the loading transition has finished. The roaming scene is resumed
                // because leaving it went through the loading screen.
                if (uiState == 3) {
                    sceneId = sceneNext;
                    if (sceneId == 4) {
                        roaming.showPlaceCaption();
                    }

                }
                break;
            case 15:
                // When the fade ends, the fade buffers and the logo are released and pending key
                // presses are cleared before the next prompt.
                if (!UiRenderer.stepFade()) {
                    UiRenderer.imagePixels = null;
                    UiRenderer.pixelsImage = null;
                    UiRenderer.tintedPixels = null;
                    logoImage = null;
                    if (chargeFirstTime) {
                        sceneId = 16;
                    } else {
                        sceneId = 13;
                    }
                    GameCanvas.clearPressedKeys();
                    return;
                }
                break;
            // First-run prompt: key code 131072 moves on with chargeFirstTime still set, so scene
            // 13 will start scene 89. Key code 262144 clears the flag and saves the settings, so
            // scene 13 will open scene 2.
            case 16:
            {
                if (GameCanvas.consumeKey(131072)) {
                    sceneId = 13;
                    GameCanvas.clearPressedKeys();
                    return;
                }
                if (GameCanvas.consumeKey(262144)) {
                    chargeFirstTime = false;
                    saveCharge();
                    sceneId = 13;
                    GameCanvas.clearPressedKeys();
                    return;
                }
                break;
            }
            case 17:
                if (!UiRenderer.stepFade()) {
                    enterIntro();
                }
                break;
            // Music prompt: the two key codes run command 70 or 71; then scene 89 starts on first
            // run, otherwise scene 2 opens with a reset menu.
            case 13:
                if (GameCanvas.consumeKey(131072)) {
                    handleCommand((byte) 70, null);
                    if (chargeFirstTime) {
                        SceneRunner.startScene((short) 89);
                    } else {
                        sceneId = 2;
                        uiManager.reset();
                    }
                    GameCanvas.clearPressedKeys();
                    return;
                }
                if (GameCanvas.consumeKey(262144)) {
                    handleCommand((byte) 71, null);
                    if (chargeFirstTime) {
                        SceneRunner.startScene((short) 89);
                    } else {
                        sceneId = 2;
                        uiManager.reset();
                    }
                    GameCanvas.clearPressedKeys();
                    return;
                }
                break;
            case 18:
                if (!UiRenderer.stepFade()) {
                    UiRenderer.imagePixels = null;
                    UiRenderer.pixelsImage = null;
                    UiRenderer.tintedPixels = null;
                    logoImage = null;
                    try {
                        logoImage = Image.createImage("/logo.png");
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    sceneId = 14;
                    UiRenderer.startFade(true);
                    return;
                }
                break;
            case 14:
                if (!UiRenderer.stepFade()) {
                    enterLogo();
                }
                break;
        }
    }

    /**
     * Draws the current scene; the splash and prompt scenes centre their content on fixed 176 by
     * 208 pixels. Scene 10 draws through paintIntro, which also drives the loading screen's
     * transitions.
     */
    public final void paintScene(Graphics g) {
        switch (sceneId) {
            case 0:
                g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2, 0);
                break;
            case 1:
                g.drawImage(logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2, 0);
                break;
            case 2:
                GlyphTable.get(337, false).draw(g, 0, 0, -1, -1, 0, 0);
                uiManager.drawMessages(g, 0, 0);
                break;
            case 3:
                NodeMap.paint(g);
                break;
            case 4:
                if (roaming != null) {
                    roaming.render(g);
                }
                break;
            case 5:
                if (battle != null) {
                    battle.paint(g);
                }
                break;
            case 6:
                if (SceneRunner.instance != null) {
                    SceneRunner.instance.render(g);
                }
                break;
            case 10:
                paintIntro(g);
                break;
            case 13:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                // Text is laid out in fixed cells of CHAR_WIDTH, so the four characters are
                // centred using 4 * CHAR_WIDTH.
                UiRenderer.drawOutlinedText(g, "开启音乐", 0, 4, CHAR_WIDTH, LINE_HEIGHT, 0, 16777215, 255, (176 - CHAR_WIDTH * 4) / 2, (208 - LINE_HEIGHT) / 2, 176, null);
                UiRenderer.drawYesIcon(g, 0, 208, 36);
                UiRenderer.drawNoIcon(g, 176, 208, 40);
                break;
            }
            case 14:
            case 15:
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                UiRenderer.drawFadedImage(g, logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2);
                break;
            case 16:
            {
                g.setColor(0);
                g.fillRect(0, 0, 176, 208);
                String text = "这是您第一次开启游戏，是否欣赏开场动画？";
                // measureWrappedText returns the wrapped width and height for a 156-pixel wrap,
                // which centre the text block; loadStatusText uses the same helper for textX and
                // textY.
                int[] pageData = UiRenderer.measureWrappedText(text, CHAR_WIDTH, LINE_HEIGHT, 2, 156);
                UiRenderer.drawOutlinedText(g, text, 0, text.length(), CHAR_WIDTH, LINE_HEIGHT, 0, 16777215, 255, (176 - pageData[0]) / 2, (208 - pageData[1]) / 2, 156, null);
                UiRenderer.drawYesIcon(g, 0, 208, 36);
                UiRenderer.drawNoIcon(g, 176, 208, 40);
                break;
            }
            case 17:
            case 18:
                // Scenes 17 and 18 use a white background, while 14 and 15 use black around the
                // same fade drawing.
                g.setColor(16777215);
                g.fillRect(0, 0, 176, 208);
                UiRenderer.drawFadedImage(g, logoImage, (176 - logoImage.getWidth()) / 2, (208 - logoImage.getHeight()) / 2);
                break;
        }
    }

    /**
     * Starts the closing phase of the loading screen: in uiState 2 the destination scene is drawn
     * under a transition of the same style, and updateIntro sets state 3 when it ends so tick can
     * switch scenes.
     */
    public final void enterMain() {
        uiState = 2;
        UiRenderer.startTransition(loadPhase, false);
    }

    public final void reloadText() {
        loadStatusText(null);
    }

    /**
     * Begins a loading screen. It takes the fixed text, or a tip from the resources with "载入中" as
     * the fallback, centres it with a 156-pixel wrap, resets uiState to 0, and starts the opening
     * transition in a random style from 0 to 2.
     */
    public final void loadStatusText(String fixedText) {
        if (fixedText == null) {
            try {
                // statusText is cleared first so that a failed tip load falls back to the default
                // text instead of keeping the previous tip.
                statusText = null;
                statusText = ResourceLoader.loadTip();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (statusText == null) {
                statusText = "载入中";
            }
        } else {
            statusText = fixedText;
        }
        int[] pageData = UiRenderer.measureWrappedText(statusText, CHAR_WIDTH, LINE_HEIGHT, 2, 156);
        textX = (176 - pageData[0]) / 2;
        textY = (208 - pageData[1]) / 2;
        uiState = 0;
        loadPhase = (byte) randomInt(3);
        UiRenderer.startTransition(loadPhase, true);
    }

    /**
     * Draws one transition frame. When the transition has ended, state 0 becomes 1: music stops, a
     * new StateWatcher starts unless one is still running, and the ticker counter resets. State 2
     * becomes 3; states 1 and 3 are left as they are.
     */
    public final void updateIntro(Graphics g) {
        if (!UiRenderer.drawTransition(g)) {
            if (uiState == 0) {
                uiState = 1;
                startTime = System.currentTimeMillis();
                music.stop();
                if ((loader == null) || (!loader.running)) {
                    loader = null;
                    loader = new StateWatcher();
                    loader.start();
                }
                UiRenderer.resetCounter();
                return;
            }
            if (uiState == 2) {
                uiState = 3;
            }
        }
    }

    /**
     * State 0 shows only the opening transition, state 1 the tip screen with a ticker, and state 2
     * the destination scene under the closing transition. State 3 draws nothing here because tick
     * leaves scene 10 on the next frame.
     */
    public final void paintIntro(Graphics g) {
        if (uiState == 0) {
            updateIntro(g);
            return;
        }
        if (uiState == 1) {
            g.setColor(0);
            g.fillRect(0, 0, 176, 208);
            g.setColor(16777215);
            UiRenderer.drawOutlinedText(g, "提示：", 0, 3, CHAR_WIDTH, LINE_HEIGHT, 2, 16711680, 255, (176 - CHAR_WIDTH * 2) / 2, textY - LINE_HEIGHT - 2, 176, null);
            int[] pageData = UiRenderer.drawOutlinedText(g, statusText, 0, statusText.length(), CHAR_WIDTH, LINE_HEIGHT, 2, 16777215, 255, textX, textY, 156, null);
            int tickerX = 88;
            // The ticker is centred horizontally and placed two lines plus 5 pixels below the
            // value drawOutlinedText returns in pageData[1].
            int tickerY = pageData[1] + LINE_HEIGHT + LINE_HEIGHT + 5;
            UiRenderer.drawTicker(g, tickerX, tickerY);
            return;
        }
        if (uiState == 2) {
            switch (sceneNext) {
                case 4:
                    if (roaming != null) {
                        roaming.render(g);
                    }
                    break;
                case 5:
                    if (battle != null) {
                        battle.paint(g);
                    }
                    break;
                case 6:
                    if (SceneRunner.instance != null) {
                        SceneRunner.instance.render(g);
                    }
            }
            updateIntro(g);
        }
    }

    /**
     * Frees what the scene being left owns; mode is that scene's id, or -1 for a full reset. Every
     * mode clears inBattle, the dialog caches and the treasures. Mode -1 also resets triggers,
     * node map, command queue and dialogs and empties the party; 2 empties the party too. Modes 3
     * and 4 clear units and the map but keep the party, and 3 also closes the node map menu. Modes
     * 5 and 6 keep units and map; other values get only the common steps.
     */
    public static final void leaveScene(int mode) {
        inBattle = false;
        switch (mode) {
            case -1:
                instance.battle = null;
                instance.roaming = null;
                SceneRunner.reset();
                clearHeroes();
                partyHeroes.removeAllElements();
                mapScene = null;
                TriggerList.reset();
                GlyphTable.cache.clear();
                DialogBox.clearCache();
                if (DialogBox.dialogCacheIndex != null) {
                    DialogBox.dialogCacheIndex.clear();
                }
                NodeMap.clearNodes();
                CommandQueue.reset();
                System.gc();
                break;
            case 2:
                instance.battle = null;
                instance.roaming = null;
                SceneRunner.reset();
                clearHeroes();
                partyHeroes.removeAllElements();
                mapScene = null;
                GlyphTable.cache.clear();
                System.gc();
                break;
            case 3:
                instance.battle = null;
                instance.roaming = null;
                SceneRunner.reset();
                clearHeroes();
                NodeMap.closeMenu();
                mapScene = null;
                GlyphTable.cache.clear();
                System.gc();
                break;
            case 4:
                instance.battle = null;
                instance.roaming = null;
                SceneRunner.reset();
                clearHeroes();
                mapScene = null;
                GlyphTable.cache.clear();
                System.gc();
                break;
            case 5:
                instance.battle = null;
                instance.roaming = null;
                SceneRunner.reset();
                GlyphTable.cache.clear();
                System.gc();
                break;
            case 6:
                instance.battle = null;
                instance.roaming = null;
                SceneRunner.reset();
                GlyphTable.cache.clear();
                System.gc();
                break;
        }
        // The dialog cache is snapshotted before it is cleared.
        DialogBox.snapshotCache();
        DialogBox.dialogCache.clear();
        DialogBox.clearCache();
        clearTreasures();
    }

    /**
     * Unregisters and releases each treasure unit, then drops the array.
     */
    public static final void clearTreasures() {
        if (treasureUnits != null) {
            for (int i = 0; i < treasureUnits.length; i++) {
                removeHero(treasureUnits[i].id);
                Actor.release(treasureUnits[i]);
                treasureUnits[i] = null;
            }
            treasureUnits = null;
        }
    }

    /**
     * Fills the slot list for count slots from KXLegendInfo records 1 to count. A slot with a
     * record gets "等级" with its level and name, plus its play time in hours, minutes and seconds;
     * a slot without one gets "存档 " and its number. legendTimes is kept when its length already
     * matches, so an empty slot keeps any earlier time.
     */
    public final void buildLegendList(int count) {
        if (legendNames != null) {
            legendNames = null;
        }
        legendNames = new String[count][2];
        if (legendTimes == null) {
            legendTimes = new long[count];
        }
        if (legendTimes.length != count) {
            legendTimes = null;
            legendTimes = new long[count];
        }
        RecordStore rs = new RecordStore("KXLegendInfo");
        rs.open();
        for (int i = 1; i <= legendNames.length; i++) {
            if (rs.hasRecord(i)) {
                byte[] data = rs.readRecord(i);

                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bs);
                try {
                    byte level = is.readByte();
                    String name = is.readUTF();
                    long time = is.readLong();
                    legendTimes[(i - 1)] = time;
                    StringBuffer sb = new StringBuffer();
                    sb.append("等级");
                    sb.append(level);
                    sb.append(' ');
                    sb.append(name);
                    legendNames[(i - 1)][0] = sb.toString();
                    sb.delete(0, sb.length());
                    // Example: 3725000 ms gives 1 hour with 125000 ms left over, which is 2
                    // minutes and 5 seconds.
                    sb.append(time / 3600000L);
                    sb.append("小时");
                    long mod = time % 3600000L;
                    sb.append(mod / 60000L);
                    sb.append("分钟");
                    sb.append(mod % 60000L / 1000L);
                    sb.append("秒");
                    legendNames[(i - 1)][1] = sb.toString();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                legendNames[(i - 1)][0] = new StringBuffer().append("存档 ").append(i).toString();
            }
        }

        rs.close();
    }

    /**
     * Starts loading slot idx, counted from 1, when it exists. It resets the game, restores the
     * play-time offset from legendTimes (so buildLegendList must have run), and opens a stream
     * that loadGame consumes in three phases while scene 10 shows with sceneNext 11. The record
     * store stays open until phase 3; a missing slot changes nothing but leaves the store open.
     */
    public final void openSaveSlot(int idx) {
        if (saveStore != null) {
            saveStore.close();
            saveStore = null;
        }
        saveStore = new RecordStore("KXLegend");
        saveStore.open();
        if (saveStore.hasRecord(idx)) {
            Log.print("load game");
            leaveScene(-1);
            playTimeOffset = legendTimes[(idx - 1)];
            playTimeBase = System.currentTimeMillis();
            byte[] bytes;
            if ((bytes = saveStore.readRecord(idx)) != null) {
                ByteArrayInputStream bs = new ByteArrayInputStream(bytes);
                if (loadStream != null) {
                    loadStream = null;
                }
                loadStream = new DataInputStream(bs);
                sceneArg = 0;
                sceneNext = 11;
                sceneId = 10;
                instance.reloadText();
            }
        }
    }

    /**
     * Reads a slot in phases: phase 1 reads the shared state, phase 2 the scene state chosen by
     * saveSlotMode, and phase 3 closes the stream and store. The read order must match
     * writeSaveSlot. Returns false after a successful phase 1 or 2, and true after phase 3, after
     * an IOException, or when no stream is open.
     */
    public final boolean loadGame(int phase) {
        // true once loading is finished or failed
        boolean flag = true;
        if (loadStream != null) {
            try {
                switch (phase) {
                    case 1:
                        NodeMap.loadState(loadStream);
                        TriggerList.load(loadStream);
                        gold = loadStream.readInt();
                        // The stored flag is read to keep the stream aligned and then replaced by
                        // true. The short after it holds CommandQueue.capacity and is skipped, so
                        // the capacity is not taken from the slot.
                        mallEnabled = loadStream.readBoolean();
                        mallEnabled = true;
                        loadStream.readShort();
                        CommandQueue.load(loadStream);
                        // unlockedIds is rebuilt from the slot, skipping duplicate ids.
                        if (unlockedIds != null) {
                            unlockedIds.removeAllElements();
                        }
                        unlockedIds = null;
                        unlockedIds = new Vector();
                        short count = loadStream.readShort();
                        for (int i = 0; i < count; i++) {
                            short id = loadStream.readShort();
                            Short sId = new Short(id);
                            if (!unlockedIds.contains(sId)) {
                                unlockedIds.addElement(sId);
                            }
                        }
                        saveSlotMode = loadStream.readInt();
                        flag = false;
                        break;
                    case 2:
                        // Mode 3 stores nothing extra, mode 4 restores the roaming scene through a
                        // static loader, and mode 5 rebuilds the battle; other modes read nothing
                        // more.
                        switch (saveSlotMode) {
                            case 3:
                                Log.print("no define save point");
                                break;
                            case 4:
                                RoamingScene.loadState(loadStream);
                                break;
                            case 5:
                                battle = BattleScene.load(loadStream);
                        }
                        flag = false;
                        break;
                    case 3:
                        loadStream.close();
                        loadStream = null;
                        saveStore.close();
                        saveStore = null;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Writes slot idx into two stores: the full state into KXLegend, and a short info record with
     * level, name and play time into KXLegendInfo for the slot list. All state is serialised into
     * memory before any store is opened, so a failure while serialising writes nothing. Needs unit
     * 1 or 2 to be registered and unlockedIds to be non-null.
     */
    public final void writeSaveSlot(int idx) {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);
        ByteArrayOutputStream infoBytes = new ByteArrayOutputStream();
        DataOutputStream infoOut = new DataOutputStream(infoBytes);
        try {
            // The field order here defines the slot format and must stay in step with phases 1 and
            // 2 of loadGame.
            NodeMap.saveState(os);
            TriggerList.save(os);
            os.writeInt(gold);
            mallEnabled = true;
            os.writeBoolean(mallEnabled);
            os.writeShort(CommandQueue.capacity);
            CommandQueue.save(os);
            os.writeShort(unlockedIds.size());
            for (int i = 0; i < unlockedIds.size(); i++) {
                os.writeShort(((Short) unlockedIds.elementAt(i)).shortValue());
            }
            // The current scene id is stored as the slot's mode; only scenes 4 and 5 append their
            // own state.
            os.writeInt(sceneId);
            switch (sceneId) {
                case 3:
                    Log.print("no define save point");
                    break;
                case 4:
                    roaming.saveState(os);
                    break;
                case 5:
                    battle.save(os);
            }
            if (saveStore != null) {
                saveStore.close();
                saveStore = null;
            }
            saveStore = new RecordStore("KXLegend");
            saveStore.open();
            Log.print("save game");
            saveStore.writeRecord(idx, bs.toByteArray());
            saveStore.close();
            saveStore = null;
            // The store is reopened after writing to check and log that the record exists.
            saveStore = new RecordStore("KXLegend");
            saveStore.open();
            if (saveStore.hasRecord(idx)) {
                Log.print(new StringBuffer().append("存在 idx= ").append(idx).toString());
            }
            saveStore.close();
            saveStore = null;
            saveStore = new RecordStore("KXLegendInfo");
            saveStore.open();
            // The info record names unit 1, or unit 2 when unit 1 is absent, which is the pairing
            // addToList uses when 2 replaces 1.
            Actor actor = findHero((short) 1);
            if (actor == null) {
                actor = findHero((short) 2);
            }
            infoOut.writeByte(actor.level);
            infoOut.writeUTF(actor.name);
            // Play time is the current session length plus the offset restored at load: 600000 ms
            // played after loading a slot at 3000000 ms stores 3600000.
            infoOut.writeLong(System.currentTimeMillis() - playTimeBase
                    + playTimeOffset);
            saveStore.writeRecord(idx, infoBytes.toByteArray());
            Log.print("save info");
            saveStore.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            os.close();
            infoOut.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes settings record 1 of KXLegendCharge as byte chargeFlag, int chargeTotal, short
     * CommandQueue.capacity, byte chargeLevel and boolean chargeFirstTime; loadCharge reads the
     * same order.
     */
    public static final void saveCharge() {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream os = new DataOutputStream(bs);
        try {
            os.writeByte(chargeFlag);
            os.writeInt(chargeTotal);
            os.writeShort(CommandQueue.capacity);
            os.writeByte(chargeLevel);
            os.writeBoolean(chargeFirstTime);
            RecordStore rs = new RecordStore("KXLegendCharge");
            rs.open();
            rs.writeRecord(1, bs.toByteArray());
            rs.close();
            Log.print("save chargeInfo");
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            os.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the settings record. Without one it sets 0 points, 3 slots and first-run, leaving
     * CommandQueue.capacity unchanged. A read failure partway keeps the fields read so far.
     */
    public static final void loadCharge() {
        RecordStore rs = new RecordStore("KXLegendCharge");
        rs.open();
        if (rs.hasRecord(1)) {
            Log.print("load ChargeInfo");
            byte[] data;
            if ((data = rs.readRecord(1)) != null) {
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bs);
                try {
                    chargeFlag = is.readByte();
                    chargeTotal = is.readInt();
                    CommandQueue.capacity = is.readShort();
                    chargeLevel = is.readByte();
                    chargeFirstTime = is.readBoolean();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            chargeFlag = 0;
            chargeTotal = 0;
            chargeSlot = 0;
            chargeValue = 0;
            chargeLevel = 3;
            chargeFirstTime = true;
        }
        rs.close();
    }

    /**
     * Saves the progress of the purchase for unitId in the per-unit records, which start at record
     * 2 and run without gaps. Layout: short id, boolean for free data (followed by byte channel
     * and two UTF strings when true), byte sent, byte required, int extra, and three UTF strings.
     */
    public static final void updateChargeRecord(int unitId) {
        RecordStore rs = new RecordStore("KXLegendCharge");
        rs.open();
        int idx = 2;
        // A matching record is rewritten with the current smsChannel and smsSent, and the rest is
        // copied. Its break skips idx++, so hasRecord(idx) below is true and nothing is appended.
        while (rs.hasRecord(idx)) {
            byte[] data;
            if ((data = rs.readRecord(idx)) != null) {
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bs);
                try {
                    short savedId;
                    if ((savedId = is.readShort()) == unitId) {
                        boolean hasPayInfo = is.readBoolean();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        DataOutputStream os = new DataOutputStream(out);
                        os.writeShort(unitId);
                        os.writeBoolean(hasPayInfo);
                        if (hasPayInfo) {
                            is.readByte();
                            os.writeByte(smsChannel);
                            os.writeUTF(is.readUTF());
                            os.writeUTF(is.readUTF());
                        }
                        is.readByte();
                        os.writeByte(smsSent);
                        os.writeByte(is.readByte());
                        os.writeInt(is.readInt());
                        os.writeUTF(is.readUTF());
                        os.writeUTF(is.readUTF());
                        os.writeUTF(is.readUTF());
                        rs.writeRecord(idx, out.toByteArray());
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            idx++;
        }
        // Without a match, the loop stops at the first free index (after records 2 and 3 that is
        // 4), and a new record built from the current sms fields is written there.
        if (!rs.hasRecord(idx)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(out);
            try {
                os.writeShort(unitId);
                if (hasSmsInfo) {
                    os.writeBoolean(true);
                    os.writeByte(smsChannel);
                    os.writeUTF(freePortCode);
                    os.writeUTF(freeContent);
                } else {
                    os.writeBoolean(false);
                }
                os.writeByte(smsSent);
                os.writeByte(smsRequired);
                os.writeInt(smsExtra);
                os.writeUTF(smsPortCode);
                os.writeUTF(smsContent);
                os.writeUTF(smsTip);
                rs.writeRecord(idx, out.toByteArray());
                os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        rs.close();
        Log.print("save chargeInfo");
    }

    /**
     * Loads the sms fields from the record for unitId and returns true, or returns false if there
     * is none. When the record has no free data, the free port fields keep their earlier values.
     */
    public final boolean readChargeRecord(int unitId) {
        boolean found = false;
        RecordStore rs = new RecordStore("KXLegendCharge");
        rs.open();
        for (int idx = 2; rs.hasRecord(idx); idx++) {
            byte[] data;
            if ((data = rs.readRecord(idx)) != null) {
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bs);
                try {
                    short savedId;
                    if ((savedId = is.readShort()) == unitId) {
                        hasSmsInfo = is.readBoolean();
                        if (hasSmsInfo) {
                            smsChannel = is.readByte();
                            freePortCode = is.readUTF();
                            freeContent = is.readUTF();
                        }
                        smsSent = is.readByte();
                        smsRequired = is.readByte();
                        smsExtra = is.readInt();
                        smsPortCode = is.readUTF();
                        smsContent = is.readUTF();
                        smsTip = is.readUTF();
                        found = true;
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        rs.close();
        return found;
    }

    /**
     * Deletes the record for unitId by shifting every later record down by one and deleting the
     * last, so the records stay contiguous from 2 as the reading loops, which stop at the first
     * gap, require. Example: with records 2, 3 and 4 and a match at 3, record 4 is copied to 3,
     * then 4 is deleted.
     */
    public static final void removeChargeRecord(int unitId) {
        RecordStore rs = new RecordStore("KXLegendCharge");
        rs.open();
        for (int idx = 2; rs.hasRecord(idx); idx++) {
            byte[] data;
            if ((data = rs.readRecord(idx)) != null) {
                ByteArrayInputStream bs = new ByteArrayInputStream(data);
                DataInputStream is = new DataInputStream(bs);
                try {
                    short savedId;
                    if ((savedId = is.readShort()) == unitId) {
                        int idx2 = idx + 1;
                        while (rs.hasRecord(idx2)) {
                            rs.writeRecord(idx2 - 1, rs.readRecord(idx2));
                            idx2++;
                        }
                        rs.deleteRecord(idx2 - 1);
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        rs.close();
    }

    /**
     * Starts a fresh game: full reset, 500 gold, node map reloaded, empty unlocked list, store
     * capacity 15 with the command queue and crafting reset, and play time from zero. Scene 6 then
     * runs scene 1 with trigger 1.
     */
    public final void newGame() {
        leaveScene(-1);
        gold = 500;
        NodeMap.reloadNodes();
        if (unlockedIds != null) {
            unlockedIds.removeAllElements();
        }
        unlockedIds = null;
        unlockedIds = new Vector();
        CommandQueue.capacity = 15;
        CommandQueue.clearAll();
        CommandQueue.resetCraft();
        playTimeOffset = 0L;
        playTimeBase = System.currentTimeMillis();
        chargeSlot = 0;
        chargeValue = 0;
        sceneId = 6;
        TriggerList.startAt((short) 1);
        SceneRunner.startScene((short) 1);
    }

    /**
     * Linear search of the treasure units by id; returns null when there are none.
     */
    public static final TreasureUnit findTreasure(short id) {
        if (treasureUnits != null) {
            for (int i = 0; i < treasureUnits.length; i++) {
                if (id == treasureUnits[i].id) {
                    return treasureUnits[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * Marks a treasure as opened and plays animation 2 plus half its direction (direction 4 gives
     * 4). Its id is added to unlockedIds once so the save keeps it.
     */
    public static final void openTreasure(short id) {
        TreasureUnit unit;
        if ((unit = findTreasure(id)) != null) {
            unit.opened = true;
            unit.sprite.play((short) (2 + unit.direction / 2), -1);
            if (unlockedIds == null) {
                unlockedIds = new Vector();
            }
            Short sId = new Short(id);
            if (!unlockedIds.contains(sId)) {
                unlockedIds.addElement(sId);
            }
        }
    }

    /**
     * True when any party member has a nonzero flags[28].
     */
    public static final boolean anyHeroHasFlag() {
        for (int i = 0; i < partyHeroes.size(); i++) {
            Actor actor = (Actor) partyHeroes.elementAt(i);
            if (actor.flags[28] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Dispatches one menu command code. params carry slot, index or item data for the codes that
     * read them and may be null for the rest; other selections arrive through uiManager.vars.
     * Pending key presses are cleared after every command except the early returns of code 6.
     */
    public final void handleCommand(byte action, int[] params) {
        switch (action) {
            case 0:
                uiManager.close();
                instance.newGame();
                break;
            case 1:
                uiManager.close();
                instance.openSaveSlot(params[0]);
                break;
            case 2:
                Popup.getInstance().show("about", true);
                break;
            case 3:
                GameCanvas.getInstance().stop();
                break;
            case 4:
                // Item use, which scripts may refuse (field 1, value 4). In battle an item needs
                // flag bit 8 and is sent to the battle as a move; outside battle it needs bit 4
                // and opens a hero list with command 76. Items 12305 to 12317 get their own
                // refusal text, and an index past the end of the store does nothing.
                if (checkScriptCond((short) 1, new short[]{4})) {
                    Integer idx = (Integer) uiManager.vars.get("索引");
                    if (inBattle) {
                        if (idx.intValue() < CommandQueue.items.size()) {
                            int[] item = (int[]) CommandQueue.items.elementAt(idx.intValue());
                            if ((ResourceLoader.itemFlags((short) item[0]) & 8) != 0) {
                                uiManager.setBlocked(true);
                                instance.battle.applyMove((short) item[0]);
                            } else {
                                uiManager.setBlocked(false);
                                String msg;
                                if (item[0] >= 12305 && item[0] <= 12317) {
                                    msg = "注灵请到装备栏操作";
                                } else {
                                    msg = "该道具目前不能使用";
                                }
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, msg, 0, (byte) 0, (byte) -1, null);
                            }
                        }
                    } else if (idx.intValue() < CommandQueue.items.size()) {
                        int[] item = (int[]) CommandQueue.items.elementAt(idx.intValue());
                        if ((ResourceLoader.itemFlags((short) item[0]) & 4) != 0) {
                            uiManager.setBlocked(true);
                            uiManager.vars.put("道具ID", new Integer(item[0]));
                            uiManager.showList("使用道具", partyHeroes, (byte) 76);
                        } else {
                            uiManager.setBlocked(false);
                            String msg;
                            if (item[0] >= 12305 && item[0] <= 12317) {
                                msg = "注灵请到装备栏操作";
                            } else {
                                msg = "该道具目前不能使用";
                            }
                            uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, msg, 0, (byte) 0, (byte) -1, null);
                        }
                    }
                }
                // The exit rules are checked for every attempt, including refused ones.
                runScriptAction((short) 1, new short[]{4});
                break;
            case 6:
                if ((inBattle) && (checkScriptCond((short) 1, new short[]{6}))) {
                    // Checks by skill type: 0 needs sealed[4] clear and Actor.hasSp; 1 needs
                    // sealed[5] clear and MP at least the cost; 2 needs gold at least the cost; 3
                    // needs HP at least the cost; 4 is refused. Other types are applied without
                    // checks. A refusal returns early, skipping runScriptAction and the key
                    // clearing.
                    switch (ResourceLoader.skillType(selectedHero.skillIds[params[0]])) {
                        case 0:
                            if (selectedHero.sealed[4] != 0) {
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "特技已被封印", 0, (byte) 0, (byte) -1, null);
                                return;
                            }
                            if (!Actor.hasSp(selectedHero, selectedHero.skillIds[params[0]])) {
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "SP不够", 0, (byte) 0, (byte) -1, null);
                                return;
                            }
                            break;
                        case 1:
                            if (selectedHero.sealed[5] != 0) {
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "法术已被封印", 0, (byte) 0, (byte) -1, null);
                                return;
                            }
                            if (selectedHero.mp - ResourceLoader.skillCost(selectedHero.skillIds[params[0]]) < 0) {
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "MP不够", 0, (byte) 0, (byte) -1, null);
                                return;
                            }
                            break;
                        case 2:
                            // Only a negative remainder refuses, so a cost of 100 with exactly 100
                            // gold passes.
                            if (gold - ResourceLoader.skillCost(selectedHero.skillIds[params[0]]) < 0) {
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "金钱不够", 0, (byte) 0, (byte) -1, null);
                                return;
                            }
                            break;
                        case 3:
                            if (selectedHero.hp - ResourceLoader.skillCost(selectedHero.skillIds[params[0]]) < 0) {
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "HP不够", 0, (byte) 0, (byte) -1, null);
                                return;
                            }
                            break;
                        case 4:
                            uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "这是被动技能", 0, (byte) 0, (byte) -1, null);
                            return;
                    }
                    instance.battle.applyMove(selectedHero.skillIds[params[0]]);
                }
                runScriptAction((short) 1, new short[]{6});
                break;
            case 7:
            {
                Integer idx = (Integer) uiManager.vars.get("索引");
                short[] info;
                // A nonzero info[1] marks the recipe as craftable, the same test command 28 uses
                // before asking. craftItem's result is read with slot[0] as a hero id and slot[1]
                // as an item id.
                if ((info = (short[]) CommandQueue.recipes.elementAt(idx.intValue()))[1] != 0) {
                    int[] slot = CommandQueue.craftItem(info[0], selectedHero);
                    CommandQueue.refreshRecipes();
                    for (int i = 0; i < partyHeroes.size(); i++) {
                        Actor hero = (Actor) partyHeroes.elementAt(i);
                        Actor.recalcStats(hero);
                        Actor.refreshView(hero);
                    }
                    if (selectedHero != null) {
                        uiManager.open("人物属性面板");
                        uiManager.open("装备面板");
                        uiManager.open("个人锻造面板");

                    }
                    uiManager.open("锻造面板");
                    uiManager.open("仓库面板");
                    // Three outcomes: the item is already on the selected hero; a material was
                    // taken from another hero; or no hero was involved. In the last two cases the
                    // new item is offered for equipping through command 68, with pendingEquipId
                    // set.
                    if ((selectedHero != null) && (selectedHero.id == slot[0])) {
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "锻造成功！锻造后的装备已经自动装备到当前人物身上。", 0, (byte) 0, (byte) 26, null);
                    } else if (slot[0] != 0) {
                        String msg = "锻造成功！装备在" + findHero((short) slot[0]).name + "身上的"
                                + CommandQueue.itemName(slot[1])
                                + "被作为锻造材料而消失！是否要选择装备对象以完成新物品的装备操作？";
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, msg, 0, (byte) 1, (byte) 68, null);
                        pendingEquipId = info[0];
                    } else {
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "锻造成功！是否要选择装备对象以完成新物品的装备操作？", 0, (byte) 1, (byte) 68, null);
                        pendingEquipId = info[0];
                    }
                }
                break;
            }
            case 8:
            {
                // Selling pays priceOf with factor 25, while buying in command 9 uses factor 100.
                gold += CommandQueue.priceOf((short) params[0], params[1], 25);
                CommandQueue.removeItem(params[0], params[1]);
                uiManager.vars.remove("索引");
                uiManager.vars.remove("数量");
                uiManager.open("仓库面板");
                break;
            }
            case 9:
            {
                int cost;
                // Affordability is checked for the full amount first. fillBuyResult then reports
                // in result[1] how many did not fit, and the cost is recomputed for the rest: if
                // 10 are ordered and 3 do not fit, the price of 7 is charged and the message names
                // 7.
                if ((cost = gold - CommandQueue.priceOf((short) params[0], params[1], 100)) >= 0) {
                    int[] result = new int[2];
                    CommandQueue.fillBuyResult((short) params[0], (short) params[1], result);
                    cost = CommandQueue.priceOf((short) params[0], params[1] - result[1], 100);
                    if (result[0] != 0) {
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, new StringBuffer().append("由于仓库已满，您实际只购买了").append(params[1] - result[1]).append("个").append(CommandQueue.itemName(params[0]))
                        .append("，花费了").append(cost).append("金钱。").toString(), 4927770, (byte) 0, (byte) -1, null);
                    } else {
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, new StringBuffer().append("您购买了").append(params[1]).append("个").append(CommandQueue.itemName(params[0]))
                        .append("，花费了").append(cost).append("金钱。").toString(), 4927770, (byte) 0, (byte) -1, null);
                    }
                    gold -= cost;
                } else {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "金钱不够！", 4927770, (byte) 0, (byte) -1, null);
                }
                uiManager.vars.remove("索引");
                uiManager.vars.remove("数量");
                uiManager.open("仓库面板");
                break;
            }
            case 10:
                if (checkScriptCond((short) 1, new short[]{10})) {
                    instance.battle.applyMove((short) 0);
                }
                runScriptAction((short) 1, new short[]{10});
                break;
            case 11:
                if (checkScriptCond((short) 1, new short[]{11})) {
                    uiManager.showScene(2);
                }
                break;
            case 12:
                if (checkScriptCond((short) 1, new short[]{12})) {
                    uiManager.showScene(3);
                }
                break;
            case 13:
                if (checkScriptCond((short) 1, new short[]{13})) {
                    uiManager.close();
                    instance.battle.applyMove((short) -1);
                }
                break;
            case 14:
            {
                uiManager.setBlocked(false);
                Vector items;
                Integer idx = (Integer) uiManager.vars.get("索引");
                // Lists equipment for the chosen slot, offering command 15 to equip and 26 to
                // cancel.
                items = CommandQueue.listEquips((byte) idx.intValue());
                String[] choices = {"装备", "取消"};
                byte[] commands = {15, 26};
                uiManager.showChoiceList("装备列表", choices, commands, items, 5, 25);
                break;
            }
            case 15:
            {
                uiManager.setBlocked(true);
                Integer idx = (Integer) uiManager.vars.get("索引");
                int newItem = ((Integer) uiManager.vars.get("物品ID")).intValue();
                // Ids above 65535 are handled as packed items through makeItem and decodeItem; the
                // quantity prompts cap them at one.
                if (newItem > 65535) {
                    CommandQueue.overflow.addElement(CommandQueue.makeItem(newItem));
                }
                CommandQueue.removeItem(newItem, 1);
                // Any item already in the slot returns to the store before the new one is set.
                if (selectedHero.equipSlots[idx.intValue()] != 0) {
                    if (selectedHero.equipSlots[idx.intValue()] > 65535) {
                        int[] oldItem = CommandQueue.decodeItem(selectedHero.equipSlots[idx.intValue()]);
                        CommandQueue.storeItem(oldItem, null);
                    } else {
                        CommandQueue.storeItem(selectedHero.equipSlots[idx.intValue()], 1, null);
                    }
                }
                selectedHero.equipSlots[idx.intValue()] = newItem;
                Actor.recalcStats(selectedHero);
                Actor.refreshView(selectedHero);
                uiManager.open("人物属性面板");
                uiManager.open("装备面板");
                uiManager.open("仓库面板");
                uiManager.setBlocked(false);
                break;
            }
            case 17:
                // Both screens list chargeLevel slots; picking a slot runs command 38 when saving
                // or 37 when loading.
                buildLegendList(chargeLevel);
                uiManager.open("保存进度", (byte) 38);
                break;
            case 18:
                buildLegendList(chargeLevel);
                uiManager.open("读取进度", (byte) 37);
                break;
            case 19:
                uiManager.close();
                leaveScene(-1);
                uiManager.reset();
                sceneId = 2;
                music.stop();
                break;
            case 23:
                uiManager.close();
                instance.battle.showEndMessage("我方回合结束", (short) 23);
                break;
            case 25:
            {
                Integer idx = (Integer) uiManager.vars.get("索引");
                int[] item;
                Integer qty;
                if (((item = (int[]) CommandQueue.items.elementAt(idx)) != null)
                        && ((qty = (Integer) uiManager.vars.get("数量")) != null)) {
                    // Removes the confirmed quantity only when both the item and "数量" are present,
                    // then clears the selection keys.
                    CommandQueue.removeItem(item[0], (short) qty.intValue());
                }
                uiManager.vars.remove("索引");
                uiManager.vars.remove("数量");
                uiManager.open("仓库面板");
                uiManager.open("锻造面板");
                if (selectedHero != null) {
                    uiManager.open("个人锻造面板");
                }
                break;
            }
            case 26:
                uiManager.setBlocked(false);
                break;
            case 28:
            {
                uiManager.setBlocked(false);
                Integer idx = (Integer) uiManager.vars.get("索引");
                short[] info;
                // Asks for confirmation through command 7, or reports missing materials.
                if ((info = (short[]) CommandQueue.recipes.elementAt(idx.intValue()))[1] != 0) {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "是否锻造该装备？锻造后所需材料将消失！", 0, (byte) 1, (byte) 7, null);
                } else {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "材料不够，无法锻造！", 0, (byte) 0, (byte) 26, null);
                }
                break;
            }
            case 29:
            {
                Integer idx = (Integer) uiManager.vars.get("索引");
                int[] item;
                if ((item = (int[]) CommandQueue.items.elementAt(idx)) != null) {
                    String name = CommandQueue.itemName(item[0]);
                    StringBuffer sb = new StringBuffer("是否丢弃");
                    Integer qty;
                    if ((qty = (Integer) uiManager.vars.get("数量")) != null) {
                        sb.append(qty.intValue());
                    }
                    sb.append("个");
                    sb.append(name);
                    sb.append("?");
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, sb.toString(), 4927770, (byte) 1, (byte) 25, null);
                }
                break;
            }
            case 30:
                if (checkScriptCond((short) 1, new short[]{30})) {
                    uiManager.setBlocked(false);
                    Integer idx = (Integer) uiManager.vars.get("索引");
                    int[] item;
                    if ((item = (int[]) CommandQueue.items.elementAt(idx)) != null) {
                        String name = CommandQueue.itemName(item[0]);
                        // Packed items can be discarded only one at a time, plain items up to the
                        // held count in item[1]; the choice continues with command 29.
                        int maxQty = item[0] > 65535 ? 1 : item[1];
                        uiManager.showQuantityPrompt(new StringBuffer().append("丢弃").append(name).toString(), 4927770, 1, maxQty, 4, null, 0, false, 0, 4, (byte) 29, null);
                    }
                }
                break;
            case 31:
                instance.writeSaveSlot(params[0]);
                buildLegendList(chargeLevel);
                break;
            case 32:
                uiManager.close();
                break;
            case 33:
                selectedHero = (Actor) partyHeroes.elementAt(params[0]);
                uiManager.showHeroPanel(0, 88, 104);
                break;
            case 34:
            {
                uiManager.setBlocked(false);
                Integer idx = (Integer) uiManager.vars.get("索引");
                if (selectedHero.equipSlots[idx.intValue()] != 0) {
                    int[] item;
                    if (selectedHero.equipSlots[idx.intValue()] > 65535) {
                        item = CommandQueue.decodeItem(selectedHero.equipSlots[idx.intValue()]);
                    } else {
                        item = new int[]{selectedHero.equipSlots[idx.intValue()], 1};
                    }
                    if (!CommandQueue.storeItem(item, null)) {
                        if (item[0] > 65535) {
                            CommandQueue.overflow.addElement(item);
                        }
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "仓库已满，无法卸下装备！", 0, (byte) 0, (byte) -1, null);
                        break;
                    }
                    selectedHero.equipSlots[idx.intValue()] = 0;
                    Actor.recalcStats(selectedHero);
                    Actor.refreshView(selectedHero);
                    uiManager.open("人物属性面板");
                    uiManager.open("装备面板");
                    uiManager.open("仓库面板");
                }
                break;
            }
            case 35:
                if (checkScriptCond((short) 1, new short[]{35})) {
                    uiManager.close();
                    battle.cancelMove();
                }
                break;
            case 36:
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "确定要离开当前游戏，返回主界面吗？", 0, (byte) 1, (byte) 19, null);
                break;
            case 37:
            {
                if (saveStore != null) {
                    saveStore.close();
                    saveStore = null;
                }
                saveStore = new RecordStore("KXLegend");
                saveStore.open();
                boolean saveOk;
                // Loading asks for confirmation with command 1 and the slot in params, with
                // different wording in scene 2 than in a running game. An empty slot only shows a
                // message.
                if ((saveOk = saveStore.hasRecord(params[0])) && (sceneId == 2)) {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "确定要读取该进度？", 0, (byte) 1, (byte) 1, params);
                } else if ((saveOk) && (sceneId != 2)) {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "读取进度后，当前未保存的进度将会丢失，是否读取？", 0, (byte) 1, (byte) 1, params);
                } else {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "无任何游戏记录！", 0, (byte) 0, (byte) -1, null);
                }
                saveStore.close();
                break;
            }
            case 38:
                if (saveStore != null) {
                    saveStore.close();
                    saveStore = null;
                }
                saveStore = new RecordStore("KXLegend");
                saveStore.open();
                Log.print(new StringBuffer().append("idx = ").append(params[0]).toString());
                // An occupied slot asks to overwrite through command 31; an empty slot is written
                // at once and the list is rebuilt.
                if (saveStore.hasRecord(params[0])) {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "目前已经有保存信息，是否覆盖？", 0, (byte) 1, (byte) 31, params);
                } else {
                    instance.writeSaveSlot(params[0]);
                    buildLegendList(chargeLevel);
                }
                saveStore.close();
                break;
            case 39:
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "确定离开游戏吗？", 0, (byte) 1, (byte) 3, null);
                break;
            case 40:
                uiManager.close();
                NodeMap.runNodeActions(NodeMap.selectedSlots[params[0]]);
                break;
            case 41:
                uiManager.setTab(0);
                BattleScene.menuTitle = BattleScene.blankStrings[0];
                break;
            case 42:
                uiManager.setTab(1);
                BattleScene.menuTitle = BattleScene.blankStrings[1];
                break;
            case 43:
                uiManager.setTab(2);
                BattleScene.menuTitle = BattleScene.blankStrings[2];
                break;
            case 44:
                uiManager.setTab(3);
                BattleScene.menuTitle = BattleScene.blankStrings[3];
                break;
            case 45:
                // Buying chains 45, 46, 9: this prompt picks a quantity from 1 to 99 for item
                // params[0], and 46 confirms it.
                uiManager.showQuantityPrompt(new StringBuffer().append("购买").append(CommandQueue.itemName((short) params[0])).toString(),
                        4927770, 1, 99, 4, "金钱：", 0, true, -params[1], 4, (byte) 46, params);
                break;
            case 46:
            {
                String name = CommandQueue.itemName((short) params[0]);
                StringBuffer sb = new StringBuffer("是否购买");
                Integer qty = (Integer) uiManager.vars.get("数量");
                // The chosen quantity is written into params[1] so command 9 receives the item id
                // and count together.
                params[1] = qty.intValue();
                if (qty != null) {
                    sb.append(qty.intValue());
                }
                sb.append("个");
                sb.append(name);
                sb.append("?");
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, sb.toString(), 4927770, (byte) 1, (byte) 9, params);
                break;
            }
            case 47:
            {
                uiManager.setBlocked(false);
                Integer idx = (Integer) uiManager.vars.get("索引");
                // Selling chains 47, 48, 8; the prompt shows the factor-25 price of one item.
                if (idx != null) {
                    int[] item = (int[]) CommandQueue.items.elementAt(idx.intValue());
                    int[] data = {item[0]};
                    int maxQty = item[0] > 65535 ? 1 : item[1];
                    uiManager.showQuantityPrompt(new StringBuffer().append("卖出").append(CommandQueue.itemName((short) data[0])).toString(),
                            4927770, 1, maxQty, 4, "金钱：", 0, true, CommandQueue.priceOf((short) data[0], 1, 25), 4, (byte) 48, data);
                }
                break;
            }
            case 48:
            {
                String name = CommandQueue.itemName((short) params[0]);
                StringBuffer sb = new StringBuffer("是否卖出");
                Integer qty = (Integer) uiManager.vars.get("数量");
                // sellData pairs the item id with the quantity for command 8.
                int[] sellData = {params[0], qty.intValue()};
                if (qty != null) {
                    sb.append(qty.intValue());
                }
                sb.append("个");
                sb.append(name);
                sb.append("?");
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, sb.toString(), 4927770, (byte) 1, (byte) 8, sellData);
                break;
            }
            case 49:
                CommandQueue.prepareSelection();
                CommandQueue.applySelection();
                uiManager.setBlocked(true);
                break;
            case 50:
                uiManager.close();
                instance.battle.layoutPanel();
                instance.battle.state = 26;
                break;
            case 51:
            {
                boolean canBuy = true;
                // Row 0 of the choice tables serves this choice. Opcode 3 needs item [1] in count
                // [2]; opcode 5 needs gold of at least the 32-bit value built from two shorts.
                // Example: 1 and -31072 give (1 << 16) | 0x86A0 = 100000. The mask stops the sign
                // bits of the low short from filling the high half.
                if ((choiceConditions[0] != null) && (choiceConditions[0].length > 0)) {
                    switch (choiceConditions[0][0]) {
                        case 3:
                            if (!CommandQueue.hasItem(choiceConditions[0][1],
                                    choiceConditions[0][2])) {
                                canBuy = false;
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "所需道具数量不足！", 0, (byte) 0, (byte) -1, null);
                            }
                            break;
                        case 5:
                            int needed = choiceConditions[0][1] << 16
                                    | choiceConditions[0][2] & 0xFFFF;
                            if (gold < needed) {
                                canBuy = false;
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "所需金钱不足！", 0, (byte) 0, (byte) -1, null);
                            }
                    }
                }
                if (canBuy) {
                    // When allowed, the dialog moves to the chosen branch. A speaking unit on the
                    // map gets the camera glided to it, its talking flag and its portrait frame,
                    // and the roaming or battle scene moves to its dialog state, 3 or 25.
                    DialogBox.currentDialog = DialogBox.setDialogChoice(
                            choiceArgs[0][0], choiceArgs[0][1],
                            choiceArgs[0][2]);
                    Actor actor;
                    if ((DialogBox.currentDialog != null)
                            && ((actor = findHero(DialogBox.currentDialog.actorId)) != null)
                            && (isHeroOnMap(actor))) {
                        centerCameraOn(actor.posX, actor.posY, false);
                        actor.talking = true;
                        Actor.setPortraitFrame(actor,
                                DialogBox.frameIds[DialogBox.currentDialog.frames[DialogBox.currentDialog.choice]]);
                    }
                    if (sceneId == 4) {
                        instance.roaming.state = 3;
                    } else if (sceneId == 5) {
                        instance.battle.state = 25;
                    }
                    uiManager.setBlocked(true);
                }
                break;
            }
            case 52:
            {
                boolean canBuy = true;
                if ((choiceConditions[1] != null) && (choiceConditions[1].length > 0)) {
                    switch (choiceConditions[1][0]) {
                        case 3:
                            if (!CommandQueue.hasItem(choiceConditions[1][1],
                                    choiceConditions[1][2])) {
                                canBuy = false;
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "所需道具数量不足！", 0, (byte) 0, (byte) -1, null);
                            }
                            break;
                        case 5:
                            // The price spans two shorts, as in choice 51.
                            int needed = choiceConditions[1][1] << 16
                                    | choiceConditions[1][2] & 0xFFFF;
                            if (gold < needed) {
                                canBuy = false;
                                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "所需金钱不足！", 0, (byte) 0, (byte) -1, null);
                            }
                    }
                }
                if (canBuy) {
                    DialogBox.currentDialog = DialogBox.setDialogChoice(
                            choiceArgs[1][0], choiceArgs[1][1],
                            choiceArgs[1][2]);
                    Actor actor;
                    if ((DialogBox.currentDialog != null)
                            && ((actor = findHero(DialogBox.currentDialog.actorId)) != null)
                            && (isHeroOnMap(actor))) {
                        centerCameraOn(actor.posX, actor.posY, false);
                        actor.talking = true;
                        Actor.setPortraitFrame(actor,
                                DialogBox.frameIds[DialogBox.currentDialog.frames[DialogBox.currentDialog.choice]]);
                    }
                    if (sceneId == 4) {
                        instance.roaming.state = 3;
                    } else if (sceneId == 5) {
                        instance.battle.state = 25;
                    }
                    uiManager.setBlocked(true);
                }
                break;
            }
            case 53:
            {
                uiManager.setBlocked(false);
                uiManager.vars.get("索引");
                Vector weapons = CommandQueue.listSouls();
                String[] choices = {"注入", "取消"};
                byte[] commands = {54, 26};
                // Lists souls with command 54 to inject and 26 to cancel; command 54 asks for
                // confirmation through 55.
                uiManager.showChoiceList("灵魂列表", choices, commands, weapons, 5, 25);
                break;
            }
            case 54:
                uiManager.setBlocked(true);
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "是否注入该武器？注意：灵魂注入是不可逆的，注入灵魂的武器将无法作为锻造材料！", 0, (byte) 1, (byte) 55, null);
                break;
            case 55:
            {
                uiManager.setBlocked(true);
                Integer idx = (Integer) uiManager.vars.get("索引");
                int newItem = ((Integer) uiManager.vars.get("物品ID")).intValue();
                int oldItem;
                int mergedItem;
                // injectSoul returns the merged item, or 0 on failure; only on success is the soul
                // used up and the slot replaced.
                if ((mergedItem = CommandQueue.injectSoul(oldItem = selectedHero.equipSlots[idx.intValue()], newItem)) != 0) {
                    CommandQueue.removeItem(newItem, 1);
                    if (oldItem <= 65535) {
                        // The weapon is worn, not in the store-room: it is no forging material any more.
                        uiManager.open("锻造面板");
                        uiManager.open("个人锻造面板");
                    }
                    selectedHero.equipSlots[idx.intValue()] = mergedItem;
                    Actor.recalcStats(selectedHero);
                    Actor.refreshView(selectedHero);
                    uiManager.open("人物属性面板");
                    uiManager.open("装备面板");
                    uiManager.open("仓库面板");
                    uiManager.setBlocked(false);
                } else {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "注入失败！", 0, (byte) 0, (byte) 26, null);
                }
                break;
            }
            case 56:
            {
                int unitId = ((Integer) uiManager.vars.get("物品ID")).intValue();
                uiManager.setBlocked(true);
                int point;
                // A negative price is a points price and needs confirmation through command 57.
                // Otherwise, when grantItems accepts the item's effects (flags false, true, true),
                // the SMS purchase prompt opens with action "#buyChargeItem".
                if ((point = CommandQueue.priceOf((short) unitId, 1, 100)) < 0) {
                    String name = CommandQueue.itemName(unitId);
                    StringBuffer sb = new StringBuffer();
                    sb.append("抽奖前请注意仓库容量，抽奖得到的道具在放入仓库过程中，最终无法放入仓库的道具将被丢弃！");
                    sb.append('\n');
                    sb.append("购买");
                    sb.append(name);
                    sb.append("，您需要花费");
                    sb.append(-point);
                    sb.append("积分。确定购买吗？");
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, sb.toString(), 4927770, (byte) 1, (byte) 57, null);
                    break;
                }
                if (CommandQueue.grantItems(CommandQueue.buildItems(ResourceLoader.itemEffects((short) unitId), ResourceLoader.itemEffectParams((short) unitId)), false, true, true)) {
                    showBuyPrompt(unitId, "#buyChargeItem");
                }
                break;
            }
            case 57:
            {
                Integer unitId;
                if ((unitId = (Integer) uiManager.vars.get("物品ID")) != null) {
                    pendingId = unitId.intValue();
                }
                // chargeValue takes the price cast to a byte. A points price is paid from
                // chargeTotal when enough points remain: price -10 with 25 points leaves 15 and
                // grants the items through loadStoreAt. Otherwise an SMS is sent, built from the
                // free port data while that message is still unsent.
                chargeValue = (byte) CommandQueue.priceOf((short) pendingId, 1, 100);
                if (chargeValue < 0) {
                    if (chargeTotal >= -chargeValue) {
                        chargeTotal += chargeValue;
                        loadStoreAt(pendingId);
                        uiManager.vars.put("积分", new Integer(chargeTotal));
                    } else {
                        uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "积分不足", 4927770, (byte) 0, (byte) 26, null);
                    }
                } else {
                    Popup.getInstance().show("tip", true);
                    if (smsSender == null) {
                        if ((hasSmsInfo) && (smsChannel == 0)) {
                            smsSender = new SmsSender(freeContent, freePortCode, 1);
                        } else {
                            smsSender = new SmsSender(smsContent, smsPortCode, 1);
                        }
                    }
                    smsSender.send();
                }
                break;
            }
            case 58:
                uiManager.setBlocked(true);
                if (mallEnabled) {
                    uiManager.openShop(88, 104);
                } else {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "目前还不能使用商城功能！", 4927770, (byte) 0, (byte) 26, null);
                }
                break;
            case 59:
                uiManager.setBlocked(false);
                CommandQueue.clearSelection();
                Actor.detach(selectedHero);
                Actor.unbind(selectedHero);
                selectedHero = null;
                uiManager.open("锻造面板");
                break;
            case 61:
                Popup.getInstance().show("tip", true);
                // Prepares a sender for the chargeSlot purchase with the same free-first choice as
                // command 57.
                pendingId = chargeSlot;
                if (smsSender == null) {
                    if ((hasSmsInfo) && (smsChannel == 0)) {
                        smsSender = new SmsSender(freeContent, freePortCode, 1);
                    } else {
                        smsSender = new SmsSender(smsContent, smsPortCode, 1);
                    }
                }
                break;
            case 62:
                uiManager.setBlocked(true);
                // Declining to pay asks whether to save, using command 17.
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "你选择不缴费，游戏即将退出，请注意保存你的游戏数据！要存档吗？",
                        4927770, (byte) 1, (byte) 17, null);
                break;
            case 63:
                if (cycleSelectedHero(0)) {
                    uiManager.setBlocked(false);
                    uiManager.showHeroPanel(0, 88, 104);
                }
                break;
            case 64:
                if (cycleSelectedHero(1)) {
                    uiManager.setBlocked(false);
                    uiManager.showHeroPanel(0, 88, 104);
                }
                break;
            case 65:
            {
                uiManager.setBlocked(false);
                Integer idx = (Integer) uiManager.vars.get("索引");
                byte canCraft;
                // canCraft is asked about the next item id, the equipped id plus one: 1 means
                // possible, 0 means missing materials, and any other value means no further step.
                if ((canCraft = CommandQueue.canCraft(selectedHero.equipSlots[idx.intValue()] + 1))
                        == 1) {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "是否锻造该装备？锻造后所需材料将消失！", 0, (byte) 1, (byte) 66, null);
                } else if (canCraft == 0) {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "材料不够，无法锻造！", 0, (byte) 0, (byte) 26, null);
                } else {
                    uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "已经无法再锻造了", 0, (byte) 0, (byte) 26, null);
                }
                break;
            }
            case 66:
            {
                Integer idx = (Integer) uiManager.vars.get("索引");
                // Crafting turns the equipped item into id plus one, then recalculates and redraws
                // every party member.
                CommandQueue.craftItem((short) (selectedHero.equipSlots[idx.intValue()] + 1),
                        selectedHero);
                CommandQueue.refreshRecipes();
                for (int i = 0; i < partyHeroes.size(); i++) {
                    Actor hero = (Actor) partyHeroes.elementAt(i);
                    Actor.recalcStats(hero);
                    Actor.refreshView(hero);
                }
                uiManager.open("人物属性面板");
                uiManager.open("装备面板");
                uiManager.open("个人锻造面板");
                uiManager.open("锻造面板");
                uiManager.open("仓库面板");
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "锻造成功", 0, (byte) 0, (byte) 26, null);
                break;
            }
            case 67:
            {
                // Equips pendingEquipId on the owner picked from equipChoices by params[0]. The
                // slot comes from CommandQueue.slotOf, any item already there returns to the
                // store, and pendingEquipId goes back to -1.
                Actor owner = (Actor) equipChoices.elementAt(params[0]);
                byte slotType = CommandQueue.slotOf((short) pendingEquipId);
                if (pendingEquipId > 65535) {
                    CommandQueue.overflow.addElement(CommandQueue.makeItem(pendingEquipId));
                }
                CommandQueue.removeItem(pendingEquipId, 1);
                if (owner.equipSlots[slotType] != 0) {
                    if (owner.equipSlots[slotType] > 65535) {
                        int[] oldItem = CommandQueue.decodeItem(owner.equipSlots[slotType]);
                        CommandQueue.storeItem(oldItem, null);
                    } else {
                        CommandQueue.storeItem(owner.equipSlots[slotType], 1, null);
                    }
                }
                owner.equipSlots[slotType] = pendingEquipId;
                pendingEquipId = -1;
                Actor.recalcStats(owner);
                Actor.refreshView(owner);
                uiManager.open("仓库面板");
                uiManager.setBlocked(false);
                break;
            }
            case 68:
            {
                uiManager.setBlocked(true);
                // Without a pending item, the store selection supplies it, or 0 when the index is
                // past the end of the store. In battle only the selected hero may take it;
                // otherwise the candidates come from equipCandidates.
                if (pendingEquipId == -1) {
                    Integer idx;
                    if ((idx = (Integer) uiManager.vars.get("索引")).intValue()
                            < CommandQueue.items.size()) {
                        pendingEquipId = ((int[]) CommandQueue.items.elementAt(idx))[0];
                    } else {
                        pendingEquipId = 0;
                    }
                }
                if (inBattle) {
                    equipChoices = new Vector();
                    equipChoices.addElement(selectedHero);
                } else {
                    equipChoices = CommandQueue.equipCandidates(pendingEquipId);
                }
                uiManager.showList("选择装备对象", equipChoices, (byte) 67);
                break;
            }

            case 70:
                musicOn = true;
                // Turning music on restarts the track of scene 4 or 5 with matching mode, unless
                // music.isInState(400) holds.
                if (!music.isInState(400)) {
                    switch (sceneId) {
                        case 4:
                            music.stop();
                            music.setMode(0, 4);
                            music.start();
                            break;
                        case 5:
                            music.stop();
                            music.setMode(0, 5);
                            music.start();
                    }

                }
                break;
            case 71:
                musicOn = false;
                music.stop();
                break;
            case 72:
                showBuyPrompt(3, "#continuegame");
                break;
            case 73:
                // Fixed purchase of unit 3 at price 2, sent immediately.
                pendingId = 3;
                chargeValue = 2;
                Popup.getInstance().show("tip", true);
                if (smsSender == null) {
                    if ((hasSmsInfo) && (smsChannel == 0)) {
                        smsSender = new SmsSender(freeContent, freePortCode, 1);
                    } else {
                        smsSender = new SmsSender(smsContent, smsPortCode, 1);
                    }
                }
                smsSender.send();
                break;
            case 74:
                if (sceneId == 2) {
                    Popup.getInstance().show("opion1", true);
                } else {
                    Popup.getInstance().show("opion2", true);
                }
                break;
            case 75:
                showBuyPrompt(chargeSlot, "#chargepoint");
                break;
            case 76:
                // Applies each effect of the item in "道具ID" to the hero picked by params[0], using
                // the matching parameter rows, then spends one item. The key is removed at the
                // end, so a repeated command does nothing.
                if (uiManager.vars.containsKey("道具ID")) {
                    Actor hero = (Actor) partyHeroes.elementAt(params[0]);
                    int itemId;
                    short[] slot = ResourceLoader.itemEffects((short) (itemId = ((Integer) uiManager.vars.get("道具ID")).intValue()));
                    short[][] extra = ResourceLoader.itemEffectParams((short) itemId);
                    if (slot != null) {
                        for (int i = 0; i < slot.length; i++) {
                            Actor.applyEffect(hero, slot[i], extra[i], hero);
                        }
                    }
                    Actor.clearSkills(hero);
                    CommandQueue.removeItem(itemId, 1);
                    uiManager.setBlocked(false);
                    Actor.refreshStats(hero);
                    Actor.refreshView(hero);
                    uiManager.vars.remove("道具ID");
                }
                break;
            case 77:
                // Commands 77 to 79 apply or cancel the current CommandQueue selection; 78 also
                // unbinds and detaches selectedHero.
                CommandQueue.applySelection();
                CommandQueue.clearSelection();
                uiManager.setBlocked(false);
                break;
            case 78:
                CommandQueue.applySelection();
                CommandQueue.clearSelection();
                Actor.unbind(selectedHero);
                Actor.detach(selectedHero);
                uiManager.setBlocked(false);
                break;
            case 79:
                CommandQueue.cancelSelection();
                uiManager.setBlocked(false);
                break;
            case 80:
                roaming.openPanel(1, 75, 198);
                break;
        }

        GameCanvas.clearPressedKeys();
    }

    /**
     * Grants the items listed as effects of unitId and saves the settings record, which holds the
     * points total; unit 0 only refreshes. Either way the selection keys are cleared and the
     * store, crafting and shop panels are reopened.
     */
    public static final void loadStoreAt(int unitId) {
        if (unitId != 0) {
            short[] types = ResourceLoader.itemEffects((short) unitId);
            short[][] params = ResourceLoader.itemEffectParams((short) unitId);
            CommandQueue.grantItems(CommandQueue.buildItems(types, params), false, false, false);
            saveCharge();
        }
        uiManager.vars.remove("索引");
        uiManager.vars.remove("数量");
        uiManager.open("仓库面板");
        uiManager.open("锻造面板");
        uiManager.open("个人锻造面板");
        uiManager.open("商城面板");
    }

    /**
     * Full-screen, single-column form with a 2-pixel row gap and no margin, used for the purchase
     * and failure popups.
     */
    public final Form createPopupForm() {
        Form form = new Form(0, 0, 176, 208, (byte) 0, 0);
        form.columns = 1;
        form.rowGap = 2;
        form.margin = 0;
        return form;
    }

    /**
     * Shows the purchase popup for unitId; unit 0 does nothing. A negative price asks to spend
     * points through command 57 instead. Otherwise the SMS details come from the stored record or,
     * if there is none, from a new Sdk.request; a failed request shows nothing. The confirm button
     * runs action.
     */
    public static final void showBuyPrompt(int unitId, String action) {
        if (unitId != 0) {
            String name = CommandQueue.itemName(unitId);
            StringBuffer sb = new StringBuffer();
            sb.append("购买");
            sb.append(name);
            sb.append("，您需要花费");
            int price;
            if ((price = CommandQueue.priceOf((short) unitId, 1, 100)) < 0) {
                sb.append(-price);
                sb.append("积分。确定购买吗？");
                uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, sb.toString(), 4927770, (byte) 1, (byte) 57, null);
                return;
            }
            if (!instance.readChargeRecord(unitId)) {
                try {
                    String ct;
                    // The product code is two digits: units 1 to 3 give "01" to "03", and others
                    // give unitId - 20481 + 4, so 20481 gives "04" and 20490 gives "13".
                    if (unitId <= 3) {
                        ct = String.valueOf(unitId);
                    } else {
                        ct = String.valueOf(unitId - 20481 + 4);
                    }
                    if (ct.length() == 1) {
                        ct = new StringBuffer().append("0").append(ct).toString();
                    }
                    pendingPurchase = Sdk.request("GAME_ID", "CHANNEL_ID", ct, "102", String.valueOf(price));
                    if ((pendingPurchase.freePortCode != null)
                            && (pendingPurchase.freeContent != null)) {
                        hasSmsInfo = true;
                        smsChannel = 0;
                        freePortCode = pendingPurchase.freePortCode;
                        freeContent = pendingPurchase.freeContent;
                    } else {
                        hasSmsInfo = false;
                        smsChannel = 0;
                        freePortCode = null;
                        freeContent = null;
                    }
                    smsSent = 0;
                    smsRequired = (byte) pendingPurchase.requiredCount;
                    smsExtra = pendingPurchase.extra;
                    smsPortCode = pendingPurchase.portCode;
                    smsContent = pendingPurchase.content;
                    smsTip = pendingPurchase.tip;
                    pendingPurchase = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            // row numbers the form items. The first three fixed rows and the two optional
            // free-data rows advance it, so the later rows continue from 3 or 5.
            int row = 0;
            Form form = instance.createPopupForm();
            row++;
            form.addText(0, 14401888, 0, sb.toString(), "");
            row++;
            form.addText(1, 12768760, 0, String.valueOf(price), "");
            row++;
            form.addText(2, 14401888, 0, "元（不含通讯费），需发送", "");
            if (hasSmsInfo) {
                row++;
                form.addText(3, 12768760, 0, "1", "");
                row++;
                form.addText(4, 14401888, 0, "条免费短信和", "");
            }
            form.addText((row++), 12768760, 0, String.valueOf(smsRequired), "");
            form.addText((row++), 14401888, 0, "条收费短信，您已经发送", "");
            // The sent count adds smsChannel, which is 1 once the free message has gone out, to
            // the paid messages sent; without free data only smsSent counts.
            form.addText((row++), 12768760, 0, String.valueOf((hasSmsInfo ? smsChannel : 0) + smsSent), "");
            form.addText((row++), 14401888, 0, "条短信", "");
            if (hasSmsInfo) {
                form.addText((row++), 14401888, 0, "，第一条免费短信是用来接收免费游戏信息。\n", "");
            } else {
                form.addText((row++), 14401888, 0, "。\n", "");
            }
            form.addText((row++), 14401888, 0, new StringBuffer().append(smsTip).append("\n").toString(), "");
            form.addButton((row++), 14939660, 16157196, 1, 1, "【点播】", action, null);
            form.addButton(row, 14939660, 16157196, 3, 1, "【返回】", "", null);
            Popup.getInstance().show(form, true);
        }
    }

    /**
     * Polled to finish a purchase once the sender is done; does nothing while the sender is null
     * or still sending. code selects the reward: 1 stores chargeSlot as chargeFlag, 0 grants
     * points and items, 2 grants points and resumes the battle.
     */
    public static final void handleChargeResult(int code, String action) {
        if ((smsSender == null) || (smsSender.sending)) {
            return;
        }
        // Result 0 is success. When there is a free message it goes first: success marks channel
        // 1, saves the record and shows the prompt again for the paid messages.
        if (smsSender.result == 0) {
            if ((hasSmsInfo) && (smsChannel == 0)) {
                smsChannel = 1;
                updateChargeRecord(pendingId);
                Popup.getInstance().show(true, true);
                showBuyPrompt(pendingId, action);
            } else {
                smsSent++;
                // The purchase completes when the paid count reaches smsRequired, so required 2
                // needs two successful sends; until then the progress is saved and the prompt
                // shown again.
                if (smsSent >= smsRequired) {
                    switch (code) {
                        case 1:
                            chargeFlag = chargeSlot;
                            saveCharge();
                            uiManager.close();
                            uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "感谢您的支持！", 4927770, (byte) 0, (byte) -1, null);
                            removeChargeRecord(pendingId);
                            Popup.getInstance().show(true, true);
                            break;
                        // For codes 0 and 2, chargeValue 2 adds 4 points, which saveCharge stores
                        // at once.
                        case 0:
                            chargeTotal += chargeValue * 2;//积分发放的数量=所购买的道具价格*2
                            saveCharge();
                            uiManager.vars.put("积分", new Integer(chargeTotal));
                            uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0,
                                    new StringBuffer().append("感谢您的支持！您额外获得了").append(chargeValue * 2).append("点积分。积分可以在游戏商城里进行抽奖！为了您的利益，请及时存档，避免误操作使您的付出付之流水，是否现在保存游戏？")
                                    .toString(), 4927770, (byte) 1, (byte) 17, null);
                            loadStoreAt(pendingId);
                            removeChargeRecord(pendingId);
                            Popup.getInstance().show(true, true);
                            break;
                        case 2:
                            chargeTotal += chargeValue * 2;//积分发放的数量=所购买的道具价格*2
                            saveCharge();
                            uiManager.vars.put("积分", new Integer(chargeTotal));
                            uiManager.close();
                            // Code 2 calls Actor.leave on every player and ally unit, moves the
                            // battle to state 1 after a delay, and restarts battle music when
                            // music is on.
                            for (int i = 0; i < playerUnits.size(); i++) {
                                Actor actor = (Actor) playerUnits.elementAt(i);
                                Actor.leave(actor);
                            }
                            for (int i = 0; i < allyUnits.size(); i++) {
                                Actor actor = (Actor) allyUnits.elementAt(i);
                                Actor.leave(actor);
                            }
                            instance.battle.setStateAfterDelay((short) 1);
                            if (musicOn) {
                                music.stop();
                                music.setMode(0, 5);
                                music.start();
                            }
                            inBattle = true;
                            removeChargeRecord(pendingId);
                            Popup.getInstance().show(true, true);
                            GameCanvas.clearPressedKeys();
                            uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0,
                                    new StringBuffer().append("感谢您的支持！您额外获得了").append(chargeValue * 2).append("点积分。积分可以在游戏商城里进行抽奖！为了您的利益，请及时存档，避免误操作使您的付出付之流水，是否现在保存游戏？")
                                    .toString(), 4927770, (byte) 1, (byte) 17, null);
                    }

                } else {
                    updateChargeRecord(pendingId);
                    Popup.getInstance().show(true, true);
                    showBuyPrompt(pendingId, action);
                }

            }

        } else if (smsSender.result == 1) {
            // Result 1 only closes the popup; any other result shows a retry notice.
            Popup.getInstance().close();
        } else {
            Popup.getInstance().close();
            Form form = instance.createPopupForm();
            form.addText((0), 14401888, 0, "发送失败，请重新发送！\n", "");
            form.addButton((1), 14939660, 16157196, 3, 1, "【返回】", "", null);
            Popup.getInstance().show(form, true);
        }
        // The sender is always dropped, so the next purchase step builds a new one.
        smsSender = null;
    }
}
