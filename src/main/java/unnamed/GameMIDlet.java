/*
 * startApp builds the game only on its first call, so a later startApp after pauseApp reuses the
 * running loop. destroyApp stops the loop by clearing running.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// 程序入口：创建一次 GameMain，显示它并启动主循环
public final class GameMIDlet extends MIDlet {
    private GameMain game;

    protected void startApp() {
        if (game == null) {
            game = new GameMain(this);
            Display.getDisplay(this).setCurrent(game);
            new Thread(game).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        game.running = false;
    }
}
