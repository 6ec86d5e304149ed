package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Loads, caches and types out dialog text, and runs the script attached to the chosen line of a
 * dialog.
 */
public final class DialogBox
{
    public static final short[] frameIds;
    public static int halfCharWidth;
    public static int charsPerLine;
    public static int maxChunk;
    public static int cachedCharHeight;
    public static int cachedCharWidth;
    public static int lineSpacing;
    public static int textOffsetY;
    public static int textPos;
    public static int revealCount;
    public static int focusArea;
    public static DialogNode currentDialog;
    public static boolean waitingInput;
    public static Hashtable dialogCache;
    public static Hashtable dialogCacheIndex;
    public static int textOffsetX;
    public static int textOffsetYBase;

    // Packs an actor id and a dialog id into one cache key
    private static int dialogKey(short actorId, short dialogId) {
        // Actor id goes in the high 16 bits. dialogId is added as a signed short, so a negative
        // dialogId borrows from the actor part: (1,-1) gives 65535, the same key as (0,65535).
        return ((int)actorId << 16) + dialogId;
    }
    
    static {
        frameIds = new short[] { 403, 252, 251, 250, 249, 246, 245, 244, 243 };
        DialogBox.halfCharWidth = GameMain.FONT.charWidth('\u5bbd') / 2;
        // Chars per line leaves one wide char of margin. For example, with 12-pixel chars,
        // (176-12)/12 = 13 chars per line and maxChunk 26, i.e. two lines per page.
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
     * Saves each cached dialog's current choice under its key, so the choice comes back when the
     * dialog is loaded again after clearCache.
     */
    public static final void snapshotCache() {
        if (DialogBox.dialogCache == null) {
            DialogBox.dialogCache = new Hashtable();
        }
        if (DialogBox.dialogCacheIndex == null) {
            DialogBox.dialogCacheIndex = new Hashtable();
        }
        DialogBox.dialogCacheIndex.clear();
        Enumeration enumeration = DialogBox.dialogCache.keys();
        while (enumeration.hasMoreElements()) {
            Object nextElement;
            DialogNode obj = (DialogNode)DialogBox.dialogCache.get(nextElement = enumeration.nextElement());
            DialogBox.dialogCacheIndex.put(nextElement, new Short(obj.choice));
        }
    }
    
    public static final DialogNode findDialog(final short n, final short n2) {
        return getDialog(dialogKey(n, n2));
    }
    
    private static DialogNode getDialog(final int n) {
        if (DialogBox.dialogCache == null) {
            DialogBox.dialogCache = new Hashtable();
        }
        DialogNode obj;
        // A dialog that fails to load is not cached, so every later call tries to load it again.
        if ((obj = (DialogNode)DialogBox.dialogCache.get(new Integer(n))) == null) {
            obj = readDialog(n);
            if (obj != null) {
                DialogBox.dialogCache.put(new Integer(n), obj);
            }
            if (obj != null) {
                if (DialogBox.dialogCacheIndex == null) {
                    DialogBox.dialogCacheIndex = new Hashtable();
                }
                Short short1;
                // A reloaded dialog takes back the choice saved by snapshotCache, if one was
                // saved.
                if ((short1 = (Short)DialogBox.dialogCacheIndex.get(new Integer(n))) != null) {
                    obj.choice = short1.shortValue();
                }
            }
        }
        return obj;
    }
    
    public static final void clearCache() {
        if (DialogBox.dialogCache != null) {
            DialogBox.dialogCache.clear();
        }
    }
    
    private static DialogNode readDialog(final int n) {
        DialogNode loadDialog = null;
        try {
            loadDialog = ResourceLoader.loadDialog(n);
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        return loadDialog;
    }
    
    public static final DialogNode applyTrigger(final Actor actor, final Actor actor2, final Trigger trigger) {
        final DialogNode dialog;
        if ((dialog = getDialog(dialogKey(actor2.id, trigger.triggerKey))) != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(dialog.actorId)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    public static final DialogNode pickDialog(final Actor actor, final Actor actor2) {
        final short id = actor2.id;
        DialogNode dialog = null;
        int n2 = 0;
        // Only the first trigger that has a dialog for this actor is used. Its result replaces the
        // choice only when greater than 0, otherwise the dialog keeps its current choice.
        while (n2 < TriggerList.triggers.size()) {
            final Trigger trigger = (Trigger)TriggerList.triggers.elementAt(n2);
            if ((dialog = getDialog(dialogKey(id, trigger.triggerKey))) != null) {
                final short evaluate;
                if ((evaluate = trigger.evaluate(actor, actor2)) > 0) {
                    dialog.choice = evaluate;
                }
                break;
            }
            ++n2;
        }
        // No trigger dialog: falls back to the actor's default dialog, key id 0.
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
    
    public static final DialogNode selectDialog(final short n, final short n2) {
        DialogNode dialog;
        if ((dialog = getDialog(dialogKey(n, n2))) == null) {
            dialog = getDialog(dialogKey(n, (short)0));
        }
        if (dialog != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(n)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    public static final DialogNode setDialogChoice(final short n, final short n2, final short choice) {
        DialogNode dialog;
        if ((dialog = getDialog(dialogKey(n, n2))) == null) {
            dialog = getDialog(dialogKey(n, (short)0));
        }
        if (dialog != null) {
            dialog.choice = choice;
            final Actor hero;
            if ((hero = GameMain.findHero(n)) != null && GameMain.isHeroOnMap(hero)) {
                GameMain.centerCameraOn(hero.posX, hero.posY, false);
                hero.talking = true;
                Actor.setPortraitFrame(hero, DialogBox.frameIds[dialog.frames[dialog.choice]]);
            }
        }
        return dialog;
    }
    
    /**
     * Same fallback to dialog 0 as setDialogChoice, but changes only the choice, with no camera
     * move or portrait change.
     */
    public static final void setChoice(final short n, final short n2, final short choice) {
        DialogNode dialog;
        if ((dialog = getDialog(dialogKey(n, n2))) == null) {
            final DialogNode dialog2;
            if ((dialog2 = getDialog(dialogKey(n, (short)0))) != null) {
                dialog2.choice = choice;
            }
        }
        else {
            dialog.choice = choice;
        }
    }
    
    /**
     * Runs the script of the current line and returns the code of the last opcode that set one (1,
     * 2, 3, 5, 7), or 0. currentDialog becomes the dialog picked by opcode 1, or null.
     */
    public static final short nextDialogStep() {
        int n = 0;
       
        DialogNode currentDialog = null;
        DialogBox.waitingInput = false;
        if (DialogBox.currentDialog != null) {
            final Actor hero;
            if ((hero = GameMain.findHero(DialogBox.currentDialog.actorId)) != null) {
                hero.talking = false;
            }
            final short[] o = DialogBox.currentDialog.scripts[DialogBox.currentDialog.choice];
            int i = 0;
            // Opcodes 0 to 12 are handled. Any other value leaves i where it is, and the loop
            // never ends.
            while (i < o.length) {
                switch (o[i]) {
                    case 0: {
                        ++i;
                        break;
                    }
                    case 9: {
                        GameMain.instance.roaming.setCursor(o[i + 1], o[i + 2]);
                        final boolean has = o[i + 3] != 0;
                        for (int j = 0; j < o[i + 4]; ++j) {
                            GameMain.instance.roaming.queueActor(o[5 + i + j * 4], o[5 + i + j * 4 + 1], o[5 + i + j * 4 + 2], o[5 + i + j * 4 + 3], has);
                        }
                        // Opcode 9 is 5 shorts plus 4 per entry. For example, 3 entries take 5+12
                        // = 17 shorts.
                        i += 5 + o[i + 4] * 4;
                        break;
                    }
                    case 1: {
                        currentDialog = setDialogChoice(o[i + 1], o[i + 2], o[i + 3]);
                        n = 1;
                        i += 4;
                        break;
                    }
                    case 2: {
                        // findTrigger's result is used without a null check, so the script must
                        // give an existing trigger id.
                        final Trigger trigger = TriggerList.findTrigger(o[i + 1]);
                        TriggerList.showSequence(trigger.triggerKey);
                        if (o[i + 2] != 0 && trigger.isReady()) {
                            DialogBox.waitingInput = true;
                        }
                        n = 2;
                        i += 3;
                        break;
                    }
                    case 3: {
                        final Trigger trigger = TriggerList.findTrigger(o[i + 1]);
                        TriggerList.closeSequence(trigger.triggerKey);
                        if (o[i + 2] != 0 && trigger.isDone()) {
                            DialogBox.waitingInput = true;
                        }
                        n = 3;
                        i += 3;
                        break;
                    }
                    case 4: {
                        setChoice(o[i + 1], o[i + 2], o[i + 3]);
                        i += 4;
                        break;
                    }
                    case 5: {
                        GameMain.instance.roaming.dismissTarget();
                        DialogBox.waitingInput = true;
                        n = 5;
                        ++i;
                        break;
                    }
                    case 6: {
                        final Actor hero2;
                        if ((hero2 = GameMain.findHero(o[i + 1])) != null) {
                            hero2.direction = o[i + 2];
                            // The animation frame is half the amount, so amount 7 shows frame 3.
                            hero2.sprite.play(hero2.direction / 2, -1);
                        }
                        i += 3;
                        break;
                    }
                    case 7: {
                        final DialogNode dialog;
                        if ((dialog = findDialog(o[i + 1], o[i + 2])) != null) {
                            final String s = dialog.texts[o[i + 3]];
                            final short[] array = dialog.scripts[o[i + 3]];
                            GameMain.choiceConditions = null;
                            // Option layout in the target line's script: count A at index 1, A
                            // values, then count B, then B values.
                            GameMain.choiceConditions = new short[2][];
                            GameMain.choiceConditions[0] = new short[array[1]];
                            for (int k = 0; k < GameMain.choiceConditions[0].length; ++k) {
                                GameMain.choiceConditions[0][k] = array[2 + k];
                            }
                            GameMain.choiceConditions[1] = new short[array[2 + GameMain.choiceConditions[0].length]];
                            for (int n4 = 0; n4 < GameMain.choiceConditions[1].length; ++n4) {
                                GameMain.choiceConditions[1][n4] = array[3 + GameMain.choiceConditions[0].length + n4];
                            }
                            if (GameMain.choiceArgs == null) {
                                GameMain.choiceArgs = new short[2][3];
                            }
                            // Fills the 2x3 dialogChoices table row by row from words i+4 to i+9,
                            // then moves i on by 10 whether or not the dialog was found.
                            int n4 = 0;
                            for (int l = 0; l < GameMain.choiceArgs.length; ++l) {
                                for (int n5 = 0; n5 < GameMain.choiceArgs[l].length; ++n5) {
                                    GameMain.choiceArgs[l][n5] = o[i + 4 + n4];
                                    ++n4;
                                }
                            }
                            GameMain.uiManager.showPrompt(s, (byte)(-1), new String[] { "\u662f", "\u5426" }, new byte[] { 51, 52 }, 2);
                            DialogBox.waitingInput = true;
                            n = 7;
                        }
                        i += 3 + 7;
                        break;
                    }
                    case 8: {
                        GameMain.unlockGalleryItem(o[i + 1]);
                        i += 2;
                        break;
                    }
                    case 10: {
                        final Actor hero3;
                        final Actor hero4;
                        if ((hero3 = GameMain.findHero(o[i + 1])) != null && (hero4 = GameMain.findHero(o[i + 2])) != null && GameMain.heroById.containsKey(new Short(hero4.id))) {
                            Actor.placeAt(hero3, GameMain.mapScene, hero4.tileX, hero4.tileY);
                        }
                        i += 3;
                        break;
                    }
                    case 11: {
                        final short[] array2 = new short[o[i + 1]];
                        for (int l = 0; l < array2.length; ++l) {
                            array2[l] = o[i + 2 + l];
                        }
                        if (CommandQueue.grantItems(array2, true, false, false)) {
                            DialogBox.waitingInput = true;
                        }
                        // Opcode 11 is a length n followed by n shorts, so it takes n+2 shorts.
                        i += o[i + 1] + 2;
                        break;
                    }
                    case 12: {
                        GameMain.setScriptStep((int)o[i + 1]);
                        i += 2;
                        break;
                    }
                }
            }
            DialogBox.currentDialog = currentDialog;
        }
        return (short)n;
    }
    
    /**
     * After the last page is typed, the portrait and frame 338 leave GlyphTable.cache and the
     * speaker is removed. skipDialog does the same but keeps the actor.
     */
    public static final boolean advanceDialog(final int n) {
        if (DialogBox.currentDialog != null) {
            final boolean typeText;
            if (typeText = typeText(DialogBox.currentDialog.texts[DialogBox.currentDialog.choice], n)) {
                GlyphTable.cache.remove(new Integer(DialogBox.currentDialog.dialogId));
                Actor.remove(DialogBox.currentDialog.actorId);
                GlyphTable.cache.remove(new Integer(338));
            }
            return typeText;
        }
        return true;
    }
    
    public static final void dummyReveal() {
        DialogBox.focusArea = 0;
        final String s;
        // Line count rounded up. For example, 30 chars at 13 per line gives 3 lines. Text longer
        // than maxChunk is centred as 2 lines.
        final int n = (s = DialogBox.currentDialog.texts[DialogBox.currentDialog.choice]).length() / DialogBox.charsPerLine + ((s.length() % DialogBox.charsPerLine != 0) ? 1 : 0);
        DialogBox.textOffsetYBase = (208 - (GameMain.LINE_HEIGHT + DialogBox.lineSpacing) * ((s.length() <= DialogBox.maxChunk) ? n : 2)) / 2;
        DialogBox.textOffsetX = (176 - ((s.length() > DialogBox.charsPerLine) ? DialogBox.charsPerLine : s.length()) * GameMain.CHAR_WIDTH) / 2;
    }
    
    public static final boolean skipDialog(final int n) {
        if (DialogBox.currentDialog != null) {
            final boolean typeText;
            if (typeText = typeText(DialogBox.currentDialog.texts[DialogBox.currentDialog.choice], n)) {
                GlyphTable.cache.remove(new Integer(DialogBox.currentDialog.dialogId));
                GlyphTable.cache.remove(new Integer(338));
            }
            return typeText;
        }
        return true;
    }
    
    /**
     * Reveals text one page (maxChunk chars) at a time; focusArea is the box height, growing by a
     * quarter of the target per frame. A press first opens the box fully, then shows the rest of
     * the page, then turns the page. It returns true only when a press comes after the last page.
     */
    public static final boolean typeText(final String s, final int focusArea) {
        if (GameCanvas.consumeKey(65536)) {
            if (DialogBox.focusArea < focusArea) {
                DialogBox.focusArea = focusArea;
                return false;
            }
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < s.length()) {
                // Shows the rest of the page: maxChunk chars, or fewer on the last page.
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
            // One more char is shown only after the previous char's animation has finished.
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < s.length() && !UiRenderer.stepAnimation(GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT)) {
                ++DialogBox.revealCount;
                UiRenderer.resetAnimation();
            }
        }
        return false;
    }
    
    public static final void drawDialog(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final FrameImage frameImage) {
        if (DialogBox.currentDialog != null) {
            // dialogId -1 means no portrait of its own and falls back to frame 304, the only frame
            // that also gets the frameChars label.
            drawDialogBox(graphics, DialogBox.currentDialog.frameChars, DialogBox.currentDialog.dialogId == -1 ? (short)304 : DialogBox.currentDialog.dialogId, DialogBox.currentDialog.texts[DialogBox.currentDialog.choice], n, n2, n3, n4, Actor.getPortrait(DialogBox.currentDialog.actorId), frameImage);
        }
    }
    
    public static final void drawDialogText(final Graphics graphics, final int n, final int n2) {
        if (DialogBox.currentDialog != null && DialogBox.focusArea == n2) {
            final String s = DialogBox.currentDialog.texts[DialogBox.currentDialog.choice];
            final int[] textEnd = UiRenderer.drawOutlinedText(graphics, s, DialogBox.textPos, DialogBox.textPos + DialogBox.revealCount, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, DialogBox.lineSpacing, 16777215, 9136, DialogBox.textOffsetX, DialogBox.textOffsetYBase, n - DialogBox.halfCharWidth, DialogBox.currentDialog.positions[DialogBox.currentDialog.choice]);
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < s.length()) {
                graphics.setColor(16777215);
                UiRenderer.drawAnimatedChar(graphics, s.charAt(DialogBox.textPos + DialogBox.revealCount), textEnd[0], textEnd[1]);
                return;
            }
            UiRenderer.drawAnimatedIcon(graphics, 5, (n - 24) / 2, 190);
        }
    }
    
    public static final void drawDialogBox(final Graphics graphics, final char[] array, final short n, final String s, final int n2, final int n3, final int n4, final int n5, final FrameImage frameImage, final FrameImage frameImage2) {
        final int n6 = n2;
        int n7 = n3;
        graphics.setFont(GameMain.FONT);
        if (DialogBox.cachedCharHeight == 0) {
            DialogBox.cachedCharHeight = GameMain.LINE_HEIGHT;
            DialogBox.cachedCharWidth = GameMain.CHAR_WIDTH;
            // Set on the first call only: the 2-line text block is centred for the height passed
            // then, and later heights keep this offset.
            DialogBox.textOffsetY = (n5 - ((DialogBox.cachedCharHeight + DialogBox.lineSpacing) * 2 - DialogBox.lineSpacing)) / 2;
            Log.print("strShowOffsetY = " + DialogBox.textOffsetY);
        }
        int height = 0;
        if (frameImage != null) {
            n7 -= frameImage.height;
            if (DialogBox.focusArea == n5) {
                frameImage.draw(graphics, n2, n7, 0, -1, 0, 0);
            }
            height = frameImage.height;
        }
        // One extra tile on each axis so the tiled fill covers the box; the clip cuts off the
        // overflow.
        final int n8 = n4 / frameImage2.width + 1;
        final int n9 = n5 / frameImage2.height + 1;
        final int[] array2 = {
            graphics.getClipX(), graphics.getClipY(), 
            graphics.getClipWidth(), graphics.getClipHeight()
        };
        // Clip height follows focusArea, so the box opens downward while it grows. The caller's
        // clip is restored at the end.
        graphics.setClip(n2, n7 + height, n4, DialogBox.focusArea);
        final Image image = frameImage2.image;
        for (int i = 0; i < n9; ++i) {
            for (int j = 0; j < n8; ++j) {
                graphics.drawImage(image, n6 + j * frameImage2.width, n7 + height + i * frameImage2.height, 0);
            }
        }
        FrameImage find;
        if ((find = GlyphTable.get(n, false)) != null) {
            graphics.drawImage(find.image, n6, n7 + height, 0);            
            if (n == 304 && array != null) {
                graphics.drawChars(array, 0, array.length, n6 + find.width / 2, n7 + height + 1, 16 | 1);
            }
        }
        graphics.setColor(44799);
        graphics.drawLine(n6, n7 + height + 1, n6 + n4, n7 + height + 1);
        graphics.drawLine(n6, n7 + height + DialogBox.focusArea - 1 - 1, n6 + n4, n7 + height + DialogBox.focusArea - 1 - 1);
        graphics.setColor(0);
        graphics.drawLine(n6, n7 + height, n6 + n4, n7 + height);
        graphics.drawLine(n6, n7 + height + DialogBox.focusArea - 1, n6 + n4, n7 + height + DialogBox.focusArea - 1);
        if (DialogBox.focusArea == n5) {
            // find is used without a null check here, so frame n must be found once the box is
            // fully open.
            final int n11 = n7 + find.height / 2;
            final int[] array3 = UiRenderer.layoutWrappedText(graphics, s, DialogBox.textPos, DialogBox.textPos + DialogBox.revealCount, DialogBox.cachedCharWidth, DialogBox.cachedCharHeight, DialogBox.lineSpacing, 0, n6 + DialogBox.halfCharWidth, n11 + height + DialogBox.textOffsetY, n4 - DialogBox.halfCharWidth, DialogBox.currentDialog.positions[DialogBox.currentDialog.choice]);
            if (DialogBox.revealCount < DialogBox.maxChunk && DialogBox.textPos + DialogBox.revealCount < s.length()) {
                UiRenderer.drawAnimatedChar(graphics, s.charAt(DialogBox.textPos + DialogBox.revealCount), array3[0], array3[1]);
            }
            else {
                UiRenderer.drawAnimatedIcon(graphics, 5, n6 + n4 - 24 - 1, n3 + 2);
            }
        }
        graphics.setClip(array2[0], array2[1], array2[2], array2[3]);
    }
}
