package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class DrawUtil {
    // 绘制图片的一部分，超出图片的部分被裁掉
    public static void drawPart(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h) {
        if (img == null) {
            return;
        }
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the digits of text from a strip of equal glyphs, starting at x when leftAligned and
     * ending at x otherwise, over the whole screen whatever clip was set.
     */
    public static void drawNumber(Graphics g, Image img, int glyphs, String text, int x, int y,
            boolean leftAligned, int screenW, int screenH) {
        if (img == null) {
            return;
        }
        g.setClip(0, 0, screenW, screenH);
        int w = img.getWidth() / glyphs;
        int left = leftAligned ? x : x - w * text.length();
        for (int i = 0; i < text.length(); i++) {
            drawPart(g, img, left + i * w, y, (text.charAt(i) - '0') * w, 0, w, img.getHeight());
        }
    }
}
