/*
 * Keeps its state in static fields shared across screens. panels holds {Integer x, Integer y,
 * String or Image} triples added by addText and showAt and painted by drawPanels. lines and colour
 * hold the open box's wrapped text, and fills and borders are indexed by box kind. Variable lookup
 * walks the call's locals, then the script's vars, then GameState.globals, and findAssigner
 * creates a global when all three miss. Most other helpers forward to GameMap, GameState or
 * GameMain.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Lookups and screen helpers for scripts and the battle: variables, labels and tasks by name, the
 * text of the open box, the texts and images of commands 9 and 27, box colours, the screen flash
 * and notices.
 */
public final class Toast {
    // 指令9的文字和指令27的图片：{x, y, 文字或图片}
    public static final Vector panels = new Vector();
    // 当前对话框的文字行及其颜色
    public static String[] lines = new String[0];
    /**
     * Set by showMessage, which never leaves it at -1.
     */
    public static int colour = 0xFFFFFF;
    // 对话框、选择框、消息框的底色和边框色
    public static final int[] fills = {0x102040, 0x102040, 0x102040};
    public static final int[] borders = {0xFFFFFF, 0xFFFFFF, 0xFFFFFF};
    /**
     * flash stores these and sets GameMain.waitFrames from them.
     */
    public static int flashColour;
    public static int flashDelay;

    public static Variable findGlobal(String name) {
        // Returns null when no global has this name.
        return (Variable) GameState.globals.get(name);
    }

    // 先找局部变量，再找脚本变量，最后找全局变量
    public static Variable findVar(Script script, String name) {
        // A null script goes straight to the globals. A local wins over a script variable of the
        // same name, and either wins over a global.
        if (script != null) {
            Variable var = script.localVar(name);
            if (var != null) {
                return var;
            }
            for (int i = 0; i < script.vars.size(); i++) {
                var = (Variable) script.vars.elementAt(i);
                if (var.name.equals(name)) {
                    return var;
                }
            }
        }
        return findGlobal(name);
    }

    public static ScriptLabel findLabel(String name) {
        // Labels match by exact name; the first wins, and null means none.
        for (int i = 0; i < GameState.lootItems.length; i++) {
            if (GameState.lootItems[i].label.equals(name)) {
                return GameState.lootItems[i];
            }
        }
        return null;
    }

    public static Task findTask(String name) {
        for (int i = 0; i < GameState.tasks.size(); i++) {
            Task task = (Task) GameState.tasks.elementAt(i);
            if (task.name.equals(name)) {
                return task;
            }
        }
        return null;
    }

    public static Task findTaskById(int id) {
        for (int i = 0; i < GameState.tasks.size(); i++) {
            Task task = (Task) GameState.tasks.elementAt(i);
            if (task.id == id) {
                return task;
            }
        }
        return null;
    }

    // 已有变量，否则新建一个全局变量
    public static Assigner findAssigner(Script script, String name) {
        Variable var = findVar(script, name);
        // A created global starts at 0, and later lookups find it unless a local or script
        // variable has the same name.
        if (var == null) {
            var = new Variable(name, 0);
            GameState.globals.put(name, var);
        }
        return var;
    }

    /**
     * Adds a sprite in cell x, y with the next free id. behaviour is its animation row, dir its
     * facing, speed its pace, and with onCommand it runs the script of its sheet's name when the
     * hero talks to it. mask and loop are not used by this map.
     */
    public static void spawn(GameMap map, int x, int y, int behaviour, int mask, int dir,
            boolean onCommand, String path, int speed, boolean loop) {
        // The new id is one more than the largest present, or 0 on an empty map: with ids 0, 3 and
        // 1 it becomes 4.
        int id = 0;
        for (int i = 0; i < map.sprites.size(); i++) {
            id = Math.max(id, ((Sprite) map.sprites.elementAt(i)).id + 1);
        }
        int size = GameMap.getWidth();
        // The sprite is placed at the cell centre: with cell size 16, cell 2 gives pixel 40.
        Sprite s = new Sprite(id, new SpriteSheet("/" + path), x * size + size / 2, y * size + size / 2);
        s.setAnim(behaviour);
        s.dir = dir;
        s.speed = speed;
        if (onCommand) {
            // The script shares the path that the sheet loads from under a leading slash.
            s.script = path;
        }
        map.sprites.addElement(s);
    }

    public static void addText(Script script, int x, int y, String text) {
        // The text keeps its leading colour code; drawPanels takes the colour from it and draws
        // the rest.
        panels.addElement(new Object[] {new Integer(x), new Integer(y), text});
    }

    // 打开的对话框的文字；首字符为颜色代码时按该颜色显示。新的框光标从第一项开始
    public static void showMessage(Script script, String text, int width) {
        GameState.selectedIndex = 0;
        colour = colourOf(text);
        // Without a code the whole text is wrapped; with one, its first character is dropped
        // first. The text is wrapped to width with the game font.
        lines = ImageUtil.wrap(GameState.font, colour < 0 ? text : text.substring(1), width);
        if (colour < 0) {
            // A text with no code takes the first table colour.
            colour = CharTable.colours[0];
        }
    }

    // 颜色代码的颜色，没有代码时为 -1
    private static int colourOf(String text) {
        // The length check keeps charAt off an empty string, which yields -1.
        for (int k = 0; text.length() > 0 && k < CharTable.prefixes.length; k++) {
            if (text.charAt(0) == CharTable.prefixes[k]) {
                return CharTable.colours[k];
            }
        }
        return -1;
    }

    public static void moveScene(Scene scene, int x, int y, int speed) {
        // Clamps the scroll so the view stays on the map: with maxScrollX 640 and a 240 wide
        // screen, x ranges from 0 to 400. On a map narrower than the screen the upper bound is
        // negative, and the outer max makes the scroll 0.
        scene.map.scrollX = Math.max(0, Math.min(x, scene.map.maxScrollX - GameState.screenWidth));
        scene.map.scrollY = Math.max(0, Math.min(y, scene.map.maxScrollY - GameState.screenHeight));
    }

    public static void showAt(GameMain screen, String path, int x, int y) {
        panels.addElement(new Object[] {new Integer(x), new Integer(y), ImageUtil.load("/" + path + ".png")});
    }

    public static void clearPanels(GameMain screen, int id) {
        panels.removeAllElements();
    }

    // 显示 screens 中的第 id 个画面
    public static void openPanel(GameMain screen, int id) {
        // id indexes GameMain.screens; an id out of range throws from elementAt.
        screen.showScreen((Screen) screen.screens.elementAt(id), -1, false, true, true);
    }

    public static void setFlag(String name, boolean on) {
        // Stores 1 or 0 in an existing variable of that name, or else in a new global.
        findAssigner(null, name).assign(on ? 1 : 0);
    }

    // box: 0 对话框，1 选择框，2 消息框
    public static void setTint(int box, int fill, int border) {
        // box must be 0, 1 or 2, or the array store throws.
        fills[box] = fill;
        borders[box] = border;
    }

    public static void flash(int times, int delay, int colour) {
        flashColour = colour;
        flashDelay = delay;
        // For example, 3 times with delay 4 sets 3 * 2 * (4 + 1) = 30 frames.
        GameMain.waitFrames = times * 2 * (delay + 1);
    }

    public static void show(String text, boolean wait) {
        // Messages queue in arrival order on GameState.messages.
        GameState.messages.addElement(new Message(text, wait));
    }

    // 地图上正在播放的该路径动画
    public static Effect findEffect(GameMain screen, String path) {
        // Every drawable is cast to Animation, so the list must hold only Animations; the first
        // busy one with an equal source is returned.
        Vector list = screen.scene.map.drawables;
        for (int i = 0; i < list.size(); i++) {
            Animation a = (Animation) list.elementAt(i);
            if (a.busy && a.source.equals(path)) {
                return a;
            }
        }
        return null;
    }

    // 绘制指令9的文字和指令27的图片
    public static void drawPanels(Graphics g) {
        for (int i = 0; i < panels.size(); i++) {
            Object[] p = (Object[]) panels.elementAt(i);
            int x = ((Integer) p[0]).intValue();
            int y = ((Integer) p[1]).intValue();
            // Images are drawn by their top-left corner; strings take the colour of their first
            // character and draw the rest.
            if (p[2] instanceof Image) {
                g.drawImage((Image) p[2], x, y, Graphics.TOP | Graphics.LEFT);
            } else if (p[2] instanceof String) {
                String text = (String) p[2];
                g.setFont(GameState.font);
                g.setColor(colourOf(text));
                // setColor keeps only the low 24 bits, so a string with no code gets -1 and draws
                // white, still losing its first character.
                g.drawString(text.substring(1), x, y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
