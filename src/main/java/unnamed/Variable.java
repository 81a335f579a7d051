/*
 * Holds a named integer for scripts; value() reads it, and setValue and the Assigner method assign
 * both overwrite it the same way.
 */
package unnamed;

// 脚本变量：名称和整数值
public final class Variable implements Assigner {
    public final String name;
    private int value;

    public Variable(String name, int value) {
        this.name = name;
        this.value = value;
    }

    public int value() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void assign(int value) {
        this.value = value;
    }
}
