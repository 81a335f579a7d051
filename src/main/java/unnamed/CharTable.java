package unnamed;

// 文本首字符颜色代码：D 默认白色，R 红，G 绿，Y 黄，B 蓝
public final class CharTable {
    public static final char[] prefixes = {'D', 'R', 'G', 'Y', 'B'};
    public static final int[] colours = {0xFFFFFF, 0xFF4040, 0x40FF40, 0xFFFF00, 0x60A0FF};
}
