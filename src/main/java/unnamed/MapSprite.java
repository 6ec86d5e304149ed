package unnamed;

/**
 * 地图上不属于角色的动画贴片：出口标记、战斗光标和光标箭头、战斗中的移动和攻击范围格。
 * screenX/screenY 是贴片左上角在地图上的像素位置，cell 是它所在格子的 tileKey。
 */
public class MapSprite {
    public short cell;

    public short screenX;

    public short screenY;

    public Sprite sprite;

    public byte transform;

    public boolean visible;

    /**
     * kind is the callers' label of the patch (6 exit marker, 4 battle cursor, 7 cursor arrow, 5
     * range cell); nothing reads it. resourceId is the animation set (GlyphTable.loadFrames);
     * animation and frame pick where it starts, and it loops. visible 0 hides it.
     */
    public MapSprite(byte kind, short cell, short screenX, short screenY, short resourceId, short animation, short frame, short transform, short visible) {
        this.cell = cell;
        this.screenX = screenX;
        this.screenY = screenY;
        this.transform = (byte) transform;
        this.visible = visible != 0;
        // The sprite's own position stays 0, 0 until paint sets it.
        this.sprite = new Sprite(resourceId, 0, 0);
        this.sprite.play(animation, -1);
        // Calling play and then setFrame starts the animation at frame instead of at its first
        // frame.
        this.sprite.setFrame(animation, frame);
        this.sprite.playing = true;
    }

    /**
     * Sprite draws a frame by its centre-bottom, so the top-left position is shifted by half the
     * frame width and the frame height.
     */
    public final void paint(javax.microedition.lcdui.Graphics g, int cameraX, int cameraY) {
        if (this.visible) {
            // For example, screenX 32, cameraX 0 and a 16-wide sprite give x = 40, the patch's
            // horizontal centre.
            this.sprite.x = this.screenX - cameraX + this.sprite.width / 2;
            this.sprite.y = this.screenY - cameraY + this.sprite.height;
            this.sprite.paint(g, this.transform);
        }
    }
}
