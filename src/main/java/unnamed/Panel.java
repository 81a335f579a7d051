/*
 * Runs the title screen. While state is 2, up or down toggles the cursor between the two entries,
 * and confirm either starts a new game or quits. Starting resets GameState, stores a fresh
 * SaveData in game.save and passes it to GameMain.startScene with scene 0. In any other state,
 * input is ignored and only the title is drawn.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 标题画面：state 2 时显示标题菜单（新游戏、退出）
public final class Panel implements Screen {
    private static final String[] ENTRIES = {"新游戏", "退出"};
    public int state = 2;
    private int cursor;
    private final GameMain game;

    public Panel(GameMain game) {
        this.game = game;
    }

    // 结束进行中的游戏：脚本和音乐
    public void close() {
        // Drops every registered script and stops GameMain's sound.
        ScriptRunner.scripts.removeAllElements();
        game.sound.stop();
    }

    public void enter() {
        cursor = 0;
    }

    public void release() {
    }

    public void update() {
        if (state != 2) {
            return;
        }
        if (GameState.upPressed() || GameState.downPressed()) {
            // With exactly two entries, 1 - cursor flips between 0 and 1 whichever arrow is
            // pressed.
            cursor = 1 - cursor;
        } else if (GameState.confirmPressed()) {
            if (cursor == 0) {
                GameState.reset();
                game.save = new SaveData();
                game.startScene(game.save, 0, true, true, true);
            } else {
                GameMain.quit();
            }
        }
    }

    public void draw(Graphics g) {
        g.setColor(0x101830);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setFont(GameState.font);
        g.setColor(0xFFFF00);
        g.drawString("无名之旅", GameState.screenWidth / 2, GameState.screenHeight / 3,
                Graphics.TOP | Graphics.HCENTER);
        // The entries are drawn only in state 2, below mid-screen, one line height plus 4 pixels
        // apart.
        for (int i = 0; state == 2 && i < ENTRIES.length; i++) {
            g.setColor(i == cursor ? 0xFFFF00 : 0xFFFFFF);
            g.drawString((i == cursor ? "> " : "") + ENTRIES[i], GameState.screenWidth / 2,
                    GameState.screenHeight / 2 + i * (GameState.lineHeight + 4), Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void onKey(KeyEvent ev) {
    }
}
