/*
 * The constructor loads the sheet with restart on, so a new animation starts busy. update advances
 * the sheet only while busy and clears busy once the sheet reports it has finished. draw subtracts
 * the scroll from the position given to setPos.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 地图上的动画：播放 loops 遍（0 为一直循环），每 delay 帧前进一格；播完前 busy
public class Animation extends Effect {
    public SpriteSheet sheet;
    public String source;
    private int loops;
    private int delay;
    private int ticks;
    private int x, y;

    public Animation(String path, int loops, int delay) {
        this.loops = loops;
        this.delay = delay;
        load(-1, path, true);
    }

    public void setPos(int x, int y) {
        this.x = x;
        this.y = y;
    }

    // 从 source 重新载入并从头播放
    public void load(int slot, String source, boolean restart) {
        this.source = source;
        sheet = new SpriteSheet("/" + source);
        if (restart) {
            sheet.reset();
            busy = true;
        }
    }

    public void update() {
        // Pre-increment with > gives one step every delay+1 calls: with delay 2 the sheet advances
        // on the 3rd, 6th and 9th call.
        if (busy && ++ticks > delay) {
            ticks = 0;
            sheet.play(0, loops);
            busy = !sheet.isFinished();
        }
    }

    public void draw(Graphics g, int scrollX, int scrollY) {
        sheet.draw(g, x - scrollX, y - scrollY);
    }
}
