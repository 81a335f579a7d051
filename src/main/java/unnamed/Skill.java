/*
 * Reads one skill row. Column 0 is not read, columns 2 to 5 must parse as integers or
 * NumberFormatException is thrown, and the description comes from column 6.
 */
package unnamed;

// 技能：type 0 耗法力，1 耗怒气；power 为攻击力百分比
public final class Skill {
    public final String name;
    public final String description;
    public final int type;
    public final int mpCost;
    public final int rageCost;
    public final int power;

    public Skill(String[] row) {
        name = row[1];
        type = Integer.parseInt(row[2]);
        mpCost = Integer.parseInt(row[3]);
        rageCost = Integer.parseInt(row[4]);
        power = Integer.parseInt(row[5]);
        description = row[6];
    }
}
