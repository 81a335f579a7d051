/*
 * Drives the game through simulated key presses, then polls shared static state until a condition
 * holds before asserting on the map, the hero sprite, queued scripts, messages and battle data.
 * The first test starts from the title screen; the others start with newGame and move the hero
 * with walk, which waits for each step to finish. Results are read from static fields such as
 * GameState and ScriptRunner.scripts.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.GameHarness.*;

public class StartTest {
    @Test
    public void newGameFromTheTitleReachesMapZeroWithItsScript() {
        GameMain game = game();
        // Holds the game's monitor so the screen switch cannot interleave with other code
        // synchronized on the same object.
        synchronized (game) {
            game.showScreen(game.panel, -1, true, true, true);
        }
        press(FIRE);
        waitFor("map 0 shown", () -> game.save.map != null && GameState.dialogOpen);
        assertEquals(0, game.save.map.mapId);
        assertNotNull(game.save.map.sprites.findSprite(0));
        assertEquals(1, ScriptRunner.scripts.size());
        // The test expects load to return the instance already queued rather than a new one.
        assertSame(ScriptRunner.load("map0", null, false), ScriptRunner.scripts.elementAt(0));
        press(FIRE);
        waitFor("welcome closed and script ended", () -> ScriptRunner.scripts.isEmpty());
    }

    // 走一步并等英雄停下
    private static void walk(Sprite hero, int key) {
        press(key);
        // Waiting until both velocities are zero makes each press start from rest.
        waitFor("hero stopped", () -> hero.dx == 0 && hero.dy == 0);
    }

    @Test
    public void arrowsWalkTheHeroWallsStopItAndTheCameraFollows() {
        GameMain game = newGame();
        Sprite hero = game.save.map.sprites.findSprite(0);
        walk(hero, UP);
        walk(hero, UP);
        // Dividing the pixel position by 16 gives the grid row.
        assertEquals("the top wall stops the hero", 1, hero.y / 16);
        assertEquals(3, hero.dir);
        for (int i = 0; i < 8; i++) {
            walk(hero, RIGHT);
        }
        assertEquals(10, hero.x / 16);
        // The camera keeps the hero centred horizontally.
        assertEquals(hero.x - GameState.screenWidth / 2, game.save.map.scrollX);
    }

    @Test
    public void confirmFacingAVillagerRunsItsScript() {
        GameMain game = newGame();
        Sprite hero = game.save.map.sprites.findSprite(0);
        // The final DOWN is blocked, which leaves the hero facing the villager so FIRE targets it.
        for (int key : new int[] {RIGHT, RIGHT, RIGHT, DOWN}) {
            walk(hero, key);
        }
        assertEquals("the villager blocks the way", 2, hero.y / 16);
        press(FIRE);
        waitFor("the chief speaks", () -> GameState.messageOpen);
        assertEquals("村长", GameState.messageName);
        press(FIRE);
        waitFor("message closed and script ended", () -> !GameState.messageOpen && ScriptRunner.scripts.isEmpty());
        assertEquals(1, Toast.findTask("送信").state);
    }

    @Test
    public void stepsInTheFieldStartABattleWithTheMapsEnemies() throws Exception {
        GameMain game = newGame();
        Sprite hero = game.save.map.sprites.findSprite(0);
        walk(hero, RIGHT);
        assertEquals("no battles in town", 0, game.save.encounter);
        run(script("field", line(48, 1), line(52), line(52)));
        waitFor("field mode", () -> ScriptRunner.scripts.isEmpty());
        // Alternating left and right keeps the hero near one spot while steps accumulate until the
        // battle screen appears.
        for (int i = 0; screen() != game.battle; i++) {
            walk(hero, i % 2 == 0 ? LEFT : RIGHT);
        }
        assertTrue(game.save.encounter > 0);
        assertEquals(0, game.battle.state);
        assertEquals("乞丐", GameState.enemyMembers[0].stats.name);
        assertEquals("杰斯", GameState.enemyMembers[1].stats.name);
    }
}
