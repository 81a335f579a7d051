package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, path + ".png", with its layout file, path + ".txt": the first row gives the frame
 * width, frame height and ticks per frame of the animation grid (rows of frames); every further
 * row is one Sprite: its image region x y w h, where it is drawn relative to the point given,
 * then its rects relative to that point, four numbers each.
 */
public final class SpriteSheet {
    private Image image;
    private final Vector sprites = new Vector();
    private int frameW, frameH, delay;
    private int row = -1;
    private int frame;
    private int loops;
    private int ticks;
    private boolean finished;
    public int played;

    public SpriteSheet(String path) {
        image = ImageUtil.load(path + ".png");
        String[][] rows = ImageUtil.table(path + ".txt");
        frameW = Integer.parseInt(rows[0][0]);
        frameH = Integer.parseInt(rows[0][1]);
        delay = Integer.parseInt(rows[0][2]);
        for (int i = 1; i < rows.length; i++) {
            int[] v = new int[rows[i].length];
            for (int k = 0; k < v.length; k++) {
                v[k] = Integer.parseInt(rows[i][k]);
            }
            Rect[] rects = new Rect[(v.length - 6) / 4];
            for (int k = 0; k < rects.length; k++) {
                rects[k] = new Rect(v[6 + k * 4], v[7 + k * 4], v[8 + k * 4], v[9 + k * 4]);
            }
            sprites.addElement(new Sprite(image, v, rects));
        }
    }

    public Sprite getSprite(int i) {
        return (Sprite) sprites.elementAt(i);
    }

    // 每帧调用：换行时从头播放，否则前进；loops 为 0 时一直循环
    public void play(int r, int n) {
        if (r != row) {
            row = r;
            loops = n;
            frame = 0;
            ticks = 0;
            played = 0;
            finished = false;
            return;
        }
        if (finished || ++ticks < delay) {
            return;
        }
        ticks = 0;
        if (++frame >= frames()) {
            played++;
            if (loops > 0 && played >= loops) {
                finished = true;
                frame = frames() - 1;
            } else {
                frame = 0;
            }
        }
    }

    private int frames() {
        return image == null ? 1 : Math.max(1, image.getWidth() / frameW);
    }

    public void draw(Graphics g, int x, int y) {
        drawFrame(g, row < 0 ? 0 : row, frame, x, y);
    }

    // 以 x, y 为中心绘制网格中的一帧
    public void drawFrame(Graphics g, int r, int f, int x, int y) {
        if (image == null) {
            return;
        }
        int rows = Math.max(1, image.getHeight() / frameH);
        DrawUtil.drawPart(g, image, x - frameW / 2, y - frameH / 2,
                (f % frames()) * frameW, (r % rows) * frameH, frameW, frameH);
    }

    public boolean isFinished() {
        return finished;
    }

    public void reset() {
        row = -1;
        frame = 0;
        ticks = 0;
        played = 0;
        finished = false;
    }

    public void release() {
        image = null;
    }

    public boolean isReady() {
        return image != null;
    }

    public int frame() {
        return frame;
    }

    // 正在播放的行中出招命中的帧；没有出招的行为 -1
    public int hitFrame(int[] hitFrames) {
        return hitFrames[Math.max(row, 0) % hitFrames.length];
    }

    // 目标开始受击反应的帧：命中前一帧
    public int hurtFrame(int[] hitFrames) {
        return hitFrame(hitFrames) - 1;
    }
}
