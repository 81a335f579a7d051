/*
 * Holds a mutable rectangle, origin x, y and size w, h, used in sprite frame layouts.
 */
package unnamed;

public final class Rect {
    public int x, y, w, h;

    public Rect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }
}
