/*
 * Two uses share this class. Built from a resource id, it is an animated sprite whose position is
 * kept in hundredths of a pixel, so small velocities and accelerations build up; update advances
 * both the motion and the frame timer. Built from an id and a part record, it is one timed part of
 * a scene: SceneRunner polls isReady, then calls start once, then step each frame until phase
 * becomes 2.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Sprite {
    public FrameSet frames;

    public boolean visible;
    public boolean enabled;
    public boolean playing;

    public int x;
    public int y;
    public int width;
    public int height;
    public int velocityX;
    public int velocityY;
    public int accelX;
    public int accelY;

    /**
     * Position in hundredths of a pixel; x and y are these values divided by 100.
     */
    private int subX;
    private int subY;

    /**
     * Frame delays are scaled by speedScale / 16, so 16 keeps each frame's delay and 32 doubles
     * it.
     */
    public static int speedScale = 16;

    public int frameIndex;
    public int animIndex;

    /**
     * Loops played so far; a negative value means play without end.
     */
    private int loopCount;
    private int loopLimit;

    private int resourceId;

    public long lastFrameTime = 0;

    // 过场里的编号和阶段：0 等待，1 进行中，2 结束
    public short id;
    public int phase;

    // 过场的一个定时部分（数据 scenes 的一个字段）：
    // id after delayMs opcode operands...，after 是要先结束的部分（0 = 无），delayMs 从那时（或过场开始）算起。
    // opcode: 1 对话 (actor, dialog, line)，对话的 mode 定对话框或全屏旁白，按确认键翻页，对话的脚本可接下一段；
    // 3 滚动字幕 (actor, dialog, line)，滚完为止；4 镜头移到格子 (x, y)，移完为止；5 只等待。
    private short[] part;
    /**
     * Time of the first isReady call after the preceding part finished; zero means not yet
     * recorded.
     */
    private long readySince;

    public Sprite(short id, short[] part) {
        this.id = id;
        this.part = part;
    }

    public final boolean isReady() {
        // Waits while the part named by part[1] exists and has not reached phase 2; a part that
        // cannot be found does not block.
        if (this.part[1] != 0) {
            Sprite before = SceneRunner.instance.findSprite(this.part[1]);
            if (before != null && before.phase < 2) {
                return false;
            }
        }
        if (this.readySince == 0L) {
            this.readySince = System.currentTimeMillis();
        }
        // Example: part[2] = 500 makes this true 500 ms after the first call that got past the
        // wait above.
        return System.currentTimeMillis() - this.readySince >= this.part[2];
    }

    public final void start() {
        this.phase = 1;
        short[] p = this.part;
        switch (p[3]) {
            case 1:
                DialogBox.currentDialog = DialogBox.setDialogChoice(p[4], p[5], p[6]);
                showDialog();
                break;
            case 3:
                SceneRunner.showCaption(p[4], p[5], p[6]);
                break;
            case 4: {
                int size = GameMain.mapScene.layer.tileSize;
                // Converts tile coordinates to the tile's centre pixel: tile (2, 3) with 16 pixel
                // tiles gives (40, 56).
                GameMain.centerCameraOn(p[4] * size + size / 2, p[5] * size + size / 2, false);
                break;
            }
        }
    }

    public final void step() {
        switch (this.part[3]) {
            case 1:
                // Fire turns the page; after the last page the line's script runs and may open
                // the next dialog.
                if (DialogBox.advanceDialog(SceneRunner.instance.state == 3 ? 0 : 70)) {
                    DialogBox.nextDialogStep();
                    showDialog();
                }
                return;
            case 3:
                if (SceneRunner.message == null || !UiRenderer.updateTextScroll(SceneRunner.message)) {
                    this.phase = 2;
                }
                return;
            case 4:
                if (!GameMain.updateCameraGlide()) {
                    this.phase = 2;
                }
                return;
            default:
                this.phase = 2;
        }
    }

    // State 1 (dialog box) or 3 (full-screen text) for the current dialog; none left ends the part.
    private void showDialog() {
        if (DialogBox.currentDialog == null) {
            SceneRunner.instance.state = 0;
            this.phase = 2;
        } else if (DialogBox.currentDialog.mode == 0) {
            DialogBox.dummyReveal();
            SceneRunner.instance.state = 3;
        } else {
            SceneRunner.instance.state = 1;
        }
    }

    public Sprite(int resourceId, int x, int y) {
        this(GlyphTable.loadFrames(resourceId, false), x, y);
        this.resourceId = resourceId;
    }

    private Sprite(FrameSet frameSet, int x, int y) {
        this.visible = true;
        this.enabled = true;
        this.playing = false;

        this.x = x;
        this.y = y;
        this.subX = 100 * this.x;
        this.subY = 100 * this.y;

        this.frames = frameSet;
        // Width and height come from frame 0 and are not updated when the frame changes.
        this.width = frameSet.frameWidth(0);
        this.height = frameSet.frameHeight(0);
    }

    public final void setPosition(int newX, int newY) {
        this.x = newX;
        this.y = newY;
        this.subX = this.x * 100;
        this.subY = this.y * 100;
    }

    public final void setFrame(int animIdx, int frameIdx) {
        if (animIdx < 0 || animIdx >= this.frames.animations.size()) {
            return;
        }
        if (frameIdx < 0 || frameIdx >= ((Vector) this.frames.animations.elementAt(animIdx)).size()) {
            return;
        }

        this.animIndex = animIdx;
        this.frameIndex = frameIdx;
        this.playing = false;
    }

    public final boolean play(int animIndex, int loopCount) {
        // A positive count plays that many loops; zero or a negative value is stored as is, and
        // zero leaves loopLimit as previously set.
        if (loopCount > 0) {
            this.loopCount = 0;
            this.loopLimit = loopCount;
        } else {
            this.loopCount = loopCount;
        }

        // Calling again with the animation already playing keeps the current frame instead of
        // restarting it.
        if (this.animIndex != animIndex || !this.playing) {
            this.frameIndex = 0;
            setFrame(animIndex, this.frameIndex);
        }

        this.playing = true;
        return true;
    }

    public final void update() {
        if (this.enabled) {
            // Rebuilds the hundredths from x and y, keeping the fraction, so x or y changed
            // directly since the last update are used. Example: subX 1234 with x set to 20 gives
            // 2034; velocity 150 then gives 2184 and x = 21.
            this.subX = this.subX % 100 + (this.x * 100);
            this.subY = this.subY % 100 + (this.y * 100);
            // Acceleration adds to the velocity every frame, so movement speeds up unless it is zero.
            this.velocityX += this.accelX;
            this.velocityY += this.accelY;
            this.subX += this.velocityX;
            this.subY += this.velocityY;
            this.x = this.subX / 100;
            this.y = this.subY / 100;
        }

        if (this.playing) {
            if (this.animIndex >= this.frames.animations.size()) {
                this.animIndex = 0;
            }

            Vector currentAnim = (Vector) this.frames.animations.elementAt(this.animIndex);

            // At most one frame is advanced per call, however long the gap since lastFrameTime.
            if (System.currentTimeMillis() - this.lastFrameTime > this.frames.frameDelay * speedScale / 16) {
                this.frameIndex++;
                this.lastFrameTime = System.currentTimeMillis();
            }

            if (this.frameIndex >= currentAnim.size()) {
                this.frameIndex = 0;

                // Looping without end keeps loopCount negative, so only counted playback can stop.
                if (this.loopCount >= 0) {
                    this.loopCount++;
                    if (this.loopCount >= this.loopLimit) {
                        this.playing = false;
                    }
                }
            }
        }
    }

    public final void paint(Graphics g, int transform) {
        if (this.enabled && this.visible) {
            this.frames.draw(g, this.x, this.y, -1, this.animIndex, this.frameIndex, transform);
        }
    }

    public final void dispose() {
        this.frames.release();
        // Drops the cache entry keyed by the resource id this sprite was built from.
        GlyphTable.cache.remove(new Integer(this.resourceId));
    }
}
