/*
 * Exercises the script interpreter command by command. Each test writes a small script with
 * GameHarness.script and registers it on a fresh game from newGame(). It then waits at checkpoints
 * or until the script queue is empty. at() waits until the script's pc is on a {19} line and the
 * game is waiting for a key, and next() presses key 1 to let it go on. Scripts end with two {52}
 * lines, because a script's last line is never run. Tests run in name order, so the numbered
 * groups run before the quit test.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;
import static unnamed.GameHarness.*;

/**
 * Each group of script commands, run from a script in the headless game. A line
 * {19} (wait for a key) is a checkpoint: the test looks at the screen, then presses key 1.
 * The quit test runs last (name order), and in a JVM of its own.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptCommandsTest {
    private GameMain game;

    @Before
    public void start() {
        // Each test starts from its own newGame().
        game = newGame();
    }

    private static Integer global(String name) {
        // Returns null when no global of that name exists. Otherwise the value is boxed so that
        // assertEquals compares it with Integer constants.
        Variable v = Toast.findGlobal(name);
        return v == null ? null : new Integer(v.value());
    }

    private Script go(String name, Object[]... lines) throws Exception {
        Script s = script(name, lines);
        run(s);
        return s;
    }

    private static void ended() {
        waitFor("scripts ended", () -> ScriptRunner.scripts.isEmpty());
    }

    // 等脚本停在第 line 行的按键等待上
    private static void at(Script s, int line) {
        // Checking pc alone could catch the script passing through. keyWait shows it is actually
        // parked on the {19}.
        waitFor("checkpoint " + line, () -> s.pc == line && GameState.keyWait);
    }

    private static void next() {
        // Key 1 releases a {19} checkpoint.
        press(Canvas.KEY_NUM1);
    }

    private Sprite sprite(int id) {
        return game.scene.map.sprites.findSprite(id);
    }

    private static Object[] panel(int fromEnd) {
        // fromEnd 1 is the newest panel and 2 the one before it.
        return (Object[]) Toast.panels.elementAt(Toast.panels.size() - fromEnd);
    }

    @Test
    public void group01LoadRegisterTickPauseSyncRestartEnd() throws Exception {
        // A missing file loads as an empty script, which ends as soon as it is registered.
        Script e = ScriptRunner.load("nosuch", null, false);
        assertEquals(0, e.lineCount);
        run(e);
        assertFalse("a missing script ends at once", e.running);

        // Script a sets A to 1, pauses 200, sets A to 2 and stops before A = 3. Script b pauses
        // 100 and sets B once.
        Script a = script("g1a", line(0, "A", 1), line(13, 200), line(0, "A", 2), line(52),
                line(0, "A", 3), line(52));
        // Loading by file name returns the same Script object that script() returned.
        assertSame(a, ScriptRunner.load("g1a.sc", null, false));
        Script b = script("g1b", line(13, 100), line(0, "B", 1), line(0, "B", 2));
        long t0 = System.currentTimeMillis();
        run(a);
        assertEquals("register runs the first step", new Integer(1), global("A"));
        run(b);
        waitFor("pause over", () -> new Integer(2).equals(global("A")));
        // A 200 ms pause spans four 50 ms ticks, so at least about 190 ms must pass.
        assertTrue("pause 200 lasts 4 ticks", System.currentTimeMillis() - t0 >= 190);
        ended();
        assertEquals("52 stops", new Integer(2), global("A"));
        // B = 2 is b's last line, so it never runs.
        assertEquals("the last line is never run", new Integer(1), global("B"));
        assertFalse(ScriptRunner.scripts.contains(e));

        // 66 从第 0 行重来；49 在同一步里连着执行，越过打开的对话框
        go("g1c", line(4, "N", "N", "1", "+"), line(3, "N", 3, 3), line(66), line(49, 1),
                line(11, "", "chained"), line(0, "C", 1), line(49, 0), line(52), line(52));
        waitFor("dialog", () -> GameState.dialogOpen);
        synchronized (game) {
            assertEquals(new Integer(3), global("N"));
            assertEquals(new Integer(1), global("C"));
        }
        // Only g1c is left, held by its open dialog.
        assertEquals(1, ScriptRunner.scripts.size());
        // FIRE closes the dialog so g1c can finish.
        press(FIRE);
        ended();
    }

    @Test
    public void group02Variables() throws Exception {
        // Expressions are postfix. R = V 8 2 - * = 7 × (8 − 2) = 42, and Q = R 伤药 + 5 / = (42 + 3)
        // / 5 = 9, with label 伤药 at 3.
        go("g2", line(0, "V", 7),
                line(4, "R", "V", "8", "2", "-", "*"),
                line(4, "Q", "R", "伤药", "+", "5", "/"),
                line(30, "RND", 5, 5),
                line(0, "E", 0), line(30, "E", 2, 4),
                line(60, "LOC", 3),
                line(4, "G", "LOC", "1", "+"),
                line(61, "14"), line(61, "V"), line(62, "ARG"),
                line(4, "S", "ARG", "2", "*"),
                line(63),
                line(0, "BAD", 1),
                line(4, "T", "ARG", "1", "+"),
                line(4, "NEG", "2", "5", "-", "-3", "*"),
                line(67, "V"), line(35, "ON", 1), line(35, "OFF", 0), line(52), line(52));
        ended();
        assertEquals(new Integer(42), global("R"));
        assertEquals("label 伤药 is 3", new Integer(9), global("Q"));
        assertEquals("(2 - 5) * -3", new Integer(9), global("NEG"));
        assertEquals("30 keeps a new name as a global", new Integer(5), global("RND"));
        assertTrue(global("E") >= 2 && global("E") <= 4);
        assertEquals(new Integer(4), global("G"));
        assertNull("a local is no global", global("LOC"));
        assertEquals(new Integer(14), global("S"));
        assertNull("63 jumps to the pushed line", global("BAD"));
        assertEquals("63 drops the locals", new Integer(1), global("T"));
        // 67 removes the global V.
        assertNull(global("V"));
        assertEquals(new Integer(1), global("ON"));
        assertEquals(new Integer(0), global("OFF"));

        // 同一脚本跑两次：第二次不带第一次的局部变量
        Script twice = script("g2b", line(4, "LOC", "LOC", "10", "+"), line(61, "LOC"), line(62, "P"),
                line(60, "LOC", 3), line(4, "H", "P", "LOC", "+"), line(52), line(52));
        // First run: the global LOC becomes 10, P 10, the local LOC 3 and H 13. Second run: the
        // global LOC becomes 20, P 20, and a fresh local LOC is set to 3, so H is 23.
        run(twice);
        ended();
        run(twice);
        ended();
        assertEquals("60's local is gone", new Integer(20), global("LOC"));
        assertEquals("62's local is new", new Integer(23), global("H"));
    }

    @Test
    public void group03JumpsOnVariableLabelTaskAndUnknownName() throws Exception {
        // {command, name, value, jumps?}: V is 5, 伤药 3, task 送信 state 0
        Object[][] jumps = {{1, "V", 5, false}, {1, "伤药", 4, true}, {2, "V", 5, true},
                {2, "伤药", 2, false}, {3, "送信", 0, true}, {3, "V", 6, false}, {73, "伤药", 3, true},
                {73, "送信", 1, false}, {76, "V", 6, true}, {76, "送信", 0, false}, {77, "伤药", 2, true},
                {77, "V", 5, false}};
        // These commands are tried once more with an unknown name. Each of them must jump.
        int[] codes = {1, 2, 3, 73, 76, 77};
        List<Object[]> l = new ArrayList<>();
        l.add(line(0, "V", 5));
        l.add(line(0, "F", 0));
        int want = 0;
        // Each case adds a jump line aimed two lines past itself, over the line that adds bit i to
        // F. F therefore ends with a bit set for exactly the cases that do not jump.
        for (int i = 0; i < jumps.length + codes.length; i++) {
            Object[] j = i < jumps.length ? jumps[i] : new Object[] {codes[i - jumps.length], "NOPE", 0, true};
            // l.size() + 2 is the index just after the adder line that follows.
            l.add(line(j[0], j[1], j[2], l.size() + 2));
            // 不跳时才执行：F 加上这一位
            l.add(line(4, "F", "F", "" + (1 << i), "+"));
            want |= (Boolean) j[3] ? 0 : 1 << i;
        }
        // 14 jumps unconditionally over F = -1. If it fell through, F would read as all ones.
        l.add(line(14, l.size() + 2));
        l.add(line(0, "F", -1));
        l.add(line(52));
        l.add(line(52));
        go("g3", l.toArray(new Object[0][]));
        ended();
        // The values are compared as binary strings so a failure shows which case went wrong.
        assertEquals(Integer.toBinaryString(want), Integer.toBinaryString(global("F")));
    }

    @Test
    public void group04Sprites() throws Exception {
        // The checkpoints are at indexes 1, 3, 5 and 10. After them come 46, 53, two 24 lines and
        // three 39 lines.
        Script s = go("g4", line(5, 2, 96, 32), line(19),
                line(6, 2, 0, 16), line(19),
                line(8, 2, 128, 48), line(19),
                line(7, 1, 3), line(28, 1, 1), line(42, 3, 0), line(44, 1, 2), line(19),
                line(46, 1, 64, 80), line(53, 1, 1),
                line(24, "npc0", 1, 3, 5, 0, 0, 0, 2, 0),
                line(24, "npc0", 0, -1, -1, 0, 0, 0, 2, 0),
                line(39, 0, 0, 1), line(39, 1, 0, 0), line(39, 2, 1, 0), line(52), line(52));
        Sprite npc1 = sprite(1), npc2 = sprite(2);
        at(s, 1);
        assertEquals(104, npc2.x);
        assertEquals(40, npc2.y);
        next();
        at(s, 3);
        assertEquals("6 moved it, the script waited", 56, npc2.y);
        next();
        at(s, 5);
        assertEquals(136, npc2.x);
        assertEquals(56, npc2.y);
        next();
        at(s, 10);
        assertEquals(3, field(npc1, "anim"));
        // This Graphics only records which frame column drawRegion was asked for, computed as sx /
        // w.
        int[] drawn = {-1};
        npc1.paint(new Graphics() {
            public void drawRegion(Image img, int sx, int sy, int w, int h, int t, int x, int y, int a) {
                drawn[0] = sx / w;
            }
        }, 0, 0);
        assertEquals("28 sets the frame drawn", 1, drawn[0]);
        assertFalse(sprite(3).enabled);
        assertEquals(2, npc1.dir);
        next();
        ended();
        assertEquals("walked to 46's cell before 53 ran", 72, npc1.x);
        assertEquals(88, npc1.y);
        assertEquals(1, npc1.dir);
        // Sprites 6 and 7 are the ones added by the two 24 lines. The second line gave -1 for both
        // cell values, so the test only asks for an open collision cell within the first 10 by 7
        // cells.
        Sprite a = sprite(6), b = sprite(7);
        assertEquals(56, a.x);
        assertEquals(88, a.y);
        assertEquals(1, a.dir);
        assertEquals(0, game.scene.map.collision[b.y / 16][b.x / 16]);
        assertTrue(b.x / 16 < 10 && b.y / 16 < 7);
        assertTrue(sprite(3).enabled);
        assertFalse(sprite(4).enabled);
        assertFalse(sprite(2).enabled);
    }

    @Test
    public void group05TextAndInput() throws Exception {
        SpriteSheet bg = game.background;
        // The dialog (11), choice (15) and message (17) lines each hold the script until they are
        // answered. 19 waits for any key, while 19 LEFT waits only for LEFT.
        go("g5", line(43, 0), line(9, "Rred", 10, 20), line(9, "plain", 0, 0),
                line(11, "dlg", "hello"),
                line(15, "Pick", "a", "b", "c"),
                line(17, "body", "Name", "Title"),
                line(19), line(18), line(19, LEFT),
                line(49, 1), line(11, "", "Gbye"), line(13, 300), line(12), line(10), line(13, 300),
                line(11, "", "auto"), line(45, FIRE), line(49, 0), line(52), line(52));
        waitFor("dialog", () -> GameState.dialogOpen);
        // Panels are kept newest last, each as x, y, text.
        assertEquals(Arrays.asList(10, 20, "Rred"), Arrays.asList(panel(2)));
        assertEquals(Arrays.asList(0, 0, "Dplain"), Arrays.asList(panel(1)));
        assertEquals("hello", Toast.lines[0]);
        // 43 0 replaced the background sheet.
        assertNotSame(bg, game.background);
        press(FIRE);
        waitFor("choice", () -> GameState.choiceOpen);
        assertEquals("Pick", Toast.lines[0]);
        assertEquals(Arrays.asList("a", "b", "c"), Arrays.asList(GameState.choiceItems));
        // Two DOWNs from the first item choose index 2, which is stored in CHOICE.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitFor("message", () -> GameState.messageOpen);
        assertEquals(new Integer(2), global("CHOICE"));
        assertEquals("Name", GameState.messageName);
        assertEquals("Title", GameState.messageBody);
        assertEquals("body", Toast.lines[0]);
        press(RIGHT);
        waitFor("any key, then 18", () -> !GameState.messageOpen);
        assertEquals(new Integer(RIGHT), global("KEY"));
        // FIRE does not satisfy the wait for LEFT, so KEY keeps RIGHT.
        press(FIRE);
        frames(2);
        assertEquals("only LEFT is taken", new Integer(RIGHT), global("KEY"));
        press(LEFT);
        // Under 49 1 the dialog line shows bye, with Toast.colour set to CharTable.colours[2].
        waitFor("synced dialog", () -> GameState.dialogOpen && "bye".equals(Toast.lines[0]));
        assertEquals(new Integer(LEFT), global("KEY"));
        assertEquals(CharTable.colours[2], Toast.colour);
        // inputLocked is set by hand so the 10 line has a lock to clear.
        synchronized (game) {
            GameState.inputLocked = true;
        }
        waitFor("12 closed, 10 unlocked", () -> !GameState.dialogOpen && !GameState.inputLocked);
        ended();
        assertEquals("auto", Toast.lines[0]);
        // 45 FIRE confirmed the auto dialog itself.
        assertFalse("45 pressed confirm", GameState.dialogOpen);
    }

    @Test
    public void group06Tasks() throws Exception {
        // Task ids 1, 3 and 2 end in states 1, 2 and 3, and the menu is left on screen at index 0.
        go("g6", line(20, 1), line(20, 3), line(21, 3), line(47, 2), line(52), line(52));
        ended();
        assertEquals(1, Toast.findTaskById(1).state);
        assertEquals(2, Toast.findTaskById(3).state);
        assertEquals(3, Toast.findTaskById(2).state);
        assertSame("task 3 opens the menu", game.menu, screen());
        assertEquals(0, GameState.selectedIndex);
        press(SOFT);
        waitFor("back on the map", () -> game.scene == screen());
    }

    @Test
    public void group07CameraAndView() throws Exception {
        int w = GameState.screenWidth, h = GameState.screenHeight;
        GameMap map = game.scene.map;
        // The camera is clamped to 0 .. maxScrollX − w. x1 and y1 are where 23's 16 and 8 land
        // after clamping, and x2 is 40 further right, clamped again.
        int x1 = Math.max(0, Math.min(16, map.maxScrollX - w));
        int y1 = Math.max(0, Math.min(8, map.maxScrollY - h));
        int x2 = Math.max(0, Math.min(x1 + 40, map.maxScrollX - w));
        // 26 is given a point (w + 16) / 2 past x1 + 40, so centring on it scrolls to x1 + 40
        // before clamping.
        Script s = go("g7", line(23, 16, 0, 8), line(19),
                line(26, x1 + 40 + ((w + 16) >> 1), y1 + ((h + 16) >> 1)), line(19),
                line(72, 10, 10, 80, 80), line(19),
                line(43, 1), line(72, 0, 0, 100, 100), line(70, 1), line(52), line(52));
        at(s, 1);
        assertEquals(x1, map.scrollX);
        assertEquals(y1, map.scrollY);
        next();
        at(s, 3);
        assertEquals("the script waited for the pan", x2, map.scrollX);
        assertEquals(y1, map.scrollY);
        next();
        at(s, 5);
        // 72 10 10 80 80 gives a view of w / 10, h / 10, w × 80 / 100 and h × 80 / 100. On a
        // 240-wide screen that is an x of 24 and a width of 192.
        assertEquals(Arrays.asList(w / 10, h / 10, w * 80 / 100, h * 80 / 100),
                Arrays.asList(game.lastViewX, game.lastViewY, game.lastViewW, game.lastViewH));
        next();
        ended();
        assertEquals(Arrays.asList(0, 0, w, h),
                Arrays.asList(game.lastViewX, game.lastViewY, game.lastViewW, game.lastViewH));
        assertEquals(1, GameState.selectedIndex);
        // After 70 1 sets selectedIndex to 1, the hero moves without any keys.
        waitFor("the hero walks on by itself", () -> sprite(0).y >= 72);
    }

    @Test
    public void group08Screens() throws Exception {
        Sprite hero = sprite(0);
        // 58 0 turns player control off, so a DOWN leaves the hero at y 40.
        go("g8a", line(58, 0), line(52), line(52));
        ended();
        press(DOWN);
        frames(4);
        assertEquals("control off", 40, hero.y);
        go("g8b", line(58, 1), line(52), line(52));
        ended();
        press(DOWN);
        // With control back, one DOWN walks one 16-pixel cell, from 40 to 56.
        waitFor("control on: the hero walks", () -> hero.y == 56);

        Menu old = game.menu;
        // At checkpoint 2, screens[2] is on screen. At 5 the scene is back with a Dx panel. At 8
        // the panels are gone and a new menu shows, and 54 then leads to the title.
        Script s = go("g8c", line(0, "G8", 1), line(22, 2), line(19),
                line(34, 1), line(9, "Dx", 1, 1), line(19),
                line(33), line(37, 0, 0, 1), line(19),
                line(54), line(52), line(52));
        at(s, 2);
        assertSame(game.screens.elementAt(2), screen());
        next();
        at(s, 5);
        assertSame(game.scene, screen());
        assertEquals("Dx", panel(1)[2]);
        next();
        at(s, 8);
        assertTrue(Toast.panels.isEmpty());
        assertNotSame(old, game.menu);
        assertSame(game.menu, screen());
        next();
        waitFor("title", () -> game.panel.equals(screen()));
        assertTrue(ScriptRunner.scripts.isEmpty());
        assertEquals(2, game.panel.state);
        assertNull("a new game's globals", global("G8"));

        newGame();
        go("g8d", line(56), line(52), line(52));
        waitFor("title", () -> game.panel.equals(screen()));
        assertEquals("游戏结束！", ((Message) GameState.messages.elementAt(0)).text);
    }

    @Test
    public void group09EffectsAndMedia() throws Exception {
        Sound title = game.sound;
        // 38 starts an animation on the map. 51 holds the script until it finishes, so FX is set
        // only after that.
        Script s = go("g9", line(38, "fire", 0, 100, 100, 1, 1, 1), line(51, "fire"), line(0, "FX", 1),
                line(31, 0), line(27, "fire", 30, 40),
                line(59, "fire", "H1", 2, 50, 50, 0, 1), line(59, "fire", "H1", 2, 50, 50, 0, 1),
                line(59, "fire", "H2", 2, 50, 50, 0, 1),
                line(40, "title", 1), line(69, "FF0000", "00FF00", 1),
                line(57, "fire", 0, 0, 16, 16, 4, 1, 8, 8, 0, 3, 1), line(19),
                line(32, 0), line(74, "H1"), line(41), line(52), line(52));
        Animation a = (Animation) game.scene.map.drawables.lastElement();
        assertTrue(a.busy);
        assertEquals("fire", a.source);
        waitFor("51 waited", () -> global("FX") != null);
        assertFalse(a.busy);
        // At the checkpoint, flag 0 is set and animation slot 0 is busy. There is an image panel
        // at 30,40, three handlers, a new sound, and fill and border colours in slot 1.
        at(s, 11);
        assertEquals(1, GameState.flags[0]);
        assertTrue(GameState.animations[0].busy);
        assertEquals(30, panel(1)[0]);
        assertEquals(40, panel(1)[1]);
        assertTrue(panel(1)[2] instanceof Image);
        List<Object> hs = new ArrayList<>(GameState.handlers);
        assertEquals(3, hs.size());
        assertNotSame(title, game.sound);
        assertEquals(0xFF0000, Toast.fills[1]);
        assertEquals(0x00FF00, Toast.borders[1]);
        next();
        ended();
        assertEquals(0, GameState.flags[0]);
        // 74 H1 ends and removes both H1 handlers, leaving only the H2 one.
        assertEquals("both adjacent H1 removed", Arrays.asList(hs.get(2)), new ArrayList<>(GameState.handlers));
        assertTrue(((Handler) hs.get(0)).ended && ((Handler) hs.get(1)).ended);
        assertFalse(((Handler) hs.get(2)).ended);
    }

    @Test
    public void group10Map() throws Exception {
        // 48 1 switches the scene mode and 50 sets tiles[2][3] to 1. 71 adds a named message, but
        // the second 71 adds nothing. 68 changes the map width and the layer.
        Script s = go("g10", line(48, 1), line(50, 3, 2, 1), line(71, "阿婆", "你好", 2),
                line(71, "x", "y", 1), line(68, 16, 2), line(19), line(68, 8, 0), line(52), line(52));
        try {
            at(s, 5);
            assertEquals(1, game.scene.mode);
            assertEquals(1, game.scene.map.tiles[2][3]);
            assertEquals(32, GameMap.getWidth());
            assertEquals(2, GameMain.layer);
            assertEquals(1, GameState.messages.size());
            assertEquals("阿婆：你好", ((Message) GameState.messages.elementAt(0)).text);
            next();
            ended();
            assertEquals(16, GameMap.getWidth());
            // With 16-pixel cells, x 40 is column 2, so RIGHT faces column 3, where 50 put tile 1.
            press(RIGHT);
            frames(4);
            assertEquals("the new tile blocks", 40, sprite(0).x);
            assertEquals(2, sprite(0).dir);
            newGame();
            assertEquals("a new game starts in town mode", 0, game.scene.mode);
        } finally {
            GameMain.cellSize = 16;
            game.scene.setMode(0);
        }
    }

    /**
     * 36 destroys the MIDlet, and a destroyed MIDlet's loop cannot run again in this JVM (its
     * canvas is no longer shown, so serviceRepaints waits for ever): the quit runs in a JVM of
     * its own, started from main below.
     */
    @Test
    public void quitDestroysTheMidletLast() throws Exception {
        // Starts java from the same JDK with the same class path, running main below.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), ScriptCommandsTest.class.getName()).inheritIO().start();
        // Waits up to 60 s. Exit status 0 means main saw the loop stop and the launcher come back.
        assertTrue("quit JVM ended", p.waitFor(60, java.util.concurrent.TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
    }

    public static void main(String[] args) {
        try {
            GameMain game = newGame();
            run(script("quit", line(36), line(52), line(52)));
            waitFor("loop stopped", () -> !game.running);
            // The emulator shows its launcher MIDlet once the game's MIDlet has been destroyed.
            waitFor("launcher shown", () -> org.microemu.MIDletBridge.getCurrentMIDlet().getClass()
                    .getName().endsWith("Launcher"));
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            // Any failure exits with 1, which the parent test reports.
            System.exit(1);
        }
    }
}
