package unnamed;

import java.util.Vector;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 仓库：队伍共用的道具、锻造配方和战斗掉落
 *
 * An entry of the store-room is int[]{id, qty}; an id above 65535 is a unique item packed with
 * its soul, (soulId << 16) | itemId, and always stands alone with qty 1. Item data comes from
 * data/items.txt (see ResourceLoader.itemEffects), recipes from data/recipes.txt.
 */
public class CommandQueue {
    // 仓库最多能放的格数
    public static short capacity;

    // 仓库里的道具, int[]{id, qty}
    public static Vector items = new Vector();

    // 装备在人物身上的灵魂武器, int[]{id, 1}; 卸下时由 decodeItem 取回
    public static Vector overflow = new Vector();

    // 锻造配方, short[]{itemId, craftable != 0}
    public static Vector recipes = new Vector();

    // 本场战斗的掉落, short[]{itemId, qty}
    public static Vector rewards = new Vector();

    // 一格最多叠放的数量
    private static final int STACK = 99;

    // prepareSelection 时的仓库副本
    private static Vector saved;

    /**
     * Store qty of item id; returns the quantity that found no room.
     */
    private static int store(int id, int qty) {
        // Unique items never stack. Each takes a slot of its own, and when the store-room is full
        // nothing is placed.
        if (id > 65535) {
            if (items.size() < capacity) {
                items.addElement(makeItem(id));
                return qty - 1;
            }
            return qty;
        }
        // Existing stacks of id below STACK are topped up first. For example, 30 more onto a stack
        // of 80 fills it to 99 and leaves 11 for new slots.
        for (int i = 0; i < items.size() && qty > 0; i++) {
            int[] item = (int[]) items.elementAt(i);
            if (item[0] == id && item[1] < STACK) {
                int n = Math.min(qty, STACK - item[1]);
                item[1] += n;
                qty -= n;
            }
        }
        // The rest opens new slots of at most STACK each until capacity is reached; 250 needs
        // three slots (99, 99, 52). Whatever still has no room is returned to the caller.
        while (qty > 0 && items.size() < capacity) {
            int n = Math.min(qty, STACK);
            items.addElement(new int[]{id, n});
            qty -= n;
        }
        return qty;
    }

    /**
     * A unique item matches only its packed id, so a plain id never counts souled copies.
     */
    private static int count(int id) {
        int n = 0;
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            if (item[0] == id) {
                n += item[1];
            }
        }
        return n;
    }

    private static short[] info(int id) {
        // Item data is keyed by the plain item id, so the soul half of a packed id is masked off.
        // info[1] is read as the slot and info[2] as the price.
        return ResourceLoader.shorts(ResourceLoader.field("items", id & 0xFFFF, 1));
    }

    /**
     * Each entry array is copied too, because store and removeItem change quantities in place; a
     * shallow copy would follow the live store-room.
     */
    private static Vector copy(Vector from) {
        Vector to = new Vector();
        for (int i = 0; i < from.size(); i++) {
            int[] item = (int[]) from.elementAt(i);
            to.addElement(new int[]{item[0], item[1]});
        }
        return to;
    }

    /**
     * The store-room as it is now becomes the state cancelSelection goes back to.
     */
    public static final void applySelection() {
        // This only has an effect while a selection is open, between prepareSelection and
        // clearSelection.
        if (saved != null) {
            saved = copy(items);
        }
    }

    /**
     * The items given by the effects of type 20 of a mall good, as pairs id, qty.
     */
    public static final short[] buildItems(short[] types, short[][] params) {
        Vector list = new Vector();
        // A null types gives an empty array. Params of type 20 are taken as they stand, so they
        // must already be id, qty pairs.
        for (int i = 0; types != null && i < types.length; i++) {
            if (types[i] == 20) {
                for (int j = 0; j < params[i].length; j++) {
                    list.addElement(new Short(params[i][j]));
                }
            }
        }
        short[] result = new short[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Short) list.elementAt(i)).shortValue();
        }
        return result;
    }

    public static final void cancelSelection() {
        if (saved != null) {
            items.removeAllElements();
            // Fresh copies go into items, so saved stays intact for a later cancel.
            Vector from = copy(saved);
            for (int i = 0; i < from.size(); i++) {
                items.addElement(from.elementAt(i));
            }
        }
    }

    /**
     * 1 when the materials of item id are in the store-room or worn by the party, 0 when they
     * are not, 2 when id has no recipe.
     */
    public static final byte canCraft(int id) {
        // Field 0 of a recipe holds its materials as pairs of id and needed qty.
        short[] materials = ResourceLoader.shorts(ResourceLoader.field("recipes", id, 0));
        if (materials == null) {
            return 2;
        }
        for (int i = 0; i < materials.length; i += 2) {
            // Every matching slot on any party hero counts as one more, on top of the store-room
            // quantity.
            int have = count(materials[i]);
            for (int k = 0; k < GameMain.partyHeroes.size(); k++) {
                Actor hero = (Actor) GameMain.partyHeroes.elementAt(k);
                for (int s = 0; s < hero.equipSlots.length; s++) {
                    if (hero.equipSlots[s] == materials[i]) {
                        have++;
                    }
                }
            }
            // One material short is enough to give 0.
            if (have < materials[i + 1]) {
                return 0;
            }
        }
        return 1;
    }

    /**
     * Battle drops have been handed out.
     */
    public static final void clear() {
        rewards.removeAllElements();
    }

    public static final void clearAll() {
        reset();
    }

    public static final void clearSelection() {
        saved = null;
    }

    /**
     * Forges item id: the materials come from hero's equipment first, then from the store-room,
     * then from the other heroes' equipment. When a material was worn, the new item takes its
     * place on that hero if it is hero, else it goes to the store-room. Returns {id of the hero
     * who lost a worn material, that material}, {0, 0} when none was worn.
     */
    public static final int[] craftItem(short id, Actor hero) {
        // materials must not be null, so id must have a recipe, meaning canCraft did not return 2.
        short[] materials = ResourceLoader.shorts(ResourceLoader.field("recipes", id, 0));
        int[] lost = new int[2];
        int lostSlot = -1;
        for (int i = 0; i < materials.length; i += 2) {
            int need = materials[i + 1];
            // The hero's own slots are used first, so the new item can replace what the hero wore.
            // lostSlot keeps the last slot emptied.
            for (int s = 0; hero != null && need > 0 && s < hero.equipSlots.length; s++) {
                if (hero.equipSlots[s] == materials[i]) {
                    hero.equipSlots[s] = 0;
                    lost[0] = hero.id;
                    lost[1] = materials[i];
                    lostSlot = s;
                    need--;
                }
            }
            // The store-room comes next, and only as much as it holds is taken from it.
            int n = Math.min(need, count(materials[i]));
            removeItem(materials[i], n);
            need -= n;
            // Other heroes come last. lost is overwritten each time, so it reports the last worn
            // material taken.
            for (int k = 0; need > 0 && k < GameMain.partyHeroes.size(); k++) {
                Actor other = (Actor) GameMain.partyHeroes.elementAt(k);
                for (int s = 0; need > 0 && s < other.equipSlots.length; s++) {
                    if (other.equipSlots[s] == materials[i]) {
                        other.equipSlots[s] = 0;
                        lost[0] = other.id;
                        lost[1] = materials[i];
                        need--;
                    }
                }
            }
        }
        // The new item goes into the freed slot only when the last worn material came from hero;
        // otherwise it goes to the store-room.
        if (hero != null && lost[0] == hero.id && lostSlot >= 0) {
            hero.equipSlots[lostSlot] = id;
        } else {
            storeItem(id, 1, null);
        }
        return lost;
    }

    /**
     * The entry of a unique item taken off a hero (from overflow).
     */
    public static final int[] decodeItem(int id) {
        // The matching entry is removed, so each worn copy comes back once. An id that is not
        // found gets a fresh entry with qty 1.
        for (int i = 0; i < overflow.size(); i++) {
            int[] item = (int[]) overflow.elementAt(i);
            if (item[0] == id) {
                overflow.removeElementAt(i);
                return item;
            }
        }
        return makeItem(id);
    }

    /**
     * The party heroes who can wear item id.
     */
    public static final Vector equipCandidates(int id) {
        Vector heroes = new Vector();
        for (int i = 0; i < GameMain.partyHeroes.size(); i++) {
            heroes.addElement(GameMain.partyHeroes.elementAt(i));
        }
        return heroes;
    }

    /**
     * Stores a purchase: result[0] != 0 when the store-room ran full, result[1] the quantity
     * that did not fit.
     */
    public static final void fillBuyResult(short id, short qty, int[] result) {
        result[1] = store(id, qty);
        // result[0] is 1 exactly when something did not fit.
        result[0] = result[1] > 0 ? 1 : 0;
    }

    /**
     * Gives qty of item id (battle drops, victory action 5).
     */
    public static final void grant(short id, short qty, Actor hero) {
        store(id, qty);
    }

    /**
     * Gives the items of list (pairs id, qty). With checkRoom nothing is given unless all of
     * it fits; with checkOnly only the room is checked. With showMessage the items given are
     * shown. Returns false when there was no room.
     */
    public static final boolean grantItems(short[] list, boolean showMessage, boolean checkRoom, boolean checkOnly) {
        if (list == null) {
            list = new short[0];
        }
        if (checkRoom) {
            // try it on a copy of the store-room
            Vector real = items;
            // store works on the static field, so the trial swaps a deep copy into items. The real
            // store-room is put back before anything else happens, which leaves it untouched by
            // the check.
            items = copy(real);
            boolean fits = true;
            for (int i = 0; i < list.length; i += 2) {
                // Earlier pairs take room first, as they will in the real run. One pair that does
                // not fit fails the whole list.
                if (store(list[i], list[i + 1]) > 0) {
                    fits = false;
                }
            }
            items = real;
            if (!fits) {
                GameMain.uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, "仓库已满！", 4927770, (byte) 0, (byte) 26, null);
                return false;
            }
            if (checkOnly) {
                return true;
            }
        }
        StringBuffer text = new StringBuffer("获得");
        for (int i = 0; i < list.length; i += 2) {
            store(list[i], list[i + 1]);
            // A separator goes before every item but the first, giving for example "获得A×2，B×1".
            text.append(i == 0 ? "" : "，").append(itemName(list[i])).append('×').append((int) list[i + 1]);
        }
        // An empty list shows no message but still returns true.
        if (showMessage && list.length > 0) {
            GameMain.uiManager.showMessage((short) -1, (short) 0, (short) 0, (short) 0, text.toString(), 4927770, (byte) 0, (byte) -1, null);
        }
        return true;
    }

    /**
     * True when the store-room holds at least qty of item id.
     */
    public static final boolean hasItem(int id, int qty) {
        return count(id) >= qty;
    }

    /**
     * The weapon item with soul injected, or 0 when item is no plain weapon or soul no soul.
     */
    public static final int injectSoul(int item, int soul) {
        // Only a plain item worn in slot 0 can take a soul, and only with a soul id in the range
        // listSouls uses. Keeping item at most 65535 keeps it in the low 16 bits.
        if (item <= 0 || item > 65535 || slotOf((short) item) != 0 || soul < 12305 || soul > 12317) {
            return 0;
        }
        // For example, soul 12305 and item 100 give 12305 << 16 | 100 = 806420580. A packed id is
        // always above 65535.
        return soul << 16 | item;
    }

    /**
     * Name of item id; a unique item shows its soul after the name.
     */
    public static final String itemName(int id) {
        String name = ResourceLoader.field("items", id & 0xFFFF, 0);
        if (id > 65535) {
            // id >>> 16 gives back the soul id.
            name = name + "(" + ResourceLoader.field("items", id >>> 16, 0) + ")";
        }
        return name;
    }

    /**
     * The store-room entries that fit equipment slot.
     */
    public static final Vector listEquips(byte slot) {
        Vector list = new Vector();
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            // The mask lets a souled weapon match the slot of its plain item.
            if (slotOf((short) (item[0] & 0xFFFF)) == slot) {
                list.addElement(item);
            }
        }
        return list;
    }

    /**
     * The store-room entries that are souls.
     */
    public static final Vector listSouls() {
        Vector list = new Vector();
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            // Packed ids are above 65535, so they are never listed as souls.
            if (item[0] >= 12305 && item[0] <= 12317) {
                list.addElement(item);
            }
        }
        return list;
    }

    /**
     * Reads what save wrote; capacity is not part of it.
     */
    public static final void load(DataInputStream in) throws IOException {
        // load clears everything first, and capacity keeps its value. recipes are rebuilt from
        // data because they are not saved.
        reset();
        int n = in.readShort();
        for (int i = 0; i < n; i++) {
            // The reads must follow save's order exactly: an int id, then a short qty.
            items.addElement(new int[]{in.readInt(), in.readShort()});
        }
        n = in.readShort();
        for (int i = 0; i < n; i++) {
            // Only ids were saved, so every worn unique item comes back with qty 1.
            overflow.addElement(makeItem(in.readInt()));
        }
        resetCraft();
    }

    public static final int[] makeItem(int id) {
        return new int[]{id, 1};
    }

    /**
     * Remembers the store-room for cancelSelection.
     */
    public static final void prepareSelection() {
        saved = copy(items);
    }

    /**
     * Price of qty of item id at percent of its price (100 buying, 25 selling); negative
     * means points.
     */
    public static final int priceOf(short id, int qty, int percent) {
        short[] info = info(id);
        // For example, price 40, qty 3 and percent 25 give 40 × 3 × 25 / 100 = 30. Integer
        // division rounds toward zero.
        return info == null ? 0 : info[2] * qty * percent / 100;
    }

    /**
     * Marks which recipes can be forged now.
     */
    public static final void refreshRecipes() {
        for (int i = 0; i < recipes.size(); i++) {
            short[] recipe = (short[]) recipes.elementAt(i);
            // Only a result of 1 marks a recipe craftable; 2 (no recipe) counts as not craftable.
            recipe[1] = (short) (canCraft(recipe[0]) == 1 ? 1 : 0);
        }
    }

    /**
     * Takes qty of item id out of the store-room.
     */
    public static final void removeItem(int id, int qty) {
        // The loop walks from the back, so removing an emptied entry does not shift entries not
        // yet visited. If the store-room holds less than qty, the rest is ignored.
        for (int i = items.size() - 1; i >= 0 && qty > 0; i--) {
            int[] item = (int[]) items.elementAt(i);
            if (item[0] == id) {
                int n = Math.min(qty, item[1]);
                item[1] -= n;
                qty -= n;
                if (item[1] == 0) {
                    items.removeElementAt(i);
                }
            }
        }
    }

    /**
     * Empties the store-room (before a new or loaded game).
     */
    public static final void reset() {
        items.removeAllElements();
        overflow.removeAllElements();
        rewards.removeAllElements();
        // Any open selection is dropped, so a cancelSelection after reset does nothing.
        saved = null;
    }

    /**
     * Every recipe of data/recipes.txt.
     */
    public static final void resetCraft() {
        recipes.removeAllElements();
        // Record 0 of recipes lists every recipe id. The flags start at 0 and are set by
        // refreshRecipes.
        short[] ids = ResourceLoader.shorts(ResourceLoader.field("recipes", 0, 0));
        for (int i = 0; ids != null && i < ids.length; i++) {
            recipes.addElement(new short[]{ids[i], 0});
        }
        refreshRecipes();
    }

    /**
     * items (short n, n × int id, short qty), then overflow (short n, n × int id).
     */
    public static final void save(DataOutputStream out) throws IOException {
        // Counts and quantities are written as shorts and ids as ints, so packed soul ids survive.
        // load must read the same layout.
        out.writeShort(items.size());
        for (int i = 0; i < items.size(); i++) {
            int[] item = (int[]) items.elementAt(i);
            out.writeInt(item[0]);
            out.writeShort(item[1]);
        }
        out.writeShort(overflow.size());
        for (int i = 0; i < overflow.size(); i++) {
            // Only ids are written; load restores each with qty 1.
            out.writeInt(((int[]) overflow.elementAt(i))[0]);
        }
    }

    /**
     * The equipSlots index item id is worn in, -1 for no equipment.
     */
    public static final byte slotOf(short id) {
        short[] info = info(id);
        // An id without item data gives -1.
        return (byte) (info == null ? -1 : info[1]);
    }

    public static final boolean storeItem(int id, int qty, Object owner) {
        return store(id, qty) == 0;
    }

    public static final boolean storeItem(int[] item, Object owner) {
        // The caller's array itself becomes the store-room entry; it is not copied.
        if (item[0] > 65535) {
            if (items.size() < capacity) {
                items.addElement(item);
                return true;
            }
            return false;
        }
        return store(item[0], item[1]) == 0;
    }
}
