package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * What GameMain calls on every screen it shows: enter and release around showScreen, update once a
 * frame, draw when painting and onKey for each key press.
 */
public interface Screen {
    void enter();

    void release();

    void update();

    void draw(Graphics g);

    void onKey(KeyEvent ev);
}
