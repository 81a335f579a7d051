package unnamed;

// 系统变量：[0] 指令19读到的按键，[1] 指令15的选择
public final class SystemVarNames {
    public static final String[] names = {"KEY", "CHOICE"};
}
