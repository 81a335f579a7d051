/*
 * Keeps one variable definition as read: the name, a byte type and a short start value, all fixed.
 */
package unnamed;

// 脚本文件中的变量定义：名称、类型、初值
public final class ScriptVarDef {
    public final String name;
    public final byte type;
    public final short start;

    public ScriptVarDef(String name, byte type, short start) {
        this.name = name;
        this.type = type;
        this.start = start;
    }
}
