/*
 * Pairs a name with a mutable count; gain adds n, and a negative n takes some away with no lower
 * bound.
 */
package unnamed;

// 带名称的计数，例如某件物品的持有数量
public final class ScriptLabel {
    public final String label;
    public int value;

    public ScriptLabel(String label, int value) {
        this.label = label;
        this.value = value;
    }

    public void gain(int n) {
        value += n;
    }
}
