/*
 * Holds one combatant's stats read from a row and works out level-scaled limits. bonusHp and
 * bonusMp add 20 and 10 for each level above 1, and every cap here and in Menu adds them to maxHp
 * and maxMp. gainExp raises the level as experience overflows, and useItem heals and then spends
 * one held count of the item through Toast.findLabel.
 */
package unnamed;

// 角色属性；英雄的属性随等级成长
public final class Stats {
    public String name;
    public String sheet;
    public int[] hitFrames;
    public int level = 1;
    public int exp;
    public int hp, maxHp;
    public int mp, maxMp;
    public int rage, maxRage;
    public int attack, defense;
    public boolean leveledUp;

    // 行：名称 等级 生命 法力 怒气上限 攻击 防御 精灵表 命中帧
    public Stats(String[] row) {
        name = row[0];
        level = Integer.parseInt(row[1]);
        maxHp = Integer.parseInt(row[2]);
        maxMp = Integer.parseInt(row[3]);
        maxRage = Integer.parseInt(row[4]);
        attack = Integer.parseInt(row[5]);
        defense = Integer.parseInt(row[6]);
        sheet = row[7];
        // Column 8 gives one hit frame per comma-separated entry; SpriteSheet.hitFrame indexes
        // them by sheet row modulo their count.
        String[] frames = ImageUtil.split(row[8], ",");
        hitFrames = new int[frames.length];
        for (int i = 0; i < frames.length; i++) {
            hitFrames[i] = Integer.parseInt(frames[i]);
        }
        // A hero built at level 3 with maxHp 100 starts with 100 + 40 = 140 hp.
        hp = maxHp + bonusHp();
        mp = maxMp + bonusMp();
    }

    public int bonusHp() {
        return (level - 1) * 20;
    }

    public int bonusMp() {
        return (level - 1) * 10;
    }

    // 每级所需经验为等级乘 100
    public void gainExp(int n) {
        // leveledUp reports only this call, and the loop allows several levels at once: at level 1
        // with exp 0, gaining 350 spends 100 and then 200, ending at level 3 with exp 50.
        leveledUp = false;
        exp += n;
        while (exp >= level * 100) {
            exp -= level * 100;
            level++;
            leveledUp = true;
        }
    }

    // 回复并消耗一个持有的道具，返回回复量
    public int useItem(Item item) {
        int before = hp;
        // A fallen target, with hp 0 or less, gets the item's hp directly and uncapped; a living
        // one is capped at its level maximum.
        if (hp <= 0) {
            hp = item.hp;
        } else {
            hp = Math.min(hp + item.hp, maxHp + bonusHp());
        }
        // The result counts only hp and mp actually gained, so capping shrinks it.
        int amount = hp - before;
        if (item.mp > 0) {
            int mpBefore = mp;
            mp = Math.min(mp + item.mp, maxMp + bonusMp());
            amount += mp - mpBefore;
        }
        // Expects a label named by itemId; when none exists, findLabel returns null and this
        // throws.
        Toast.findLabel(item.itemId).gain(-1);
        return amount;
    }
}
