/*
 * Drives one shared headless emulator for the tests. game() boots the MIDlet on first use and
 * returns the running GameMain, and newGame() resets it to a fresh scene. press() queues a key
 * through the canvas and waits until the loop has taken it, and waitFor() polls a condition under
 * the game's monitor so each check falls between frames. script() writes an .sc file in the binary
 * layout ScriptRunner loads and returns the loaded Script, which run() registers between frames.
 */
package unnamed;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts the MIDlet once, headless, as the tests' player: keys go through the canvas like real
 * presses, and waits poll the running game. Scripts are written as .sc files onto the class path.
 */
public final class GameHarness {
    /**
     * These codes go straight to keyPressed. Numeric keys such as Canvas.KEY_NUM1 are passed the
     * same way by the tests.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT = -7;

    public static GameMain game() {
        if (GameMain.instance == null) {
            // This is set before the emulator starts so AWT runs without a display.
            System.setProperty("java.awt.headless", "true");
            // The system class loader loads the MIDlet, so the tests and the game share the same
            // static GameState, GameMain.instance and ScriptRunner.
            Headless.main(new String[] {"--appclassloader", "system", "unnamed.GameMIDlet"});
            waitFor("MIDlet started", () -> GameMain.instance != null);
        }
        return GameMain.instance;
    }

    // 从标题画面开始新游戏，并等地图脚本结束
    public static GameMain newGame() {
        GameMain game = game();
        // The reset happens under the lock so no frame sees a half-reset game. The wait for the
        // map script comes after the lock is released, because the loop must run frames to finish
        // it.
        synchronized (game) {
            ScriptRunner.scripts.removeAllElements();
            game.setActive(true);
            GameState.reset();
            game.save = new SaveData();
            game.startScene(game.save, 0, true, true, true);
            GameState.dialogOpen = false;
        }
        waitFor("map script ended", () -> ScriptRunner.scripts.isEmpty());
        return game;
    }

    public static void press(int code) {
        game().keyPressed(code);
        // The queue is the private Vector named keys. Once it is empty, the loop has taken the
        // key.
        waitFor("key taken", () -> keysQueued() == 0);
    }

    private static int keysQueued() {
        return ((java.util.Vector) field(GameMain.instance, "keys")).size();
    }

    // 读取不公开的字段，例如当前画面
    public static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses. Any
            // failure is rethrown unchecked, so callers need no throws clause.
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static Object screen() {
        return field(game(), "current");
    }

    // 在两帧之间检查条件
    public static void waitFor(String what, BooleanSupplier done) {
        // The wait has a ten-second limit and retries every 10 ms. On timeout the assertion
        // message names what was awaited.
        long end = System.currentTimeMillis() + 10000;
        while (!settledCheck(done)) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean settledCheck(BooleanSupplier done) {
        // Before the MIDlet exists there is no game to lock, so the harness class is locked
        // instead.
        Object lock = GameMain.instance == null ? GameHarness.class : GameMain.instance;
        synchronized (lock) {
            return done.getAsBoolean();
        }
    }

    public static void frames(int n) {
        try {
            // This sleeps 50 ms per frame plus 20 ms slack, so frames(4) is 220 ms.
            Thread.sleep(50L * n + 20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Script lines: each is {command, strings..., ints...} given as Object[]. */
    public static Script script(String name, Object[]... lines) throws IOException {
        // The file goes to the root of the class path so that ScriptRunner.load finds it by name.
        File file = new File(GameHarness.class.getResource("/").getFile(), name + ".sc");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            // The layout starts with a short line count. Each line then has a short command, a
            // string count and an int count (each only when ScriptCommands gives -1 for that
            // command), then the arguments in order.
            out.writeShort(lines.length);
            for (Object[] line : lines) {
                int cmd = (Integer) line[0];
                int strs = 0;
                // Strings are counted only while they lead the arguments. For line(4, "N", "N",
                // "1", "+") strs is 4 with no ints, and for line(0, "A", 1) strs is 1 and one int
                // follows.
                while (strs + 1 < line.length && line[strs + 1] instanceof String) {
                    strs++;
                }
                out.writeShort(cmd);
                if (ScriptCommands.strCounts[cmd] == -1) {
                    out.writeInt(strs);
                }
                if (ScriptCommands.intCounts[cmd] == -1) {
                    out.writeInt(line.length - 1 - strs);
                }
                for (int i = 1; i < line.length; i++) {
                    if (line[i] instanceof String) {
                        out.writeUTF((String) line[i]);
                    } else {
                        out.writeInt((Integer) line[i]);
                    }
                }
            }
            out.writeShort(0);
            out.writeShort(0);
            out.writeShort(0);
        }
        // The cache is cleared so that load reads the file just written, not an earlier script of
        // the same name.
        ScriptRunner.clearCache();
        return ScriptRunner.load(name, null, false);
    }

    public static Object[] line(Object... args) {
        return args;
    }

    // 在两帧之间登记脚本
    public static void run(Script s) {
        // Registering runs the script's first step at once, as group01 checks, so it is done under
        // the lock.
        synchronized (game()) {
            ScriptRunner.register(s);
        }
    }
}
