package unnamed;

import java.util.Vector;
import java.util.Hashtable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;

/**
 * 角色：主角、路人、敌人（宝箱 TreasureUnit 也是角色）。
 *
 * The data of new Actor(id, data) is what ResourceLoader.loadActorData returns (the layout is
 * written there); the name is record id of data/actors.txt. Sides by type: 1 enemy (enemyUnits),
 * 2 player (playerUnits and the party), 3 ally (allyUnits), 4 enemy's ally (enemyAllyUnits).
 * direction 0 south, 1 east, 2 west, 3 north; the sprite plays row animBase + direction / 2 (0 walking, 2 battle).
 * posX/posY are the map pixels of the feet; MapScene paints the actors of layer.units.
 *
 * stats: 0 gold dropped, 1 exp given when killed, 2 item dropped (0 none), 7 attack, 8 defense,
 * 9 move points, 10 attack range, 14 MP regen %, 16 extra wait turns, 18 drain %, 25 HP regen %, 26 SP regen, 29 sees
 * hidden chests. Damage = attack - defense (+ a skill's power), at least 1.
 */
public class Actor {
    public static final int STAT_COUNT = 30;
    public static final int ATTACK = 7;
    public static final int DEFENSE = 8;
    public static final int MOVE = 9;
    public static final int RANGE = 10;

    // 本次行动还能做几次
    public int actionsLeft;
    public int actionSlot;
    public int actionTick;
    // 本回合还能行动
    public boolean active;
    // 回合开始时第二条（MP）、第一条（HP）、第三条（SP）的回复量
    public int mpDelta;
    public int hpDelta;
    public int spDelta;
    // 攻击范围、效果范围、移动范围：x, y 成对
    public int[] attackCells;
    public int[] effectCells;
    public int[] moveCells;
    // 升级前的等级、HP、MP、SP、攻击、防御（升级面板用）
    public int[] baseStats;
    public boolean canRetaliate;
    public boolean defeated;
    public short direction;
    // 装备图标标记 [5][4]
    public byte[][] equipment;
    // 0 武器 1 防具 2 头 3 鞋 4 饰品：物品编号，0 为空
    public int[] equipSlots;
    // 本级的经验（满 100 升一级）
    public int expRemainder;
    // 选中的行动：0 攻击，技能编号，物品编号
    public short facing;
    public boolean finished;
    public byte[] flags;
    public short hp;
    public short maxHp;
    public short mp;
    public short maxMp;
    public short sp;
    public short maxSp;
    public int iconIndex;
    public short id;
    // 本次行动得到的经验（战斗卡片显示用）
    public int lastDamage;
    public short level;
    public static int moveFlags;
    public String name;
    // 走的路：x, y 成对，先是出发的格子，再是每一步；走完后仍保留
    public short[] path;
    public static int pendingDamage;
    public static int pendingGold;
    public int posX;
    public int posY;
    public boolean queued;
    public byte[] sealed;
    public short[] skillIds;
    public Sprite sprite;
    public int[] stats;
    public short statusValue;
    public boolean talking;
    public int targetSlot = -1;
    public int tileX;
    public int tileY;
    public short type;
    public short waitTicks;

    // 所在地图
    private MapScene map;
    // 0 行走，2 战斗（宝箱：0 关，2 开）
    private int animBase;
    // 下一步在 path 里的序号（成对计）
    private int pathStep;
    // 装备加到 stats / maxHp 上的量，装备设的标记
    private int[] bonus = new int[STAT_COUNT];
    private int bonusHp;
    private boolean[] bonusFlags = new boolean[32];
    // 对话头像
    private short portrait;
    // 正在表现的行动（drawPortrait 显示它的名字）
    private short shownAction;

    // 范围标记（MapSprite）：移动、攻击、效果
    private static Vector[] marks = {new Vector(), new Vector(), new Vector()};
    private static final short[] MARK_IMAGES = {611, 612, 613};

    /**
     * With data null the actor is empty: zero stats, no skills, no sprite (read fills it in).
     * Otherwise the fields are read in the order loadActorData lays them out.
     */
    public Actor(short id, short[] data) {
        this.id = id;
        this.name = ResourceLoader.field("actors", id, 0);
        if (this.name == null) {
            this.name = "";
        }
        this.stats = new int[STAT_COUNT];
        this.flags = new byte[32];
        this.sealed = new byte[8];
        this.skillIds = new short[0];
        this.equipSlots = new int[5];
        this.equipment = new byte[5][4];
        this.baseStats = new int[6];
        if (data == null) {
            return;
        }
        int k = 0;
        this.type = data[k++];
        this.direction = data[k++];
        this.level = data[k++];
        this.expRemainder = data[k++];
        short spriteId = data[k++];
        this.iconIndex = data[k++];
        this.hp = data[k++];
        this.maxHp = data[k++];
        this.mp = data[k++];
        this.maxMp = data[k++];
        this.sp = data[k++];
        this.maxSp = data[k++];
        for (int i = 0; i < STAT_COUNT; i++) {
            this.stats[i] = data[k++];
        }
        // The skill count comes first, then that many skill ids, then the five equipment slots.
        this.skillIds = new short[data[k++]];
        for (int i = 0; i < this.skillIds.length; i++) {
            this.skillIds[i] = data[k++];
        }
        for (int i = 0; i < 5; i++) {
            this.equipSlots[i] = data[k++];
        }
        // A sprite id of 0 or below leaves sprite null; playAnim and walk then skip the drawing.
        if (spriteId > 0) {
            this.sprite = new Sprite(spriteId, 0, 0);
            playAnim(this);
        }
        // Adds the equipment bonus on top of the raw stats; bonus is still all zero, so nothing is
        // taken off first.
        recalcStats(this);
    }

    // ---------------------------------------------------------------- map

    private static int tileSize(Actor a) {
        // Falls back to the current scene, then to 16 pixels, so pixel positions work before
        // attach.
        MapScene m = a.map != null ? a.map : GameMain.mapScene;
        return m != null && m.layer != null ? m.layer.tileSize : 16;
    }

    private static Vector cellUnits(MapScene m, int x, int y) {
        if (m == null || m.layer == null || m.layer.units == null
                || x < 0 || y < 0 || x >= m.layer.columns || y >= m.layer.rows) {
            return null;
        }
        // units is indexed by tileKey - 1; off-map tiles give null instead.
        return m.layer.units[m.layer.tileKey(x, y) - 1];
    }

    private static void putOnCell(Actor a) {
        Vector v = cellUnits(a.map, a.tileX, a.tileY);
        // The contains check keeps an actor from being listed twice on one tile.
        if (v != null && !v.contains(a)) {
            v.addElement(a);
        }
    }

    private static void takeOffMap(Actor a, MapScene m) {
        Vector v = cellUnits(m, a.tileX, a.tileY);
        if (v != null) {
            v.removeElement(a);
        }
    }

    private static void updatePos(Actor a) {
        int ts = tileSize(a);
        // The feet sit at the tile's horizontal centre and bottom edge, e.g. tile 3, 2 at 16 px is
        // 56, 48.
        a.posX = a.tileX * ts + ts / 2;
        a.posY = a.tileY * ts + ts;
    }

    private static void playAnim(Actor a) {
        if (a.sprite != null) {
            // direction / 2 gives row animBase for south and east and animBase + 1 for west and
            // north.
            a.sprite.play(a.animBase + a.direction / 2, -1);
        }
    }

    /**
     * Puts the actor on tile x, y facing dir; animBase 0 walking (closed chest), 2 battle (opened).
     */
    public static final void place(Actor a, short x, short y, int animBase, short dir) {
        // Only an actor that was listed on its old tile is listed on the new one; one not on the
        // map stays off it.
        Vector v = cellUnits(a.map, a.tileX, a.tileY);
        boolean onMap = v != null && v.removeElement(a);
        a.tileX = x;
        a.tileY = y;
        a.animBase = animBase;
        a.direction = dir;
        // Puts pathStep past any path, so walk and isBusy treat the old path as done.
        a.pathStep = Short.MAX_VALUE;
        updatePos(a);
        if (onMap) {
            putOnCell(a);
        }
        playAnim(a);
    }

    /**
     * Binds the actor to a map: it stands in layer.units of its tile from now on.
     */
    public static final void attach(Actor a, MapScene m) {
        // When it leaves another map, it comes off that map's tile lists first.
        if (a.map != null && a.map != m) {
            takeOffMap(a, a.map);
        }
        a.map = m;
        updatePos(a);
        putOnCell(a);
    }

    public static final void enterBattle(Actor a, MapScene m) {
        // Same map: it is only listed on its tile again, e.g. after leaveBattle took it off.
        if (a.map != m) {
            attach(a, m);
        } else {
            putOnCell(a);
        }
    }

    public static final void leaveBattle(Actor a, MapScene m) {
        takeOffMap(a, m);
    }

    /**
     * Teleports the actor to x, y on map m, keeping its facing.
     */
    public static final void placeAt(Actor a, MapScene m, int x, int y) {
        if (m != null && a.map != m) {
            attach(a, m);
        }
        place(a, (short) x, (short) y, a.animBase, a.direction);
    }

    /**
     * The Short key of GameMain.heroByPos: the tile key on the current map (GameMain.mapScene, as
     * GameMain.addHero uses it).
     */
    public final short positionKey() {
        // Prefers the current scene over the actor's own map, to match the keys GameMain.addHero
        // stores; 0 without a layer.
        MapScene m = GameMain.mapScene != null ? GameMain.mapScene : this.map;
        if (m == null || m.layer == null) {
            return 0;
        }
        return m.layer.tileKey(this.tileX, this.tileY);
    }

    public static final short directionTo(Actor a, int x, int y) {
        int dx = x - a.tileX;
        int dy = y - a.tileY;
        // Ties, diagonals included, go vertical; the actor's own tile gives north (3), since dy >
        // 0 fails.
        if (Math.abs(dx) > Math.abs(dy)) {
            return (short) (dx > 0 ? 1 : 2);
        }
        return (short) (dy > 0 ? 0 : 3);
    }

    public static final void faceTo(Actor a, int x, int y) {
        a.direction = directionTo(a, x, y);
    }

    public static final void pathTo(Actor a, MapScene m, int x, int y, Hashtable occupied) {
        pathToLimited(a, m, x, y, occupied, Short.MAX_VALUE);
    }

    /**
     * Shortest path over tiles MapScene.canStep allows and no other unit stands on, at most limit
     * steps: a.path = the start tile, then each step; null when there is none.
     */
    public static final void pathToLimited(Actor a, MapScene m, int x, int y, Hashtable occupied, short limit) {
        // Cleared first, so every early return leaves no path; pathStep 1 is the first step after
        // the start.
        a.path = null;
        a.pathStep = 1;
        if (x == a.tileX && y == a.tileY) {
            return;
        }
        int[] dist = search(a, m, occupied, limit);
        // dist is null only without a map layer; a target off the map also gives no path.
        if (dist == null || x < 0 || y < 0 || x >= m.layer.columns || y >= m.layer.rows) {
            return;
        }
        int cols = m.layer.columns;
        int cell = y * cols + x;
        int n = dist[cell];
        // -1 means unreachable within the limit or blocked; 0 cannot happen here because the start
        // tile returned above.
        if (n <= 0) {
            return;
        }
        // walk back from the target to the start through cells one step closer
        short[] p = new short[(n + 1) * 2];
        p[0] = (short) a.tileX;
        p[1] = (short) a.tileY;
        for (int i = n; i > 0; i--) {
            int cx = cell % cols;
            int cy = cell / cols;
            p[i * 2] = (short) cx;
            p[i * 2 + 1] = (short) cy;
            int d = dist[cell];
            // Up, down, left, right. Left and right are -1 at the row ends, so the walk back never
            // wraps into the next row; up and down off the map fail the range check.
            int[] next = {cell - cols, cell + cols, cx > 0 ? cell - 1 : -1, cx < cols - 1 ? cell + 1 : -1};
            for (int j = 0; j < 4; j++) {
                int c = next[j];
                if (c >= 0 && c < dist.length && dist[c] == d - 1
                        && (d - 1 == 0 || m.canStep(c % cols, c / cols, cx, cy, moveFlags))) {
                    cell = c;
                    break;
                }
            }
        }
        a.path = p;
    }

    /**
     * Steps from the actor's tile to every cell (dist[y * columns + x], -1 = unreachable), passing
     * no tile where another unit stands.
     */
    private static int[] search(Actor a, MapScene m, Hashtable occupied, int limit) {
        if (m == null || m.layer == null) {
            return null;
        }
        int cols = m.layer.columns;
        int rows = m.layer.rows;
        // Indexed y * columns + x; every cell starts unreachable (-1).
        int[] dist = new int[cols * rows];
        for (int i = 0; i < dist.length; i++) {
            dist[i] = -1;
        }
        // A start off the map leaves every cell unreachable, so no path and no move cells.
        if (a.tileX < 0 || a.tileY < 0 || a.tileX >= cols || a.tileY >= rows) {
            return dist;
        }
        // A cell is marked when it is queued, so each is queued at most once and dist.length slots
        // are enough.
        int[] queue = new int[dist.length];
        int head = 0;
        int tail = 0;
        queue[tail++] = a.tileY * cols + a.tileX;
        dist[queue[0]] = 0;
        int[] dx = {0, 0, -1, 1};
        int[] dy = {-1, 1, 0, 0};
        while (head < tail) {
            int cell = queue[head++];
            int cx = cell % cols;
            int cy = cell / cols;
            // Cells at the limit are kept but not expanded, so nothing more than limit steps away
            // is reached.
            if (dist[cell] >= limit) {
                continue;
            }
            for (int j = 0; j < 4; j++) {
                int nx = cx + dx[j];
                int ny = cy + dy[j];
                if (nx < 0 || ny < 0 || nx >= cols || ny >= rows || dist[ny * cols + nx] >= 0) {
                    continue;
                }
                if (!m.canStep(cx, cy, nx, ny, moveFlags)) {
                    continue;
                }
                // occupied maps a Short tile key to the unit on it. Other units block the tile,
                // even as a target; the actor's own entry does not.
                Object other = occupied == null ? null : occupied.get(new Short(m.layer.tileKey(nx, ny)));
                if (other != null && other != a) {
                    continue;
                }
                dist[ny * cols + nx] = dist[cell] + 1;
                queue[tail++] = ny * cols + nx;
            }
        }
        return dist;
    }

    /**
     * A straight walk to x, y: first along x, then along y, through anything.
     */
    public static final void moveStraight(Actor a, int x, int y) {
        // Manhattan length; e.g. from 1, 1 to 3, 0 the steps are 2, 1 then 3, 1 then 3, 0.
        int n = Math.abs(x - a.tileX) + Math.abs(y - a.tileY);
        short[] p = new short[(n + 1) * 2];
        int cx = a.tileX;
        int cy = a.tileY;
        p[0] = (short) cx;
        p[1] = (short) cy;
        for (int i = 1; i <= n; i++) {
            if (cx != x) {
                cx += x > cx ? 1 : -1;
            } else {
                cy += y > cy ? 1 : -1;
            }
            p[i * 2] = (short) cx;
            p[i * 2 + 1] = (short) cy;
        }
        // Target on its own tile: no path at all.
        a.path = n > 0 ? p : null;
        a.pathStep = 1;
    }

    /**
     * Moves speed pixels along the path; true while the actor is still on its way. On each new
     * tile it moves to that tile's units. The path stays when the walk is over.
     */
    public static final boolean walk(Actor a, short[] path, MapScene m, int speed) {
        // pathStep counts pairs; no path or a finished one means the actor is not moving.
        if (path == null || a.pathStep >= path.length / 2) {
            return false;
        }
        int i = a.pathStep * 2;
        int tx = path[i];
        int ty = path[i + 1];
        int ts = tileSize(a);
        int goalX = tx * ts + ts / 2;
        int goalY = ty * ts + ts;
        short dir = directionTo(a, tx, ty);
        // Restarts the walk cycle when the actor turns or the sprite has stopped.
        if (dir != a.direction || a.sprite != null && !a.sprite.playing) {
            a.direction = dir;
            playAnim(a);
        }
        // At most speed pixels on each axis per frame, never past the goal; both axes move in the
        // same frame.
        a.posX += goalX > a.posX ? Math.min(speed, goalX - a.posX) : -Math.min(speed, a.posX - goalX);
        a.posY += goalY > a.posY ? Math.min(speed, goalY - a.posY) : -Math.min(speed, a.posY - goalY);
        // The tile changes only on arrival; until then the actor is still listed on the tile it
        // left.
        if (a.posX == goalX && a.posY == goalY) {
            Vector v = cellUnits(m, a.tileX, a.tileY);
            boolean onMap = v != null && v.removeElement(a);
            a.tileX = tx;
            a.tileY = ty;
            if (onMap) {
                putOnCell(a);
            }
            a.pathStep++;
            // Returns false on the very frame the last tile is reached.
            return a.pathStep < path.length / 2;
        }
        return true;
    }

    /**
     * A follower snaps to its tile and stands.
     */
    public static final void updateFollow(Actor a) {
        updatePos(a);
        playAnim(a);
    }

    // ---------------------------------------------------------------- dialog

    public static final void setPortraitFrame(Actor a, short frameId) {
        a.portrait = frameId;
    }

    /**
     * The portrait of the speaker set by setPortraitFrame, or null.
     */
    public static final FrameImage getPortrait(short actorId) {
        Actor a = GameMain.findHero(actorId);
        if (a == null || a.portrait <= 0) {
            return null;
        }
        return GlyphTable.get(a.portrait, false);
    }

    /**
     * The speaker stops talking; its portrait leaves the cache.
     */
    public static final void remove(short actorId) {
        Actor a = GameMain.findHero(actorId);
        if (a != null) {
            a.talking = false;
            // The portrait's frame is dropped from GlyphTable.cache under an Integer key of its
            // id.
            GlyphTable.cache.remove(new Integer(a.portrait));
        }
    }

    public static final void release(Actor a) {
        // takeOffMap does nothing when map is already null, so release can run twice.
        takeOffMap(a, a.map);
        a.map = null;
        a.sprite = null;
    }

    // ---------------------------------------------------------------- stats

    /**
     * Level up every 100 exp.
     */
    public static final void addExp(Actor a, short amount) {
        a.expRemainder += amount;
        // Several levels can come at once, e.g. 95 + 230 = 325 gives three levels and 25 left.
        while (a.expRemainder >= 100) {
            a.expRemainder -= 100;
            levelUp(a);
        }
    }

    /**
     * One level: HP +10, MP +3, SP +2, attack +2, defense +1, and the gauges refill.
     */
    public static final void levelUp(Actor a) {
        a.level++;
        a.maxHp += 10;
        a.maxMp += 3;
        a.maxSp += 2;
        a.stats[ATTACK] += 2;
        a.stats[DEFENSE] += 1;
        a.hp = a.maxHp;
        a.mp = a.maxMp;
        a.sp = a.maxSp;
    }

    /**
     * Item effect type with its operands (see items.txt): 1 HP, 2 MP, 3 SP +p[0]; 10 stats[p[0]]
     * += p[1]; 11 maxHp += p[0]; 14 flags[p[0]] = 1.
     */
    public static final void applyEffect(Actor a, short type, short[] p, Actor source) {
        switch (type) {
            case 1:
                // Capped at maxHp; the result is cast back to short.
                a.hp = (short) Math.min(a.maxHp, a.hp + p[0]);
                break;
            case 2:
                a.mp = (short) Math.min(a.maxMp, a.mp + p[0]);
                break;
            case 3:
                a.sp = (short) Math.min(a.maxSp, a.sp + p[0]);
                break;
            case 10:
                // Type 10 changes stats for good, outside the bonus recalcStats tracks; p[0] must
                // be below STAT_COUNT.
                a.stats[p[0]] += p[1];
                break;
            case 11:
                a.maxHp += p[0];
                break;
            case 14:
                // A flag set here is not in bonusFlags, so recalcStats leaves it set.
                a.flags[p[0]] = 1;
                break;
        }
    }

    /**
     * Takes the old equipment bonus out of stats, maxHp and flags and adds the bonus of what is
     * equipped now (item effects 10, 11, 14 of each slot and of its injected soul).
     */
    public static final void recalcStats(Actor a) {
        // bonus holds what was added last time; taking it out first keeps repeated calls from
        // stacking.
        for (int i = 0; i < STAT_COUNT; i++) {
            a.stats[i] -= a.bonus[i];
            a.bonus[i] = 0;
        }
        a.maxHp -= a.bonusHp;
        a.bonusHp = 0;
        // Only flags the equipment set are cleared, whoever else set them too.
        for (int i = 0; i < a.bonusFlags.length; i++) {
            if (a.bonusFlags[i]) {
                a.flags[i] = 0;
                a.bonusFlags[i] = false;
            }
        }
        for (int i = 0; i < a.equipSlots.length; i++) {
            int item = a.equipSlots[i];
            if (item != 0) {
                // The low 16 bits are the item id, the high 16 bits its soul.
                addBonus(a, (short) (item & 0xFFFF));
                // Above 65535 a soul is in the high half, e.g. (7 << 16) | 12 = 458764 adds item
                // 12 and soul 7.
                if (item > 65535) {
                    addBonus(a, (short) (item >>> 16));
                }
            }
        }
        for (int i = 0; i < STAT_COUNT; i++) {
            a.stats[i] += a.bonus[i];
        }
        a.maxHp += a.bonusHp;
        // A lowered maxHp pulls hp down to it here.
        refreshStats(a);
    }

    private static void addBonus(Actor a, short item) {
        short[] types = ResourceLoader.itemEffects(item);
        short[][] params = ResourceLoader.itemEffectParams(item);
        if (types == null) {
            return;
        }
        for (int i = 0; i < types.length; i++) {
            switch (types[i]) {
                case 10:
                    // params[i][0] must be a stat index below STAT_COUNT.
                    a.bonus[params[i][0]] += params[i][1];
                    break;
                case 11:
                    a.bonusHp += params[i][0];
                    break;
                case 14:
                    a.bonusFlags[params[i][0]] = true;
                    a.flags[params[i][0]] = 1;
                    break;
            }
        }
    }

    /**
     * HP, MP and SP stay within 0 and their maxima.
     */
    public static final void refreshStats(Actor a) {
        // The maximum is applied first, then 0, so a negative maximum gives 0.
        a.hp = (short) Math.max(0, Math.min(a.hp, a.maxHp));
        a.mp = (short) Math.max(0, Math.min(a.mp, a.maxMp));
        a.sp = (short) Math.max(0, Math.min(a.sp, a.maxSp));
    }

    public static final void refreshView(Actor a) {
        refreshStats(a);
        playAnim(a);
    }

    public static final void refresh(Actor a) {
        refreshView(a);
    }

    public static final void clearSkills(Actor a) {
        a.facing = 0;
    }

    public static final void detach(Actor a) {
        recalcStats(a);
    }

    public static final void unbind(Actor a) {
        recalcStats(a);
    }

    public static final boolean hasSp(Actor a, short skillId) {
        // True also when sp exactly covers the cost.
        return a.sp - ResourceLoader.skillCost(skillId) >= 0;
    }

    /**
     * Full restore (bought "continue"): back on its tile with full HP, MP and SP.
     */
    public static final void leave(Actor a) {
        revive(a);
        a.hp = a.maxHp;
        a.mp = a.maxMp;
        a.sp = a.maxSp;
        playAnim(a);
    }

    // a fallen unit stands on its tile again with 1 HP
    private static void revive(Actor a) {
        // Only a fallen unit comes back; one still standing keeps its HP.
        if (a.defeated) {
            a.defeated = false;
            a.finished = false;
            a.hp = 1;
            // Undoes markDead: listed on its tile again and back in heroByPos under its tile key.
            putOnCell(a);
            if (a.map != null) {
                GameMain.heroByPos.put(new Short(a.positionKey()), a);
            }
        }
    }

    // ---------------------------------------------------------------- save

    /**
     * id, type, level, exp, gauges, stats, baseStats, flags, sealed, skills, equipment, battle
     * turn state, tile, direction and animation base.
     */
    public static final void write(Actor a, DataOutputStream out) throws IOException {
        // read takes these fields in exactly this order; each array goes as a short length, then
        // its values.
        out.writeShort(a.id);
        out.writeShort(a.type);
        out.writeShort(a.level);
        out.writeInt(a.expRemainder);
        out.writeShort(a.hp);
        out.writeShort(a.maxHp);
        out.writeShort(a.mp);
        out.writeShort(a.maxMp);
        out.writeShort(a.sp);
        out.writeShort(a.maxSp);
        writeInts(out, a.stats);
        writeInts(out, a.baseStats);
        // bonus and bonusHp are saved so that the next recalcStats takes out exactly what was
        // added before saving.
        writeInts(out, a.bonus);
        // bonusHp goes out as a short, so it must fit in -32768..32767.
        out.writeShort(a.bonusHp);
        out.writeShort(a.flags.length);
        out.write(a.flags);
        out.writeShort(a.sealed.length);
        out.write(a.sealed);
        out.writeShort(a.skillIds.length);
        for (int i = 0; i < a.skillIds.length; i++) {
            out.writeShort(a.skillIds[i]);
        }
        writeInts(out, a.equipSlots);
        out.writeShort(a.statusValue);
        out.writeBoolean(a.active);
        out.writeShort(a.actionsLeft);
        out.writeBoolean(a.defeated);
        out.writeShort(a.tileX);
        out.writeShort(a.tileY);
        out.writeShort(a.direction);
        out.writeShort(a.animBase);
    }

    public static final Actor read(DataInputStream in) throws IOException {
        short id = in.readShort();
        Actor a = GameMain.loadHeroData(id);
        if (a == null) {
            a = new Actor(id, null);
        }
        a.type = in.readShort();
        a.level = in.readShort();
        a.expRemainder = in.readInt();
        a.hp = in.readShort();
        a.maxHp = in.readShort();
        a.mp = in.readShort();
        a.maxMp = in.readShort();
        a.sp = in.readShort();
        a.maxSp = in.readShort();
        a.stats = readInts(in);
        a.baseStats = readInts(in);
        a.bonus = readInts(in);
        a.bonusHp = in.readShort();
        // The array lengths come from the stream, so a saved actor keeps the sizes it was written
        // with.
        a.flags = new byte[in.readShort()];
        in.readFully(a.flags);
        a.sealed = new byte[in.readShort()];
        in.readFully(a.sealed);
        a.skillIds = new short[in.readShort()];
        for (int i = 0; i < a.skillIds.length; i++) {
            a.skillIds[i] = in.readShort();
        }
        a.equipSlots = readInts(in);
        a.statusValue = in.readShort();
        a.active = in.readBoolean();
        a.actionsLeft = in.readShort();
        a.defeated = in.readBoolean();
        short x = in.readShort();
        short y = in.readShort();
        short dir = in.readShort();
        // Through place, so posX/posY and the animation follow the read tile and facing. The actor
        // joins a tile list only if it was already on one.
        place(a, x, y, in.readShort(), dir);
        return a;
    }

    private static void writeInts(DataOutputStream out, int[] values) throws IOException {
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeInt(values[i]);
        }
    }

    private static int[] readInts(DataInputStream in) throws IOException {
        int[] values = new int[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }

    // ---------------------------------------------------------------- battle

    // 1 and 4 fight 2 and 3
    private static boolean isFoe(Actor a, Actor b) {
        // True when exactly one of the two is on the enemy side (types 1 and 4).
        return (a.type == 1 || a.type == 4) != (b.type == 1 || b.type == 4);
    }

    private static boolean isSkill(short action) {
        // An action is a skill only when it is positive and skills.txt has its record; any other
        // non-zero action is an item.
        return action > 0 && ResourceLoader.record("skills", action) != null;
    }

    /**
     * Two (shape, min, max) triples: where the action reaches from the unit, and the area it hits
     * around that cell. Attack: 1..stats[10] (at least 1); a skill: skills.txt field 2; an item:
     * the unit itself or a neighbour.
     */
    public static final byte[] getRoute(Actor a, short action) {
        if (action == 0) {
            // Plain attack: steps 1..range, and the hit area is the target cell alone. A range
            // below 1 still reaches the four neighbours.
            return new byte[]{0, 1, (byte) Math.max(1, a.stats[RANGE]), 0, 0, 0};
        }
        short[] s = isSkill(action) ? ResourceLoader.shorts(ResourceLoader.field("skills", action, 2)) : null;
        if (s != null) {
            return new byte[]{(byte) s[0], (byte) s[1], (byte) s[2], (byte) s[3], (byte) s[4], (byte) s[5]};
        }
        // Item, or a skill without route data: its own tile or a neighbour, hitting only that
        // cell.
        return new byte[]{0, 0, 1, 0, 0, 0};
    }

    /**
     * x, y pairs of the map cells at distance min..max from x, y: shape 0 steps (|dx|+|dy|),
     * 1 straight lines only, 2 square (max(|dx|,|dy|)).
     */
    public static final int[] reachableCells(Actor a, byte shape, int min, int max, int x, int y) {
        // Needs a map with a layer; no null check here.
        MapScene m = a.map != null ? a.map : GameMain.mapScene;
        int cols = m.layer.columns;
        int rows = m.layer.rows;
        Vector cells = new Vector();
        // Scans the square of side 2 * max + 1 row by row and skips cells off the map. E.g. shape
        // 0, 1..1 at 5, 5 gives 5, 4 then 4, 5 then 6, 5 then 5, 6.
        for (int cy = y - max; cy <= y + max; cy++) {
            for (int cx = x - max; cx <= x + max; cx++) {
                if (cx < 0 || cy < 0 || cx >= cols || cy >= rows) {
                    continue;
                }
                int dx = Math.abs(cx - x);
                int dy = Math.abs(cy - y);
                int d = shape == 2 ? Math.max(dx, dy) : dx + dy;
                // Shape 1 keeps only cells in the same row or column, measured in steps.
                if (d < min || d > max || shape == 1 && dx != 0 && dy != 0) {
                    continue;
                }
                cells.addElement(new int[]{cx, cy});
            }
        }
        int[] result = new int[cells.size() * 2];
        for (int i = 0; i < cells.size(); i++) {
            int[] c = (int[]) cells.elementAt(i);
            result[i * 2] = c[0];
            result[i * 2 + 1] = c[1];
        }
        return result;
    }

    // x, y is one of the pairs of cells
    static boolean contains(int[] cells, int x, int y) {
        if (cells == null) {
            return false;
        }
        for (int i = 0; i < cells.length; i += 2) {
            if (cells[i] == x && cells[i + 1] == y) {
                return true;
            }
        }
        return false;
    }

    /**
     * The selected unit's move range (moveCells, nearest first) and its marks.
     */
    public static final void register(Actor a, MapScene m, Hashtable occupied) {
        // The limit is the move points, so every reachable cell has a distance of 0..stats[MOVE].
        int[] dist = search(a, m, occupied, a.stats[MOVE]);
        Vector cells = new Vector();
        int cols = m.layer.columns;
        // One pass per distance puts the nearest cells first (its own tile at 0), which
        // ActionSelector depends on; equal distances come in row order.
        for (int d = 0; d <= a.stats[MOVE]; d++) {
            for (int i = 0; i < dist.length; i++) {
                if (dist[i] == d) {
                    cells.addElement(new Integer(i));
                }
            }
        }
        a.moveCells = new int[cells.size() * 2];
        for (int i = 0; i < cells.size(); i++) {
            int c = ((Integer) cells.elementAt(i)).intValue();
            a.moveCells[i * 2] = c % cols;
            a.moveCells[i * 2 + 1] = c / cols;
        }
        // Reach and area marks of the last selection go before the move marks show.
        clearMarks(m, 1);
        clearMarks(m, 2);
        // Enemies and units whose turn is used up still get moveCells, but no marks.
        showMarks(m, 0, hasMoveLeft(a) ? a.moveCells : null);
    }

    // a player or ally unit that has not acted this turn may still move
    public static final boolean hasMoveLeft(Actor a) {
        return a.active && a.type != 1 && a.type != 4;
    }

    public static final boolean canMoveTo(Actor a, int x, int y) {
        return contains(a.moveCells, x, y);
    }

    /**
     * The unit stands still on its tile again: move marks go, the battle pose stays.
     */
    public static final void leaveCell(Actor a, MapScene m) {
        clearMarks(m, 0);
    }

    /**
     * Where the chosen action (facing) reaches from the unit's tile, marked.
     */
    public static final void showRange(Actor a, MapScene m) {
        byte[] r = getRoute(a, a.facing);
        a.attackCells = reachableCells(a, r[0], r[1], r[2], a.tileX, a.tileY);
        clearMarks(m, 0);
        showMarks(m, 1, a.attackCells);
    }

    /**
     * The area the action would hit at x, y, marked, when x, y is in reach.
     */
    public static final void previewAt(Actor a, MapScene m, int x, int y) {
        a.effectCells = null;
        // Outside the reach effectCells stays null, and showMarks then only clears the area marks.
        if (contains(a.attackCells, x, y)) {
            markRangeAt(a, x, y);
        }
        showMarks(m, 2, a.effectCells);
    }

    public static final void markRangeAt(Actor a, int x, int y) {
        byte[] r = getRoute(a, a.facing);
        a.effectCells = reachableCells(a, r[3], r[4], r[5], x, y);
    }

    public static final void unmark(Actor a, MapScene m) {
        clearMarks(m, 2);
    }

    public static final void clearRange(Actor a, MapScene m) {
        clearMarks(m, 0);
        clearMarks(m, 1);
        clearMarks(m, 2);
    }

    private static void showMarks(MapScene m, int kind, int[] cells) {
        clearMarks(m, kind);
        if (cells == null || m == null || m.layer == null) {
            return;
        }
        int ts = m.layer.tileSize;
        for (int i = 0; i < cells.length; i += 2) {
            // Each mark is a sprite at the tile's top-left pixel; marks[kind] keeps it so
            // clearMarks can take it off the layer.
            MapSprite s = new MapSprite((byte) 5, m.layer.tileKey(cells[i], cells[i + 1]), (short) (cells[i] * ts), (short) (cells[i + 1] * ts), MARK_IMAGES[kind], (short) 0, (short) 0, (short) 0, (short) 1);
            marks[kind].addElement(s);
            m.layer.addSprite(s);
        }
    }

    /**
     * The list is emptied even without a layer to remove the sprites from.
     */
    private static void clearMarks(MapScene m, int kind) {
        for (int i = 0; i < marks[kind].size(); i++) {
            if (m != null && m.layer != null) {
                m.layer.removeSprite((MapSprite) marks[kind].elementAt(i));
            }
        }
        marks[kind].removeAllElements();
    }

    /**
     * The units the action hits at x, y (foes; an item: friends), or null when x, y is out of
     * reach or nobody is there.
     */
    public static final Vector collectAt(Actor a, int x, int y) {
        if (!contains(a.attackCells, x, y)) {
            return null;
        }
        markRangeAt(a, x, y);
        // Items reach units that are not foes, the user itself included (isFoe(a, a) is false);
        // attacks and skills reach foes.
        boolean friends = a.facing != 0 && !isSkill(a.facing);
        Vector targets = new Vector();
        Vector[] sides = {GameMain.enemyUnits, GameMain.enemyAllyUnits, GameMain.allyUnits, GameMain.playerUnits};
        for (int s = 0; s < sides.length; s++) {
            for (int i = 0; sides[s] != null && i < sides[s].size(); i++) {
                Actor b = (Actor) sides[s].elementAt(i);
                // Sides are scanned enemies, enemy allies, allies, players, so targets come in
                // that order.
                if (!b.defeated && b.id >= 0 && isFoe(a, b) != friends && contains(a.effectCells, b.tileX, b.tileY)) {
                    targets.addElement(b);
                }
            }
        }
        // Nobody hit gives null, not an empty Vector.
        return targets.isEmpty() ? null : targets;
    }

    /**
     * The unit turns to x, y and starts a new action (and its playback).
     */
    public static final void enterCell(Actor a, int x, int y) {
        // An action on its own tile keeps the facing.
        if (x != a.tileX || y != a.tileY) {
            faceTo(a, x, y);
        }
        a.lastDamage = 0;
        // shownAction outlives resetTurn, which clears facing, so drawPortrait can still name the
        // action.
        a.shownAction = a.facing;
        a.animBase = 2;
        playAnim(a);
        ActionChecker.queue.start();
    }

    /**
     * Damage of an attack or skill: attack - defense (+ power), at least 1.
     */
    public static final int damage(Actor a, Actor b, short action) {
        int power = 0;
        if (action != 0) {
            short[] s = ResourceLoader.shorts(ResourceLoader.field("skills", action, 2));
            // Power is the seventh number of skills field 2; the first six are the route.
            power = s != null ? s[6] : 0;
        }
        // E.g. power 5, attack 12, defense 15 gives 2; power 0, attack 8, defense 10 gives 1.
        return Math.max(1, power + a.stats[ATTACK] - b.stats[DEFENSE]);
    }

    /**
     * a's action (facing) on b: an attack or skill takes HP (a player unit gains 10 exp a hit, and
     * b's exp stats[1] and gold stats[0] when b falls); an item applies its effects. b strikes back
     * after a plain attack when a is in its attack reach.
     */
    public static final void strike(Actor a, Actor b) {
        // Both are cleared, so only this strike decides whether b hits back.
        a.canRetaliate = false;
        b.canRetaliate = false;
        if (a.facing != 0 && !isSkill(a.facing)) {
            short[] types = ResourceLoader.itemEffects(a.facing);
            short[][] params = ResourceLoader.itemEffectParams(a.facing);
            for (int i = 0; types != null && i < types.length; i++) {
                applyEffect(b, types[i], params[i], a);
            }
            return;
        }
        int dmg = damage(a, b, a.facing);
        // HP stops at 0, but pendingDamage counts the full damage, overkill included.
        b.hp = (short) Math.max(0, b.hp - dmg);
        pendingDamage += dmg;
        // Only player units (type 2) gain exp: 10 per hit, plus b's stats[1] when b falls.
        if (a.type == 2) {
            int exp = 10;
            if (b.hp <= 0) {
                exp += b.stats[1];
                pendingGold += b.stats[0];
                if (b.stats[2] != 0) {
                    // A reward entry is item id, then count 1.
                    CommandQueue.rewards.addElement(new short[]{(short) b.stats[2], 1});
                }
            }
            a.lastDamage += exp;
            addExp(a, (short) exp);
        }
        // Only a plain attack that leaves b standing; with range 2, b at 2 steps strikes back.
        if (b.hp > 0 && a.facing == 0) {
            int d = Math.abs(a.tileX - b.tileX) + Math.abs(a.tileY - b.tileY);
            b.canRetaliate = d >= 1 && d <= Math.max(1, b.stats[RANGE]);
        }
    }

    /**
     * The whole action of a unit led by ActionSelector: hits what is at x, y into battle.movingUnits.
     */
    public static final void attack(Actor a, BattleScene battle, int x, int y) {
        if (battle.movingUnits == null) {
            battle.movingUnits = new Vector();
        }
        // The list is reused, so it is emptied at the start of each action.
        battle.movingUnits.removeAllElements();
        // enterCell and collectAt must run before resetTurn, which clears facing and the ranges.
        enterCell(a, x, y);
        Vector targets = collectAt(a, x, y);
        if (targets != null) {
            for (int i = 0; i < targets.size(); i++) {
                Actor b = (Actor) targets.elementAt(i);
                battle.movingUnits.addElement(b);
                strike(a, b);
            }
        }
        scaleStat(a, pendingDamage * a.stats[18] / 100);
        // pendingDamage sums all hits of this action; it is cleared so the next action starts at
        // 0.
        pendingDamage = 0;
        resetTurn(a);
        refresh(a);
        a.actionsLeft--;
    }

    /**
     * The action is over: its cost is paid (a skill's MP, SP, gold or HP; an item is used up) and
     * the ranges are gone.
     */
    public static final void resetTurn(Actor a) {
        if (isSkill(a.facing)) {
            int cost = ResourceLoader.skillCost(a.facing);
            switch (ResourceLoader.skillType(a.facing)) {
                case 0:
                    // Costs are taken unclamped; attack calls refresh afterwards, which keeps the
                    // gauges at 0 or above.
                    a.sp -= cost;
                    break;
                case 1:
                    a.mp -= cost;
                    break;
                case 2:
                    GameMain.gold -= cost;
                    break;
                case 3:
                    a.hp -= cost;
                    break;
            }
        } else if (a.facing != 0) {
            // An item is used up: one of it leaves the inventory.
            CommandQueue.removeItem(a.facing, 1);
        }
        a.facing = 0;
        a.attackCells = null;
        a.effectCells = null;
    }

    /**
     * MP that fits below maxMp of amount (regeneration, drain).
     */
    public static final int scaleStat(Actor a, int amount) {
        // E.g. mp 7 of 10 and amount 5 gives 3; the result is negative when mp is above maxMp.
        return Math.min(amount, a.maxMp - a.mp);
    }

    /**
     * HP that fits below maxHp of amount.
     */
    public static final int scaledDamage(Actor a, int amount) {
        return Math.min(amount, a.maxHp - a.hp);
    }

    /**
     * SP that fits below maxSp of amount.
     */
    public static final int scaleDef(Actor a, int amount) {
        return Math.min(amount, a.maxSp - a.sp);
    }

    /**
     * Turn start regeneration: hpDelta, mpDelta and spDelta are added.
     */
    public static final void restore(Actor a) {
        // Each delta is spent once and reset; refreshStats then caps the gauges.
        a.hp += a.hpDelta;
        a.mp += a.mpDelta;
        a.sp += a.spDelta;
        a.hpDelta = 0;
        a.mpDelta = 0;
        a.spDelta = 0;
        refreshStats(a);
    }

    /**
     * Per-turn damage of flags[2]: statusValue HP.
     */
    public static final void resetState(Actor a) {
        // HP stops at 0 here, but the unit is not marked defeated.
        a.hp = (short) Math.max(0, a.hp - a.statusValue);
        a.hpDelta = 0;
    }

    public static final void setStatus(Actor a, int status) {
        a.statusValue = (short) status;
    }

    public static final void setActive(Actor a, boolean on) {
        a.active = on;
    }

    /**
     * Turn start: no action chosen, nothing in reach yet.
     */
    public static final void prepare(Actor a) {
        a.facing = 0;
        a.attackCells = null;
        a.effectCells = null;
        a.canRetaliate = false;
        a.targetSlot = -1;
    }

    /**
     * A reinforcement waits for its first turn.
     */
    public static final void setupSpawn(Actor a) {
        a.active = false;
        a.actionsLeft = 0;
        a.animBase = 2;
        playAnim(a);
    }

    /**
     * The unit falls: it leaves its tile and the position table.
     */
    public static final void markDead(Actor a) {
        a.hp = 0;
        a.defeated = true;
        a.active = false;
        a.finished = false;
        // The tile list comes first while tileX/tileY still point at its tile; heroByPos uses the
        // same tile key.
        takeOffMap(a, a.map);
        // Removed only when the table holds this actor at that key, so another unit's entry stays.
        if (GameMain.heroByPos.get(new Short(a.positionKey())) == a) {
            GameMain.heroByPos.remove(new Short(a.positionKey()));
        }
    }

    public static final boolean needsRemoval(Actor a) {
        return false;
    }

    public static final boolean isDefeated(Actor a) {
        return a.defeated;
    }

    // still walking
    public static final boolean isBusy(Actor a) {
        // The path is kept after the walk; busy only while pathStep is short of its end.
        return a.path != null && a.pathStep < a.path.length / 2;
    }

    /**
     * Battle over: fallen heroes get up with 1 HP and nobody keeps a turn.
     */
    public static final void tick(Actor a) {
        // revive runs first so a fallen hero is back on its tile before its turn state is cleared.
        revive(a);
        a.active = false;
        prepare(a);
    }

    /**
     * The acting unit's name and its action over the map.
     */
    public static final void drawPortrait(Graphics g, Actor a, int cameraX, int cameraY) {
        if (a == null) {
            return;
        }
        short action = a.shownAction;
        String text = action == 0 ? "攻击" : isSkill(action) ? ResourceLoader.field("skills", action, 1) : CommandQueue.itemName(action);
        if (text == null) {
            text = "";
        }
        int x = a.posX - cameraX;
        // Drawn 40 pixels above the feet, in a box 60 wide centred on the actor.
        int y = a.posY - cameraY - 40;
        g.setColor(0);
        g.fillRect(x - 30, y - 2, 60, GameMain.LINE_HEIGHT + 4);
        g.setColor(16777215);
        g.drawString(a.name + " " + text, x, y, Graphics.TOP | Graphics.HCENTER);
    }
}
