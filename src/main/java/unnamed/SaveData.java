/*
 * Carries the map that Scene.enter loads and the step count Scene.step feeds into encounter odds.
 */
package unnamed;

// 存档：当前地图和遇敌计数
public final class SaveData {
    public GameMap map;
    public int encounter;
}
