/*
 * Carries the key code of one press, as handed to Screen.onKey.
 */
package unnamed;

// 按键事件：一次按键的键值
public final class KeyEvent {
    public final int code;

    public KeyEvent(int code) {
        this.code = code;
    }
}
