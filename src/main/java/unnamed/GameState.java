/*
 * Static store shared by the loop, the screens and scripts. It holds the open-box flags and their
 * contents, the party and enemy fighter pools, the hero, skill, item and task tables, and this
 * frame's key flags. GameMain.pressKey feeds press, readers poll the pressed methods, and
 * clearKeys ends the frame. reset rebuilds the tables and clears the session state for a new game.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;

// 脚本、画面和战斗共用的游戏状态
public final class GameState {
    public static Hashtable globals = new Hashtable();
    public static Vector handlers = new Vector();
    public static Vector messages = new Vector();
    public static int[] flags = new int[16];
    /**
     * Sixteen slots, filled by index from a map's "anim" lines.
     */
    public static Animation[] animations = new Animation[16];
    public static boolean keyWait;
    public static int keyCode;
    public static int lastKey;
    public static boolean choiceOpen;
    public static boolean dialogOpen;
    public static boolean inputLocked;
    public static boolean busy = true;
    public static boolean messageOpen;
    public static String[] choiceItems = new String[0];
    public static int dialogTimer;
    public static int dialogBaseY;
    public static String messageName = "";
    public static String messageBody = "";
    public static int focusMoveX, focusMoveY;
    public static int screenWidth, screenHeight;
    public static int selectedIndex;
    public static Stats[] heroes = new Stats[0];
    /**
     * Fixed pools of two party and four enemy Combatant objects, created once when the class
     * loads; reset leaves them in place.
     */
    public static Combatant[] partyMembers = {new Combatant(), new Combatant()};
    public static Combatant[] enemyMembers = {new Combatant(), new Combatant(), new Combatant(), new Combatant()};
    public static Vector[] skillLists = new Vector[0];
    public static ScriptLabel[] lootItems = new ScriptLabel[0];
    public static Vector tasks = new Vector();
    public static int gold;
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Taken once from the font when the class loads.
     */
    public static int lineHeight = font.getHeight();

    // 本帧的按键
    private static boolean up, down, left, right, confirm, cancel;

    public static void press(int action, boolean fire, boolean back) {
        // Flags are OR-ed, so every press fed within one frame stays set until clearKeys.
        up |= action == Canvas.UP;
        down |= action == Canvas.DOWN;
        left |= action == Canvas.LEFT;
        right |= action == Canvas.RIGHT;
        confirm |= fire;
        cancel |= back;
    }

    public static boolean upPressed() {
        return up;
    }

    public static boolean downPressed() {
        return down;
    }

    public static boolean leftPressed() {
        return left;
    }

    public static boolean rightPressed() {
        return right;
    }

    public static boolean confirmPressed() {
        return confirm;
    }

    public static boolean cancelPressed() {
        return cancel;
    }

    public static void clearKeys() {
        up = down = left = right = confirm = cancel = false;
        // keyCode is zeroed as well, but lastKey keeps its value.
        keyCode = 0;
    }

    /**
     * A new game: clears globals, flags, handlers, messages and the open boxes, and reloads the
     * heroes, their skills, the owned items and the tasks from the data files.
     */
    public static void reset() {
        globals.clear();
        // A fresh array of the same length zeroes every flag.
        flags = new int[flags.length];
        handlers.removeAllElements();
        messages.removeAllElements();
        // All boxes and key waiting are closed; choiceItems and selectedIndex keep their old
        // values.
        keyWait = choiceOpen = dialogOpen = messageOpen = inputLocked = false;
        String[][] rows = ImageUtil.table("/heroes.txt");
        // Heroes and skill lists share indexes. A skill row picks its list by column 0, so a hero
        // index outside heroes.txt's row count throws.
        heroes = new Stats[rows.length];
        skillLists = new Vector[rows.length];
        for (int i = 0; i < rows.length; i++) {
            heroes[i] = new Stats(rows[i]);
            skillLists[i] = new Vector();
        }
        // 技能行：英雄序号 名称 类型 法力 怒气 威力 说明
        rows = ImageUtil.table("/skills.txt");
        for (int i = 0; i < rows.length; i++) {
            skillLists[Integer.parseInt(rows[i][0])].addElement(new Skill(rows[i]));
        }
        // 道具行：编号 名称 类别 显示状态 生命 法力 初始数量 说明
        rows = ImageUtil.table("/items.txt");
        // Items fill LootTable.items and lootItems in row order; lootItems pairs column 0 with the
        // starting count in column 6.
        LootTable.items = new Item[rows.length];
        lootItems = new ScriptLabel[rows.length];
        for (int i = 0; i < rows.length; i++) {
            LootTable.items[i] = new Item(rows[i]);
            lootItems[i] = new ScriptLabel(rows[i][0], Integer.parseInt(rows[i][6]));
        }
        // 任务行：编号 名称
        rows = ImageUtil.table("/tasks.txt");
        tasks.removeAllElements();
        for (int i = 0; i < rows.length; i++) {
            // Each task is created with 0 as its third value.
            tasks.addElement(new Task(Integer.parseInt(rows[i][0]), rows[i][1], 0));
        }
        gold = 0;
        // Default scripts are registered last, after every table is loaded.
        ScriptRunner.registerDefaults();
    }
}
