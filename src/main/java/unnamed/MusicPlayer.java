package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * 背景音乐的播放器
 *
 * Track n is /snd/n.wav: 0 the mission-failed screen, 4 the roaming map, 5 the battle. The
 * tracks in the project are silent placeholders. A host without sound only loses the music:
 * every failure of the player is printed and the game goes on.
 */
public class MusicPlayer {
    // 当前的播放器，停止后为空
    private Player player = null;
    // 要播放的曲目，-1 表示没有
    private int track = -1;

    /**
     * True while the player is in the given Player state; GameMain asks for 400 (STARTED) to
     * see whether the music is still playing. With no player it is false.
     */
    public final boolean isInState(int state) {
        return player != null && player.getState() == state;
    }

    /**
     * Chooses the track that start plays, looped until stop. Every caller passes mode 0.
     */
    public final void setMode(int mode, int track) {
        // The new track plays only after stop and start; a running player keeps its track.
        this.track = track;
    }

    // 播放选好的曲目
    public final void start() {
        // An existing player is never replaced, so a second start does nothing.
        if (track < 0 || player != null) {
            return;
        }
        try {
            InputStream in = getClass().getResourceAsStream("/snd/" + track + ".wav");
            player = Manager.createPlayer(in, "audio/x-wav");
            player.realize();
            player.prefetch();
            // The loop count must be set before start, because MIDP refuses it on a started
            // player.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception e) {
            // 没有声音设备时只是没有音乐
            Log.print("music off: " + e);
        }
    }

    // 停止并释放播放器
    public final void stop() {
        if (player == null) {
            return;
        }
        try {
            player.stop();
            player.close();
        } catch (Exception e) {
            Log.print("music stop: " + e);
        }
        // The player is dropped even when stop failed, so the next start builds a new one.
        player = null;
    }
}
