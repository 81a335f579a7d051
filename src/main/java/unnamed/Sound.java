/*
 * Wraps one MMAPI Player: the constructor creates and realizes it, play starts it, stop halts it
 * and release closes it. Errors in creation, start or stop are only printed. If createPlayer
 * itself fails, player stays null and every later call does nothing.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

// 音乐：资源 path + ".wav"，loops 为 -1 时一直循环；没有声音设备时调用照常进行
public final class Sound {
    private Player player;

    public Sound(String path, int loops) {
        try {
            player = Manager.createPlayer(ImageUtil.openStream(path + ".wav"), "audio/x-wav");
            player.realize();
            // setLoopCount rejects 0, so 0 keeps the default single play, while -1 loops
            // indefinitely.
            if (loops != 0) {
                player.setLoopCount(loops);
            }
        } catch (Exception e) {
            System.out.println("sound " + path + ": " + e);
        }
    }

    public void play() {
        try {
            if (player != null) {
                player.start();
            }
        } catch (Exception e) {
            System.out.println("sound: " + e);
        }
    }

    public void stop() {
        try {
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            System.out.println("sound: " + e);
        }
    }

    public void release() {
        if (player != null) {
            // Clearing the field after close makes a second release, and any later play or stop,
            // do nothing.
            player.close();
            player = null;
        }
    }
}
