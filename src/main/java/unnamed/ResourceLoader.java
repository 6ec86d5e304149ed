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
        Hashtable records = (Hashtable) files.get(kind);
        if (records == null) {
            records = readFile(kind);
            files.put(kind, records);
        }
        return (String[]) records.get(new Integer(id));
    }

    /**
     * Field index of record id of kind, or null.
     */
    public static final String field(String kind, int id, int index) {
        String[] fields = record(kind, id);
        if (fields == null || index >= fields.length || fields[index].equals("-")) {
            return null;
        }
        return fields[index];
    }

    /**
     * The numbers of a field; null for a field with no value.
     */
    public static final short[] shorts(String field) {
        if (field == null || field.equals("-")) {
            return null;
        }
        Vector numbers = new Vector();
        int start = -1;
        for (int i = 0; i <= field.length(); i++) {
            if (i == field.length() || field.charAt(i) == ' ') {
                if (start >= 0) {
                    numbers.addElement(new Short(Short.parseShort(field.substring(start, i))));
                    start = -1;
                }
            } else if (start < 0) {
                start = i;
            }
        }
        short[] result = new short[numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Short) numbers.elementAt(i)).shortValue();
        }
        return result;
    }

    /**
     * count number fields of a record from field from on.
     */
    public static final short[][] table(String[] fields, int from, int count) {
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
        for (int i = 0; i <= text.length(); i++) {
            if (i < text.length() && text.charAt(i) != '\n') {
                continue;
            }
            String line = text.substring(start, i).trim();
            start = i + 1;
            if (line.length() == 0 || line.charAt(0) == '#') {
                continue;
            }
            if (line.charAt(0) == '@') {
                if (fields != null) {
                    records.put(new Integer(id), toArray(fields));
                }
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

    public static final void init() throws IOException {
    }

    public static final short[][] itemEffectParams(short a0) {
        return null;
    }

    public static final short[] itemEffects(short a0) {
        return null;
    }

    public static final int itemFlags(short a0) {
        return 0;
    }

    public static final short[] loadActorData(int a0) throws IOException {
        return null;
    }

    public static final short[] loadConditions(short a0) {
        return null;
    }

    public static final DialogNode loadDialog(int a0) throws IOException {
        return null;
    }

    public static final short[] loadEventScript(short a0) {
        return null;
    }

    public static final MapInfo loadMapInfo(int a0) throws IOException {
        return null;
    }

    public static final Node[] loadNodes() throws IOException {
        return null;
    }

    public static final ScriptRule[] loadRules() throws IOException {
        return null;
    }

    public static final SceneRunner loadScene(short a0) throws IOException {
        return null;
    }

    public static final StageData loadStage(int a0) throws IOException {
        return null;
    }

    public static final String loadTip() throws IOException {
        return null;
    }

    public static final TreasureUnit[] loadTreasures(short a0) throws IOException {
        return null;
    }

    public static final int skillCost(short a0) {
        return 0;
    }

    public static final int skillType(short a0) {
        return 0;
    }
}
