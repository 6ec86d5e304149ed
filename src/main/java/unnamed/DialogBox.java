/*
 * Loads, caches and plays character dialog. Dialog nodes are read through ResourceLoader on first
 * use and kept in dialogCache under a key that packs an actor id with a dialog id. A second table
 * holds each node's chosen line, so a choice recorded by snapshotCache is reapplied when the node
 * is loaded again after clearCache. The lookup methods pick a node, point the camera at its
 * speaker and set the speaker's portrait frame. nextDialogStep runs the chosen line's script and
 * replaces currentDialog. typeText drives a paged, character-by-character reveal through shared
 * static state that the three draw methods read every frame.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class DialogBox
{
    /**
     * Portrait frame ids indexed by the values in DialogNode.frames; every lookup method reads
     * frameIds[dialog.frames[dialog.choice]], so those values must stay between 0 and 8.
     */
    public static final short[] frameIds;
    /**
     * Half the width of one wide reference character; drawDialogBox uses it as the left text inset
     * and subtracts it from the wrap width.
     */
    public static int halfCharWidth;
    /**
     * How many reference-width characters fit on a 176-pixel line after one character's width is
     * kept as margin; with a 12-pixel character that is (176 - 12) / 12 = 13.
     */
    public static int charsPerLine;
    /**
     * Characters per page, which is two lines' worth (26 in the 13-per-line example); typeText
     * pages through a text in steps of this size.
     */
    public static int maxChunk;
    /**
     * Zero until drawDialogBox first runs; that first call copies the line height and character
     * width and computes textOffsetY once, so later calls with another height keep the first
     * offset.
     */
    public static int cachedCharHeight;
    public static int cachedCharWidth;
    public static int lineSpacing;
    /**
     * Vertical offset that centres two text lines inside the height given to the first
     * drawDialogBox call.
     */
    public static int textOffsetY;
    /**
     * Index in the current text where the visible page starts; typeText moves it forward by
     * maxChunk per page and resets it to 0 when the text ends.
     */
    public static int textPos;
    /**
     * Number of characters revealed so far on the page that starts at textPos, from 0 up to
     * maxChunk.
     */
    public static int revealCount;
    /**
     * Current open height of the box in pixels; typeText grows it toward the requested height, and
     * text and portrait are drawn only once it equals that height.
     */
    public static int focusArea;
    /**
     * Node being shown; null means no dialog is open, and advanceDialog and skipDialog then report
     * done.
     */
    public static DialogNode currentDialog;
    /**
     * Cleared at the start of nextDialogStep and set by opcodes 2, 3, 5, 7 and 11, each under its
     * own condition.
     */
    public static boolean waitingInput;
    public static Hashtable dialogCache;
    /**
     * Integer key to Short choice, rebuilt by snapshotCache and read only when getDialog loads a
     * node that is not cached.
     */
    public static Hashtable dialogCacheIndex;
    /**
     * Set by dummyReveal and used only by the full-screen text drawn in drawDialogText.
     */
    public static int textOffsetX;
    public static int textOffsetYBase;

    // Packs an actor id and a dialog id into one cache key
    private static int dialogKey(short actorId, short dialogId) {
        // The actor id fills the upper 16 bits and the dialog id is added sign-extended: actor 3
        // with dialog 5 gives 196608 + 5 = 196613, while dialog -1 gives 196607.
        return ((int)actorId << 16) + dialogId;
    }
    
    static {
        frameIds = new short[] { 403, 252, 251, 250, 249, 246, 245, 244, 243 };
        // All three layout values come from the width of one reference character, so they scale
        // with the font.
        DialogBox.halfCharWidth = GameMain.FONT.charWidth('\u5bbd') / 2;
        DialogBox.charsPerLine = (176 - GameMain.FONT.charWidth('\u5bbd')) / GameMain.FONT.charWidth('\u5bbd');
        DialogBox.maxChunk = DialogBox.charsPerLine * 2;
        DialogBox.cachedCharHeight = 0;
        DialogBox.cachedCharWidth = 0;
        DialogBox.lineSpacing = 1;
        DialogBox.textOffsetY = 0;
        DialogBox.textPos = 0;
        DialogBox.revealCount = 0;
        DialogBox.focusArea = 0;
        DialogBox.textOffsetX = 0;
        DialogBox.textOffsetYBase = 0;
        char[] narratorChars = { '\u65c1', '\u767d' };
    }
    
    /**
     * Copies the current choice of every cached node into dialogCacheIndex; getDialog restores
     * from it when a node is reloaded, so calling this before clearCache keeps the choices made so
     * far.
     */
    public static final void snapshotCache() {
        if (DialogBox.dialogCache == null) {
            DialogBox.dialogCache = new Hashtable();
        }
        if (DialogBox.dialogCacheIndex == null) {
            DialogBox.dialogCacheIndex = new Hashtable();
        }
        // Cleared first, so keys of nodes that are no longer cached drop out of the snapshot.
        DialogBox.dialogCacheIndex.clear();
        Enumeration enumeration = DialogBox.dialogCache.keys();
        while (enumeration.hasMoreElements()) {
            Object nextElement;
            DialogNode obj = (DialogNode)DialogBox.dialogCache.get(nextElement = enumeration.nextElement());
            DialogBox.dialogCacheIndex.put(nextElement, new Short(obj.choice));
        }
    }
    
    /**
     * Plain lookup by actor and dialog id; unlike the pick and select methods, it does not move
     * the camera or touch the speaker.
     */
    public static final DialogNode findDialog(final short actorId, final short dialogId) {
        return getDialog(dialogKey(actorId, dialogId));
    }
    
    /**
     * Returns the cached node or loads it. A node that fails to load gives null, is not cached and
     * is retried on the next call.
     */
    private static DialogNode getDialog(final int key) {
        if (DialogBox.dialogCache == null) {
            DialogBox.dialogCache = new Hashtable();
        }
        DialogNode dialog;
        if ((dialog = (DialogNode)DialogBox.dialogCache.get(new Integer(key))) == null) {
            dialog = readDialog(key);
            if (dialog != null) {
                DialogBox.dialogCache.put(new Integer(key), dialog);
            }
            if (dialog != null) {
                if (DialogBox.dialogCacheIndex == null) {
                    DialogBox.dialogCacheIndex = new Hashtable();
                }
                // The snapshot choice is applied only on a fresh load, so a node already in the
                // cache keeps its live choice.
                Short savedChoice = (Short)DialogBox.dialogCacheIndex.get(new Integer(key));
                if (savedChoice != null) {
                    dialog.choice = savedChoice.shortValue();
                }
            }
        }
        return dialog;
    }
    
    /**
     * Leaves dialogCacheIndex untouched, so nodes reloaded later get back the choices from the
     * last snapshot.
     */
    public static final void clearCache() {
        if (DialogBox.dialogCache != null) {
            DialogBox.dialogCache.clear();
        }
    }
    
    /**
     * An IOException is printed and turned into null, so callers cannot tell a failed load from a
     * dialog that does not exist.
     */
    private static DialogNode readDialog(final int key) {
        DialogNode dialog = null;
        try {
            dialog = ResourceLoader.loadDialog(key);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return dialog;
    }
    
    /**
     * Looks up the node keyed by the target's id and the trigger's key; the actor argument is not
     * read. If the speaker named by dialog.actorId is on the map, the camera centres on it, its
     * talking flag is set and its portrait frame comes from frameIds through the node's current
     * choice.
     */
    public static final DialogNode applyTrigger(final Actor actor, final Actor target, final Trigger trigger) {
        final DialogNode dialog;
        if ((dialog = getDialog(dialogKey(target.id, trigger.triggerKey))) != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(dialog.actorId)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    /**
     * Scans the triggers in list order and stops at the first one that has a dialog for this
     * target, even if evaluate returns 0 or less. A positive result becomes the choice; otherwise
     * the cached choice stays. With no match it falls back to dialog id 0 for the target.
     */
    public static final DialogNode pickDialog(final Actor actor, final Actor target) {
        final short id = target.id;
        DialogNode dialog = null;
        int i = 0;
        while (i < TriggerList.triggers.size()) {
            final Trigger trigger = (Trigger)TriggerList.triggers.elementAt(i);
            if ((dialog = getDialog(dialogKey(id, trigger.triggerKey))) != null) {
                final short evaluate;
                if ((evaluate = trigger.evaluate(actor, target)) > 0) {
                    dialog.choice = evaluate;
                }
                break;
            }
            ++i;
        }
        if (dialog == null) {
            dialog = getDialog(dialogKey(id, (short)0));
        }
        if (dialog != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(dialog.actorId)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    /**
     * Falls back to dialog 0 of the same actor. Unlike pickDialog, it focuses the camera on the
     * actorId argument, not on dialog.actorId.
     */
    public static final DialogNode selectDialog(final short actorId, final short dialogId) {
        DialogNode dialog;
        if ((dialog = getDialog(dialogKey(actorId, dialogId))) == null) {
            dialog = getDialog(dialogKey(actorId, (short)0));
        }
        if (dialog != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(actorId)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    /**
     * Writes the choice before focusing, so the portrait frame reflects the new line. The choice
     * must index frames, scripts and texts of the node.
     */
    public static final DialogNode setDialogChoice(final short actorId, final short dialogId, final short choice) {
        DialogNode dialog;
        if ((dialog = getDialog(dialogKey(actorId, dialogId))) == null) {
            dialog = getDialog(dialogKey(actorId, (short)0));
        }
        if (dialog != null) {
            dialog.choice = choice;
            final Actor hero;
            if ((hero = GameMain.findHero(actorId)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    /**
     * Same choice write and fallback as setDialogChoice, without camera or portrait side effects.
     */
    public static final void setChoice(final short actorId, final short dialogId, final short choice) {
        DialogNode dialog;
        if ((dialog = getDialog(dialogKey(actorId, dialogId))) == null) {
            final DialogNode fallback = getDialog(dialogKey(actorId, (short)0));
            if (fallback != null) {
                fallback.choice = choice;
            }
        }
        else {
            dialog.choice = choice;
        }
    }
    
    /**
     * Runs the script of the current node's chosen line to its end, then sets currentDialog to the
     * node picked by the last opcode 1, or to null if none ran, which closes the dialog. The
     * speaker's talking flag is cleared first. Returns the code of the last opcode among 1, 2, 3,
     * 5 and 7 that ran (7 only when its dialog was found), or 0.
     */
    public static final short nextDialogStep() {
        int code = 0;
       
        DialogNode currentDialog = null;
        DialogBox.waitingInput = false;
        if (DialogBox.currentDialog != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(DialogBox.currentDialog.actorId)) != null) {
                hero.talking = false;
            }
            final short[] script = DialogBox.currentDialog.scripts[DialogBox.currentDialog.choice];
            int i = 0;
            while (i < script.length) {
                // Each opcode is followed by its operands, and each case moves i past them, so the
                // script must be a well-formed sequence.
                switch (script[i]) {
                    case 0: {
                        ++i;
                        break;
                    }
                    // Layout: cursor x, cursor y, a flag, a count n, then n groups of four values,
                    // each group passed to queueActor with the flag; n = 2 takes 5 + 8 = 13
                    // shorts.
                    case 9: {
                        GameMain.instance.roaming.setCursor(script[i + 1], script[i + 2]);
                        final boolean has = script[i + 3] != 0;
                        for (int j = 0; j < script[i + 4]; ++j) {
                            GameMain.instance.roaming.queueActor(script[5 + i + j * 4], script[5 + i + j * 4 + 1], script[5 + i + j * 4 + 2], script[5 + i + j * 4 + 3], has);
                        }
                        i += 5 + script[i + 4] * 4;
                        break;
                    }
                    case 1: {
                        // Operands are actor, dialog and line; only the last opcode 1 in a script
                        // decides the next currentDialog.
                        currentDialog = setDialogChoice(script[i + 1], script[i + 2], script[i + 3]);
                        code = 1;
                        i += 4;
                        break;
                    }
                    case 2: {
                        // Shows the trigger's sequence; a nonzero second operand asks the caller
                        // to wait, but only if the trigger reports ready.
                        final Trigger trigger = TriggerList.findTrigger(script[i + 1]);
                        TriggerList.showSequence(trigger.triggerKey);
                        if (script[i + 2] != 0 && trigger.isReady()) {
                            DialogBox.waitingInput = true;
                        }
                        code = 2;
                        i += 3;
                        break;
                    }
                    case 3: {
                        final Trigger trigger = TriggerList.findTrigger(script[i + 1]);
                        // Closes the trigger's sequence and waits under the same rule, using
                        // isDone instead of isReady.
                        TriggerList.closeSequence(trigger.triggerKey);
                        if (script[i + 2] != 0 && trigger.isDone()) {
                            DialogBox.waitingInput = true;
                        }
                        code = 3;
                        i += 3;
                        break;
                    }
                    case 4: {
                        // Changes another node's choice without changing which dialog comes next.
                        setChoice(script[i + 1], script[i + 2], script[i + 3]);
                        i += 4;
                        break;
                    }
                    case 5: {
                        GameMain.instance.roaming.dismissTarget();
                        DialogBox.waitingInput = true;
                        code = 5;
                        ++i;
                        break;
                    }
                    // The sprite animation index is direction / 2, so direction 5 plays animation
                    // 2.
                    case 6: {
                        final Actor actor;
                        if ((actor = GameMain.findHero(script[i + 1])) != null) {
                            actor.direction = script[i + 2];
                            actor.sprite.play(actor.direction / 2, -1);
                        }
                        i += 3;
                        break;
                    }
                    // Yes/no prompt. Operands are actor, dialog and line, then six shorts copied
                    // row by row into choiceArgs. The line's text is the question, and the line's
                    // script holds two condition lists rather than opcodes.
                    case 7: {
                        final DialogNode dialog;
                        if ((dialog = findDialog(script[i + 1], script[i + 2])) != null) {
                            final String question = dialog.texts[script[i + 3]];
                            // options layout: options[1] = n, then n values, then m, then m
                            // values; options[0] is not read.
                            final short[] options = dialog.scripts[script[i + 3]];
                            GameMain.choiceConditions = null;
                            GameMain.choiceConditions = new short[2][];
                            GameMain.choiceConditions[0] = new short[options[1]];
                            for (int k = 0; k < GameMain.choiceConditions[0].length; ++k) {
                                GameMain.choiceConditions[0][k] = options[2 + k];
                            }
                            GameMain.choiceConditions[1] = new short[options[2 + GameMain.choiceConditions[0].length]];
                            for (int k = 0; k < GameMain.choiceConditions[1].length; ++k) {
                                GameMain.choiceConditions[1][k] = options[3 + GameMain.choiceConditions[0].length + k];
                            }
                            if (GameMain.choiceArgs == null) {
                                GameMain.choiceArgs = new short[2][3];
                            }
                            int word = 0;
                            for (int l = 0; l < GameMain.choiceArgs.length; ++l) {
                                for (int j = 0; j < GameMain.choiceArgs[l].length; ++j) {
                                    GameMain.choiceArgs[l][j] = script[i + 4 + word];
                                    ++word;
                                }
                            }
                            GameMain.uiManager.showPrompt(question, (byte)(-1), new String[] { "\u662f", "\u5426" }, new byte[] { 51, 52 }, 2);
                            DialogBox.waitingInput = true;
                            code = 7;
                        }
                        // The opcode, three operands and six choiceArgs make 10 shorts, skipped
                        // whether or not the dialog exists.
                        i += 3 + 7;
                        break;
                    }
                    case 8: {
                        GameMain.openTreasure(script[i + 1]);
                        i += 2;
                        break;
                    }
                    case 10: {
                        final Actor mover;
                        final Actor anchor;
                        // Moves the first hero onto the second hero's tile, only when both are
                        // found and the second is registered in heroById.
                        if ((mover = GameMain.findHero(script[i + 1])) != null && (anchor = GameMain.findHero(script[i + 2])) != null && GameMain.heroById.containsKey(new Short(anchor.id))) {
                            Actor.placeAt(mover, GameMain.mapScene, anchor.tileX, anchor.tileY);
                        }
                        i += 3;
                        break;
                    }
                    case 11: {
                        // A count followed by that many item ids; a count of 3 advances i by 5.
                        final short[] itemList = new short[script[i + 1]];
                        for (int l = 0; l < itemList.length; ++l) {
                            itemList[l] = script[i + 2 + l];
                        }
                        if (CommandQueue.grantItems(itemList, true, false, false)) {
                            DialogBox.waitingInput = true;
                        }
                        i += script[i + 1] + 2;
                        break;
                    }
                    case 12: {
                        GameMain.setScriptStep(script[i + 1]);
                        i += 2;
                        break;
                    }
                }
            }
            // Assigned even when no opcode 1 ran, which leaves currentDialog null and ends the
            // dialog.
            DialogBox.currentDialog = currentDialog;
        }
        return (short)code;
    }
    
    /**
     * Called each frame with the box height. When the last page is dismissed, it drops the box's
     * frame glyph and glyph 338 from GlyphTable.cache and removes the speaker actor. Returns true
     * when done or when no dialog is open.
     */
    public static final boolean advanceDialog(final int height) {
        if (DialogBox.currentDialog != null) {
            final boolean done;
            if (done = typeText(DialogBox.currentDialog.texts[DialogBox.currentDialog.choice], height)) {
                GlyphTable.cache.remove(new Integer(DialogBox.currentDialog.dialogId));
                Actor.remove(DialogBox.currentDialog.actorId);
                GlyphTable.cache.remove(new Integer(338));
            }
            return done;
        }
        return true;
    }
    
    /**
     * Prepares the centred layout that drawDialogText uses. With 13 characters per line and a
     * 30-character text, lines = 2 + 1 = 3, but text longer than maxChunk is centred as 2 lines,
     * and textOffsetX = (176 - 13 * CHAR_WIDTH) / 2.
     */
    public static final void dummyReveal() {
        DialogBox.focusArea = 0;
        final String text = DialogBox.currentDialog.texts[DialogBox.currentDialog.choice];
        final int lines = text.length() / DialogBox.charsPerLine + ((text.length() % DialogBox.charsPerLine != 0) ? 1 : 0);
        DialogBox.textOffsetYBase = (208 - (GameMain.LINE_HEIGHT + DialogBox.lineSpacing) * ((text.length() <= DialogBox.maxChunk) ? lines : 2)) / 2;
        DialogBox.textOffsetX = (176 - ((text.length() > DialogBox.charsPerLine) ? DialogBox.charsPerLine : text.length()) * GameMain.CHAR_WIDTH) / 2;
    }
    
    /**
     * Same as advanceDialog, but the speaker actor is kept.
     */
    public static final boolean skipDialog(final int height) {
        if (DialogBox.currentDialog != null) {
            final boolean done;
            if (done = typeText(DialogBox.currentDialog.texts[DialogBox.currentDialog.choice], height)) {
                GlyphTable.cache.remove(new Integer(DialogBox.currentDialog.dialogId));
                GlyphTable.cache.remove(new Integer(338));
            }
            return done;
        }
        return true;
    }
    
    /**
     * The parameter named focusArea shadows the field and is the target height. With key 65536
     * pressed, the first press completes the opening, the next reveals the rest of the page, and
     * the next turns the page or, at the end, resets all three state fields and returns true.
     * Without the key, the box grows by a quarter of the target per call; with target 70 it goes
     * 17, 34, 51, 68, 85 and then snaps to 70.
     */
    public static final boolean typeText(final String s, final int focusArea) {
        if (GameCanvas.consumeKey(65536)) {
            if (DialogBox.focusArea < focusArea) {
                DialogBox.focusArea = focusArea;
                return false;
            }
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < s.length()) {
                // Reveals the whole page at once: maxChunk characters, or what is left; length 30
                // with textPos 26 gives 4.
                DialogBox.revealCount = ((DialogBox.textPos + DialogBox.maxChunk < s.length()) ? DialogBox.maxChunk : (s.length() - DialogBox.textPos));
                return false;
            }
            if (DialogBox.textPos + DialogBox.revealCount >= s.length()) {
                DialogBox.revealCount = 0;
                DialogBox.textPos = 0;
                DialogBox.focusArea = 0;
                return true;
            }
            DialogBox.revealCount = 0;
            DialogBox.textPos += DialogBox.maxChunk;
            return false;
        }
        if (DialogBox.focusArea < focusArea) {
            DialogBox.focusArea += focusArea / 4;
        }
        else {
            DialogBox.focusArea = focusArea;
            // A character is added only when the per-character animation has finished;
            // resetAnimation then starts it for the next one.
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < s.length() && !UiRenderer.stepAnimation(GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT)) {
                ++DialogBox.revealCount;
                UiRenderer.resetAnimation();
            }
        }
        return false;
    }
    
    public static final void drawDialog(final Graphics graphics, final int x, final int y, final int width, final int height, final FrameImage frameImage) {
        if (DialogBox.currentDialog != null) {
            // A node with dialogId -1 uses glyph 304 as its frame, which is also the only frame
            // that shows the node's label.
            drawDialogBox(graphics, DialogBox.currentDialog.frameChars, DialogBox.currentDialog.dialogId == -1 ? (short)304 : DialogBox.currentDialog.dialogId, DialogBox.currentDialog.texts[DialogBox.currentDialog.choice], x, y, width, height, Actor.getPortrait(DialogBox.currentDialog.actorId), frameImage);
        }
    }
    
    public static final void drawDialogText(final Graphics graphics, final int width, final int height) {
        // Draws only once the box is fully open; the scene passes height 0, and dummyReveal has
        // set focusArea to 0, so the text appears at once.
        if (DialogBox.currentDialog != null && DialogBox.focusArea == height) {
            final String text = DialogBox.currentDialog.texts[DialogBox.currentDialog.choice];
            final int[] textEnd = UiRenderer.drawOutlinedText(graphics, text, DialogBox.textPos, DialogBox.textPos + DialogBox.revealCount, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, DialogBox.lineSpacing, 16777215, 9136, DialogBox.textOffsetX, DialogBox.textOffsetYBase, width - DialogBox.halfCharWidth, DialogBox.currentDialog.positions[DialogBox.currentDialog.choice]);
            // While the page is still revealing, the next character animates at the end of the
            // drawn text; otherwise icon 5 is shown centred near the bottom as a prompt to
            // continue.
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < text.length()) {
                graphics.setColor(16777215);
                UiRenderer.drawAnimatedChar(graphics, text.charAt(DialogBox.textPos + DialogBox.revealCount), textEnd[0], textEnd[1]);
                return;
            }
            UiRenderer.drawAnimatedIcon(graphics, 5, (width - 24) / 2, 190);
        }
    }
    
    /**
     * Draws the portrait, tiled background, frame glyph, border lines and text, all clipped to
     * focusArea rows so the box grows as typeText opens it. The caller's clip is saved and
     * restored at the end.
     */
    public static final void drawDialogBox(final Graphics graphics, final char[] label, final short frameId, final String text, final int x, final int y, final int width, final int height, final FrameImage portrait, final FrameImage tile) {
        int top = y;
        graphics.setFont(GameMain.FONT);
        if (DialogBox.cachedCharHeight == 0) {
            DialogBox.cachedCharHeight = GameMain.LINE_HEIGHT;
            DialogBox.cachedCharWidth = GameMain.CHAR_WIDTH;
            DialogBox.textOffsetY = (height - ((DialogBox.cachedCharHeight + DialogBox.lineSpacing) * 2 - DialogBox.lineSpacing)) / 2;
            Log.print("strShowOffsetY = " + DialogBox.textOffsetY);
        }
        int portraitHeight = 0;
        if (portrait != null) {
            // The portrait sits above y; adding portraitHeight back keeps the box itself at y. The
            // portrait is drawn only once the box is fully open.
            top -= portrait.height;
            if (DialogBox.focusArea == height) {
                portrait.draw(graphics, x, top, 0, -1, 0, 0);
            }
            portraitHeight = portrait.height;
        }
        // One extra column and row cover widths and heights that are not multiples of the tile
        // size.
        final int columns = width / tile.width + 1;
        final int rows = height / tile.height + 1;
        final int[] clip = {
            graphics.getClipX(), graphics.getClipY(), 
            graphics.getClipWidth(), graphics.getClipHeight()
        };
        graphics.setClip(x, top + portraitHeight, width, DialogBox.focusArea);
        final Image image = tile.image;
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                graphics.drawImage(image, x + j * tile.width, top + portraitHeight + i * tile.height, 0);
            }
        }
        FrameImage frame;
        if ((frame = GlyphTable.get(frameId, false)) != null) {
            graphics.drawImage(frame.image, x, top + portraitHeight, 0);            
            if (frameId == 304 && label != null) {
                // Anchor 16 | 1 is TOP | HCENTER, so the label is centred on the frame glyph.
                graphics.drawChars(label, 0, label.length, x + frame.width / 2, top + portraitHeight + 1, 16 | 1);
            }
        }
        // A light line inside a black line marks both the top and the current bottom edge of the
        // open area.
        graphics.setColor(44799);
        graphics.drawLine(x, top + portraitHeight + 1, x + width, top + portraitHeight + 1);
        graphics.drawLine(x, top + portraitHeight + DialogBox.focusArea - 1 - 1, x + width, top + portraitHeight + DialogBox.focusArea - 1 - 1);
        graphics.setColor(0);
        graphics.drawLine(x, top + portraitHeight, x + width, top + portraitHeight);
        graphics.drawLine(x, top + portraitHeight + DialogBox.focusArea - 1, x + width, top + portraitHeight + DialogBox.focusArea - 1);
        if (DialogBox.focusArea == height) {
            // frame is used without a null check here, so frameId must be found once the box is
            // fully open.
            final int textTop = top + frame.height / 2;
            final int[] textEnd = UiRenderer.layoutWrappedText(graphics, text, DialogBox.textPos, DialogBox.textPos + DialogBox.revealCount, DialogBox.cachedCharWidth, DialogBox.cachedCharHeight, DialogBox.lineSpacing, 0, x + DialogBox.halfCharWidth, textTop + portraitHeight + DialogBox.textOffsetY, width - DialogBox.halfCharWidth, DialogBox.currentDialog.positions[DialogBox.currentDialog.choice]);
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < text.length()) {
                UiRenderer.drawAnimatedChar(graphics, text.charAt(DialogBox.textPos + DialogBox.revealCount), textEnd[0], textEnd[1]);
            }
            else {
                // When the page is fully shown, the continue icon sits in the top-right corner of
                // the box.
                UiRenderer.drawAnimatedIcon(graphics, 5, x + width - 24 - 1, y + 2);
            }
        }
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }
}
