package unnamed;

// 特效：busy 为真时脚本可等待其结束
public class Effect {
    public boolean busy;
}
