/*
 * Drives a SpriteSheet as a looping effect at a fixed point: each update counts ticks, and only
 * after more than delay of them does it call play again on the same row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 在屏幕 cx, cy 处循环播放精灵表第 frame 行的处理器，每 delay 帧前进一格
public final class Music extends Handler {
    public final SpriteSheet sheet;
    private final int cx, cy, row, delay;
    private int ticks;

    public Music(SpriteSheet sheet, int cx, int cy, int frame, int delay) {
        this.sheet = sheet;
        this.cx = cx;
        this.cy = cy;
        this.row = frame;
        this.delay = delay;
        // The first play selects the row and rewinds the sheet; later calls with that row step it.
        sheet.play(row, 0);
    }

    public void update() {
        // With delay 3, play runs on every fourth update.
        if (++ticks > delay) {
            ticks = 0;
            sheet.play(row, 0);
        }
    }

    public void draw(Graphics g) {
        sheet.draw(g, cx, cy);
    }
}
