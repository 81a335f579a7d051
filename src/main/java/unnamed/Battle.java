/*
 * Holds only the battle menu labels, as an interface constant in display order.
 */
package unnamed;

// 战斗菜单：购买、攻击、技能、道具、逃跑
public interface Battle {
    String[] MENU = {"购买", "攻击", "技能", "道具", "逃跑"};
}
