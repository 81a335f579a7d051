/*
 * Records one task's id, name and mutable state; Toast finds tasks by name or by id.
 */
package unnamed;

// 任务：状态 0 未领取，1 已领取，2 已完成，3 已取消
public final class Task {
    public final int id;
    public final String name;
    public int state;

    public Task(int id, String name, int state) {
        this.id = id;
        this.name = name;
        this.state = state;
    }
}
