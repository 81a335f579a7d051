/*
 * Cells are measured by the shared GameState font: the width of one wide character and the font's
 * line height. draw always paints in white.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 等宽使用的系统字体：一格为一个汉字的宽高
public final class GameFont {
    public int width() {
        return GameState.font.charWidth('国');
    }

    public int height() {
        return GameState.font.getHeight();
    }

    public void draw(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(GameState.font);
        g.setColor(0xFFFFFF);
        g.drawString(text, x, y, anchor);
    }
}
