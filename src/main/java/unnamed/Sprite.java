package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Two roles under one name: a character on the map (id, position in pixels at the cell centre,
 * dx and dy still to travel at its speed, facing 0 down 1 left 2 right 3 up) and a frame of a
 * SpriteSheet (an image region drawn at an offset, with layout rects relative to the point it is drawn at).
 */
public final class Sprite {
    // 地图角色
    public int id;
    public int x, y;
    public int dx, dy;
    public int speed = 2;
    public int dir;
    public boolean moving;
    public int frame;
    public boolean enabled = true;
    public SpriteSheet sheet;
    public String script;
    private int anim = -1;
    private int steps;
    private boolean walking;
    private int destX, destY;

    // 精灵表的一帧
    private Image image;
    private int sx, sy, w, h, ox, oy;
    private Rect[] rects;

    public Sprite(int id, SpriteSheet sheet, int x, int y) {
        this.id = id;
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    public Sprite(Image image, int[] v, Rect[] rects) {
        this.image = image;
        sx = v[0];
        sy = v[1];
        w = v[2];
        h = v[3];
        ox = v[4];
        oy = v[5];
        this.rects = rects;
    }

    public boolean isMoving() {
        return walking;
    }

    // 动画行；-1 表示按朝向
    public void setAnim(int a) {
        anim = a;
    }

    // 先横后竖走到 x, y
    public void moveTo(int x, int y) {
        destX = x;
        destY = y;
        walking = true;
    }

    public void setDirection(int d) {
        dir = d;
        moving = false;
    }

    public void update() {
        if (walking && dx == 0 && dy == 0) {
            if (x != destX) {
                dx = destX - x;
            } else if (y != destY) {
                dy = destY - y;
            } else {
                walking = false;
            }
        }
        if (dx != 0 || dy != 0) {
            int mx = Math.max(-speed, Math.min(speed, dx));
            int my = Math.max(-speed, Math.min(speed, dy));
            x += mx;
            y += my;
            dx -= mx;
            dy -= my;
            dir = my > 0 ? 0 : my < 0 ? 3 : mx < 0 ? 1 : 2;
            moving = true;
            if (++steps % 4 == 0) {
                frame++;
            }
        } else {
            moving = false;
        }
    }

    public void paint(Graphics g, int scrollX, int scrollY) {
        if (enabled && sheet != null) {
            sheet.drawFrame(g, anim < 0 ? dir : anim, frame, x - scrollX, y - scrollY);
        }
    }

    public void draw(Graphics g, int x, int y) {
        if (w > 0 && h > 0) {
            DrawUtil.drawPart(g, image, x + ox, y + oy, sx, sy, w, h);
        }
    }

    public Rect[] getRects() {
        return rects;
    }
}
