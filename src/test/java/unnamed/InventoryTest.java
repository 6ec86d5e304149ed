/*
 * Checks CommandQueue's store-room rules directly, without menus: stack limits, capacity,
 * all-or-nothing grants, soul packing, prices, crafting, saving and the selection undo. Each test
 * starts from an empty store-room of 15 entries and an empty party. The item and recipe data are
 * loaded once for the class through TestDevice.init. Store-room entries are int pairs {id, count}.
 * A soul-packed weapon keeps the soul id in the high 16 bits and the weapon id in the low 16 bits,
 * so 12305 << 16 | 257.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The store-room rules of CommandQueue (items of data/items.txt, recipes of data/recipes.txt). */
public class InventoryTest {
    /**
     * Item ids from the loaded data, named after how the tests use them.
     */
    static final int POTION = 16, ETHER = 17, SWORD = 257, GOOD_SWORD = 258, CLOTH = 769;
    static final int ORE = 4097, COAL = 4098, SOUL = 12305, BUNDLE = 20481, THIEF = 20510;

    @BeforeClass
    public static void device() {
        TestDevice.init();
    }

    @Before
    public void emptyStore() {
        CommandQueue.reset();
        // Capacity counts entries, not items; 15 is the value a new game has.
        CommandQueue.capacity = 15;
        GameMain.partyHeroes.removeAllElements();
    }

    /**
     * Returns the pair the store-room itself holds, not a copy, so the test sees what is stored.
     */
    private static int[] entry(int i) {
        return (int[]) CommandQueue.items.elementAt(i);
    }

    @Test
    public void capacityStacksAndPartialBuy() {
        // With two entries, 150 potions split into stacks of 99 and 51 and fill both, so any new
        // id is then refused.
        CommandQueue.capacity = 2;
        assertTrue(CommandQueue.storeItem(POTION, 150, null));
        assertEquals(2, CommandQueue.items.size());
        assertEquals(99, entry(0)[1]);
        assertEquals(51, entry(1)[1]);
        assertFalse(CommandQueue.storeItem(ETHER, 1, null));
        assertFalse(CommandQueue.hasItem(ETHER, 1));

        int[] result = new int[2];
        // Only 48 more potions fit into the second stack (99 - 51), so result[1] is the 12 left
        // over from 60, and the store-room then holds 198.
        CommandQueue.fillBuyResult((short) POTION, (short) 60, result);
        assertEquals(1, result[0]);
        assertEquals(12, result[1]);
        assertTrue(CommandQueue.hasItem(POTION, 198));

        // Taking 150 of the 198 empties one stack and drops its entry, leaving a single stack of
        // 48.
        CommandQueue.removeItem(POTION, 150);
        assertEquals(1, CommandQueue.items.size());
        assertTrue(CommandQueue.hasItem(POTION, 48));
        assertFalse(CommandQueue.hasItem(POTION, 49));
    }

    @Test
    public void grantItemsWithCheckRoomGivesAllOrNothing() {
        CommandQueue.capacity = 1;
        short[] chest = {POTION, 2, ETHER, 1};
        // With the room check on, a chest that does not fully fit into the one free entry is
        // refused and nothing is stored.
        assertFalse(CommandQueue.grantItems(chest, false, true, false));
        assertEquals(0, CommandQueue.items.size());
        // With the last flag set, the call reports success but stores nothing.
        assertTrue(CommandQueue.grantItems(new short[]{POTION, 2}, false, true, true));
        assertEquals(0, CommandQueue.items.size());
        // Without the room check, the potions that fit are stored and the call still succeeds.
        assertTrue(CommandQueue.grantItems(chest, false, false, false));
        assertTrue(CommandQueue.hasItem(POTION, 2));
    }

    @Test
    public void soulPacksOnceIntoAPlainWeapon() {
        int packed = CommandQueue.injectSoul(SWORD, SOUL);
        assertEquals(SOUL << 16 | SWORD, packed);
        assertEquals("铁剑(火之魂)", CommandQueue.itemName(packed));
        // An already packed weapon, a non-weapon (769) and a non-soul (4097) all give 0.
        assertEquals(0, CommandQueue.injectSoul(packed, SOUL));
        assertEquals(0, CommandQueue.injectSoul(CLOTH, SOUL));
        assertEquals(0, CommandQueue.injectSoul(SWORD, ORE));
        // The cast to short keeps the low 16 bits, which are weapon 257, and its slot is 0.
        assertEquals(0, CommandQueue.slotOf((short) packed));

        // a packed item never stacks, and comes back from a hero through overflow
        CommandQueue.storeItem(CommandQueue.makeItem(packed), null);
        CommandQueue.storeItem(CommandQueue.makeItem(packed), null);
        // The two identical packed items make two entries instead of one stack.
        assertEquals(2, CommandQueue.items.size());
        int[] worn = CommandQueue.makeItem(packed);
        CommandQueue.overflow.addElement(worn);
        // decodeItem takes the matching array out of overflow and returns that same object.
        assertSame(worn, CommandQueue.decodeItem(packed));
        assertEquals(0, CommandQueue.overflow.size());
        CommandQueue.items.addElement(new int[]{SOUL, 1});
        assertEquals(1, CommandQueue.listSouls().size());
        // listSouls finds the one loose soul, and listEquips for slot 0 finds both packed swords.
        assertEquals(2, CommandQueue.listEquips((byte) 0).size());
    }

    @Test
    public void pricesSellingAndPoints() {
        // The third argument scales the price: 3 potions at 100 give 60, and one sword at 25 gives
        // 25.
        assertEquals(60, CommandQueue.priceOf((short) POTION, 3, 100));
        assertEquals(25, CommandQueue.priceOf((short) SWORD, 1, 25));
        assertEquals(-10, CommandQueue.priceOf((short) BUNDLE, 1, 100));
        assertEquals(-30, CommandQueue.priceOf((short) THIEF, 1, 100));
        // The effects and parameters of item 20510 build the list it grants: one of 10241, which
        // fits slot 4, while a potion has no slot (-1).
        short[] bundle = CommandQueue.buildItems(ResourceLoader.itemEffects((short) THIEF),
                ResourceLoader.itemEffectParams((short) THIEF));
        assertArrayEquals(new short[]{10241, 1}, bundle);
        assertEquals(4, CommandQueue.slotOf((short) 10241));
        assertEquals(-1, CommandQueue.slotOf((short) POTION));
    }

    @Test
    public void thiefAccessoryLetsThePartyOpenLockedChests() {
        Actor hero = GameMain.loadHeroData((short) 1);
        GameMain.partyHeroes.addElement(hero);
        assertFalse(GameMain.anyHeroHasFlag());
        hero.equipSlots[CommandQueue.slotOf((short) 10241)] = 10241;
        // recalcStats runs after the slot change so the hero's stats include the accessory before
        // the flag is checked.
        Actor.recalcStats(hero);
        assertTrue(GameMain.anyHeroHasFlag());
    }

    @Test
    public void forgingConsumesMaterialsFromStoreOrHero() throws Exception {
        CommandQueue.resetCraft();
        assertEquals(1, CommandQueue.recipes.size());
        // resetCraft leaves one recipe; canCraft gives 2 for id 259, and 0 for the sword once 3
        // ore and 1 coal are stored.
        assertEquals(2, CommandQueue.canCraft(GOOD_SWORD + 1));
        CommandQueue.storeItem(ORE, 3, null);
        CommandQueue.storeItem(COAL, 1, null);
        assertEquals(0, CommandQueue.canCraft(GOOD_SWORD));

        // the sword is worn: the new one takes its place on that hero
        Actor hero = new Actor((short) 1, ResourceLoader.loadActorData(1 << 16));
        hero.id = 1;
        hero.equipSlots = new int[5];
        hero.equipSlots[0] = SWORD;
        GameMain.partyHeroes.addElement(hero);
        // Called after the hero joins the party; the recipe's second field is then 1.
        CommandQueue.refreshRecipes();
        assertEquals(1, ((short[]) CommandQueue.recipes.elementAt(0))[1]);
        // Crafting for the hero returns {1, 257}, uses 2 of the 3 ore and the one coal, and puts
        // 258 into slot 0.
        int[] lost = CommandQueue.craftItem((short) GOOD_SWORD, hero);
        assertArrayEquals(new int[]{1, SWORD}, lost);
        assertEquals(GOOD_SWORD, hero.equipSlots[0]);
        assertTrue(CommandQueue.hasItem(ORE, 1));
        assertFalse(CommandQueue.hasItem(ORE, 2));
        assertFalse(CommandQueue.hasItem(COAL, 1));

        // from the store-room only: the new one goes there
        CommandQueue.storeItem(SWORD, 1, null);
        CommandQueue.storeItem(ORE, 1, null);
        CommandQueue.storeItem(COAL, 1, null);
        // With no hero, the result is {0, 0}, and the stored sword, ore and coal become a single
        // entry of 258.
        assertArrayEquals(new int[]{0, 0}, CommandQueue.craftItem((short) GOOD_SWORD, null));
        assertEquals(1, CommandQueue.items.size());
        assertArrayEquals(new int[]{GOOD_SWORD, 1}, entry(0));
    }

    @Test
    public void soulWeaponThroughCommandsLeavesTheSpareItems() {
        GameMain game = new GameMain();
        Actor hero = GameMain.loadHeroData((short) 1); // wears the sword
        GameMain.partyHeroes.addElement(hero);
        GameMain.selectedHero = hero;
        CommandQueue.storeItem(SWORD, 1, null);
        CommandQueue.storeItem(SOUL, 1, null);
        // Command 55 reads the slot index and the soul to inject from these UI variables.
        GameMain.uiManager.vars.put("索引", new Integer(0));
        GameMain.uiManager.vars.put("物品ID", new Integer(SOUL));
        game.handleCommand((byte) 55, null);
        int packed = SOUL << 16 | SWORD;
        assertEquals(packed, hero.equipSlots[0]);
        assertFalse(CommandQueue.hasItem(SOUL, 1));
        assertTrue("the spare sword stays", CommandQueue.hasItem(SWORD, 1));

        // selling the soul weapon (commands 47, 48, 8) takes it, not the plain sword
        CommandQueue.storeItem(CommandQueue.makeItem(packed), null);
        GameMain.gold = 0;
        // Command 8 sells the pair {id, count}; the packed sword brings 25 gold, and only its
        // entry is removed.
        game.handleCommand((byte) 8, new int[]{packed, 1});
        assertEquals(25, GameMain.gold);
        assertFalse(CommandQueue.hasItem(packed, 1));
        assertTrue(CommandQueue.hasItem(SWORD, 1));
    }

    @Test
    public void saveLoadRoundTripAndSelection() throws Exception {
        int packed = SOUL << 16 | SWORD;
        CommandQueue.storeItem(POTION, 5, null);
        CommandQueue.storeItem(CommandQueue.makeItem(packed), null);
        CommandQueue.overflow.addElement(CommandQueue.makeItem(SOUL << 16 | GOOD_SWORD));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The stream is read back after reset, so the stored pairs and the overflow entry checked
        // below come from it.
        CommandQueue.save(new DataOutputStream(bytes));
        CommandQueue.reset();
        CommandQueue.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(2, CommandQueue.items.size());
        assertArrayEquals(new int[]{POTION, 5}, entry(0));
        assertArrayEquals(new int[]{packed, 1}, entry(1));
        assertEquals(SOUL << 16 | GOOD_SWORD, ((int[]) CommandQueue.overflow.elementAt(0))[0]);
        assertEquals(1, CommandQueue.recipes.size());

        // cancelSelection undoes removals made since prepareSelection and brings the 5 potions
        // back; after applySelection and clearSelection, a cancel no longer restores the 2
        // removed, leaving 3.
        CommandQueue.prepareSelection();
        CommandQueue.removeItem(POTION, 5);
        CommandQueue.cancelSelection();
        assertTrue(CommandQueue.hasItem(POTION, 5));
        CommandQueue.removeItem(POTION, 2);
        CommandQueue.applySelection();
        CommandQueue.clearSelection();
        CommandQueue.cancelSelection();
        assertFalse(CommandQueue.hasItem(POTION, 4));
    }
}
