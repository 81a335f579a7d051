/*
 * Keeps the item table and builds lists of what the party holds, pairing items[i] with the count
 * in GameState.lootItems[i].
 */
package unnamed;

import java.util.Vector;

// 道具表；GameState.lootItems 的同一序号记录持有数量
public final class LootTable {
    public static Item[] items = new Item[0];

    // 某一类中持有数量大于 0 的道具
    public static Vector generate(int kind) {
        // Each match is wrapped as an Equipment with its held count; when nothing matches, the
        // Vector comes back empty.
        Vector list = new Vector();
        for (int i = 0; i < items.length; i++) {
            if (items[i].kind == kind && GameState.lootItems[i].value > 0) {
                list.addElement(new Equipment(items[i], GameState.lootItems[i].value));
            }
        }
        return list;
    }
}
