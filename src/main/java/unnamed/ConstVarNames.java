/*
 * Exposes the reserved names as one static array, which holds no entries.
 */
package unnamed;

// 游戏为脚本保留的全局变量
public final class ConstVarNames {
    public static final String[] names = {};
}
