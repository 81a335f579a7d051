/*
 * Plays battles from start to finish against the running headless game. fight() starts a new game
 * and opens a battle while holding the game's monitor, so the setup Runnable changes stats before
 * any frame runs. keys() and press() then feed the canvas one key at a time, and waitFor or
 * settled read the screen between frames. seed() reseeds the static Random inside ImageUtil to pin
 * rolls that would change an outcome. Every test shares the arrays P and E, so each test sets only
 * the stats it depends on after newGame has called GameState.reset().
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

/**
 * Each part of the battle screen played through GameMain.startBattle and the running loop,
 * with the player's keys. Rolls that would change a result are fixed between frames first.
 */
public class BattleTest {
    /**
     * These hold the arrays themselves. Indexing happens at each use, so P[0] is whatever
     * combatant sits in that slot at that moment.
     */
    private static final Combatant[] P, E;

    static {
        game(); // GameState needs the running device
        P = GameState.partyMembers;
        E = GameState.enemyMembers;
    }

    // 新游戏后在两帧之间开战，并在第一帧之前设好状态
    private static BattleScreen fight(Runnable setup, int... enemyIds) {
        GameMain game = newGame();
        // Holding the game's monitor keeps the loop from running a frame between startBattle and
        // setup.
        synchronized (game) {
            game.startBattle(enemyIds);
            setup.run();
        }
        // This is the screen that startBattle set up. Tests compare it with screen() to know the
        // battle is showing.
        return game.battle;
    }

    private static void keys(int... codes) {
        // Each press returns only after the loop has taken the key from its queue, so the next key
        // is queued only after the previous one is taken.
        for (int code : codes) {
            press(code);
        }
    }

    // 按键已由一帧处理完毕后读取
    private static void settled(Runnable check) {
        synchronized (game()) {
            // This runs under the same monitor as fight(), so both checks and changes made here
            // land between frames.
            check.run();
        }
    }

    private static void fall(Combatant c) {
        // Puts a combatant down before play: zero HP and state row 2. The weak-state test later
        // expects row 3 from row().
        c.stats.hp = 0;
        c.setState(2);
    }

    private static int row(Combatant c) {
        // Reads the private field named state, which the weak-state test compares with 3.
        return (Integer) field(c, "state");
    }

    private static String[] page(BattleScreen b) {
        // Returns the lines the battle screen is showing. These can be null before a page is
        // built, which is why the victory test waits for page(b) != null.
        return (String[]) field(b, "textLines");
    }

    private static boolean noticed(String text) {
        // Scans a copy made by toArray. A message anywhere in the queue counts, but only if its
        // whole text matches exactly.
        for (Object m : GameState.messages.toArray()) {
            if (((Message) m).text.equals(text)) {
                return true;
            }
        }
        return false;
    }

    private static void seed(long s) {
        // Reseeding under the game lock means the next frame's rolls follow from s. The fight
        // setup can call this inside its own synchronized block because Java monitors are
        // re-entrant.
        synchronized (game()) {
            try {
                Field f = ImageUtil.class.getDeclaredField("random");
                f.setAccessible(true);
                ((Random) f.get(null)).setSeed(s);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    // ---- each part of a battle ----

    @Test
    public void startShowsBothSidesAndPicksAnAllyThenTheMenu() {
        // Enemies 0 and 1 take the field. State 0 is the ally choice, and it opens on the first
        // ally.
        BattleScreen b = fight(() -> {}, 0, 1);
        waitFor("battle shown", () -> screen() == b && b.state == 0);
        assertSame(P[0], b.actor);
        assertEquals("乞丐", E[0].stats.name);
        press(DOWN);
        waitFor("second ally picked", () -> b.actor == P[1]);
        // With the first ally marked as having acted, UP from the second ally skips it, so FIRE
        // opens the menu for P[1].
        settled(() -> P[0].acted = true);
        keys(UP, FIRE);
        waitFor("menu open", () -> b.state == 1);
        assertSame("an ally who acted is skipped", P[1], b.actor);
        // The menu opens on entry 1, which is the attack entry that FIRE, FIRE selects in later
        // tests.
        assertEquals(1, b.menuIndex);
        // Starting from entry 1: DOWN goes to 2, UP to 1, UP to 0. One more UP wraps to 4, the
        // last of five entries.
        keys(DOWN, UP, UP);
        settled(() -> assertEquals(0, b.menuIndex));
        press(UP);
        settled(() -> assertEquals("the menu cycles", 4, b.menuIndex));
        press(SOFT);
        waitFor("back to ally choice", () -> b.state == 0);
    }

    @Test
    public void attackDealsAttackMinusDefenceDoubledOnADoubleBlowAndFells() {
        // The enemies are 0, 2 and 2, with the middle one already down, so target choice must skip
        // it. doubleDamage is fixed per ally, so the first blow is doubled and the second is not.
        BattleScreen b = fight(() -> {
            fall(E[1]);
            P[0].doubleDamage = true;
            P[1].doubleDamage = false;
            E[0].blinking = E[2].blinking = false;
        }, 0, 2, 2);
        keys(FIRE, FIRE);
        waitFor("target choice", () -> b.state == 2 && b.target == E[0]);
        press(DOWN);
        waitFor("fallen enemy skipped", () -> b.target == E[2]);
        keys(UP, FIRE);
        waitFor("attack played", () -> P[0].acted);
        assertSame(E[0], b.target);
        // Worked through: 2 × (20 − 3) = 34 taken from 40 HP leaves 6.
        assertEquals("阿明 20 - 乞丐 3, doubled", 40 - 2 * (20 - 3), E[0].stats.hp);
        waitFor("second ally's turn", () -> b.state == 0 && b.actor == P[1]);
        // E[0] is left at 13 HP, exactly one undoubled blow, so P[1]'s attack should take it to 0
        // and no lower.
        settled(() -> {
            E[0].stats.hp = 16 - 3; // 阿秀 16 - 乞丐 3
            E[0].blinking = false;
        });
        // The three FIREs pick the ally, pick the attack entry and confirm the first target.
        keys(FIRE, FIRE, FIRE);
        waitFor("enemy at 0 HP falls", () -> E[0].dead);
        assertEquals(0, E[0].stats.hp);
        // Both allies have acted, so after the enemies' turn the choice comes back to P[0].
        waitFor("allies' turn again", () -> b.state == 0 && b.actor == P[0]);
        settled(() -> {
            E[2].stats.defense = 50; // 防御高过攻击：打不掉血，也不加血
            E[2].blinking = false;
        });
        // E[0] is down, so the confirmed target is the 野狼 in E[2].
        keys(FIRE, FIRE, FIRE);
        waitFor("blow on 野狼", () -> P[0].acted);
        // Defence 50 is above attack 20, so HP stays at its starting 30.
        assertEquals(30, E[2].stats.hp);
    }

    @Test
    public void skillsScrollSpendTheirCostAndTheGroupSkillHitsEveryLivingEnemy() {
        BattleScreen b = fight(() -> {
            P[0].doubleDamage = P[1].doubleDamage = false;
            E[0].blinking = E[1].blinking = false;
            // 60 rage is enough for the rage skill that P[1] uses later.
            P[1].stats.rage = 60;
        }, 0, 1);
        // These keys pick the ally, move to menu entry 2 and open the skill list (state 4), then
        // two DOWNs move to the third skill.
        keys(FIRE, DOWN, FIRE, DOWN, DOWN);
        waitFor("third skill shown", () -> b.state == 4 && b.skillCursor == 2);
        settled(() -> {
            // A scrollOffset of 1 at the third skill shows the list has scrolled by one line.
            assertEquals(1, field(b, "scrollOffset"));
            assertEquals("挥刀横扫", page(b)[0]);
        });
        press(FIRE);
        waitFor("group skill landed", () -> P[0].acted);
        // The skill costs 12 of 40 MP. The group skill then hits both living enemies: E[0] for 20
        // − 3 = 17 and E[1] for 20 − 4 = 16.
        assertEquals(40 - 12, P[0].stats.mp);
        assertEquals(40 - (20 - 3), E[0].stats.hp);
        assertEquals(60 - (20 - 4), E[1].stats.hp);
        waitFor("second ally's turn", () -> b.state == 0 && b.actor == P[1]);
        settled(() -> E[0].blinking = false);
        // For P[1] the keys go to the skill entry and then the fourth skill (three DOWNs). The
        // second of the last two FIREs confirms E[0] as the target.
        keys(FIRE, DOWN, FIRE, DOWN, DOWN, DOWN, FIRE, FIRE);
        waitFor("rage skill landed", () -> P[1].acted);
        // The rage skill takes 50 of 60 rage and no MP. E[1] stays at 44, so the skill hit one
        // enemy only.
        assertEquals(10, P[1].stats.rage);
        assertEquals(60, P[1].stats.mp);
        assertTrue("16 * 240% - 3 fells 23 HP", E[0].dead);
        assertEquals(44, E[1].stats.hp);
    }

    @Test
    public void healingItemRestoresALivingAllyAndSpendsOne() {
        // P[1] starts at 20 HP, so the 50-point item should bring it to 70.
        BattleScreen b = fight(() -> P[1].stats.hp = 20, 0);
        // Menu entry 3 opens the item list (state 6), which shows three kinds.
        keys(FIRE, DOWN, DOWN, FIRE);
        waitFor("item list", () -> b.state == 6);
        assertEquals(3, ((java.util.Vector) field(b, "itemList")).size());
        press(DOWN);
        waitFor("伤药 described", () -> "回复50生命".equals(page(b)[0]));
        // RIGHT moves to target choice (state 7), starting on the user. DOWN then moves to P[1].
        keys(RIGHT, DOWN);
        waitFor("other ally picked", () -> b.state == 7 && b.target == P[1]);
        // The confirm is sent only once the picked ally reports isDone.
        waitFor("ally stands still", () -> P[1].isDone());
        press(FIRE);
        waitFor("healed", () -> P[1].stats.hp == 70);
        // The second loot slot, 伤药, drops from 3 to 2.
        assertEquals(2, GameState.lootItems[1].value);
        waitFor("turn passes on", () -> b.state == 0 && b.actor == P[1]);
    }

    @Test
    public void escapeFailureSpendsTheTurnAndSuccessReturnsToTheMap() {
        // The encounter value is set to 6 so that its reset to 0 shows.
        BattleScreen b = fight(() -> game().save.encounter = 6, 0, 1);
        // From entry 1, two UPs wrap past 0 to entry 4, the escape entry.
        keys(FIRE, UP, UP);
        seed(0); // roll 67: fails
        press(FIRE);
        // A failed escape uses up P[0]'s turn and passes the choice to P[1].
        waitFor("escape failed", () -> noticed("逃跑失败") && b.actor == P[1] && b.state == 0);
        assertTrue(P[0].acted);
        keys(FIRE, UP, UP);
        seed(2); // roll 5: succeeds
        press(FIRE);
        waitFor("back on the map", () -> screen() == game().scene);
        assertTrue(noticed("逃跑成功"));
        // A successful escape clears the save's encounter value.
        assertEquals(0, game().save.encounter);
    }

    @Test
    public void enemyTurnEachLivingEnemyActsOnLivingAlliesThenAlliesAgain() {
        // P[1] is down, so only P[0] can be hit.
        BattleScreen b = fight(() -> fall(P[1]), 0, 1);
        // P[0]'s attack ends the allies' turn, because the other ally is down.
        keys(FIRE, FIRE, FIRE);
        waitFor("enemies' turn", () -> b.state >= 9);
        Set<String> actors = new HashSet<>();
        // The actor is recorded whenever a poll finds state 12. The names go into a set, so each
        // enemy only has to be seen acting once.
        waitFor("allies' turn again", () -> {
            if (b.state == 12) {
                actors.add(b.actor.stats.name);
            }
            return b.state == 0;
        });
        assertEquals(new HashSet<>(Arrays.asList("乞丐", "杰斯")), actors);
        assertSame(P[0], b.actor);
        // The new round clears acted on both sides.
        assertFalse(P[0].acted || E[0].acted || E[1].acted);
        assertTrue("fallen ally skipped", P[1].dead && P[1].stats.hp == 0);
        int lost = 120 - P[0].stats.hp; // 乞丐 6, 杰斯 8; doubled or dodged
        boolean ok = false;
        // Each enemy's loss is 0, its base hit or double that, which gives nine possible sums. For
        // example, 6 + 16 = 22 leaves 98 of 120.
        for (int beggarHit = 0; beggarHit <= 12; beggarHit += 6) {
            for (int jessHit = 0; jessHit <= 16; jessHit += 8) {
                ok |= lost == beggarHit + jessHit;
            }
        }
        assertTrue("lost " + lost, ok);
    }

    @Test
    public void victoryPoolsExperienceThenCountsLootAndGoldThenReturns() {
        // Only E[0] remains, at 1 HP, so one attack wins. heroes[0] starts with 70 experience.
        BattleScreen b = fight(() -> {
            game().save.encounter = 7;
            GameState.heroes[0].exp = 70;
            fall(P[1]);
            fall(E[1]);
            E[0].stats.hp = 1;
            E[0].blinking = false;
        }, 0, 2);
        keys(FIRE, FIRE, FIRE);
        waitFor("experience page", () -> b.state == 13 && page(b) != null);
        // 35 experience takes 70 to 105. Reaching level 2 leaves 5, so 100 went into the step.
        assertEquals(Arrays.asList("阿明经验 +35", "阿明升到2级"), Arrays.asList(page(b)));
        assertEquals(2, GameState.heroes[0].level);
        assertEquals(5, GameState.heroes[0].exp);
        assertEquals("fallen ally gets none", 0, GameState.heroes[1].exp);
        // The experience page must stay up and unchanged without a key.
        waits(b);
        press(FIRE);
        // Waiting on 300 gold marks the arrival of the loot page.
        waitFor("loot page", () -> GameState.gold == 300);
        // The first loot slot started at 2, as the reviver test also expects, so got is what this
        // battle added: 0 to 2.
        int got = GameState.lootItems[0].value - 2;
        assertTrue(got >= 0 && got <= 2);
        String[] lines = page(b);
        assertEquals("金钱 x3", lines[lines.length - 1]);
        // The page has one line for gold, always the last, plus one more when got is above 0.
        assertEquals(got > 0 ? 2 : 1, lines.length);
        waits(b);
        press(FIRE);
        waitFor("back on the map", () -> screen() == game().scene);
        assertEquals(0, game().save.encounter);
    }

    // 结算页等着确认：40 多帧后仍是这一页，经验、等级、金钱、道具都不变
    private static void waits(BattleScreen b) {
        String shown = results(b);
        // frames(45) sleeps 50 × 45 + 20 = 2270 ms.
        frames(45);
        assertEquals(shown, results(b));
    }

    private static String results(BattleScreen b) {
        synchronized (game()) {
            // Takes a snapshot of state, page, gold, each hero's level/exp and every loot count in
            // one string. It is read under the lock so all the parts come from the same moment
            // between frames.
            String s = b.state + Arrays.toString(page(b)) + GameState.gold;
            for (Stats h : GameState.heroes) {
                s += " " + h.level + "/" + h.exp;
            }
            for (ScriptLabel l : GameState.lootItems) {
                s += " " + l.value;
            }
            return s;
        }
    }

    @Test
    public void defeatRestoresThePartyAndStartsTheSceneAgain() {
        // Boss 3 against P[0] alone, left at 1 HP and 3 MP, so the boss's attack ends the battle
        // in defeat.
        BattleScreen b = fight(() -> {
            game().save.encounter = 9;
            fall(P[1]);
            P[0].stats.hp = 1;
            P[0].stats.mp = 3;
            P[0].blinking = E[0].blinking = false;
            seed(1); // rolls 85, 88: the boss uses its second attack (kind 5)
        }, 3);
        keys(FIRE, FIRE, FIRE);
        waitFor("boss's turn", () -> b.state >= 9);
        // After the defeat the scene starts again rather than the battle.
        waitFor("scene again", () -> screen() == game().scene);
        // Both heroes are back at 120/40 and 90/60 with rage 0. That includes the fallen one and
        // the one left at 1 HP and 3 MP.
        assertEquals(120, GameState.heroes[0].hp);
        assertEquals(40, GameState.heroes[0].mp);
        assertEquals(90, GameState.heroes[1].hp);
        assertEquals(60, GameState.heroes[1].mp);
        assertEquals(0, GameState.heroes[0].rage);
        assertEquals(0, game().save.encounter);
    }

    @Test
    public void purchaseSlotShowsTheGenuineCopyNotice() {
        BattleScreen b = fight(() -> {}, 0, 1);
        // FIRE, UP, FIRE picks menu entry 0.
        keys(FIRE, UP, FIRE);
        waitFor("genuine-copy notice", () -> noticed("请先购买正版验正"));
        // After the notice the screen stays on the menu.
        settled(() -> assertEquals(1, b.state));
    }

    // ---- the weak state ----

    @Test
    public void weakStateShowsUnderThirtyPercentOfMaxHp() {
        BattleScreen b = fight(() -> {
            fall(P[1]);
            P[0].stats.hp = 40; // threshold 36; 乞丐 hits 6 or 12
            P[0].blinking = false;
        }, 0);
        keys(FIRE, FIRE, FIRE);
        waitFor("hit by 乞丐", () -> P[0].stats.hp < 40);
        // 36 is 30% of 120. Both 40 − 6 = 34 and 40 − 12 = 28 are under it, so row 3 is expected
        // after either hit, and again once the turn comes back.
        settled(() -> assertEquals(3, row(P[0])));
        waitFor("allies' turn again", () -> b.state == 0);
        assertEquals(3, row(P[0]));
    }

    // ---- rules the battle rests on ----

    @Test
    public void reviverOnlyForTheFallenOtherItemsOnlyForTheLiving() {
        BattleScreen b = fight(() -> fall(P[1]), 0);
        // These keys open the item list, move DOWN to 伤药, switch to target choice with RIGHT, then
        // move DOWN to the fallen P[1].
        keys(FIRE, DOWN, DOWN, FIRE, DOWN, RIGHT, DOWN);
        waitFor("fallen ally picked", () -> b.state == 7 && b.target == P[1]);
        press(FIRE);
        waitFor("伤药 refused", () -> noticed("此人已昏死，吃喝不进，请撒营养剂"));
        // SOFT backs out and the list reopens. RIGHT then targets the user, P[0], with 营养剂.
        keys(SOFT, DOWN, DOWN, FIRE, RIGHT);
        waitFor("营养剂 on self", () -> b.state == 7 && b.target == P[0]);
        waitFor("ally stands still", () -> P[0].isDone());
        press(FIRE);
        waitFor("营养剂 refused", () -> noticed("活着就要节约。。。"));
        // The refusal spends nothing, so slot 0 still holds 2.
        settled(() -> assertEquals(2, GameState.lootItems[0].value));
        press(DOWN);
        waitFor("fallen ally picked", () -> b.target == P[1]);
        press(FIRE);
        waitFor("revived", () -> !P[1].dead);
        // P[1] is revived at 40 HP. Only slot 0 is spent, and 伤药 keeps its 3.
        assertEquals(40, P[1].stats.hp);
        assertEquals(1, GameState.lootItems[0].value);
        assertEquals(3, GameState.lootItems[1].value);
        // The revived ally still gets a turn in this round.
        waitFor("revived ally's turn", () -> b.state == 0 && b.actor == P[1]);
    }

    @Test
    public void emptyItemListDoesNothing() {
        BattleScreen b = fight(() -> {
            // Every loot count is set to zero before the first frame.
            for (ScriptLabel l : GameState.lootItems) {
                l.value = 0;
            }
        }, 0);
        keys(FIRE, DOWN, DOWN, FIRE);
        waitFor("item list", () -> b.state == 6);
        // With nothing listed, DOWN and RIGHT leave the screen on the list.
        keys(DOWN, RIGHT);
        settled(() -> assertEquals(6, b.state));
        press(SOFT);
        waitFor("menu again", () -> b.state == 1);
    }

    @Test
    public void notEnoughMpOrRageRefusesTheSkillWithANotice() {
        // 4 MP is too little for the first skill. The fourth skill, tried next, needs rage.
        BattleScreen b = fight(() -> P[0].stats.mp = 4, 0);
        keys(FIRE, DOWN, FIRE, FIRE);
        waitFor("MP notice", () -> noticed("法力不足"));
        keys(DOWN, DOWN, DOWN, FIRE);
        waitFor("rage notice", () -> noticed("怒气不足"));
        // Both refusals leave the skill list open, the MP untouched and the turn unused.
        settled(() -> {
            assertEquals(4, b.state);
            assertEquals(4, P[0].stats.mp);
            assertFalse(P[0].acted);
        });
    }

    @Test
    public void bossFightRefusesEscape() {
        // Enemy 3 is the boss.
        BattleScreen b = fight(() -> {}, 3);
        keys(FIRE, UP, UP, FIRE);
        waitFor("boss notice", () -> noticed("boss战不能逃跑"));
        settled(() -> assertEquals(1, b.state));
        assertSame(b, screen());
    }
}
