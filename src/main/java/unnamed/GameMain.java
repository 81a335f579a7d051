/*
 * The constructor captures the screen size, loads a new game through GameState.reset, builds the
 * four screens, starts the title sound and shows the panel. Key callbacks on the UI thread only
 * queue codes, and the loop thread feeds them into GameState one per frame. The dialog, choice and
 * message boxes take that input before the current screen updates, and paint draws them over the
 * screen. Statics here and in GameState are shared with the screens, handlers and scripts.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import billing.Billing;

/**
 * The game canvas and its loop. Every 50 ms one frame runs under this object's lock: one queued
 * key press, the scripts, the open boxes, the current screen, the handlers, the notices and the
 * view rectangle; then the screen is painted with the boxes over it. screens holds, in this order:
 * 0 the title panel, 1 the scene, 2 the menu, 3 the battle.
 */
public final class GameMain extends Canvas implements Runnable {
    /**
     * Set by the constructor so that the static quit can reach the midlet.
     */
    public static GameMain instance;
    public static int margin = 4;
    public static int scrollY;
    public static boolean skipMenu = false;
    public static boolean registered = false;
    public static boolean flashRequested;
    public static int waitFrames;
    public static int cellSize = 16;
    public static byte layer;

    public Scene scene;
    public Menu menu;
    public Panel panel;
    public BattleScreen battle;
    public Vector screens = new Vector();
    public Sound sound;
    public SpriteSheet background;
    /**
     * view* is the target rectangle; frame() moves lastView* toward it by at most 8 pixels per
     * edge each frame.
     */
    public int viewX, viewY, viewW, viewH;
    public int lastViewX, lastViewY, lastViewW, lastViewH;
    public GameFont font = new GameFont();
    public SaveData save = new SaveData();
    public boolean active = true;
    /**
     * Volatile because destroyApp and quit may clear it outside the loop thread that reads it.
     */
    public volatile boolean running = true;
    private Screen current;
    private final ScriptRunner runner;
    /**
     * Filled by key callbacks and drained one code per frame, so a burst of presses is spread over
     * several frames.
     */
    private final Vector keys = new Vector();
    private final MIDlet midlet;

    public GameMain(MIDlet midlet) {
        instance = this;
        this.midlet = midlet;
        setFullScreenMode(true);
        // The size is read once and copied into GameState and both view rectangles, so the view
        // starts full screen with nothing to ease.
        GameState.screenWidth = viewW = lastViewW = getWidth();
        GameState.screenHeight = viewH = lastViewH = getHeight();
        runner = new ScriptRunner(this);
        // Heroes, skills, items and tasks are loaded from the data files before any screen object
        // exists.
        GameState.reset();
        panel = new Panel(this);
        scene = new Scene(this);
        menu = new Menu(this);
        battle = new BattleScreen(this);
        screens.addElement(panel);
        screens.addElement(scene);
        screens.addElement(menu);
        screens.addElement(battle);
        background = new SpriteSheet("/dlg");
        sound = new Sound("title", -1);
        sound.play();
        // Nothing is released because no screen is current yet.
        showScreen(panel, -1, false, true, true);
    }

    public static void quit() {
        instance.running = false;
        instance.midlet.notifyDestroyed();
    }

    /**
     * The outgoing screen is released only when asked and only when it differs from next, so
     * showing the current screen again keeps its resources. enterNew runs next.enter(), and
     * clearKeys drops this frame's key flags.
     */
    public void showScreen(Screen next, int state, boolean releaseOld, boolean enterNew, boolean clearKeys) {
        if (releaseOld && current != null && current != next) {
            current.release();
        }
        current = next;
        if (enterNew) {
            next.enter();
        }
        if (clearKeys) {
            GameState.clearKeys();
        }
    }

    // mapId 为 -1 时沿用 save.map，否则载入该地图（城镇模式）并登记它的脚本
    public void startScene(SaveData save, int mapId, boolean releaseOld, boolean enterNew, boolean clearKeys) {
        if (mapId >= 0) {
            save.map = new GameMap(mapId);
            scene.setMode(0);
        }
        showScreen(scene, -1, releaseOld, enterNew, clearKeys);
        // The map script is registered after the scene is shown, and only for a freshly loaded
        // map; with mapId -1 nothing is registered.
        if (mapId >= 0 && save.map.script != null) {
            ScriptRunner.register(ScriptRunner.load(save.map.script, null, false));
        }
    }

    public void returnToMap() {
        showScreen(scene, -1, true, true, true);
    }

    public void startBattle(int[] enemyIds) {
        // Every hero joins the battle, by indexes 0 to n-1.
        int[] party = new int[GameState.heroes.length];
        for (int i = 0; i < party.length; i++) {
            party[i] = i;
        }
        battle.enter();
        battle.start(party, enemyIds);
        // The battle is entered and started above, so it is shown with enterNew false and enter
        // does not run twice. setState(0) comes after the switch.
        showScreen(battle, -1, true, false, true);
        battle.setState(0);
    }

    public void select(int index) {
        // The index is stored in GameState, then the menu is entered without releasing the
        // outgoing screen.
        GameState.selectedIndex = index;
        showScreen(menu, -1, false, true, true);
    }

    public void openPurchase(int id) {
        // A successful purchase only raises flashRequested; a refusal shows a toast.
        if (Billing.purchase(id)) {
            flashRequested = true;
        } else {
            Toast.show("未付费，购买没有完成", true);
        }
    }

    public void setActive(boolean on) {
        active = on;
    }

    public void redraw() {
        repaint();
        // serviceRepaints blocks until the pending paint has run, so the next frame never starts
        // during a paint.
        serviceRepaints();
    }

    protected void keyPressed(int code) {
        // Runs on the UI thread and only queues the code; game state is changed only inside
        // frame().
        keys.addElement(new Integer(code));
    }

    protected void keyRepeated(int code) {
        // A held key repeats as fresh presses.
        keyPressed(code);
    }

    // 与真实按键相同：确认为中键或 5，取消为软键或 0
    public void pressKey(int code) {
        int action = 0;
        try {
            // getGameAction throws for a code that is not a valid key. action then stays 0, so
            // only confirm through KEY_NUM5 or cancel can register.
            action = getGameAction(code);
        } catch (Exception e) {
        }
        GameState.keyCode = code;
        GameState.press(action, action == FIRE || code == KEY_NUM5,
                code == -6 || code == -7 || code == KEY_NUM0);
        // The flags build up in GameState until clearKeys, and the current screen also receives
        // the raw code.
        current.onKey(new KeyEvent(code));
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            synchronized (this) {
                frame();
            }
            redraw();
            // Sleeps for the rest of a 50 ms slot, so a 30 ms frame sleeps 20 ms. A frame over
            // budget still sleeps 1 ms.
            long rest = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        // Only the oldest queued key is consumed, so the runner and the boxes below see its flags
        // this same frame.
        if (keys.size() > 0) {
            pressKey(((Integer) keys.elementAt(0)).intValue());
            keys.removeElementAt(0);
        }
        // If the runner opens a box during tick, the checks below already see it this frame.
        runner.tick();
        // At most one box takes input per frame, in the order dialog, choice, message. Clearing
        // keys on the dialog's confirm stops the screen below from also acting on it.
        if (GameState.dialogOpen) {
            if (GameState.confirmPressed()) {
                GameState.dialogOpen = false;
                GameState.clearKeys();
            }
        } else if (GameState.choiceOpen) {
            // n is at least 1, so the modulo never divides by zero when there are no items. Up
            // from 0 with 3 items gives (0+3-1)%3 = 2, wrapping to the last item.
            int n = Math.max(1, GameState.choiceItems.length);
            if (GameState.upPressed()) {
                GameState.selectedIndex = (GameState.selectedIndex + n - 1) % n;
            } else if (GameState.downPressed()) {
                GameState.selectedIndex = (GameState.selectedIndex + 1) % n;
            } else if (GameState.confirmPressed()) {
                // The chosen index goes to the assigner found under the second system variable
                // name.
                Toast.findAssigner(null, SystemVarNames.names[1]).assign(GameState.selectedIndex % n);
                GameState.choiceOpen = false;
            }
            // Keys are cleared whether or not anything was pressed, so nothing behind an open
            // choice box gets input.
            GameState.clearKeys();
        } else if (GameState.messageOpen) {
            if (GameState.upPressed() || GameState.downPressed()) {
                // Scrolls one lineHeight per press and is clamped at 0 when scrolling up.
                scrollY = Math.max(0, scrollY + (GameState.upPressed() ? -1 : 1) * GameState.lineHeight);
            } else if (GameState.confirmPressed()) {
                GameState.messageOpen = false;
            }
            GameState.clearKeys();
        }
        // The current screen updates every frame, even under an open box. After a choice or
        // message box, or a dialog's confirm, its keys are already cleared.
        current.update();
        // The list is walked backwards so that removing an ended handler does not skip the next
        // one.
        for (int i = GameState.handlers.size() - 1; i >= 0; i--) {
            Handler h = (Handler) GameState.handlers.elementAt(i);
            h.update();
            if (h.ended) {
                GameState.handlers.removeElementAt(i);
            }
        }
        // Only the front message ages, so each message's timer starts when it reaches the front
        // and it shows for its full time.
        if (GameState.messages.size() > 0 && --((Message) GameState.messages.elementAt(0)).timer <= 0) {
            GameState.messages.removeElementAt(0);
        }
        // Each edge eases toward its target: from 0 to 20 it goes 8, 16, 20.
        lastViewX = approach(lastViewX, viewX);
        lastViewY = approach(lastViewY, viewY);
        lastViewW = approach(lastViewW, viewW);
        lastViewH = approach(lastViewH, viewH);
        if (GameState.dialogTimer > 0) {
            GameState.dialogTimer--;
        }
        if (waitFrames > 0) {
            waitFrames--;
        }
        // Clearing here makes every press last exactly one frame.
        GameState.clearKeys();
    }

    // 每帧最多移动 8 像素
    private static int approach(int from, int to) {
        return from + Math.max(-8, Math.min(8, to - from));
    }

    protected void paint(Graphics g) {
        int w = GameState.screenWidth, h = GameState.screenHeight, lh = GameState.lineHeight;
        // The clip is set to the full screen before the screen draws and again after it.
        g.setClip(0, 0, w, h);
        current.draw(g);
        g.setClip(0, 0, w, h);
        g.setFont(GameState.font);
        if (GameState.dialogOpen) {
            int bh = Toast.lines.length * lh + margin * 2;
            // The dialog slides from dialogBaseY to its resting place as dialogTimer counts down
            // from 20. With h 320, bh 40 and margin 4 the resting place is 276. Base 100 at timer
            // 10 gives 276 + (100-276)*10/20 = 188.
            int y = h - bh - margin + (GameState.dialogBaseY - (h - bh - margin)) * GameState.dialogTimer / 20;
            background.draw(g, w / 2, y + bh / 2);
            drawBox(g, 0, y, bh, Toast.lines, Toast.colour);
        }
        if (GameState.choiceOpen) {
            // The box holds the prompt lines plus one line per choice, and drawBox returns where
            // the choices begin.
            int bh = (Toast.lines.length + GameState.choiceItems.length) * lh + margin * 2;
            int y = drawBox(g, 1, h - bh - margin, bh, Toast.lines, Toast.colour);
            for (int i = 0; i < GameState.choiceItems.length; i++) {
                g.setColor(i == GameState.selectedIndex ? 0xFFFF00 : 0xFFFFFF);
                // The selected line is yellow and marked with "> ". The others start with two
                // spaces so the texts line up.
                g.drawString((i == GameState.selectedIndex ? "> " : "  ") + GameState.choiceItems[i],
                        margin * 2, y + i * lh, 0);
            }
        }
        if (GameState.messageOpen) {
            int bh = h / 2;
            // The message box fills the lower half of the screen, and its title line joins the
            // name and body.
            drawBox(g, 2, h - bh - margin, bh, new String[] {GameState.messageName + " " + GameState.messageBody}, 0xFFFF00);
            // The clip keeps the lines inside the box below its title, and scrollY moves them up
            // by whole lines.
            g.setClip(margin, h - bh + lh, w - margin * 2, bh - lh - margin * 2);
            for (int i = 0; i < Toast.lines.length; i++) {
                g.setColor(Toast.colour);
                g.drawString(Toast.lines[i], margin * 2, h - bh + lh + i * lh - scrollY, 0);
            }
            g.setClip(0, 0, w, h);
        }
        // Panels and handlers are painted after the boxes, so they appear on top of them.
        Toast.drawPanels(g);
        for (int i = 0; i < GameState.handlers.size(); i++) {
            ((Handler) GameState.handlers.elementAt(i)).draw(g);
        }
        if (GameState.messages.size() > 0) {
            String text = ((Message) GameState.messages.elementAt(0)).text;
            // The front message is centred one third of the way down, on a black strip margin*2
            // wider than its text.
            int mw = GameState.font.stringWidth(text) + margin * 2;
            g.setColor(0x000000);
            g.fillRect((w - mw) / 2, h / 3, mw, lh + margin);
            g.setColor(0xFFFFFF);
            g.drawString(text, w / 2, h / 3 + margin / 2, Graphics.TOP | Graphics.HCENTER);
        }
        // The flash comes in blocks of flashDelay+1 frames. With flashDelay 2 the screen is filled
        // at waitFrames 3 to 5 and 9 to 11 and left clear at 1 to 2 and 6 to 8, so the last frames
        // of the wait are unfilled.
        if (waitFrames > 0 && (waitFrames / (Toast.flashDelay + 1)) % 2 == 1) {
            g.setColor(Toast.flashColour);
            g.fillRect(0, 0, w, h);
        }
    }

    // 画出第 box 个文字框及其文字，返回文字下方的 y
    private int drawBox(Graphics g, int box, int y, int bh, String[] lines, int colour) {
        int lh = GameState.lineHeight;
        g.setColor(Toast.fills[box]);
        g.fillRect(margin, y, GameState.screenWidth - margin * 2, bh);
        g.setColor(Toast.borders[box]);
        // drawRect covers one pixel more than its width and height, so the -1 makes the border
        // match the filled area.
        g.drawRect(margin, y, GameState.screenWidth - margin * 2 - 1, bh - 1);
        g.setColor(colour);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], margin * 2, y + margin + i * lh, 0);
        }
        // The returned y is margin plus one line height per line below y; the choice box draws its
        // items from there.
        return y + margin + lines.length * lh;
    }
}
