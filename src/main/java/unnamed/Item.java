/*
 * Holds one item read from a row of string columns; every field is fixed once built, and
 * LootTable, Menu and Stats.useItem read its kind, name, hp, mp and itemId.
 */
package unnamed;

// 道具：kind 1 为战斗道具，hp、mp 为回复量，effectType 为使用时显示的状态
public class Item {
    public final String itemId;
    public final String name;
    public final int kind;
    public final int effectType;
    public final int hp;
    public final int mp;
    public final String description;

    /**
     * Columns 0 to 5 and 7 are read and column 6 is skipped; a non-numeric value in columns 2 to 5
     * throws NumberFormatException.
     */
    public Item(String[] row) {
        itemId = row[0];
        name = row[1];
        kind = Integer.parseInt(row[2]);
        effectType = Integer.parseInt(row[3]);
        hp = Integer.parseInt(row[4]);
        mp = Integer.parseInt(row[5]);
        description = row[7];
    }

    /**
     * Copies every field of another item; being protected, it serves subclasses and code in this
     * package.
     */
    protected Item(Item item) {
        itemId = item.itemId;
        name = item.name;
        kind = item.kind;
        effectType = item.effectType;
        hp = item.hp;
        mp = item.mp;
        description = item.description;
    }
}
