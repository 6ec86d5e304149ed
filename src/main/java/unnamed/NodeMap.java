/*
 * Drives a world-map screen of nodes loaded from resources. Each node moves one way through three
 * static lists: availableNodes until its requirements hold, pendingNodes once refreshAvailable
 * finds them met, and unlockedNodes after updateState has blinked it in. Opening the screen calls
 * loadStep with rising step numbers, then updateState and paint run each frame under the shared
 * phase: reveal pending nodes, browse with a cursor that snaps to unlocked nodes, show a node's
 * prompt, or play a dialog. Short-array opcode lists drive requirements, conditions, scripts and
 * actions, and saveState and loadState persist the unlocked ids and every node's flags.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class NodeMap {
    /**
     * All loaded nodes in resource order; selectedIndex indexes this array, and null entries are
     * logged and never placed in availableNodes by reloadNodes.
     */
    public static Node[] nodes = null;

    /**
     * Nodes whose requirements have not yet all passed in refreshAvailable.
     */
    public static Vector availableNodes = new Vector();
    /**
     * Nodes drawn on the map and reachable by the cursor; hoveredIndex indexes this list, not
     * nodes.
     */
    public static Vector unlockedNodes = new Vector();
    /**
     * Nodes whose requirements are met but that are not yet revealed; the first one blinks while
     * the phase is teleporting.
     */
    public static Vector pendingNodes = new Vector();

    /**
     * Indices of the hovered node's true flags, rebuilt by collectSlots; they also index that
     * node's labels.
     */
    public static short[] selectedSlots;

    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Pixels the cursor moves per updateState call for each held direction key.
     */
    public static int cursorStep = 5;

    /**
     * Each pending node blinks for blinkPeriod ms, toggling every blinkUnit ms: with 1500 and 100
     * that is fifteen 100 ms slices, shown in the even ones.
     */
    public static long blinkPeriod = 1500;
    public static long blinkUnit = 100;
    public static long blinkStart = 0;

    public static boolean blinkOn = false;

    public static int selectedIndex = 0;
    public static int hoveredIndex = 0;

    public static Sprite cursor = null;

    private static final short STATE_CLOSING = 0;
    private static final short STATE_TELEPORTING = 1;
    private static final short STATE_BROWSING = 2;
    private static final short STATE_EVENT = 3;
    private static final short STATE_DIALOG = 4;

    /**
     * Starts at the closing value, for which updateState does nothing and paint draws only the
     * background and unlocked nodes.
     */
    public static short phase = STATE_CLOSING;

    public static final void reloadNodes() {
        try {
            // Cleared first so a failed load leaves nodes null rather than the previous array.
            nodes = null;
            nodes = ResourceLoader.loadNodes();

            // All three lists are emptied, so every node starts locked again; loadState restores
            // progress afterwards.
            availableNodes.removeAllElements();
            pendingNodes.removeAllElements();
            unlockedNodes.removeAllElements();

            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] == null) {
                    Log.print("nodes[" + i + "] = null");
                } else {
                    availableNodes.addElement(nodes[i]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static final void clearNodes() {
        nodes = null;
        availableNodes.removeAllElements();
        pendingNodes.removeAllElements();
        unlockedNodes.removeAllElements();
    }

    /**
     * Writes a short count, one short id per unlocked node, then every flag of every node in array
     * order; loadState reads the same layout back, so the node count and each flags length must
     * match between save and load.
     */
    public static final void saveState(DataOutputStream dos) throws IOException {
        boolean valid = true;
        for (int i = 0; i < unlockedNodes.size(); i++) {
            Node wmn = (Node) unlockedNodes.elementAt(i);
            if (wmn == null) {
                valid = false;
                Log.print("unlockedNodes: " + i + " is null");
                break;
            }
        }
        // A null in unlockedNodes triggers a rebuild: every non-null node becomes available again,
        // refreshAvailable recomputes which requirements pass, and all of those go straight into
        // unlockedNodes without the blink.
        if (!valid) {
            unlockedNodes.removeAllElements();
            availableNodes.removeAllElements();

            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i] == null) {
                    Log.print("nodes[" + i + "] = null");
                } else {
                    availableNodes.addElement(nodes[i]);
                }
            }

            refreshAvailable();

            for (int i = 0; i < pendingNodes.size(); i++) {
                Node wmn = (Node) pendingNodes.elementAt(i);
                unlockedNodes.addElement(wmn);
            }
            pendingNodes.removeAllElements();
        }

        dos.writeShort(unlockedNodes.size());
        for (int i = 0; i < unlockedNodes.size(); i++) {
            Node wmn = (Node) unlockedNodes.elementAt(i);
            if (wmn == null) {
                Log.print(i + " wmn = null");
            } else {
                dos.writeShort(wmn.id);
            }
        }

        for (int i = 0; i < nodes.length; i++) {
            for (int j = 0; j < nodes[i].flags.length; j++) {
                dos.writeBoolean(nodes[i].flags[j]);
            }
        }
    }

    /**
     * Expects the layout written by saveState. Ids are looked up in availableNodes by findNode, so
     * each lookup happens before the node is removed from that list; an id that is not found adds
     * null to unlockedNodes, which loadStep step 1 later strips.
     */
    public static final void loadState(DataInputStream dis) throws IOException {
        if (nodes != null) {
            availableNodes.removeAllElements();
            pendingNodes.removeAllElements();
            unlockedNodes.removeAllElements();

            // Unlike reloadNodes this copies entries without a null check.
            for (int i = 0; i < nodes.length; i++) {
                availableNodes.addElement(nodes[i]);
            }
        } else {
            reloadNodes();
        }

        short unlockedNodesCount = dis.readShort();

        for (int i = 0; i < unlockedNodesCount; i++) {
            Node wmn = findNode(dis.readShort());
            unlockedNodes.addElement(wmn);
            availableNodes.removeElement(wmn);
        }

        for (int i = 0; i < nodes.length; i++) {
            for (int j = 0; j < nodes[i].flags.length; j++) {
                nodes[i].flags[j] = dis.readBoolean();
            }
        }
    }

    /**
     * Searches only availableNodes, so a node already pending or unlocked is not found and null is
     * returned.
     */
    public static final Node findNode(short modelId) {
        for (int i = 0; i < availableNodes.size(); i++) {
            Node wmn = (Node) availableNodes.elementAt(i);
            if (wmn.id == modelId) {
                return wmn;
            }
        }
        return null;
    }

    public static final boolean isUnlocked(Node wmn) {
        return unlockedNodes.contains(wmn);
    }

    // Moves every available node whose requirements are all met into pendingNodes.
    public static final void refreshAvailable() {
        // Requirements are triples of opcode and two operands, checked until one fails: 1 needs
        // trigger operand1 in state operand2, 2 needs hero operand1 to exist with level at least
        // operand2, 3 needs CommandQueue.hasItem(operand1, operand2). An unknown opcode advances
        // by one word only. Example: {2, 5, 10} needs hero 5 at level 10 or more.
        pendingNodes.removeAllElements();
        for (int i = 0; i < availableNodes.size(); i++) {
            Node wmn = (Node) availableNodes.elementAt(i);

            int j = 0;
            boolean flag = true;

            while (j < wmn.requirements.length && flag) {
                switch (wmn.requirements[j]) {
                    case 1: {
                        short triggerId = wmn.requirements[j + 1];
                        short triggerState = wmn.requirements[j + 2];
                        if (!TriggerList.hasState(triggerId, triggerState)) {
                            flag = false;
                        }
                        // Together with the j++ below this gives a stride of three words per
                        // requirement.
                        j += 2;
                        break;
                    }
                    case 2: {
                        short heroId = wmn.requirements[j + 1];
                        Actor hero = GameMain.findHero(heroId);
                        if (hero != null) {
                            if (wmn.requirements[j + 2] > hero.level) {
                                flag = false;
                            }
                        } else {
                            flag = false;
                        }
                        j += 2;
                        break;
                    }
                    case 3: {
                        short nodeId = wmn.requirements[j + 1];
                        short pinIndex = wmn.requirements[j + 2];
                        if (!CommandQueue.hasItem(nodeId, pinIndex)) {
                            flag = false;
                        }
                        j += 2;
                        break;
                    }
                    default:
                        break;
                }
                j++;
            }

            if (flag) {
                availableNodes.removeElement(wmn);
                pendingNodes.addElement(wmn);
                // Removing the node shifts the next one into index i, so i is stepped back to
                // avoid skipping it.
                i--;
            }
        }
    }

    /**
     * One loading step, called with 0, 1, 2, ... until it reports done: 1 makes the cursor and
     * collects the nodes to unlock, 2 loads the map, 3 aims the camera, 4 restarts the blink
     * clock. Steps 0, 4 and any other report true.
     */
    public static final boolean loadStep(int step) {
        // The case labels reuse the phase constants only for their values 0 to 3; this switch runs
        // on step, not on phase.
        boolean done = false;
        switch (step) {
            case STATE_CLOSING:
                done = true;
                break;

            case STATE_TELEPORTING: {
                if (cursor == null) {
                    cursor = new Sprite(48, 0, 0);
                    cursor.play(0, -1);
                }
                refreshAvailable();

                // Strips nulls, such as those loadState adds for ids it could not find, before
                // anything walks the list; i is stepped back after each removal so the shifted
                // element is checked.
                for (int i = 0; i < unlockedNodes.size(); i++) {
                    Node wmn = (Node) unlockedNodes.elementAt(i);
                    if (wmn == null) {
                        unlockedNodes.removeElementAt(i);
                        i--;
                    }
                }
                break;
            }

            case STATE_BROWSING: {
                hoveredIndex = -1;
                // Cursor starts at the centre of the selected node's 70 by 20 box, the same point
                // the browsing snap uses.
                cursorY = nodes[selectedIndex].position[1] + 10;
                cursorX = nodes[selectedIndex].position[0] + 35;
                // The map is loaded only when browsing starts and is released by closeMenu, so
                // browsing logic that reads mapScene relies on this order.
                GameMain.mapScene = new MapScene(GlyphTable.get(396, false));
                break;
            }

            case STATE_EVENT:
                // With nodes to reveal, the camera starts on the first pending one and the
                // teleport blink runs before browsing; otherwise browsing starts on the selected
                // node.
                if (pendingNodes.size() != 0) {
                    Node wmn = (Node) pendingNodes.elementAt(0);
                    GameMain.centerCameraOn(wmn.position[0], wmn.position[1], true);
                    phase = STATE_TELEPORTING;
                } else {
                    GameMain.centerCameraOn(nodes[selectedIndex].position[0], nodes[selectedIndex].position[1], true);
                    phase = STATE_BROWSING;
                }
                break;

            case 4:
                done = true;
                // Starts the blink clock for the first pending node; updateState measures the
                // teleport phase from here.
                blinkStart = System.currentTimeMillis();
                break;

            default:
                done = true;
                break;
        }

        return done;
    }

    /**
     * Dropping mapScene also removes the bounds that browsing clamps the cursor to, so updateState
     * must not browse after this call.
     */
    public static final void closeMenu() {
        GameMain.mapScene = null;
        cursor = null;
    }

    public static final void updateState() {
        switch (phase) {
            case STATE_CLOSING:
                return;

            // Only reached after loadStep step 3 found pendingNodes non-empty, and each pass
            // removes one node, so element 0 exists while in this phase.
            case STATE_TELEPORTING: {
                long timeSinceEntry = System.currentTimeMillis() - blinkStart;

                if (timeSinceEntry < blinkPeriod) {
                    // Example: 250 ms in gives 250 / 100 = 2, even, so the node is shown; 350 ms
                    // gives 3, hidden.
                    if (timeSinceEntry / blinkUnit % 2 == 0) {
                        blinkOn = true;
                        return;
                    }
                    blinkOn = false;
                    return;
                }

                blinkOn = false;

                // More than one pending node means another reveal follows: the revealed node is
                // unlocked, the clock restarts and the camera moves to the next one.
                if (pendingNodes.size() > 1) {
                    unlockedNodes.addElement(pendingNodes.elementAt(0));
                    pendingNodes.removeElementAt(0);
                    blinkStart = System.currentTimeMillis();

                    Node wmn = (Node) pendingNodes.elementAt(0);
                    GameMain.centerCameraOn(wmn.position[0], wmn.position[1], false);
                } else {
                    unlockedNodes.addElement(pendingNodes.elementAt(0));
                    pendingNodes.removeElementAt(0);
                    GameMain.centerCameraOn(nodes[selectedIndex].position[0], nodes[selectedIndex].position[1], false);
                    phase = STATE_BROWSING;
                    // Keys pressed during the reveal are discarded so they do not act on the map
                    // at once.
                    GameCanvas.clearPressedKeys();
                }
                break;
            }

            case STATE_BROWSING: {
                boolean isMovingCursor = false;

                // Key masks 1, 2, 4 and 8 move the cursor up, down, left and right; each axis is
                // clamped to 0 and the map scene's width or height, and any movement clears the
                // hover.
                if (GameCanvas.isKeyHeld(1)) {
                    cursorY = cursorY - cursorStep < 0 ? 0 : cursorY - cursorStep;
                    hoveredIndex = -1;
                    isMovingCursor = true;
                }

                if (GameCanvas.isKeyHeld(2)) {
                    cursorY = cursorY + cursorStep > GameMain.mapScene.height ? GameMain.mapScene.height : cursorY + cursorStep;
                    hoveredIndex = -1;
                    isMovingCursor = true;
                }

                if (GameCanvas.isKeyHeld(4)) {
                    cursorX = cursorX - cursorStep < 0 ? 0 : cursorX - cursorStep;
                    hoveredIndex = -1;
                    isMovingCursor = true;
                }

                if (GameCanvas.isKeyHeld(8)) {
                    cursorX = cursorX + cursorStep > GameMain.mapScene.width ? GameMain.mapScene.width : cursorX + cursorStep;
                    hoveredIndex = -1;
                    isMovingCursor = true;
                }

                // Snapping only runs while no direction is held, so the cursor can leave a node;
                // the test is strict, so a cursor exactly on a box edge does not snap.
                if (!isMovingCursor) {
                    for (int i = 0; i < unlockedNodes.size(); i++) {
                        Node wmn = (Node) unlockedNodes.elementAt(i);
                        boolean inRange = cursorY > wmn.position[1] && cursorY < wmn.position[1] + 20
                                && cursorX > wmn.position[0] && cursorX < wmn.position[0] + 70;
                        if (inRange) {
                            cursorY = wmn.position[1] + 10;
                            cursorX = wmn.position[0] + 35;
                            hoveredIndex = i;
                            break;
                        }
                    }
                } else {
                    // Moving the cursor drags the camera with it.
                    GameMain.moveCameraTo(cursorX, cursorY);
                }

                // The fire key acts only on a hovered node with at least one true flag; it then
                // shows a prompt listing those flags' labels and waits for it in the event phase.
                if (GameCanvas.consumeKey(65536)) {
                    if (hoveredIndex < 0) {
                        return;
                    }

                    Node wmn = (Node) unlockedNodes.elementAt(hoveredIndex);

                    if (!isUnlocked(wmn)) {
                        return;
                    }

                    collectSlots(hoveredIndex);

                    if (selectedSlots.length != 0) {
                        String[] labels = new String[selectedSlots.length];
                        byte[] types = new byte[selectedSlots.length];

                        for (int i = 0; i < selectedSlots.length; i++) {
                            labels[i] = wmn.labels[selectedSlots[i]];
                            types[i] = 40;
                        }

                        GameMain.uiManager.showPrompt(null, (byte) 26, labels, types, 2);
                        phase = STATE_EVENT;
                    }
                }

                if (cursor != null) {
                    cursor.update();
                    return;
                }
                break;
            }

            case STATE_EVENT:
                // Stays in the event phase until the UI manager has no queued messages left, then
                // returns to browsing.
                if (GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.handleMessages(GameMain.instance);
                } else {
                    phase = STATE_BROWSING;
                    return;
                }
                break;

            case STATE_DIALOG:
                // When the dialog reports it has finished advancing, the next dialog step runs and
                // control returns to the event phase so the resulting messages are handled.
                if (DialogBox.advanceDialog(70)) {
                    DialogBox.nextDialogStep();
                    phase = STATE_EVENT;
                    return;
                }
                break;

            default:
                break;
        }
    }

    public static final void paint(Graphics g) {
        // Camera coordinates are kept in thousandths of a pixel; the 20 pixel shift leaves room
        // for the header bar.
        int cameraX = GameMain.cameraX / 1000;
        int cameraY = GameMain.cameraY / 1000 - 20;

        if (GameMain.mapScene != null) {
            GameMain.mapScene.background.draw(g, -cameraX, -cameraY, -1, -1, 0, 0);
        }

        int nodeCount = unlockedNodes.size();
        for (int i = 0; i < nodeCount; i++) {
            Node wmn = (Node) unlockedNodes.elementAt(i);
            if (wmn == null) {
                Log.print(i + " = null");
            } else {
                Glyph.drawGlyph(g, wmn.iconId, wmn.position[0] - cameraX, wmn.position[1] - cameraY, 0, -1, 0, 0);
            }
        }

        switch (phase) {
            // Case 1 is the teleporting phase: the pending node is drawn only in the blink's on
            // slices.
            case 1: {
                if (pendingNodes.size() > 0 && blinkOn) {
                    Node wmn = (Node) pendingNodes.elementAt(0);
                    Glyph.drawGlyph(g, wmn.iconId, wmn.position[0] - cameraX, wmn.position[1] - cameraY, 0, -1, 0, 0);
                }
                paintHeader(g);
                break;
            }

            case STATE_BROWSING: {
                // Marks the selected node with a glyph drawn 10 pixels above it.
                Glyph.drawGlyph(g, 365,
                        nodes[selectedIndex].position[0] - cameraX,
                        nodes[selectedIndex].position[1] - cameraY - 10, -1, -1, 0, 0);

                // The cursor sprite is placed 10 pixels above its logical point, matching the
                // marker offset.
                cursor.setPosition(cursorX - cameraX, cursorY - 10 - cameraY);
                cursor.paint(g, 0);
                paintHeader(g);

                // The clip is reset to the full 176 by 208 screen before the name bar is drawn.
                g.setClip(0, 0, 176, 208);
                if (hoveredIndex >= 0) {
                    Node wmn = (Node) unlockedNodes.elementAt(hoveredIndex);
                    // The first measured value is treated as the text width, so the hovered node's
                    // name is centred across the 176 pixel width.
                    int[] substringRange = UiRenderer.measureWrappedText(wmn.name, GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 0, 176);
                    UiRenderer.drawOutlinedText(g, wmn.name, 0, wmn.name.length(),
                            GameMain.CHAR_WIDTH, GameMain.LINE_HEIGHT, 0, 16777215, 9136,
                            (176 - substringRange[0]) / 2, 1, 176, null);
                } else {
                    // With nothing hovered, an 18 pixel black strip covers the name area.
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 18);
                }
                break;
            }

            case STATE_EVENT: {
                paintHeader(g);

                if (GameMain.uiManager.messages != null && GameMain.uiManager.messages.size() != 0) {
                    GameMain.uiManager.drawMessages(g, 0, 0);
                }
                break;
            }

            case STATE_DIALOG:
                paintHeader(g);
                DialogBox.drawDialog(g, 0, 138, 176, 70, GlyphTable.get(338));
                break;

            default:
                break;
        }
    }

    /**
     * Black 20 pixel bar, then two mirrored one-pixel gradients meeting at x = 88, then glyph 366
     * drawn at y = 20 under the bar.
     */
    private static void paintHeader(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 20);
        UiRenderer.fillGradient(g, 0, 20, 88, 1, 5521671, 14404635, 9, false);
        UiRenderer.fillGradient(g, 88, 20, 88, 1, 14404635, 5521671, 9, false);
        Glyph.drawGlyph(g, 366, 0, 20, -1, -1, 0, 0);
    }

    /**
     * Builds selectedSlots from the indices of the node's true flags. Example: flags {false, true,
     * true} give {1, 2}; no true flags give an empty array, and updateState then shows no prompt.
     */
    private static void collectSlots(int nodeIndex) {
        Vector activeSlots = new Vector();
        Node wmn = (Node) unlockedNodes.elementAt(nodeIndex);

        for (int i = 0; i < wmn.flags.length; i++) {
            if (wmn.flags[i]) {
                activeSlots.addElement(new Short((short) i));
            }
        }

        selectedSlots = null;
        selectedSlots = new short[activeSlots.size()];

        for (int i = 0; i < selectedSlots.length; i++) {
            selectedSlots[i] = ((Short) activeSlots.elementAt(i)).shortValue();
        }
    }

    /**
     * Uses hoveredIndex as left by browsing, so it must run before the cursor moves off the node.
     * Each non-zero entry of checks[actionIndex] names a condition list; the first one that fails
     * runs the script with that index instead, and the actions are skipped.
     */
    public static final void runNodeActions(int actionIndex) {
        Node wmn = (Node) unlockedNodes.elementAt(hoveredIndex);

        for (int i = 0; i < wmn.checks[actionIndex].length; i++) {
            if (wmn.checks[actionIndex][i] != 0) {
                if (!checkConditions(wmn.checks[actionIndex][i])) {
                    runScript(wmn.checks[actionIndex][i]);
                    return;
                }
                Log.print("pass");
            }
        }

        // Action opcodes: 1 starts dialog operand1 and places the hero at operand2, operand3 with
        // operand4 (five words); 2 starts scene operand1 (two words); 3 moves the camera to
        // operand1, operand2 (three words). Unknown words are skipped one at a time.
        short[] opcodes = wmn.actions[actionIndex];

        int i = 0;
        while (true) {
            if (i >= opcodes.length) {
                return;
            }
            switch (opcodes[i]) {
                case 1: {
                    GameMain.startDialog(opcodes[i + 1]);
                    RoamingScene roaming = GameMain.instance.roaming;
                    // Hero 1 is placed if present, otherwise hero 2.
                    roaming.hero = GameMain.findHero((short) 1);
                    if (roaming.hero == null) {
                        roaming.hero = GameMain.findHero((short) 2);
                    }
                    Actor.place(GameMain.instance.roaming.hero,
                            opcodes[i + 2], opcodes[i + 3],
                            0, opcodes[i + 4]);
                    i += 5;
                    continue;
                }
                case 2: {
                    SceneRunner.startScene(opcodes[i + 1]);
                    i += 2;
                    continue;
                }
                case 3: {
                    GameMain.moveCameraTo(opcodes[i + 1], opcodes[i + 2]);
                    i += 3;
                    continue;
                }
                default:
                    break;
            }
            i++;
        }
    }

    /**
     * Runs until the end of the list or the first unknown opcode, which stops the script rather
     * than being skipped. Opcode 1 opens a dialog and enters the dialog phase, 2 starts a scene, 3
     * places the hero and then starts a dialog, 4 moves the camera, 5 is a one-word no-op, and 6
     * and 7 show or close a trigger sequence.
     */
    private static void runScript(short scriptIndex) {
        short[] opcodes = ResourceLoader.loadEventScript(scriptIndex);
        if (opcodes == null) {
            return;
        }

        int i = 0;
        while (true) {
            if (i >= opcodes.length) {
                return;
            }
            switch (opcodes[i]) {
                case 1: {
                    DialogNode dialog = DialogBox.selectDialog(opcodes[i + 1], opcodes[i + 2]);
                    // If no dialog matches, the phase stays unchanged and the script continues.
                    if (dialog != null) {
                        dialog.choice = opcodes[i + 3];
                        DialogBox.currentDialog = dialog;
                        phase = STATE_DIALOG;
                    }
                    i += 4;
                    break;
                }
                case 2: {
                    SceneRunner.startScene(opcodes[i + 1]);
                    i += 2;
                    break;
                }
                case 3: {
                    Actor.place(GameMain.instance.roaming.hero,
                            opcodes[i + 2], opcodes[i + 3],
                            0, opcodes[i + 4]);
                    GameMain.startDialog(opcodes[i + 1]);
                    i += 5;
                    break;
                }
                case 4: {
                    GameMain.moveCameraTo(opcodes[i + 1], opcodes[i + 2]);
                    i += 3;
                    break;
                }
                case 5: {
                    i++;
                    break;
                }
                case 6: {
                    TriggerList.showSequence(opcodes[i + 1]);
                    i += 2;
                    break;
                }
                case 7: {
                    TriggerList.closeSequence(opcodes[i + 1]);
                    i += 2;
                    break;
                }
                default:
                    return;
            }
        }
    }

    /**
     * A missing list passes. Word 0 is padding; 1 needs a trigger state, 2 needs an item, 3 needs
     * a hero at a minimum level, each taking three words. The first failing check or unknown
     * opcode returns false. These opcodes for items and heroes are swapped compared with
     * refreshAvailable's requirements.
     */
    private static boolean checkConditions(short conditionIndex) {
        short[] opcodes = ResourceLoader.loadConditions(conditionIndex);
        boolean result = true;

        if (opcodes == null) {
            return result;
        }

        Log.trace();

        int i = 0;
        while (true) {
            if (i >= opcodes.length) {
                return result;
            }
            switch (opcodes[i]) {
                case 0:
                    i++;
                    break;
                case 1: {
                    short triggerIndex = opcodes[i + 1];
                    short expectedState = opcodes[i + 2];
                    if (!TriggerList.hasState(triggerIndex, expectedState)) {
                        result = false;
                        return result;
                    }
                    i += 3;
                    break;
                }
                case 2: {
                    short nodeId = opcodes[i + 1];
                    short pinIndex = opcodes[i + 2];
                    if (!CommandQueue.hasItem(nodeId, pinIndex)) {
                        result = false;
                        return result;
                    }
                    i += 3;
                    break;
                }
                case 3: {
                    short heroId = opcodes[i + 1];
                    Actor hero = GameMain.findHero(heroId);
                    if (hero == null || hero.level < opcodes[i + 2]) {
                        result = false;
                        return result;
                    }
                    i += 3;
                    break;
                }
                default:
                    result = false;
                    return result;
            }
        }
    }
}
