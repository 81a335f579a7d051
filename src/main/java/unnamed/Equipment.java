/*
 * Wraps an Item through super(item) and fixes its quantity in a final field.
 */
package unnamed;

// 持有的道具及其数量
public final class Equipment extends Item {
    public final int count;

    public Equipment(Item item, int count) {
        super(item);
        this.count = count;
    }
}
