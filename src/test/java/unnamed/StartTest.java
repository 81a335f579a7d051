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
        synchronized (game) {
            game.showScreen(game.panel, -1, true, true, true);
        }
        press(FIRE);
        waitFor("map 0 shown", () -> game.save.map != null && GameState.menuOpen);
        assertEquals(0, game.save.map.mapId);
        assertNotNull(game.save.map.sprites.findSprite(0));
        assertEquals(1, ScriptRunner.scripts.size());
        assertSame(ScriptRunner.load("map0", null, false), ScriptRunner.scripts.elementAt(0));
        press(FIRE);
        waitFor("welcome closed and script ended", () -> ScriptRunner.scripts.isEmpty());
        assertTrue(GameState.busy);
    }
}
