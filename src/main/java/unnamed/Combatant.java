/*
 * Holds one fighter's screen position, animation and per-turn flags. init fills it either from a
 * party hero's Stats or from an enemies.txt row, then places it on screen. setState picks the
 * animation row, and tick advances that row each frame. draw shows the sprite and a rising number
 * for 20 frames after setState with an amount or applyDamage. roll and setRoll draw the dodge and
 * double-damage flags again.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One fighter on the battle screen. Its sheet has a row for each state: 0 stand, 1 hit, 2 down, 3
 * weak, 4 attack, 5 skill, 6 group. Stand and weak loop; the others play once, and an action row
 * that has played returns to stand once the fighter has acted.
 */
public final class Combatant {
    /**
     * Indexed by state; 0 marks the rows that repeat (stand and weak), 1 the rows that play once.
     */
    private static final int[] LOOPS = {0, 1, 1, 0, 1, 1, 1};

    public int side;
    public int x, y;
    public int width, height;
    public Image image;
    public Stats stats;
    public boolean dead;
    public boolean acted;
    public boolean blinking;
    public boolean hitFlash;
    public boolean doubleDamage;
    public int damage;
    public Vector targets = new Vector();
    public SpriteSheet sheet;
    public int[] hitFrames;
    public int exp;
    public int gold;
    public Hit[] hits = new Hit[0];
    public boolean isBoss;
    private int state;
    private int shown;
    private int shownTimer;
    private int ticks;

    // 行：英雄表的九列，然后 经验 金钱 是否boss 掉落(序号:几率:最少:最多,...)
    public void init(BattleScreen screen, int side, int id, int count, int slot) {
        this.side = side;
        if (side == 0) {
            stats = GameState.heroes[slot];
        } else {
            String[] row = ImageUtil.table("/enemies.txt")[id];
            stats = new Stats(row);
            // Columns 9 to 11 follow the nine Stats columns; only the exact text "1" marks a boss.
            exp = Integer.parseInt(row[9]);
            gold = Integer.parseInt(row[10]);
            isBoss = row[11].equals("1");
            // Column 12 is optional, and without it the enemy drops nothing. Each entry reads
            // index:chance:min:max, so "3:50:1:2" drops item 3 at 50% in amounts from 1 to 2.
            String[] drops = row.length > 12 ? ImageUtil.split(row[12], ",") : new String[0];
            hits = new Hit[drops.length];
            for (int i = 0; i < drops.length; i++) {
                String[] f = ImageUtil.split(drops[i], ":");
                hits[i] = new Hit(Integer.parseInt(f[0]), Integer.parseInt(f[1]),
                        Integer.parseInt(f[2]), Integer.parseInt(f[3]));
            }
        }
        hitFrames = stats.hitFrames;
        sheet = new SpriteSheet("/" + stats.sheet);
        image = ImageUtil.load("/" + stats.sheet + "f.png");
        // A missing face image gives zero width and height instead of failing.
        width = image == null ? 0 : image.getWidth();
        height = image == null ? 0 : image.getHeight();
        // 我方在右，敌方在左，按人数竖直排开
        x = side == 0 ? GameState.screenWidth * 3 / 4 : GameState.screenWidth / 4;
        // Slots share 5/9 of the height below a 1/6 top band. With height 320 and count 2, slot 0
        // gets 53 + 1*320*5/9/3 = 53 + 59 = 112 and slot 1 gets 53 + 118 = 171.
        y = GameState.screenHeight / 6 + (slot + 1) * GameState.screenHeight * 5 / 9 / (count + 1);
        targets.removeAllElements();
        acted = false;
        hitFlash = false;
        damage = 0;
        shownTimer = 0;
        // A fighter already at 0 hp or below starts in the down row, which also sets dead.
        setState(stats.hp <= 0 ? 2 : 0);
        // Each init draws fresh dodge and double-damage flags.
        setRoll(roll());
    }

    public void release() {
        if (sheet != null) {
            sheet.release();
        }
        image = null;
        targets.removeAllElements();
    }

    public void setState(int s) {
        state = s;
        dead = s == 2;
        // Resetting before play makes the new row start from its first frame; dead follows state 2
        // alone.
        sheet.reset();
        sheet.play(s, LOOPS[s]);
    }

    // 显示状态并在头顶显示数值
    public void setState(int s, int amount) {
        setState(s);
        shown = amount;
        shownTimer = 20;
    }

    public void tick() {
        ticks++;
        if (shownTimer > 0) {
            shownTimer--;
        }
        // Only action rows (4 and up) fall back to standing, and only after acted is set and their
        // single play has finished. Rows below 4 stay until setState is called again.
        if (acted && state >= 4 && sheet.isFinished()) {
            setState(0);
        }
        sheet.play(state, LOOPS[state]);
    }

    public void draw(Graphics g) {
        // While hitFlash is set, the sprite is skipped on odd ticks, so it blinks every other
        // frame.
        if (!hitFlash || (ticks & 1) == 0) {
            sheet.draw(g, x, y);
        }
        if (shownTimer > 0) {
            g.setFont(GameState.font);
            g.setColor(shown > 0 ? 0x40FF40 : 0xFF4040);
            // The number rises one pixel per frame. It is drawn at y-20 when shownTimer is 20 and
            // at y-39 when it is 1. Positive values get a plus sign and green; zero and negatives
            // are red.
            g.drawString(shown > 0 ? "+" + shown : "" + shown, x, y - 20 - (20 - shownTimer),
                    Graphics.BOTTOM | Graphics.HCENTER);
        }
    }

    // 一次新的闪躲判定：10% 闪躲，10% 双倍伤害
    public int roll() {
        return ImageUtil.random(100);
    }

    public void setRoll(int r) {
        // For r in 0..99, values 0-9 set blinking and 90-99 set doubleDamage, so each flag has a
        // 10% chance and the two never hold together.
        blinking = r < 10;
        doubleDamage = r >= 90;
    }

    public boolean isDone() {
        return sheet.played > 0 || sheet.isFinished();
    }

    public void prepare() {
        hitFlash = false;
    }

    // 记录受到的伤害；受伤积攒怒气
    public void applyDamage(int n) {
        damage = n;
        // Damage is stored negated, so it draws red with a minus sign. Rage grows by 10 per hit
        // and is capped: rage 95 with maxRage 100 becomes 100. A zero hit adds no rage.
        shown = -n;
        shownTimer = 20;
        if (n > 0) {
            stats.rage = Math.min(stats.maxRage, stats.rage + 10);
        }
    }

    public int attackPower() {
        // Each level above 1 adds 3: attack 10 at level 4 gives 19.
        return stats.attack + (stats.level - 1) * 3;
    }

    public int defense() {
        // Each level above 1 adds one point of defense.
        return stats.defense + (stats.level - 1);
    }
}
