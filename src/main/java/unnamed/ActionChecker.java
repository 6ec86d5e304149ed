package unnamed;

import java.util.Vector;

/**
 * 行动的表现：被打中的单位闪烁几帧。Actor.enterCell 开始一次行动时调用 start。
 */
public class ActionChecker {
    public static ActionChecker queue = new ActionChecker();

    // 表现的帧数
    public static final int FRAMES = 8;

    /**
     * Starts at FRAMES so that process reports nothing playing before the first start.
     */
    private int frame = FRAMES;

    public final void start() {
        this.frame = 0;
    }

    /**
     * One frame of the action of unit on targets: true while it plays, then false until the next
     * start.
     */
    public final boolean process(Actor unit, Vector targets, MapScene map) {
        boolean playing = this.frame < FRAMES;
        for (int i = 0; targets != null && i < targets.size(); i++) {
            Actor t = (Actor) targets.elementAt(i);
            if (t.sprite != null) {
                // Targets show only on odd frames, so they blink; once the frames run out they
                // stay visible.
                t.sprite.visible = !playing || this.frame % 2 == 1;
            }
        }
        if (playing) {
            this.frame++;
        }
        return playing;
    }
}
