/*
 * Holds one queued notice: its text, the wait flag and a timer that starts at 40.
 */
package unnamed;

// 提示信息：排入 GameState.messages，由主循环在屏幕上显示一段时间
public final class Message {
    public final String text;
    public final boolean wait;
    public int timer = 40;

    public Message(String text, boolean wait) {
        this.text = text;
        this.wait = wait;
    }
}
