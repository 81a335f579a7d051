/*
 * Abstract base for per-frame handlers: subclasses implement update and draw, while fire only sets
 * ended.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

// 主循环每帧更新并绘制 GameState.handlers 中的处理器，直到 fire 结束它
public abstract class Handler {
    public String key;
    public boolean ended;

    public abstract void update();

    public abstract void draw(Graphics g);

    public void fire() {
        ended = true;
    }
}
