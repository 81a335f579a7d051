/*
 * One-method interface; GameMain's choice box hands the chosen index to a receiver through assign.
 */
package unnamed;

// 可被脚本计算结果赋值的对象
public interface Assigner {
    void assign(int value);
}
