package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 游戏数据的读取
 *
 * Every data file is /data/KIND.txt in UTF-8. A line "@ID" starts record ID; every following
 * line up to the next "@" is one field of it, counted from 0. A field is numbers separated by
 * spaces, or a text; "-" is a field with no value. Lines that start with "#" and blank lines
 * are skipped.
 */
public class ResourceLoader {
    // KIND -> Hashtable of Integer ID -> String[] fields
    private static Hashtable files = new Hashtable();

    /**
     * The fields of record id of kind, or null when there is none.
     */
    public static final String[] record(String kind, int id) {
        // Each kind is read once, on first use. A missing file caches an empty table and is not
        // looked for again.
        Hashtable records = (Hashtable) files.get(kind);
        if (records == null) {
            records = readFile(kind);
            files.put(kind, records);
        }
        // The array returned is the cached one, so changing it changes what later calls see.
        return (String[]) records.get(new Integer(id));
    }

    /**
     * Field index of record id of kind, or null.
     */
    public static final String field(String kind, int id, int index) {
        String[] fields = record(kind, id);
        // An index past the last field gives null, as "-" does.
        if (fields == null || index >= fields.length || fields[index].equals("-")) {
            return null;
        }
        return fields[index];
    }

    /**
     * The numbers of a field; null for a field with no value.
     */
    public static final short[] shorts(String field) {
        String[] words = words(field);
        if (words == null) {
            return null;
        }
        short[] result = new short[words.length];
        for (int i = 0; i < result.length; i++) {
            // parseShort accepts only -32768..32767, so "40000" or a non-number throws
            // NumberFormatException.
            result[i] = Short.parseShort(words[i]);
        }
        return result;
    }

    // The numbers of a field as texts, for shorts and for fields of ints; null for a field with no value.
    private static String[] words(String field) {
        if (field == null || field.equals("-")) {
            return null;
        }
        Vector words = new Vector();
        int start = -1;
        // The loop runs to length so that the last word is kept. Runs of spaces give no empty
        // words: "3  16 16" is {"3", "16", "16"}. Only spaces separate words.
        for (int i = 0; i <= field.length(); i++) {
            if (i == field.length() || field.charAt(i) == ' ') {
                if (start >= 0) {
                    words.addElement(field.substring(start, i));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        return toArray(words);
    }

    // The number of records 1, 2, ... of kind, up to the first missing id.
    private static int count(String kind) {
        int count = 0;
        // Counting stops at the first gap, so records 1, 2 and 4 count as 2.
        while (record(kind, count + 1) != null) {
            count++;
        }
        return count;
    }

    /**
     * count number fields of a record from field from on.
     */
    public static final short[][] table(String[] fields, int from, int count) {
        // Fields from through from + count - 1 must exist, and a "-" field gives a null row.
        short[][] result = new short[count][];
        for (int i = 0; i < count; i++) {
            result[i] = shorts(fields[from + i]);
        }
        return result;
    }

    private static Hashtable readFile(String kind) {
        Hashtable records = new Hashtable();
        InputStream in = ResourceLoader.class.getResourceAsStream("/data/" + kind + ".txt");
        if (in == null) {
            Log.print("no data " + kind);
            return records;
        }
        String text;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The whole file is read before decoding, so a UTF-8 character split across two reads
            // still decodes whole.
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return records;
        }
        Vector fields = null;
        int id = 0;
        int start = 0;
        // Running to length handles a last line with no newline.
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != '\n') {
                continue;
            }
            // trim also drops the '\r' of CRLF line ends.
            String line = text.substring(start, i).trim();
            start = i + 1;
            // A field whose text begins with "#" is read as a comment and lost.
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '@') {
                // A record is stored when the next "@" line or the end of the file closes it. A
                // later record with the same id replaces it.
                if (fields != null) {
                    records.put(new Integer(id), toArray(fields));
                }
                // The id must be a number, or parseInt throws NumberFormatException.
                id = Integer.parseInt(line.substring(1).trim());
                fields = new Vector();
            } else if (fields != null) {
                fields.addElement(line);
            }
        }
        if (fields != null) {
            records.put(new Integer(id), toArray(fields));
        }
        return records;
    }

    private static String[] toArray(Vector fields) {
        String[] result = new String[fields.size()];
        fields.copyInto(result);
        return result;
    }

    /**
     * Files are read on first use by record, so nothing is read here.
     */
    public static final void init() throws IOException {
    }

    /**
     * The operands of each effect of item id (data/items.txt, fields 3.. one per effect), or null.
     */
    public static final short[][] itemEffectParams(short id) {
        short[] types = itemEffects(id);
        if (types == null) {
            return null;
        }
        // There is one row per effect type: types "1 4" give operands in fields 3 and 4.
        return table(record("items", id), 3, types.length);
    }

    /**
     * The effect types of item id (data/items.txt field 2), or null.
     * items.txt: 0 name · 1 `flags slot price` · 2 effect types · 3.. operands of each effect.
     */
    public static final short[] itemEffects(short id) {
        return shorts(field("items", id, 2));
    }

    /**
     * Use flags of item id: 4 usable on the party from the menu, 8 usable in battle.
     */
    public static final int itemFlags(short id) {
        // The flags are the first number of field 1.
        return shorts(field("items", id, 1))[0];
    }

    /**
     * data/actors.txt: a record keyed by actor id holds the name (field 0, read by Actor); a record
     * keyed by (id << 16) + trigger key (id & 0xFF00 for ids 512..8191) holds the numbers:
     * 0 "type direction level exp spriteId iconIndex", 1 "hp maxHp mp maxMp sp maxSp", 2 the 30
     * stats, 3 skill ids or "-", 4 the 5 equipped item ids (0 = empty). Returned flat as
     * [6 numbers, 6 numbers, 30 stats, skill count, skills, 5 equipment], or null for no record.
     */
    public static final short[] loadActorData(int key) throws IOException {
        String[] fields = record("actors", key);
        if (fields == null) {
            return null;
        }
        // Each of the five fields must hold at least the numbers copied from it, or arraycopy
        // throws.
        short[][] parts = table(fields, 0, 5);
        // A "-" skills field gives a count of 0.
        short[] skills = parts[3] == null ? new short[0] : parts[3];
        // For example, 3 skills make 12 + 30 + 1 + 3 + 5 = 51 numbers, with skills at 43..45 and
        // equipment at 46..50.
        short[] data = new short[12 + 30 + 1 + skills.length + 5];
        System.arraycopy(parts[0], 0, data, 0, 6);
        System.arraycopy(parts[1], 0, data, 6, 6);
        System.arraycopy(parts[2], 0, data, 12, 30);
        data[42] = (short) skills.length;
        System.arraycopy(skills, 0, data, 43, skills.length);
        System.arraycopy(parts[4], 0, data, 43 + skills.length, 5);
        return data;
    }

    /**
     * data/conditions.txt, record = condition id:
     * 0 the checks, opcode then operands: 0 pad · 1 trigger,state · 2 item,qty · 3 hero,level ·
     *   4 chest,opened (1 opened, 0 closed)
     * 1 the script run when a check fails (see loadEventScript), or -
     * An id with no record passes.
     */
    public static final short[] loadConditions(short id) {
        return shorts(field("conditions", id, 0));
    }

    /**
     * Record (actorId << 16) + dialogId of dialogs:
     * 0: actorId nameGlyph mode (nameGlyph -1 = glyph 304 with the name below on it; mode 0 =
     * full-screen narration, 1 = dialog box); 1: name or -;
     * then three fields per line: text; "frame" then (start length 0xRRGGBB-as-decimal) triples to colour;
     * the script run after the line (DialogBox.nextDialogStep opcodes, - = none: the dialog ends).
     */
    public static final DialogNode loadDialog(int key) throws IOException {
        String[] fields = record("dialogs", key);
        if (fields == null) {
            return null;
        }
        DialogNode node = new DialogNode();
        short[] head = shorts(fields[0]);
        node.actorId = head[0];
        node.dialogId = head[1];
        node.mode = (byte) head[2];
        String name = field("dialogs", key, 1);
        // A name field of "-" leaves frameChars null.
        node.frameChars = name == null ? null : name.toCharArray();
        // There are three fields per line after the first two, so 8 fields make 2 lines. A
        // trailing group of fewer than three is ignored.
        int count = (fields.length - 2) / 3;
        node.texts = new String[count];
        node.frames = new byte[count];
        node.positions = new int[count][];
        node.scripts = new short[count][];
        for (int i = 0; i < count; i++) {
            node.texts[i] = fields[2 + i * 3];
            // Colours are 0xRRGGBB, too big for shorts, so this field is read as ints.
            String[] look = words(fields[3 + i * 3]);
            // The frame number is the first word, kept as a byte.
            node.frames[i] = (byte) Integer.parseInt(look[0]);
            if (look.length > 1) {
                // positions[i] stays null for a line that has only a frame number.
                node.positions[i] = new int[look.length - 1];
                for (int j = 1; j < look.length; j++) {
                    node.positions[i][j - 1] = Integer.parseInt(look[j]);
                }
            }
            short[] script = shorts(fields[4 + i * 3]);
            // A line with no script gets an empty array, not null.
            node.scripts[i] = script == null ? new short[0] : script;
        }
        return node;
    }

    /**
     * Field 1 of data/conditions.txt: the script of a failed condition, opcode then operands:
     * 1 actor,dialog,line · 2 scene · 3 map,x,y,dir · 4 battle stage,index (roaming map) or camera
     * x,y (world map) · 5 walk the hero back (roaming map) · 6/7 trigger on/off.
     */
    public static final short[] loadEventScript(short id) {
        return shorts(field("conditions", id, 1));
    }

    /**
     * data/mapinfo.txt, record = roaming map id:
     * 0 name
     * 1 tileMapId themeId
     * 2 people: actorId x y dir, four per person
     * 3 number of exits n
     * then four fields per exit: tiles (x y pairs, or -), marker tile (x y, or -),
     * actions (1 map,x,y,dir · 2 scene · 3 battle stage,index · 4 world-map node,action ·
     * 5 trigger off), condition ids (0 = none)
     */
    public static final MapInfo loadMapInfo(int id) throws IOException {
        String[] fields = record("mapinfo", id);
        if (fields == null) {
            return null;
        }
        MapInfo info = new MapInfo();
        info.id = (short) id;
        info.name = fields[0];
        short[] map = shorts(fields[1]);
        info.tileMapId = map[0];
        info.themeId = map[1];
        info.npcData = shorts(fields[2]);
        // parseInt takes the whole field, so the exit count must be one number alone.
        int exits = Integer.parseInt(fields[3]);
        info.exitTiles = new short[exits][];
        info.markerTiles = new short[exits][];
        info.exitActions = new short[exits][];
        info.conditions = new short[exits][];
        for (int i = 0; i < exits; i++) {
            // Exit i uses fields 4 + 4i to 7 + 4i, so exit 1 reads fields 8..11.
            info.exitTiles[i] = shorts(fields[4 + i * 4]);
            info.markerTiles[i] = shorts(fields[5 + i * 4]);
            info.exitActions[i] = shorts(fields[6 + i * 4]);
            info.conditions[i] = shorts(fields[7 + i * 4]);
        }
        return info;
    }

    /**
     * data/nodes.txt, records 1, 2, ... up to the first missing id (node id N is nodes[N - 1]):
     * 0 name
     * 1 iconId x y
     * 2 requirements, three per entry: 1 trigger,state · 2 hero,level · 3 item,qty (- = none)
     * 3 number of actions n
     * then four fields per action: enabled (1/0), label, condition ids (0 = none),
     * opcodes (1 map,x,y,dir · 2 scene · 3 camera x,y)
     */
    public static final Node[] loadNodes() throws IOException {
        // Ids must run 1, 2, ... without gaps; records after a gap are not loaded.
        Node[] nodes = new Node[count("nodes")];
        for (int i = 0; i < nodes.length; i++) {
            String[] fields = record("nodes", i + 1);
            Node node = new Node();
            node.id = (short) (i + 1);
            node.name = fields[0];
            short[] icon = shorts(fields[1]);
            node.iconId = icon[0];
            node.position = new short[] { icon[1], icon[2] };
            node.requirements = shorts(fields[2]);
            if (node.requirements == null) {
                // An empty array lets callers loop over requirements without a null check.
                node.requirements = new short[0];
            }
            int count = Integer.parseInt(fields[3]);
            node.flags = new boolean[count];
            node.labels = new String[count];
            node.checks = new short[count][];
            node.actions = new short[count][];
            for (int a = 0; a < count; a++) {
                // Only the exact text "1" enables an action.
                node.flags[a] = fields[4 + a * 4].equals("1");
                node.labels[a] = fields[5 + a * 4];
                node.checks[a] = shorts(fields[6 + a * 4]);
                node.actions[a] = shorts(fields[7 + a * 4]);
            }
            nodes[i] = node;
        }
        return nodes;
    }

    /**
     * Records 1, 2, ... of rules without gaps, one a step (index = step - 1):
     * 0: enterCond; 1: failActions; 2: exitCond; 3: exitActions (GameMain.matchScriptCond and
     * runScriptCommands opcodes; - = none). null when there is no rule.
     */
    public static final ScriptRule[] loadRules() throws IOException {
        int count = count("rules");
        if (count == 0) {
            return null;
        }
        ScriptRule[] rules = new ScriptRule[count];
        for (int i = 0; i < count; i++) {
            // Every rule record must have at least four fields.
            short[][] parts = table(record("rules", i + 1), 0, 4);
            rules[i] = new ScriptRule();
            rules[i].enterCond = parts[0];
            rules[i].failActions = parts[1];
            rules[i].exitCond = parts[2];
            rules[i].exitActions = parts[3];
        }
        return rules;
    }

    /**
     * Record id of scenes: 0: targetMapId firstState (0 map, 1 map and dialog box, 3 full-screen
     * text); 1: setup script (SceneRunner.loadStep step 3 opcodes) or -; 2: end script
     * (SceneRunner.runEvents opcodes) or -; then one field per timed part,
     * "id after delayMs opcode operands..." (see Sprite).
     */
    public static final SceneRunner loadScene(short id) throws IOException {
        String[] fields = record("scenes", id);
        if (fields == null) {
            // Unlike the other loaders, a missing scene throws instead of giving null.
            throw new IOException("no scene " + id);
        }
        SceneRunner scene = new SceneRunner();
        short[] head = shorts(fields[0]);
        scene.targetMapId = head[0];
        scene.state = head[1];
        scene.scriptCode = shorts(fields[1]);
        if (scene.scriptCode == null) {
            // scriptCode is never null, but eventScript stays null for "-".
            scene.scriptCode = new short[0];
        }
        scene.eventScript = shorts(fields[2]);
        scene.sprites = new Sprite[fields.length - 3];
        for (int i = 0; i < scene.sprites.length; i++) {
            short[] part = shorts(fields[3 + i]);
            // Each part's first number is its id, and the Sprite gets the whole part.
            scene.sprites[i] = new Sprite(part[0], part);
        }
        return scene;
    }

    /**
     * data/stages.txt, record = stage id. Field 0 = number of sub-stages; then per sub-stage:
     * mapId · title · subtitle · script · victory rule · defeat rule · victory actions · defeat
     * actions · trigger count t · t times (trigger, trigger action) · spawn rules · spawns
     * (numbers, "-" = none; meanings in StageData); then, if present, the chapter gate: charge
     * slot, price (GameMain.setChargeSlot; absent or 0 = no gate).
     */
    public static final StageData loadStage(int id) throws IOException {
        String[] fields = record("stages", id);
        if (fields == null) {
            return null;
        }
        StageData stage = new StageData();
        stage.id = (short) id;
        int n = shorts(fields[0])[0];
        stage.mapIds = new short[n];
        stage.titles = new String[n];
        stage.subtitles = new String[n];
        stage.scripts = new short[n][];
        stage.victoryRules = new short[n][];
        stage.defeatRules = new short[n][];
        stage.victoryActions = new short[n][];
        stage.defeatActions = new short[n][];
        stage.triggers = new short[n][][];
        stage.triggerActions = new short[n][][];
        stage.spawnRules = new short[n][];
        stage.spawns = new short[n][];
        // f is the next field to read. A sub-stage takes 11 + 2t fields, so one sub-stage with one
        // trigger reads fields 1..13 and the gate is field 14.
        int f = 1;
        for (int k = 0; k < n; k++) {
            stage.mapIds[k] = shorts(fields[f++])[0];
            stage.titles[k] = fields[f++];
            stage.subtitles[k] = fields[f++];
            stage.scripts[k] = shorts(fields[f++]);
            stage.victoryRules[k] = shorts(fields[f++]);
            stage.defeatRules[k] = shorts(fields[f++]);
            stage.victoryActions[k] = shorts(fields[f++]);
            stage.defeatActions[k] = shorts(fields[f++]);
            int t = shorts(fields[f++])[0];
            stage.triggers[k] = new short[t][];
            stage.triggerActions[k] = new short[t][];
            for (int i = 0; i < t; i++) {
                stage.triggers[k][i] = shorts(fields[f++]);
                stage.triggerActions[k][i] = shorts(fields[f++]);
            }
            stage.spawnRules[k] = shorts(fields[f++]);
            stage.spawns[k] = shorts(fields[f++]);
        }
        // Without a gate field both numbers are 0.
        short[] gate = f < fields.length ? shorts(fields[f]) : new short[2];
        // Every stage load sets the charge slot, to 0, 0 when the stage has no gate.
        GameMain.setChargeSlot((byte) gate[0], (byte) gate[1]);
        return stage;
    }

    /**
     * A random record of tips (ids 1, 2, ... without gaps; field 0 the text), or null when there
     * is none.
     */
    public static final String loadTip() throws IOException {
        int count = count("tips");
        if (count == 0) {
            return null;
        }
        // Tip ids start at 1, hence the + 1.
        return field("tips", GameMain.randomInt(count) + 1, 0);
    }

    /**
     * data/treasures.txt, record = roaming map id, or battle stage id | 0x1000:
     * 0 number of chests n
     * then two fields per chest: id (< 0) kind dir x y spriteId (kind 0 open, 1 needs party flag
     * 28, 2 hidden), and the items given: pairs id qty (CommandQueue.grantItems)
     */
    public static final TreasureUnit[] loadTreasures(short id) throws IOException {
        String[] fields = record("treasures", id);
        if (fields == null) {
            return null;
        }
        // Chest i uses fields 1 + 2i and 2 + 2i, so chest 1 reads fields 3 and 4.
        TreasureUnit[] chests = new TreasureUnit[Integer.parseInt(fields[0])];
        for (int i = 0; i < chests.length; i++) {
            short[] head = shorts(fields[1 + i * 2]);
            TreasureUnit chest = new TreasureUnit(head[0]);
            chest.kind = (byte) head[1];
            // position holds dir, x and y in that order.
            chest.position = new short[] { head[2], head[3], head[4] };
            chest.sprite = new Sprite(head[5], 0, 0);
            chest.keyId = shorts(fields[2 + i * 2]);
            chests[i] = chest;
        }
        return chests;
    }

    /**
     * What skill id costs, in the gauge of its type (data/skills.txt field 0 `type cost`).
     */
    public static final int skillCost(short id) {
        // The cost is the second number of field 0, and the type is the first.
        return shorts(field("skills", id, 0))[1];
    }

    /**
     * Type of skill id: 0 SP, 1 MP, 2 gold, 3 HP, 4 passive.
     */
    public static final int skillType(short id) {
        return shorts(field("skills", id, 0))[0];
    }
}
