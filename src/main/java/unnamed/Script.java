/*
 * Holds a loaded script as arrays indexed by line: cmds gives each line's command code, and
 * argInts and argStrs give its arguments, which the arg helpers read at the current pc. vars holds
 * every variable in scope and localVars the part added for the current call, so returnToCaller
 * removes exactly those from vars.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

// 一个已加载的脚本：每行的指令码和参数，运行位置和变量
public final class Script {
    public final Sprite owner;
    public boolean running;
    public boolean locked;
    public boolean instant;
    public boolean direct;
    public boolean waiting;
    public int waitTime;
    public int pc;
    public int lineCount;
    public short[] cmds = new short[0];
    public int[][] argInts = new int[0][];
    public String[][] argStrs = new String[0][];
    public Hashtable varDefs = new Hashtable();
    public Vector vars = new Vector();
    public Vector localVars = new Vector();

    public Script(Sprite owner) {
        this.owner = owner;
    }

    // 每次运行从头开始，不带上次运行的局部变量
    public void init() {
        pc = 0;
        waiting = false;
        returnToCaller();
    }

    // 从头再来：指令66之后的 pc++ 使下一条执行第 0 行
    public void reset() {
        pc = -1;
        waiting = false;
    }

    /**
     * These helpers read the current line, so they are valid only while pc indexes a loaded line;
     * after reset, pc is -1 and they throw until pc is advanced.
     */
    public String strArg(int i) {
        return argStrs[pc][i];
    }

    public int intArg(int i) {
        return argInts[pc][i];
    }

    public boolean boolArg(int i) {
        return argInts[pc][i] != 0;
    }

    public Variable localVar(String name) {
        // Searches by exact name; the first match wins, and null means none.
        for (int i = 0; i < localVars.size(); i++) {
            Variable var = (Variable) localVars.elementAt(i);
            if (var.name.equals(name)) {
                return var;
            }
        }
        return null;
    }

    // 丢弃这次调用的局部变量
    public void returnToCaller() {
        for (int i = 0; i < localVars.size(); i++) {
            // removeElement drops the first equal element, so each local is taken out of vars
            // once.
            vars.removeElement(localVars.elementAt(i));
        }
        localVars.removeAllElements();
    }
}
