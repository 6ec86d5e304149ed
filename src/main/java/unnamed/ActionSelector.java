package unnamed;

import java.util.Vector;

/**
 * 敌人与自动行动单位的选择：走向最近的敌手，用第一个够得着的行动。
 *
 * Results: direction = the action (0 attack or a skill id), pathIndex = index into moveCells of the
 * cell to move to, slot = index into attackCells of the cell to hit (-1 = none).
 */
public class ActionSelector {
    public static short direction;

    public static int pathIndex;

    public static int slot;

    /**
     * Needs unit.moveCells (Actor.register). Tries the attack, then every skill the unit can pay
     * for, from each move cell nearest first; the first that hits a foe wins and unit.attackCells
     * is its reach from that cell. Otherwise the unit only moves to the move cell nearest to the
     * nearest foe. Returns the foe hit, or null.
     */
    public static final Actor pick(Actor unit, int actionSlot) {
        // All three results are reset on every call, so a null return never leaves an earlier
        // choice behind.
        direction = 0;
        pathIndex = -1;
        slot = -1;
        // These are x, y pairs and p steps by 2, so pathIndex is the index of an x and never odd.
        int[] cells = unit.moveCells;
        if (cells == null || cells.length == 0) {
            return null;
        }
        Vector foes = foesOf(unit);
        if (foes.isEmpty()) {
            return null;
        }
        // Index 0 stays 0 for the plain attack, which costs nothing; the unit's skills follow in
        // their own order.
        short[] actions = new short[unit.skillIds.length + 1];
        System.arraycopy(unit.skillIds, 0, actions, 1, unit.skillIds.length);
        for (int a = 0; a < actions.length; a++) {
            if (a > 0 && !canPay(unit, actions[a])) {
                continue;
            }
            byte[] route = Actor.getRoute(unit, actions[a]);
            for (int p = 0; p < cells.length; p += 2) {
                // Every cell the action can target from this move cell, then the area it would hit
                // around each of those cells.
                int[] reach = Actor.reachableCells(unit, route[0], route[1], route[2], cells[p], cells[p + 1]);
                for (int s = 0; s < reach.length; s += 2) {
                    int[] area = Actor.reachableCells(unit, route[3], route[4], route[5], reach[s], reach[s + 1]);
                    for (int i = 0; i < foes.size(); i++) {
                        Actor foe = (Actor) foes.elementAt(i);
                        if (Actor.contains(area, foe.tileX, foe.tileY)) {
                            direction = actions[a];
                            pathIndex = p;
                            slot = s;
                            // The reach is taken from the move cell, not from the unit's present
                            // tile, and slot indexes this array.
                            unit.attackCells = reach;
                            return foe;
                        }
                    }
                }
            }
        }
        // Nothing is in reach. foes is not empty here, so nearest is never null below.
        Actor nearest = null;
        for (int i = 0; i < foes.size(); i++) {
            Actor foe = (Actor) foes.elementAt(i);
            if (nearest == null || distance(unit.tileX, unit.tileY, foe) < distance(unit.tileX, unit.tileY, nearest)) {
                nearest = foe;
            }
        }
        for (int p = 0; p < cells.length; p += 2) {
            // Ties keep the earlier cell, and moveCells is nearest first, so the unit walks no
            // further than it has to.
            if (pathIndex == -1 || distance(cells[p], cells[p + 1], nearest) < distance(cells[pathIndex], cells[pathIndex + 1], nearest)) {
                pathIndex = p;
            }
        }
        return null;
    }

    private static Vector foesOf(Actor unit) {
        Vector foes = new Vector();
        // Types 1 and 4 are the enemy side; every other type fights them.
        boolean enemySide = unit.type == 1 || unit.type == 4;
        Vector[] sides = enemySide ? new Vector[]{GameMain.playerUnits, GameMain.allyUnits} : new Vector[]{GameMain.enemyUnits, GameMain.enemyAllyUnits};
        for (int s = 0; s < sides.length; s++) {
            for (int i = 0; sides[s] != null && i < sides[s].size(); i++) {
                Actor a = (Actor) sides[s].elementAt(i);
                // Fallen units and units with a negative id are never foes.
                if (!a.defeated && a.id >= 0) {
                    foes.addElement(a);
                }
            }
        }
        return foes;
    }

    private static boolean canPay(Actor unit, short skill) {
        int cost = ResourceLoader.skillCost(skill);
        // Type 0 pays in SP and type 1 in MP, and sealed[4] or sealed[5] blocks them. Gold (2) and
        // HP (3) skills, which resetTurn can charge, are never chosen here.
        switch (ResourceLoader.skillType(skill)) {
            case 0:
                return unit.sealed[4] == 0 && unit.sp >= cost;
            case 1:
                return unit.sealed[5] == 0 && unit.mp >= cost;
            default:
                return false;
        }
    }

    private static int distance(int x, int y, Actor a) {
        // Steps on the grid, e.g. from 2, 3 to 5, 1 is 3 + 2 = 5.
        return Math.abs(a.tileX - x) + Math.abs(a.tileY - y);
    }
}
