/*
 * Holds one drop rule fixed at construction; only count is mutable, starting at zero until
 * assigned per drop.
 */
package unnamed;

// 敌人掉落：物品序号、几率（百分比）、数量范围，count 为本次掉落数量
public final class Hit {
    public final int index;
    public final int chance;
    public final int min;
    public final int max;
    public int count;

    public Hit(int index, int chance, int min, int max) {
        this.index = index;
        this.chance = chance;
        this.min = min;
        this.max = max;
    }
}
