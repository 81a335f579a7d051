/*
 * Shows the party, gold and held items, and moves a highlight through the heroes with up and down,
 * wrapping at both ends. Cancel hands control back to the map through GameMain.returnToMap. The
 * highlight lives in GameState.selectedIndex, which Toast.showMessage also sets to 0, so update
 * and draw both read it from there.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 菜单：队伍（名称、等级、生命、法力）、金钱和持有的道具；返回键回到地图
public final class Menu implements Screen {
    private final GameMain game;

    public Menu(GameMain game) {
        this.game = game;
    }

    public void enter() {
    }

    public void release() {
    }

    public void update() {
        int count = GameState.heroes.length;
        if (GameState.upPressed()) {
            // Adding count before subtracting keeps the index non-negative: with 3 heroes, 0
            // becomes (0 + 3 - 1) % 3 = 2. With no heroes, the modulo by zero throws
            // ArithmeticException.
            GameState.selectedIndex = (GameState.selectedIndex + count - 1) % count;
        } else if (GameState.downPressed()) {
            GameState.selectedIndex = (GameState.selectedIndex + 1) % count;
        } else if (GameState.cancelPressed()) {
            game.returnToMap();
        }
    }

    public void draw(Graphics g) {
        int h = GameState.lineHeight;
        g.setColor(0x102040);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        g.setFont(GameState.font);
        int y = 4;
        for (int i = 0; i < GameState.heroes.length; i++) {
            Stats s = GameState.heroes[i];
            g.setColor(i == GameState.selectedIndex ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(s.name + " " + s.level + "级", 4, y, 0);
            // Maxima include the level bonus, as in Stats, so a level 3 hero with maxHp 100 shows
            // /140.
            g.drawString("生命 " + s.hp + "/" + (s.maxHp + s.bonusHp()) + " 法力 " + s.mp + "/" + (s.maxMp + s.bonusMp()),
                    12, y + h, 0);
            // Each hero takes two text lines plus a 4 pixel gap.
            y += h * 2 + 4;
        }
        g.setColor(0xFFFFFF);
        g.drawString("金钱 " + GameState.gold, 4, y, 0);
        // Item lines follow the gold line, one per held item, each named from LootTable.items at
        // the same index as its count.
        for (int i = 0; i < GameState.lootItems.length; i++) {
            if (GameState.lootItems[i].value > 0) {
                y += h;
                g.drawString(LootTable.items[i].name + " x" + GameState.lootItems[i].value, 4, y, 0);
            }
        }
    }

    public void onKey(KeyEvent ev) {
    }
}
