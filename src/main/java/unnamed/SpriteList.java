/*
 * Holds the map's sprites and finds one by id with a linear scan, returning the first match or
 * null.
 */
package unnamed;

import java.util.Vector;

// 地图上的全部精灵
public final class SpriteList extends Vector {
    public Sprite findSprite(int id) {
        for (int i = 0; i < size(); i++) {
            Sprite s = (Sprite) elementAt(i);
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }
}
