/*
 * Runs a turn-based battle as a state machine held in `state`. `start` fills the ally and enemy
 * lists from the shared GameState slots. `update`, called once per frame, ticks every combatant,
 * reads keys, resolves damage and moves between states, while `draw` paints the background, the
 * combatants and the panel for the current state. `setState` clears the per-state text and layout
 * and loads the rectangles that `draw` and `update` index, so a state must be entered through it
 * before either reads that state. `endTurn` hands control between the sides, and states 13 and 14
 * settle the fight. The expected order is `enter` (resources), `start` (combatants), then
 * `setState`, with per-frame `update`/`draw`, and `release` at the end.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Battle supplies the MENU labels drawn and navigated in state 1. `enter` does not reset victory,
 * resultStage or escaped, so they keep their values until `update` or `setState` changes them.
 */
public final class BattleScreen implements Battle, Screen {
    private Image background;                      // 战场背景图片
    public Image barIcon0;
    public Image barIcon1;
    private Image digitImage;                  // 数字图片
    private Image returnIcon;        // 返回图标
    /**
     * Pointer images loaded in `enter` from /zz0.png and /zz1.png. `drawFigure` draws index 0
     * beside a side-0 (ally) combatant and index 1 beside any other.
     */
    private Image[] iconImages=new Image[2];           // 当前角色指示图片
    /**
     * States seen in this class: 0 pick ally, 1 main menu, 2 pick enemy, 3 plain attack, 4 skill
     * list, 5 skill cast, 6 item list, 7 item target, 8 escape roll, 9 and 10 enemy decides, 11
     * enemy picks ally, 12 enemy acts, 13 results, 14 flash that kills all enemies.
     */
    public int state;                     // 当前状态标识
    private SpriteSheet uiSheet;               // UI 精灵表
    private SpriteSheet effectSheet;            // 特效精灵表
    public SpriteSheet miscSheet;
    /**
     * Rectangles are offsets from the screen centre and are null until `setState` loads them. In
     * lists (sprite 5), slots 0–2 hold the cursor, 3–5 the rows of text, length-3 the description
     * box and length-1 the return button. In the menu (sprite 8), slot menuIndex holds the cursor
     * and slot j+MENU.length holds label j.
     */
    public Rect[] layout;                   // 当前菜单布局矩形数组
    /**
     * Wraps within 0..MENU.length-1. State 1 starts it at 1, the plain-attack entry.
     */
    public int menuIndex;                // 主菜单索引
    /**
     * Index into GameState.skillLists[activeIndex]. `setState(5)` and the confirm handler in
     * `update` also use the slot number itself to choose the cost and the action kind.
     */
    public int skillCursor;                 // 技能选择索引
    /**
     * Index of the first skill shown among the three visible rows, so the cursor rectangle is
     * skillCursor - scrollOffset.
     */
    private int scrollOffset;                 // 滚动偏移
    /**
     * Same role as skillCursor, but indexing itemList.
     */
    private int itemCursor;                 // 物品选择索引
    /**
     * Same role as scrollOffset, but for the item list.
     */
    private int itemScroll;                 // 物品滚动索引
    /**
     * Holds the shared GameState.partyMembers objects, not copies. Index k also lines up with
     * GameState.heroes[k] in the experience step.
     */
    private Vector allies = new Vector(); // 我方成员列表
    /**
     * Holds the shared GameState.enemyMembers objects in slot order. targetCursor indexes it both
     * for target choice and for the acting enemy.
     */
    private Vector enemies = new Vector();// 敌方成员列表
    /**
     * Either an ally or an enemy, read through its side field. `endTurn` briefly sets it to null
     * before choosing the next actor.
     */
    public Combatant actor;                  // 当前行动者
    /**
     * Set to an enemy in state 2, an ally in states 7 and 11, and null in state 13. A null value
     * stops the end-of-action check at the top of `update`.
     */
    public Combatant target;                 // 当前目标
    private Skill selectedSkill;           // 选中的技能
    private Item selectedItem;            // 选中的道具
    /**
     * Enemy action kind 4 sets this after the attack animation ends. While it is set, the effect
     * sheet plays and is drawn over the target, and it is cleared once damage is applied.
     */
    private boolean specialActive = false;  // 特殊攻击播放标识
    /**
     * Group skill (action kind 2) sets this when the caster's animation ends. It keeps the centred
     * effect playing until that effect finishes and damage lands.
     */
    private boolean effectActive = false;     // 技能特效播放标识
    /**
     * Lets the single-target skill in state 5 run in two passes. The first finished animation only
     * puts the target into its hit state; the next one applies damage.
     */
    private boolean readied = false;       // 吟唱状态标识
    private boolean escaped = false;       // 逃跑状态标识
    /**
     * Not assigned in this class. State 13 reads it when the party is wiped: false restores the
     * party and restarts the scene, true shows a message and returns to the map.
     */
    public boolean revived;
    private boolean victory = false;                 // 胜利标识
    private boolean defeat = false;                  // 失败标识
    /**
     * Counts frames spent in state 13 after a defeat. The first frame handles restoring the party
     * and the next frame leaves the battle.
     */
    private int deadCount = 0;               // 死亡计数
    /**
     * Set by `update` when GameMain.flashRequested is seen. `draw` state 14 consumes it, so the
     * mass kill runs once.
     */
    private boolean flashPending = false;                  // 屏幕闪烁待处理标识
    /**
     * Set by `start` if any enemy is a boss, and it blocks the escape menu entry.
     */
    private boolean hasBoss;                // 是否boss战
    /**
     * General frame counter, zeroed by every `setState`. It times the 20-frame pauses after an
     * action, after a dodge and after the flash.
     */
    public int blinkCount;              // 闪烁计数
    private int resultStage = 0;             // 是第一次还是第二次结算 0 第一次 1 第二次
    /**
     * Holds the lines of the current result stage. `buildResults` copies them into textLines for
     * `drawResultBox`.
     */
    private Vector resultLines = new Vector();   // 战斗结算信息列表
    /**
     * Pixels the description text has scrolled up. `drawTextScroll` advances it once per drawn
     * frame.
     */
    private int textOffset = 0;              // 文本滚动偏移
    /**
     * Line count of textLines. It sets both the scroll wrap point and the height of the result
     * box.
     */
    private int textLineCount = 0;           // 当前行数
    /**
     * Pixel width of the widest result line, found by `buildResults`, which sizes the result box.
     */
    private int textWidth = 0;               // 当前文本宽度
    /**
     * Shared by the skill/item description and the result lines. `setState` nulls it, and then it
     * is rebuilt by `setDescription` or `buildResults`.
     */
    private String[] textLines;                // 文本行数组
    /**
     * Produced by LootTable.generate(1) in state 6. Every entry is cast to Equipment when drawn.
     */
    private Vector itemList;              // 道具列表
    /**
     * Rectangles of UI sprite 0. `drawStatus` uses 0 for the portrait, 1 to 3 for the HP, MP and
     * rage bars, and the last one for the name.
     */
    private Rect[] hudRects;                  // HUD 显示布局
    /**
     * Index of the acting ally, also used to pick the skill list and the group-skill effect
     * animation. During the enemy turn, states 10 and 11 reuse it as the index of the targeted
     * ally.
     */
    private int activeIndex;                 // 当前攻击者索引
    /**
     * Enemy index while choosing a target, ally index in state 7, and index of the acting enemy
     * during the enemy turn, where `endTurn` walks it forward.
     */
    private int targetCursor;                 // 当前攻击目标索引
    /**
     * Kinds seen here: 0 plain attack, 1 single-target skill, 2 group skill, 3 enemy group attack,
     * 4 enemy effect attack, 5 enemy attack with a hurt frame, 6 item use. The end-of-action check
     * groups them into single and group kinds.
     */
    private int actionKind;                 // 当前行为类型

    public GameMain game;

    /**
     * Keeps the game for its save, font and scene calls. Resources are loaded later, in `enter`.
     */
    public BattleScreen(GameMain gm) {
        this.game = gm;
    }

    /**
     * Frees the three sprite sheets and drops images, layout, text and selections. Calling release
     * on each combatant acts on the shared GameState party and enemy slots, because the lists hold
     * those objects. `enter` must run again before drawing.
     */
    public final void release() {
        if (uiSheet != null) {
            uiSheet.release();
        }
        uiSheet = null;
        hudRects = null;
        if (effectSheet != null) {
            effectSheet.release();
        }
        effectSheet = null;
        if (miscSheet != null) {
            miscSheet.release();
        }
        miscSheet = null;
        background = null;
        barIcon0 = null;
        barIcon1 = null;
        digitImage = null;
        returnIcon = null;
        // iconImages itself is kept, so `enter` can refill its slots.
        if (iconImages != null) {
            int idx = 0;
            while (idx < iconImages.length) {
                iconImages[idx] = null;
                idx++;
            }
        }
        layout = null;
        textLines = null;
        selectedSkill = null;
        selectedItem = null;
        actor = null;
        target = null;
        if (allies != null) {
            int ai = 0;
            while (ai < allies.size()) {
                Combatant ally = (Combatant) allies.elementAt(ai);
                ally.release();
                ++ai;
            }
            allies.removeAllElements();
        }
        if (enemies != null) {
            int ei = 0;
            while (ei < enemies.size()) {
                Combatant enemy = (Combatant) enemies.elementAt(ei);
                enemy.release();
                ++ei;
            }
            enemies.removeAllElements();
        }
        // The item list is emptied when it has entries and then dropped either way.
        if (itemList != null && !itemListEmpty()) {
            itemList.removeAllElements();
        }
        itemList = null;
        if (resultLines != null) {
            resultLines.removeAllElements();
        }
    }

    /**
     * Loads each resource only while its field is null, so repeated calls reuse what is already
     * loaded, and then resets turn counters. The background path comes from the current map id in
     * the save, for example map 3 gives /bg3.png.
     */
    public final void enter() {
        if (uiSheet == null) {
            uiSheet = new SpriteSheet("/UI01");//血条、技能、回合双人菜单
            // hudRects is filled together with uiSheet. A sheet kept from earlier keeps its
            // rectangles.
            hudRects = uiSheet.getSprite(0).getRects();
        }
        if (effectSheet == null) {
            effectSheet = new SpriteSheet("/M03");//技能特效
        }
        if (miscSheet == null) {
            miscSheet = new SpriteSheet("/M00");
        }
        if (background == null) {
            background = ImageUtil
                    .load("/bg" + game.save.map.mapId + ".png");
        }
        if (barIcon0 == null) {
            barIcon0 = ImageUtil.load("/sz0.png");
        }
        if (barIcon1 == null) {
            barIcon1 = ImageUtil.load("/sz1.png");
        }
        if (digitImage == null) {
            digitImage = ImageUtil.load("/sz2.png");
        }
        if (returnIcon == null) {
            returnIcon = ImageUtil.load("/return.png");
        }
        int ii = 0;
        while (ii < iconImages.length) {
            if (iconImages[ii] == null) {
                iconImages[ii] = ImageUtil
                        .load("/zz" + ii + ".png");
            }
            ++ii;
        }
        // victory, resultStage and state are not reset here. `start` and the caller's `setState`
        // bring the battle into its first state.
        activeIndex = 0;
        targetCursor = 0;
        deadCount = 0;
        skillCursor = 0;
        hasBoss = false;
        defeat = false;
    }


    /**
     * Each index hi selects the shared slots GameState.heroes[hi] and partyMembers[hi], while
     * heroIds[hi] is only passed to init. A party of two therefore always uses slots 0 and 1. Any
     * exception is printed and swallowed, which can leave partly filled lists.
     */
    public final void start(int[] heroIds, int[] enemyIds) {
        try {
            // 处理英雄加入列表
            for (int hi = 0; hi < heroIds.length; ++hi) {
                // A hero entering with 0 HP or less gets 1 HP before init, so init starts from a
                // living value.
                if (GameState.heroes[hi].hp <= 0) {
                    GameState.heroes[hi].hp = 1;
                }
                GameState.partyMembers[hi].init(this, 0, heroIds[hi], heroIds.length, hi);
                // A lone hero whose init still reports dead is forced back to 1 HP and alive, so a
                // one-person fight never opens with the whole party dead.
                if (hi == 0 && GameState.partyMembers[hi].dead && heroIds.length == 1) {
                    GameState.partyMembers[hi].stats.hp = 1;
                    GameState.partyMembers[hi].dead = false;
                }
                allies.addElement(GameState.partyMembers[hi]);
            }
            // Only slot 0 is checked. For example, with two heroes and slot 0 dead, the turn opens
            // on slot 1; with one hero, activeIndex stays at the 0 set by `enter`.
            if (heroIds.length > 1) {
                activeIndex = ((Combatant) allies.elementAt(0)).dead ? 1 : 0;
            }
            actor = (Combatant) allies.elementAt(activeIndex);

            // 处理敌方加入列表
            for (int ei = 0; ei < enemyIds.length; ++ei) {
                GameState.enemyMembers[ei].init(this, 1, enemyIds[ei], enemyIds.length, ei);
                // One boss among the enemies is enough to block escape for the whole fight.
                if (GameState.enemyMembers[ei].isBoss) {
                    hasBoss = true;
                }
                enemies.addElement(GameState.enemyMembers[ei]);
            }
        } catch (Exception ex) {
            // 捕获异常
            ex.printStackTrace();
        }
    }


    // 切换场景状态并初始化相关资源与数据
    public final void setState(int newState) {
        // Every call clears items, text, layout and blinkCount first, even when re-entering the
        // same state, as state 13 does between its two result stages.
        this.state = newState;
        // 清空物品列表
        itemList = null;
        // 清空文本行数组
        textLines = null;
        // 清空布局矩形数组
        layout = null;
        // 重置闪烁计数
        blinkCount = 0;

        switch (state) {
            case 0: // 选择我方行动者
                break;
            case 1: // 进入主菜单
                // 获取精灵的矩形区域
                layout = uiSheet.getSprite(8).getRects();
                // 初始化菜单索引
                menuIndex = 1;
                // 移除所有选中的技能和道具
                selectedSkill = null;
                selectedItem = null;
                break;
            case 2: // 进入目标选择状态
                // 选择第一个存活的敌人为目标
                targetCursor = -1;
                do {
                    ++targetCursor;
                    if (targetCursor > enemies.size() - 1) {
                        targetCursor = 0;
                    }
                    target = (Combatant) enemies.elementAt(targetCursor);
                } while (target.dead);
                break;
            case 3: // 攻击状态
                // 设置行动状态为行动中
                actor.setState(4);
                // 目标状态被击
                target.setState(1);
                break;
            case 4: // 进入技能选择/确认施法阶段
                // 读取技能精灵区域矩形
                this.layout = uiSheet.getSprite(5).getRects();
                // 重置技能选择光标位置
                skillCursor = 0;
                // 重置技能滚动一整行
                scrollOffset = 0;
                showSkillDescription();
                break;
            case 5:
                // The resource paid follows the cursor slot rather than selectedSkill.type: slots
                // 0, 1 and 2 pay MP and slot 3 pays rage. Each payment is clamped at 0; for
                // example, MP 10 against a cost of 15 leaves 0.
                if (skillCursor == 0) {
                    // 扣除技能耗蓝
                    this.actor.stats.mp -= this.selectedSkill.mpCost;
                    if (this.actor.stats.mp <= 0) {
                        this.actor.stats.mp = 0;
                    }
                    this.actor.setState(5);
                    this.readied = false;
                    break;
                }
                if (skillCursor == 1) {
                    this.actor.stats.mp -= this.selectedSkill.mpCost;
                    if (this.actor.stats.mp <= 0) {
                        this.actor.stats.mp = 0;
                    }
                    this.actor.setState(5);
                    this.readied = false;
                    break;
                }
                // Builds actor.targets from every living enemy and switches to actor state 6.
                // effectActive starts false so that `update` starts the effect once, when the cast
                // animation ends.
                if (skillCursor == 2) {// 群体技能：目标为全部存活敌人
                    this.actor.stats.mp -= this.selectedSkill.mpCost;
                    if (this.actor.stats.mp <= 0) {
                        this.actor.stats.mp = 0;
                    }
                    if (this.actor.targets.size() > 0) {
                        this.actor.targets.removeAllElements();
                    }
                    int k = 0;
                    while (k < this.enemies.size()) {
                        final Combatant enemy = (Combatant) this.enemies.elementAt(k);
                        if (!enemy.dead) {
                            this.actor.targets.addElement(enemy);
                        }
                        ++k;
                    }
                    this.actor.setState(6);
                    this.effectActive = false;
                    break;
                }
                // Rage skill. It plays the same actor state 5 as slots 0 and 1 and resets readied
                // for the two-pass hit.
                if (skillCursor == 3) {// 扣除怒气
                    this.actor.stats.rage -= this.selectedSkill.rageCost;
                    if (this.actor.stats.rage <= 0) {
                        this.actor.stats.rage = 0;
                    }
                    this.actor.setState(5);
                    this.readied = false;
                    break;
                }
                break;
            case 6:
                this.layout = uiSheet.getSprite(5).getRects();
                this.itemCursor = 0;
                this.itemScroll = 0;
                // The fresh or emptied vector is replaced at once by LootTable.generate(1), so the
                // list shown comes from that call.
                if (this.itemList == null) {
                    this.itemList = new Vector();
                }
                if (this.itemList.size() > 0) {
                    this.itemList.removeAllElements();
                }
                this.itemList = LootTable.generate(1);
                showItemDescription();
                // With an empty list, selectedItem stays null (cleared in state 1), and `update`
                // state 6 blocks moving on to state 7.
                if (!itemListEmpty()) {
                    this.selectedItem = (Item) this.itemList.elementAt(this.itemCursor);
                    break;
                }
                break;
            case 7:// 选择道具使用对象
                actionKind = 6;//道具
                // 目标变成actor
                target = actor;
                // The target cursor starts on the acting ally, so confirming at once uses the item
                // on the actor.
                targetCursor = activeIndex;// 上下键从行动者开始选
                break;
            case 8:
                break;
            case 9:
                break;
            case 10:
                break;
            case 11:// 敌方随机选择我方目标
                // Picks a random ally slot. It may be dead, and state 11 moves on to a living one.
                // The group attack keeps the first living ally that state 10 chose.
                if (actionKind != 3) {
                    activeIndex = ImageUtil.random(allies.size());
                    target = (Combatant) allies.elementAt(activeIndex);
                }
                break;
            case 12:// 敌方攻击
                // The actor animation is chosen per enemy action kind: 4 for a plain attack, 6 for
                // the group and effect attacks, 5 for kind 5.
                if (actionKind == 0) {//攻击
                    // 设置行动状态为行动中
                    actor.setState(4);
                } else if (actionKind == 3) {//群体
                    //设置行动状态为行动中
                    actor.setState(6);
                } else if (actionKind == 4) {
                    actor.setState(6);
                } else if (actionKind == 5) {
                    actor.setState(5);
                }
                // The group attack puts every collected ally into the hit state. Kind 5 leaves the
                // target alone here, because `update` triggers its hit state at the hurt frame.
                if (actionKind == 3) {
                    //target变成每个combatant
                    int i = 0;
                    while (i < actor.targets.size()) {
                        Combatant member = (Combatant) actor.targets.elementAt(i);
                        // 目标们状态被击
                        member.setState(1);
                        ++i;
                    }
                } else if (actionKind != 5) {
                    // 目标状态被击
                    target.setState(1);
                }
                break;
            case 13: // 结算：经验、等级、战利品获得等
                // 行动者设为我方第一个成员
                this.actor = (Combatant) this.allies.elementAt(0);
                this.target = null;// 不留目标：行动结束的检查不再重复结算
                if (this.victory) {
                    // Stage 0 totals experience. Each enemy gives exp*5, and every living ally
                    // gets the full total, not a share. For example, enemies with exp 4 and 6 give
                    // (4+6)*5 = 50 to each survivor.
                    if (resultStage == 0) {
                        //第一次结算，结算经验
                        int exp = 0;
                        if (resultLines.size() > 0) {
                            resultLines.removeAllElements();
                        }
                        int k0 = 0;
                        while (k0 < this.enemies.size()) {
                            final Combatant enemy = (Combatant) this.enemies.elementAt(k0);
                            exp += enemy.exp * 5;// 每个怪物的exp乘以5累加
                            ++k0;
                        }
                        System.out.println("expSum = " + exp);
                        int k = 0;
                        while (k < this.allies.size()) {
                            final Combatant ally = (Combatant) this.allies.elementAt(k);
                            if (exp != 0 && !ally.dead) {
                                //增加经验
                                GameState.heroes[k].gainExp(exp);
                                this.resultLines.addElement(ally.stats.name + "经验 +" + exp);
                                // leveledUp is read right after gainExp, so the level line shows
                                // the stats level after the gain.
                                if (GameState.heroes[k].leveledUp) {
                                    this.resultLines.addElement(ally.stats.name + "升到" + ally.stats.level + "级");
                                }
                            }
                            ++k;
                        }
                        this.buildResults();
                    } else {
                        // Stage 1 rolls drops. Each Hit of each enemy succeeds by
                        // ImageUtil.chance(hit.chance, 100), and on success adds hit.count of
                        // GameState.lootItems[hit.index] and writes one line.
                        if (this.resultStage == 1) {
                            //第二次结算，结算战利品
                            if (this.resultLines.size() > 0) {
                                this.resultLines.removeAllElements();
                            }
                            String text = null;
                            int k = 0;
                            int gold = 0;//金币
                            while (k < this.enemies.size()) {
                                final Combatant enemy = (Combatant) this.enemies.elementAt(k);
                                //每个怪物对应的掉落物品
                                int m = 0;
                                while (m < enemy.hits.length) {
                                    final Hit hit = enemy.hits[m];
                                    // Reset for every hit, so a failed roll adds no line, even
                                    // when an earlier hit of the same enemy succeeded.
                                    text = null;
                                    if (ImageUtil.chance(hit.chance, 100)) {
                                        hit.count = ImageUtil.range(hit.min, hit.max);
                                        GameState.lootItems[hit.index].gain(hit.count);
                                        text = GameState.lootItems[hit.index].label;
                                    }
                                    if (text != null) {
                                        this.resultLines.addElement(text + " x" + enemy.hits[m].count);
                                    }
                                    ++m;
                                }
                                gold += enemy.gold;
                                ++k;
                            }
                            // The line shows the plain total while the stored gold grows by 100
                            // times it. For example, enemies with 3 and 2 gold give "金钱 x5" and
                            // add 500.
                            if (gold != 0) {
                                GameState.gold += gold * 100;
                                this.resultLines.addElement("金钱 x" + gold);
                            }
                            this.buildResults();
                        }
                    }
                    break;
                }
                break;
        }
    }


    // 获取物品列表是否为空
    private boolean itemListEmpty() {
        // Treats both a null list and an empty one as empty, so callers do not need a separate
        // null check.
        return itemList == null || itemList.size() <= 0;
    }

    /**
     * Reading from a stream does nothing for this screen.
     */
    public final void load(DataInputStream in) {
    }

    // 绘制战斗场景
    public final void draw(Graphics g) {
        // Any exception thrown while drawing is printed and the rest of the frame is skipped.
        try {
            // 首先绘制背景
            g.drawImage(this.background, 0, 0, 0);

            // 绘制状态栏底图
            drawSprite(g, 0);
            // In the attack and skill states, enemies are drawn first so allies paint over them.
            // Otherwise allies go first and enemies sit on top.
            if (this.state == 3 || this.state == 5) {
                //如果进入攻击或远程攻击，先绘制敌人，再绘制我方，目标处于底层
                for (int i = 0; i < enemies.size(); i++) {
                    Combatant enemy = (Combatant) enemies.elementAt(i);
                    enemy.draw(g);
                }
                for (int i = 0; i < allies.size(); i++) {
                    Combatant ally = (Combatant) allies.elementAt(i);
                    ally.draw(g);
                }

            } else {
                // 先绘制我方，再绘制敌人，目标处于顶层
                for (int i = 0; i < allies.size(); i++) {
                    Combatant ally = (Combatant) allies.elementAt(i);
                    ally.draw(g);
                }
                for (int i = 0; i < enemies.size(); i++) {
                    Combatant enemy = (Combatant) enemies.elementAt(i);
                    enemy.draw(g);
                }
            }


            // 根据战斗状态绘制对应界面元素
            switch (this.state) {
                case 0:
                    // 绘制状态条
                    drawStatus(g, this.actor);
                    drawFigure(g, this.actor);
                    break;
                case 1: {
                    // 绘制主菜单界面
                    this.drawStatus(g, this.actor);
                    drawSprite(g, 8);
                    // 绘制菜单图标
                    Sprite cursor = this.uiSheet.getSprite(10);
                    // Layout rectangles are relative to the screen centre, so half the screen size
                    // is added to each.
                    int mx = this.layout[this.menuIndex].x + GameState.screenWidth / 2;
                    int my = this.layout[this.menuIndex].y + GameState.screenHeight / 2;
                    cursor.draw(g, mx, my);
                    this.drawSprite(g, 9);
                    for (int j = 0; j < Battle.MENU.length; ++j) {
                        // 计算文本绘制位置
                        int x, y, dwx, dwy;
                        // Centres a label with a fixed-width font: (box width - glyph width *
                        // length) / 2. For example, a 60-pixel box with two 12-pixel glyphs gives
                        // x = 18.
                        x = (this.layout[j + Battle.MENU.length].w - this.game.font.width() * Battle.MENU[j].length()) / 2;
                        y = (this.layout[j + Battle.MENU.length].h - this.game.font.height()) / 2;
                        int dx = this.layout[j + Battle.MENU.length].x;
                        dwx = GameState.screenWidth / 2 + dx;
                        int dy = this.layout[j + Battle.MENU.length].y;
                        dwy = GameState.screenHeight / 2 + dy;
                        // 绘制文本
                        this.game.font.draw(g, Battle.MENU[j], x + dwx, y + dwy, 0);
                    }
                    // 绘制返回菜单图标
                    this.drawReturnIcon(g);
                    break;
                }
                case 2:// 选择攻击目标
                    this.drawStatus(g, this.target);
                    this.drawFigure(g, this.target);
                    // The back hint sits two glyph widths from the right edge at the top of the
                    // screen.
                    this.game.font.draw(g, "返回", GameState.screenWidth - (this.game.font.width() << 1), 0, 0);
                    break;
                case 3:
                    this.drawStatus(g, this.target);
                    break;
                case 4: {
                    // 绘制技能选择菜单界面
                    this.drawStatus(g, this.actor);
                    this.drawSprite(g, 5);
                    // 绘制技能选择菜单图标
                    Sprite cursor = this.uiSheet.getSprite(7);
                    // The cursor uses the on-screen row (0–2), not the skill index.
                    int x1 = this.layout[this.skillCursor - this.scrollOffset].x + GameState.screenWidth / 2;
                    int y1 = this.layout[this.skillCursor - this.scrollOffset].y + GameState.screenHeight / 2;
                    cursor.draw(g, x1, y1);
                    this.drawSprite(g, 6);
                    g.setFont(GameState.font);
                    g.setColor(0xFFFFFF);
                    int stringX, stringY, startIndex, endIndex;
                    startIndex = this.scrollOffset;
                    // Shows at most three rows. Row slot (index - scrollOffset) % 3 + 3 maps to
                    // the text boxes 3–5; for example, scrollOffset 2 and index 3 give slot 4.
                    endIndex = startIndex + 3;
                    if (endIndex > GameState.skillLists[this.activeIndex].size()) {
                        endIndex = GameState.skillLists[this.activeIndex].size();
                    }
                    int index = startIndex;
                    while (index < endIndex) {
                        // 获取技能信息
                        Skill skill = (Skill) GameState.skillLists[this.activeIndex].elementAt(index);
                        int i = (index - this.scrollOffset) % 3 + 3;
                        // 计算文本绘制位置
                        stringX = (this.layout[i].w - GameState.font.stringWidth(skill.name)) / 2;
                        stringY = (this.layout[i].h - GameState.lineHeight) / 2;
                        int x0 = this.layout[i].x + GameState.screenWidth / 2;
                        int y0 = this.layout[i].y + GameState.screenHeight / 2;
                        // 绘制文本
                        g.drawString(skill.name, stringX + x0, stringY + y0, 0);
                        ++index;
                    }
                    // 绘制文本滚动效果
                    this.drawTextScroll(g);
                    // 绘制返回菜单图标
                    this.drawReturnIcon(g);
                    break;
                }
                case 5:// 技能攻击
                    this.drawStatus(g, this.target);
                    // The group-skill effect is drawn centred on the screen while `update` keeps
                    // playing it.
                    if (this.effectActive) {
                        this.effectSheet.draw(g, GameState.screenWidth >> 1, GameState.screenHeight >> 1);
                        break;
                    }
                    break;
                case 6: {
                    // 绘制物品选择菜单界面
                    this.drawStatus(g, this.actor);
                    this.drawSprite(g, 5);
                    // 绘制物品选择菜单图标
                    Sprite cursor = this.uiSheet.getSprite(7);
                    int x1 = this.layout[this.itemCursor - this.itemScroll].x + GameState.screenWidth / 2;
                    int y1 = this.layout[this.itemCursor - this.itemScroll].y + GameState.screenHeight / 2;
                    cursor.draw(g, x1, y1);
                    this.drawSprite(g, 6);
                    if (!itemListEmpty()) {
                        g.setFont(GameState.font);
                        g.setColor(0xFFFFFF);

                        int startIndex1, endIndex1, itemX, itemY, stringX, stringY;
                        startIndex1 = this.itemScroll;
                        endIndex1 = startIndex1 + 3;
                        if (endIndex1 > this.itemList.size()) {
                            endIndex1 = this.itemList.size();
                        }
                        for (int k = startIndex1; k < endIndex1; k++) {
                            // 获取物品信息
                            final Item item = (Item) this.itemList.elementAt(k);
                            // The count comes from casting each item to Equipment, so every
                            // generated item has to be one.
                            String itemInfo = item.name + " x " + ((Equipment) item).count;
                            int q = (k - this.itemScroll) % 3 + 3;
                            // 计算文本绘制位置
                            stringX = (this.layout[q].w - GameState.font.stringWidth(itemInfo)) / 2;
                            stringY = (this.layout[q].h - GameState.lineHeight) / 2;
                            itemX = GameState.screenWidth / 2 + this.layout[q].x;
                            itemY = this.layout[q].y + (GameState.screenHeight / 2);
                            // 绘制文本
                            g.drawString(itemInfo, stringX + itemX, stringY + itemY, 0);
                        }
                        // 绘制文本滚动效果
                        this.drawTextScroll(g);
                    }
                    // 绘制返回菜单图标
                    this.drawReturnIcon(g);
                }
                break;
                case 7:// 选择道具使用对象
                    this.drawStatus(g, this.target);
                    this.drawFigure(g, this.target);
                    break;
                case 9:
                    // 绘制状态条
                    drawStatus(g, this.actor);
                    break;
                case 10:
                    // 绘制状态条
                    drawStatus(g, this.actor);
                    break;
                case 11:
                    // 绘制状态条
                    drawStatus(g, this.target);
                    break;
                case 12:
                    // 绘制状态条
                    drawStatus(g, this.target);
                    // The enemy effect attack draws its effect at the target's position rather
                    // than the screen centre.
                    if (this.actionKind == 4 && this.specialActive) {
                        this.effectSheet.draw(g, this.target.x, this.target.y);
                    }
                    break;
                case 13:
                    // 绘制状态条
                    drawStatus(g, this.actor);
                    // The result box appears only on victory. A defeat shows just the status panel
                    // while `update` leaves the battle.
                    if (this.victory) { //胜利的话 战利品的结算
                        this.drawResultBox(g);
                    }
                    break;
                case 14: {// 屏幕闪烁并击杀全部敌人
                    // The kill is carried out here, once per flash, because flashPending is
                    // cleared afterwards. Each enemy is marked dead, takes damage equal to its
                    // maxHp, is clamped to 0 HP and goes to state 2. `update` then checks for
                    // victory.
                    if (this.flashPending) {
                        Toast.flash(2, 0, 0xFF0000);
                        int i = 0;
                        while (i < this.enemies.size()) {
                            final Combatant enemy = (Combatant) this.enemies.elementAt(i);
                            enemy.dead = true;
                            enemy.applyDamage(enemy.stats.maxHp);
                            enemy.stats.hp -= enemy.damage;
                            if (enemy.stats.hp <= 0) {
                                enemy.stats.hp = 0;
                                enemy.setState(2);
                            }
                            ++i;
                        }
                        this.flashPending = false;
                    }
                    this.drawStatus(g, this.actor);
                    break;
                }
            }
        } catch (Exception ex) {
            // 异常处理
            ex.printStackTrace();
        }
    }

    /**
     * The pointer sits 15 pixels beside the figure and 31 above it. The ally pointer is anchored
     * on its right edge (left of the figure) and the enemy pointer on its left edge.
     */
    private void drawFigure(final Graphics g, final Combatant cd) {
        if (cd.side == 0) {
            g.drawImage(iconImages[0], cd.x - 15, cd.y - 31, Graphics.RIGHT | Graphics.VCENTER);
        } else {
            g.drawImage(iconImages[1], cd.x + 15, cd.y - 31, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    // 绘制战斗中角色的状态信息（HP、MP、怒气、名称、头像）
    private void drawStatus(Graphics g, Combatant cb) {
        // The digit image is split into 11 equal cells of width zW. The cell at index 10 is drawn
        // at the split point between the current and maximum values. Any exception, including
        // division by a zero maximum, is caught silently and the rest of the panel is skipped.
        try {
            int imgW = digitImage.getWidth();
            int zW = imgW / 11;
            int zH = digitImage.getHeight();
            // 己方角色状态绘制
            if (cb.side == 0) {
                // Portrait centred horizontally in rect 0 and aligned to its bottom.
                int cw = (hudRects[0].w - cb.width) / 2;
                int ch = hudRects[0].h - cb.height;
                int px = hudRects[0].x + GameState.screenWidth / 2;
                int py = hudRects[0].y + GameState.screenHeight / 2;
                DrawUtil.drawPart(g, cb.image, cw + px, ch + py, 0, 0, cb.width, cb.height);
                // Each bar is drawn through a clip sized to rect width * current / maximum. For
                // example, an 80-pixel bar with 30 of 120 HP shows 20 pixels. For allies, the
                // maximum includes bonusHp.
                g.setClip(GameState.screenWidth / 2 + hudRects[1].x, GameState.screenHeight / 2 + hudRects[1].y,
                        hudRects[1].w * cb.stats.hp /
                                (cb.stats.maxHp + cb.stats.bonusHp()), hudRects[1].h);
                drawSprite(g, 1);
                int tw = hudRects[1].w / 2;
                int th = hudRects[1].h - zH;
                int vx = hudRects[1].x + GameState.screenWidth / 2;
                int vy = hudRects[1].y + GameState.screenHeight / 2;
                int cv = cb.stats.maxHp + cb.stats.bonusHp();
                DrawUtil.drawNumber(g, digitImage, 11, "" + cb.stats.hp, vx + tw, vy + th, false, GameState.screenWidth,
                        GameState.screenHeight);
                // The maximum is drawn one cell right of the centre with the other flag, and the
                // split cell goes at the centre.
                DrawUtil.drawNumber(g, digitImage, 11, "" + cv, vx + tw + zW, vy + th, true, GameState.screenWidth,
                        GameState.screenHeight);
                DrawUtil.drawPart(g, digitImage, vx + tw, vy + th, zW * 10, 0, zW, zH);
                // Clip is restored to the full screen after each bar so the next element is not
                // cut off.
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                g.setClip(GameState.screenWidth / 2 + hudRects[2].x, GameState.screenHeight / 2 + hudRects[2].y,
                        hudRects[2].w * cb.stats.mp /
                                (cb.stats.maxMp + cb.stats.bonusMp()), hudRects[2].h);
                drawSprite(g, 2);
                tw = hudRects[2].w / 2;
                th = hudRects[2].h - zH;
                vx = hudRects[2].x + GameState.screenWidth / 2;
                vy = hudRects[2].y + GameState.screenHeight / 2;
                cv = cb.stats.maxMp + cb.stats.bonusMp();
                DrawUtil.drawNumber(g, digitImage, 11, "" + cb.stats.mp, vx + tw, vy + th, false, GameState.screenWidth,
                        GameState.screenHeight);
                DrawUtil.drawNumber(g, digitImage, 11, "" + cv, vx + tw + zW, vy + th, true, GameState.screenWidth,
                        GameState.screenHeight);
                DrawUtil.drawPart(g, digitImage, vx + tw, vy + th, zW * 10, 0, zW, zH);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);

                tw = hudRects[3].x + GameState.screenWidth / 2;
                th = hudRects[3].y + GameState.screenHeight / 2;
                // Rage fills against a fixed 100, not maxRage. For example, rage 50 in an 80-pixel
                // bar shows 40 pixels, while the label still shows maxRage.
                cw = hudRects[3].w * cb.stats.rage / 100;
                g.setClip(tw, th, cw, hudRects[3].h);
                drawSprite(g, 3);
                tw = hudRects[3].w / 2;
                th = hudRects[3].h - zH;
                vx = hudRects[3].x + GameState.screenWidth / 2;
                vy = hudRects[3].y + GameState.screenHeight / 2;
                DrawUtil.drawNumber(g, digitImage, 11, "" + cb.stats.rage, vx + tw, vy + th, false, GameState.screenWidth,
                        GameState.screenHeight);
                DrawUtil.drawNumber(g, digitImage, 11, "" + cb.stats.maxRage, vx + tw + zW, vy + th, true, GameState.screenWidth,
                        GameState.screenHeight);
                DrawUtil.drawPart(g, digitImage, vx + tw, vy + th, zW * 10, 0, zW, zH);
                g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
                drawSprite(g, 4);
                // The name is centred in the last HUD rectangle, using the same fixed-width
                // formula as the menu labels.
                int nw = (hudRects[hudRects.length - 1].w - game.font.width() * cb.stats.name.length()) / 2;
                int nh = (hudRects[hudRects.length - 1].h - game.font.height()) / 2;
                int nx = hudRects[hudRects.length - 1].x + GameState.screenWidth / 2;
                int ny = hudRects[hudRects.length - 1].y + GameState.screenHeight / 2;
                game.font.draw(g, cb.stats.name, nw + nx, nh + ny, 0);
                return;
            }
            // 敌方角色状态绘制
            g.setClip(GameState.screenWidth / 2 + hudRects[1].x, GameState.screenHeight / 2 + hudRects[1].y,
                    hudRects[1].w * cb.stats.hp / cb.stats.maxHp, hudRects[1].h);
            drawSprite(g, 1);
            int tw = hudRects[1].w / 2;
            int th = hudRects[1].h - zH;
            int vx = hudRects[1].x + GameState.screenWidth / 2;
            int vy = hudRects[1].y + GameState.screenHeight / 2;
            int cv = cb.stats.maxHp;
            DrawUtil.drawNumber(g, digitImage, 11, "" + cb.stats.hp, vx + tw, vy + th, false, GameState.screenWidth,
                    GameState.screenHeight);
            DrawUtil.drawNumber(g, digitImage, 11, "" + cv, vx + tw + zW, vy + th, true, GameState.screenWidth,
                    GameState.screenHeight);
            DrawUtil.drawPart(g, digitImage, vx + tw, vy + th, zW * 10, 0, zW, zH);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            // Zero-width clips hide the MP and rage fills for enemies while the code path stays
            // the same as for allies.
            g.setClip(GameState.screenWidth / 2 + hudRects[2].x, GameState.screenHeight / 2 + hudRects[2].y, 0,
                    hudRects[2].h);
            drawSprite(g, 2);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            g.setClip(GameState.screenWidth / 2 + hudRects[3].x, GameState.screenHeight / 2 + hudRects[3].y, 0,
                    hudRects[3].h);
            drawSprite(g, 3);
            g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
            drawSprite(g, 4);
            int nw = (hudRects[hudRects.length - 1].w - game.font.width() * cb.stats.name.length()) / 2;
            int nh = (hudRects[hudRects.length - 1].h - game.font.height()) / 2;
            int nx = hudRects[hudRects.length - 1].x + GameState.screenWidth / 2;
            int ny = hudRects[hudRects.length - 1].y + GameState.screenHeight / 2;
            game.font.draw(g, cb.stats.name, nw + nx, nh + ny, 0);
        } catch (Exception ex) {
        }
    }


    // 绘制返回按钮
    private void drawReturnIcon(Graphics g) {
        int x, y;
        // The return glyph is an 11×11 region taken 10 pixels into return.png, centred in the last
        // layout rectangle.
        x = (this.layout[this.layout.length - 1].w - 11) / 2;
        y = (this.layout[this.layout.length - 1].h - 11) / 2;
        int dx = this.layout[this.layout.length - 1].x;
        x += GameState.screenWidth / 2 + dx;
        int dy = this.layout[this.layout.length - 1].y;
        y += GameState.screenHeight / 2 + dy;
        DrawUtil.drawPart(g, this.returnIcon, x, y, 10, 0, 11, 11);
    }

    // 绘制屏幕精灵图
    private void drawSprite(Graphics g, int index) {
        // Sprites are positioned from the screen centre, matching the centre-relative rectangles.
        Sprite s = this.uiSheet.getSprite(index);
        s.draw(g, GameState.screenWidth >> 1, GameState.screenHeight >> 1);
    }

    // 绘制文本滚动效果
    private void drawTextScroll(Graphics g) {
        // Text starts just below the description box and moves up one pixel per drawn frame inside
        // a clip. It restarts after travelling the box height plus all lines; for example, h 40
        // with 3 lines of 14 wraps after 82.
        g.setFont(GameState.font);
        g.setColor(0);
        int x = this.layout[this.layout.length - 3].x + GameState.screenWidth / 2;
        int y = this.layout[this.layout.length - 3].y + GameState.screenHeight / 2;
        int w = this.layout[this.layout.length - 3].w;
        int h = this.layout[this.layout.length - 3].h;
        g.setClip(x, y, w, h);
        ++this.textOffset;
        if (this.textOffset > h + this.textLineCount * GameState.lineHeight) {
            this.textOffset = 0;
        }
        for (int i = 0; this.textLines != null && i < this.textLines.length; ++i) {
            g.drawString(this.textLines[i], x, y + h + i * GameState.lineHeight - this.textOffset, 0);
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    // 绘制结算信息框
    private void drawResultBox(Graphics g) {
        // Box size is textWidth+20 wide and lines*(lineHeight+3)+10 high, centred on screen. For
        // example, width 100 and 3 lines of 12 give 120×55. The second, inset rectangle leaves a
        // 2-pixel border.
        try {
            int h, x, y, hh, ty;
            h = GameState.lineHeight + 3;
            x = this.textWidth + 20;
            y = this.textLineCount * h + 10;
            hh = (GameState.screenWidth - x) / 2;
            ty = (GameState.screenHeight - y) / 2;
            g.setColor(0x7AC8FF);
            g.fillRoundRect(hh, ty, x, y, 5, 5);
            g.setColor(0x1184B6);
            g.fillRoundRect(hh + 2, ty + 2, x - 4, y - 4, 5, 5);
            int dx, dy;
            dx = (x - this.textWidth) / 2;
            dy = (y - this.textLineCount * h) / 2;
            g.setFont(GameState.font);
            g.setColor(0xFFFFFF);
            for (int i = 0; this.textLines != null && i < this.textLines.length; ++i) {
                g.drawString(this.textLines[i], dx + hh, dy + ty + i * h, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // 显示道具描述信息
    private void showItemDescription() {
        // The range guard means a null or empty list, or an out-of-range cursor, keeps the
        // previous text.
        if (this.itemList != null && this.itemCursor >= 0 && this.itemCursor < this.itemList.size()) {
            this.textOffset = 0;
            setDescription(((Item) this.itemList.elementAt(this.itemCursor)).description);
        }
    }


    /**
     * Unlike the item version, there is no bounds check, so skillCursor must index the active
     * ally's skill list.
     */
    private void showSkillDescription() {
        this.textOffset = 0;
        setDescription(((Skill) GameState.skillLists[this.activeIndex].elementAt(this.skillCursor)).description);
    }

    // 设置描述文本，并将其分割成行
    private void setDescription(String text) {
        // Each '|' starts a new paragraph, and each paragraph is wrapped to the description box
        // width. layout must therefore already be set, as in states 4 and 6.
        String[] segments = ImageUtil.split(text, "|");
        Vector lines = new Vector();
        for (int k = 0; k < segments.length; ++k) {
            final String[] wrapped = ImageUtil.wrap(GameState.font, segments[k],
                    this.layout[this.layout.length - 3].w);
            for (int m = 0; m < wrapped.length; ++m) {
                lines.addElement(wrapped[m]);
            }
        }
        this.textLines = new String[lines.size()];
        lines.copyInto(this.textLines);
        this.textLineCount = this.textLines.length;
    }

    // 构建战斗结果信息
    private void buildResults() {
        // Copies the lines and measures the widest one with GameState.font, the same font
        // `drawResultBox` uses, so the box fits the text.
        this.textLines = new String[this.resultLines.size()];
        this.resultLines.copyInto(this.textLines);
        this.textLineCount = this.textLines.length;
        int maxWidth = 0;
        int i = 0;
        while (i < this.textLines.length) {
            final int lineWidth = GameState.font.stringWidth(this.textLines[i]);
            if (maxWidth < lineWidth) {
                maxWidth = lineWidth;
            }
            ++i;
        }
        this.textWidth = maxWidth;
    }

    /**
     * Key events are not used; input is polled through GameState in `update`.
     */
    public final void onKey(KeyEvent ev) {
    }

    // 战斗场景的逻辑更新函数，每帧调用一次
    public final void update() {
        // One frame: finish a completed action, tick every combatant, take a pending flash, then
        // run the current state. Exceptions are printed and swallowed.
        try {
            // 当前有行动者且已行动，且目标也存在并已完成操作
            int value;

            // An action counts as complete once the actor has acted and the target reports isDone.
            // Twenty more frames pass before the outcome is resolved, giving animations time to
            // show.
            if (this.actor != null && this.actor.acted && this.target != null && this.target.isDone()) {
                // 增加闪烁计数器
                blinkCount++;

                // 每20帧处理一次闪烁动画
                if (blinkCount >= 20) {
                    blinkCount = 0;
                    // 如果是单体行动（普通攻击/技能/攻击道具）
                    if (actionKind == 0 || actionKind == 1 || actionKind == 4 || actionKind == 5 || actionKind == 6) {
                        this.target.setRoll(this.target.roll());
                    }
                    // 如果是群体攻击
                    else if (actionKind == 2 || actionKind == 3) {
                        // 重置每个目标的闪躲状态
                        int k = 0;
                        while (k < this.actor.targets.size()) {
                            final Combatant member = (Combatant) this.actor.targets.elementAt(k);
                            member.blinking = false;
                            member.setRoll(member.roll());
                            ++k;
                        }
                    }

                    // 判断我方是否全部死亡,游戏结束
                    int k = 0;
                    // value is only a scratch int. Here it acts as an "all allies dead"
                    // flag. It is reused later for random rolls and for values returned by
                    // useItem.
                    value = 1;
                    while (k < this.allies.size()) {
                        final Combatant ally = (Combatant) this.allies.elementAt(k);
                        if (!ally.dead) {
                            value = 0;
                            break;
                        }
                        ++k;
                    }
                    // Defeat is tested before victory, so if both sides end up dead, the battle is
                    // lost.
                    if (value != 0) {
                        this.defeat = true;
                        this.resultStage = 0;
                        this.setState(13);
                        return;
                    }

                    //判断敌方是否全部死亡，游戏结束
                    if (this.enemiesDefeated()) {
                        this.victory = true;
                        this.resultStage = 0;
                        this.setState(13);
                        return;
                    }
                    //游戏还没结束，轮到下一个行动者
                    endTurn();
                }
            }

            // 更新我方所有成员的行动
            for (int k = 0; k < this.allies.size(); ++k) {
                final Combatant ally = (Combatant) this.allies.elementAt(k);
                ally.tick();
            }


            // 更新敌方所有成员
            for (int k = 0; k < this.enemies.size(); ++k) {
                final Combatant enemy = (Combatant) this.enemies.elementAt(k);
                enemy.tick();
            }

            // The global request is consumed here: the flag is cleared and the flash state is
            // entered, and the kill itself happens in `draw`.
            if (GameMain.flashRequested) {
                this.flashPending = true;
                this.setState(14);
                GameMain.flashRequested = false;
            }

            switch (this.state) {
                case 0: {
                    // Up and down step to the previous or next ally that is alive and has not
                    // acted, wrapping at both ends. For example, with three allies at index 0, up
                    // lands on 2 if that ally may act.
                    if (GameState.upPressed()) {
                        do {
                            --this.activeIndex;
                            if (this.activeIndex < 0) {
                                this.activeIndex = this.allies.size() - 1;
                            }
                            this.actor = (Combatant) this.allies.elementAt(this.activeIndex);
                        } while (this.actor.acted || this.actor.dead);
                    } else if (GameState.downPressed()) {
                        do {
                            ++this.activeIndex;
                            if (this.activeIndex > this.allies.size() - 1) {
                                this.activeIndex = 0;
                            }
                            this.actor = (Combatant) this.allies.elementAt(this.activeIndex);
                        } while (this.actor.acted || this.actor.dead);
                    } else if (GameState.confirmPressed()) {
                        this.setState(1);
                    }
                    break;
                }
                // 战斗状态，等待玩家选择行动
                case 1://菜单
                    if (GameState.upPressed()) {
                        --this.menuIndex;
                        if (this.menuIndex < 0) {
                            this.menuIndex = Battle.MENU.length - 1;
                        }
                    } else if (GameState.downPressed()) {
                        ++this.menuIndex;
                        if (this.menuIndex > Battle.MENU.length - 1) {
                            this.menuIndex = 0;
                        }
                    } else if (GameState.confirmPressed()) {
                        // Menu entries: 0 registration, 1 plain attack, 2 skills, 3 items, 4
                        // escape.
                        switch (this.menuIndex) {
                            case 0: {// 需要正版验证
                                // When GameMain.registered is true,
                                // GameMain.instance.openPurchase(1) is called; otherwise a message
                                // is shown.
                                if (GameMain.registered) {
                                    GameMain.instance.openPurchase(1);
                                } else {
                                    Toast.show("请先购买正版验正", true);
                                }
                                break;
                            }
                            case 1: {
                                this.actionKind = 0;
                                this.setState(2);
                                break;
                            }
                            case 2: {
                                this.setState(4);
                                break;
                            }
                            case 3: {
                                this.setState(6);
                                break;
                            }
                            case 4:// 逃跑
                                // clearKeys is called here so the message does not keep firing
                                // from the same key press.
                                if (hasBoss) {
                                    escaped = false;
                                    Toast.show("boss战不能逃跑", true);
                                    GameState.clearKeys();
                                } else {
                                    this.setState(8);
                                }
                                break;
                        }
                    } else if (GameState.cancelPressed()) {
                        this.setState(0);
                    }
                    break;
                case 2: {
                    // A group skill needs no chosen target and moves straight on to casting. The
                    // target set by `setState(2)` (the first living enemy) is kept for the dodge
                    // check in state 5.
                    if (this.actionKind == 2) {
                        this.setState(5);
                        GameState.clearKeys();
                        break;
                    }
                    // Target choice skips dead enemies in both directions, wrapping around the
                    // list.
                    if (GameState.upPressed()) {
                        do {
                            --this.targetCursor;
                            if (this.targetCursor < 0) {
                                this.targetCursor = this.enemies.size() - 1;
                            }
                            this.target = (Combatant) this.enemies.elementAt(this.targetCursor);
                        } while (this.target.dead);
                    } else if (GameState.downPressed()) {
                        do {
                            ++this.targetCursor;
                            if (this.targetCursor > this.enemies.size() - 1) {
                                this.targetCursor = 0;
                            }
                            this.target = (Combatant) this.enemies.elementAt(this.targetCursor);
                        } while (this.target.dead);
                    } else if (GameState.confirmPressed()) {
                        // Confirm leads to a plain attack for kind 0 or a single-target skill for
                        // kind 1.
                        if (this.actionKind == 0) {
                            this.setState(3);
                        } else if (this.actionKind == 1) {
                            this.setState(5);
                        }
                    } else if (GameState.cancelPressed()) {
                        this.setState(1);
                    }
                    break;
                }
                case 3://攻击
                    // Damage is applied when the attack animation ends. HP is clamped at 0 and the
                    // target goes to state 2 (dead) or 0.
                    if (this.actor.sheet.isFinished()) {
                        this.actor.prepare();
                        // 计算伤害，目标扣血
                        this.applyDamage(this.actor, this.target, 0);
                        this.target.stats.hp -= this.target.damage;
                        if (this.target.stats.hp <= 0) {
                            this.target.stats.hp = 0;
                            this.target.setState(2);
                        } else {
                            this.target.setState(0);
                        }

                        this.actor.acted = true;
                    }
                    // A dodging target may not report isDone through the top check. Its own
                    // 20-frame count clears blinking and ends the turn.
                    if (this.actor.acted && this.target.blinking) {
                        System.out.println("^^^闪躲^^^ = " + blinkCount);
                        this.blinkCount++;
                        if (this.blinkCount >= 20) {
                            this.blinkCount = 0;
                            this.target.blinking = false;
                            this.endTurn();
                        }
                    }
                    break;
                case 4: {// 技能
                    if (GameState.upPressed()) {
                        --this.skillCursor;
                        if (this.skillCursor < 0) {
                            this.skillCursor = 0;
                        }
                        // Scrolling keeps the cursor inside the three visible rows. For example,
                        // with 5 skills, moving down from 1 to 2 gives scroll 1, then 3 gives
                        // scroll 2, and 4 stays at scroll 2 (the cap, size - 3). Moving up lowers
                        // the scroll once the cursor is at size - 3 or below.
                        if (this.skillCursor <= GameState.skillLists[this.activeIndex].size() - 3) {
                            --this.scrollOffset;
                            if (this.scrollOffset < 0) {
                                this.scrollOffset = 0;
                            }
                        }
                        showSkillDescription();
                        break;
                    }
                    if (GameState.downPressed()) {
                        ++this.skillCursor;
                        if (this.skillCursor > GameState.skillLists[this.activeIndex].size() - 1) {
                            this.skillCursor = GameState.skillLists[this.activeIndex].size() - 1;
                        }
                        if (this.skillCursor >= 2) {
                            ++this.scrollOffset;
                            if (this.scrollOffset > GameState.skillLists[this.activeIndex].size() - 3) {
                                this.scrollOffset = GameState.skillLists[this.activeIndex].size() - 3;
                            }
                        }
                        showSkillDescription();
                        break;
                    }
                    if (GameState.confirmPressed()) {
                        this.selectedSkill = (Skill) GameState.skillLists[this.activeIndex].elementAt(this.skillCursor);
                        // 检查使用该技能是否有足够 MP 或怒气
                        switch (this.selectedSkill.type) {
                            case 0:
                                if (this.actor.stats.mp < this.selectedSkill.mpCost) {//法力值不足
                                    Toast.show("法力不足", true);
                                    GameState.clearKeys();
                                    // The early return skips the clearKeys at the end of `update`,
                                    // so clearKeys is called here before returning.
                                    return;
                                }
                                break;
                            case 1:
                                if (this.actor.stats.rage < this.selectedSkill.rageCost) {//怒气值不足
                                    Toast.show("怒气不足", true);
                                    GameState.clearKeys();
                                    return;
                                }
                                break;
                        }
                        // Slots 0, 1 and 3 become single-target skills (kind 1) and slot 2 the
                        // group skill (kind 2). Both then pass through state 2.
                        switch (this.skillCursor) {
                            case 0:
                                this.actionKind = 1;
                                break;
                            case 1:
                                this.actionKind = 1;
                                break;
                            case 2:
                                this.actionKind = 2;
                                break;
                            case 3:
                                this.actionKind = 1;
                                break;
                        }
                        this.setState(2);
                        break;
                    }
                    if (GameState.cancelPressed()) {
                        this.setState(1);
                        break;
                    }
                    break;
                }
                case 5:// 技能攻击
                    if (this.actionKind == 1) {
                        // Two passes on the finished cast animation: the first puts the target
                        // into its hit state, and the next one applies skill damage and marks the
                        // actor acted.
                        if (this.actor.sheet.isFinished()) {
                            // 第一次先让目标进入被击状态，第二次结算伤害
                            if (!this.readied) {
                                this.readied = true;
                                this.target.setState(1);
                            } else {
                                this.actor.prepare();
                                // 处理伤害
                                this.applyDamage(this.actor, this.target, 1);
                                // 扣除目标HP
                                this.target.stats.hp -= this.target.damage;
                                // 检查目标是否死亡，并设置状态
                                if (this.target.stats.hp <= 0) {
                                    this.target.stats.hp = 0;
                                    this.target.setState(2);
                                } else {
                                    this.target.setState(0);
                                }
                                this.actor.acted = true;
                            }
                        }
                        if (this.actor.acted && this.target.blinking) {
                            System.out.println("^^^闪躲^^^ = " + blinkCount);
                            this.blinkCount++;
                            if (this.blinkCount >= 20) {
                                this.blinkCount = 0;
                                this.target.blinking = false;
                                this.endTurn();
                            }
                        }
                    } else if (this.actionKind == 2) {
                        // Starts the effect once, when the cast animation ends. It puts every
                        // collected target into the hit state and calls prepare on the actor.
                        if (this.actor.sheet.isFinished() && !this.effectActive) {
                            this.effectActive = true;
                            int k = 0;
                            while (k < this.actor.targets.size()) {
                                final Combatant member = (Combatant) this.actor.targets.elementAt(k);
                                member.setState(1);
                                ++k;
                            }
                            this.actor.prepare();
                        }
                        // 群体技能动画播放
                        if (this.effectActive) {
                            // Effect animation number activeIndex is played, so each ally slot has
                            // its own group-skill effect.
                            this.effectSheet.play(this.activeIndex, 1);
                            if (this.effectSheet.isFinished()) {
                                this.effectSheet.reset();
                                this.effectActive = false;
                                // Damage is dealt to every collected target only after the effect
                                // finishes, each through its own `applyDamage` call.
                                for (int j = 0; j < this.actor.targets.size(); j++) {
                                    //逐次伤害
                                    final Combatant target1 = (Combatant) this.actor.targets.elementAt(j);
                                    this.applyDamage(this.actor, target1, 1);
                                    target1.stats.hp -= target1.damage;
                                    if (target1.stats.hp <= 0) {
                                        target1.stats.hp = 0;
                                        target1.setState(2);
                                    } else {
                                        target1.setState(0);
                                    }
                                }
                                this.actor.acted = true;
                            }
                        }
                        // The dodge wait follows the single target from state 2. When it expires,
                        // every collected target has blinking cleared and is re-rolled before the
                        // turn ends.
                        if (this.actor.acted && this.target.blinking) {
                            System.out.println("^^^闪躲^^^ = " + blinkCount);
                            this.blinkCount++;
                            if (this.blinkCount >= 20) {
                                this.blinkCount = 0;
                                for (int k = 0; k < this.actor.targets.size(); k++) {
                                    final Combatant member = (Combatant) this.actor.targets.elementAt(k);
                                    member.blinking = false;
                                    member.setRoll(member.roll());
                                }
                                this.endTurn();
                            }
                        }
                    }
                    break;
                case 6: {
                    if (GameState.upPressed()) {
                        // An empty list selects nothing; the keys are still cleared.
                        if (this.itemListEmpty()) {
                            break;
                        }
                        --this.itemCursor;
                        if (this.itemCursor < 0) {
                            this.itemCursor = 0;
                        }
                        // Same scrolling rule as the skill list, applied to itemCursor and
                        // itemScroll.
                        if (this.itemCursor <= this.itemList.size() - 3) {
                            --this.itemScroll;
                            if (this.itemScroll < 0) {
                                this.itemScroll = 0;
                            }
                        }
                        showItemDescription();
                        this.selectedItem = (Item) this.itemList.elementAt(this.itemCursor);
                        break;
                    }
                    if (GameState.downPressed()) {
                        if (this.itemListEmpty()) {
                            break;
                        }
                        ++this.itemCursor;
                        if (this.itemCursor > this.itemList.size() - 1) {
                            this.itemCursor = this.itemList.size() - 1;
                        }
                        if (this.itemCursor >= 2) {
                            ++this.itemScroll;
                            if (this.itemScroll > this.itemList.size() - 3) {
                                this.itemScroll = this.itemList.size() - 3;
                            }
                        }
                        showItemDescription();
                        this.selectedItem = (Item) this.itemList.elementAt(this.itemCursor);
                        break;
                    }
                    // The right key, not confirm, moves on to choosing who receives the item.
                    if (GameState.rightPressed()) {
                        if (this.itemListEmpty()) {
                            break;
                        }
                        this.setState(7);
                        break;
                    }
                    if (GameState.cancelPressed()) {
                        this.setState(1);
                        break;
                    }
                    break;
                }
                case 7:// 道具选择目标
                    // Unlike enemy selection, this cycles through dead allies as well, so a fallen
                    // ally can be chosen for revival.
                    if (GameState.upPressed()) {
                        --this.targetCursor;
                        if (this.targetCursor < 0) {
                            this.targetCursor = this.allies.size() - 1;
                        }
                        this.target = (Combatant) this.allies.elementAt(this.targetCursor);
                        break;
                    }
                    if (GameState.downPressed()) {
                        ++this.targetCursor;
                        if (this.targetCursor > this.allies.size() - 1) {
                            this.targetCursor = 0;
                        }
                        this.target = (Combatant) this.allies.elementAt(this.targetCursor);
                        break;
                    }
                    if (GameState.confirmPressed()) {
                        // A dead target accepts only the item whose id is "营养剂", and a living
                        // target refuses that item.
                        if (this.target.dead) {
                            // 昏死的目标只能使用营养剂
                            if (this.selectedItem.itemId.equals("营养剂")) {
                                //食用 获取食用的数值
                                value = this.target.stats.useItem(this.selectedItem);
                                //目标状态改变回复
                                this.target.setState(this.selectedItem.effectType, value);
                                // The follow-up state depends on HP against 30% of maxHp with
                                // integer division. For example, maxHp 200 gives a threshold of
                                // 60, so HP 59 gives state 3 and HP 60 gives state 0.
                                if (this.target.stats.hp > 0 && this.target.stats.hp < this.target.stats.maxHp * 30 / 100) {
                                    this.target.setState(3);
                                } else if (this.target.stats.hp >= this.target.stats.maxHp * 30 / 100) {
                                    this.target.setState(0);
                                }
                                this.actor.acted = true;
                                break;
                            } else {
                                Toast.show("此人已昏死，吃喝不进，请撒营养剂", true);
                                break;
                            }
                        } else {
                            if (this.selectedItem.itemId.equals("营养剂")) {
                                Toast.show("活着就要节约。。。", true);
                                break;
                            } else {
                                // A target still busy returns before clearKeys at the end of
                                // `update`, so the item is not used on this frame.
                                if (!this.target.isDone()) {
                                    return;
                                }

                                //食用 获取食用的数值
                                value = this.target.stats.useItem(this.selectedItem);
                                //目标状态改变回复
                                this.target.setState(this.selectedItem.effectType, value);
                                if (this.target.stats.hp > 0 && this.target.stats.hp < this.target.stats.maxHp * 30 / 100) {
                                    this.target.setState(3);
                                } else if (this.target.stats.hp >= this.target.stats.maxHp * 30 / 100) {
                                    this.target.setState(0);
                                }
                                this.actor.acted = true;
                                break;
                            }

                        }
                    }
                    if (GameState.cancelPressed()) {
                        this.setState(1);
                        break;
                    }
                    break;
                case 8:
                    // Escape succeeds when ImageUtil.range(0, 100) gives less than 20. A failed
                    // escape uses up the actor's action and ends the turn.
                    value = ImageUtil.range(0, 100);
                    if (value < 20) {
                        escaped = true;
                    } else {
                        escaped = false;
                    }
                    if (escaped) {
                        Toast.show("逃跑成功", true);
                        // On success, startScene is called again and the save's encounter counter
                        // is reset to 0.
                        this.game.startScene(this.game.save, -1, true, true, true);
                        this.game.save.encounter = 0;
                    } else {
                        Toast.show("逃跑失败", true);
                        this.actor.acted = true;
                        this.endTurn();
                    }
                    break;

                case 9:
                    // State 9 only relays to 10, giving `draw` one frame of the enemy turn before
                    // the decision.
                    this.setState(10);
                    break;

                case 10:// 敌方随机决定行动方式
                    // Enemy behaviour is chosen by name against ImageUtil.random(100). The first
                    // name attacks below 99 and otherwise uses the effect attack. The second
                    // attacks below 70 and otherwise hits every living ally. Any other name
                    // attacks below 50 and otherwise uses kind 5.
                    value = ImageUtil.random(100);
                    if (actor.stats.name.equals("乞丐")) {
                        if (value < 99) {
                            this.actionKind = 0;
                            this.setState(11);
                        } else {
                            this.actionKind = 4;
                            this.specialActive = false;
                            this.setState(11);
                        }
                        break;
                    }
                    if (actor.stats.name.equals("杰斯")) {
                        if (value < 70) {
                            this.actionKind = 0;
                            this.setState(11);
                        } else {
                            this.actionKind = 3;
                            int k = 0;
                            if (this.actor.targets.size() > 0) {
                                this.actor.targets.removeAllElements();
                            }
                            // The group attack collects every living ally and aims target at the
                            // first living one from index 0, which state 11 keeps.
                            while (k < this.allies.size()) {
                                final Combatant ally = (Combatant) this.allies.elementAt(k);
                                if (!ally.dead) {
                                    this.actor.targets.addElement(ally);
                                }
                                ++k;
                            }
                            this.activeIndex = -1;
                            do {
                                ++this.activeIndex;
                                if (this.activeIndex > this.allies.size() - 1) {
                                    this.activeIndex = 0;
                                }
                                this.target = (Combatant) this.allies.elementAt(this.activeIndex);
                            } while (this.target.dead);
                            this.setState(11);
                        }
                    } else {
                        if (value < 50) {
                            this.actionKind = 0;
                            this.setState(11);
                        } else {
                            this.actionKind = 5;
                            this.setState(11);
                        }
                    }
                    break;

                case 11:// 跳过已死亡的目标
                    // A randomly chosen dead ally is replaced by the next living one after it,
                    // wrapping around, so at least one ally must be alive.
                    while (this.target.dead) {
                        ++this.activeIndex;
                        if (this.activeIndex > this.allies.size() - 1) {
                            this.activeIndex = 0;
                        }
                        this.target = (Combatant) this.allies.elementAt(this.activeIndex);
                    }
                    this.setState(12);
                    break;


                case 12:// 敌方攻击
                    if (actionKind == 0) {//普通攻击
                        // When the animation reaches the hit frame, the target's hitFlash is set;
                        // damage waits for the animation to end.
                        if (this.actor.sheet.frame() == this.actor.sheet.hitFrame(this.actor.hitFrames)) {
                            this.target.hitFlash = true;
                        }
                        if (this.actor.sheet.isFinished()) {
                            this.target.prepare();
                            this.applyDamage(this.actor, this.target, 0);
                            this.target.stats.hp -= this.target.damage;
                            if (this.target.stats.hp <= 0) {
                                // Enemy hits use the same 30%-of-maxHp thresholds as items: clamp
                                // to 0 and state 2 if dead, state 3 when low, state 0 otherwise.
                                this.target.stats.hp = 0;
                                this.target.setState(2);
                            } else if (this.target.stats.hp > 0 && this.target.stats.hp < this.target.stats.maxHp * 30 / 100) {
                                this.target.setState(3);
                            } else if (this.target.stats.hp >= this.target.stats.maxHp * 30 / 100) {
                                this.target.setState(0);
                            }

                            this.actor.acted = true;
                        }
                        if (this.actor.acted && this.target.blinking) {
                            System.out.println("^^^闪躲^^^ = " + blinkCount);
                            this.blinkCount++;
                            if (this.blinkCount >= 20) {
                                this.blinkCount = 0;
                                this.target.blinking = false;
                                this.endTurn();
                            }
                        }
                    } else if (actionKind == 3) {//群体攻击
                        if (this.actor.sheet.frame() == this.actor.sheet.hitFrame(this.actor.hitFrames)) {
                            this.target.hitFlash = true;
                        }
                        if (this.actor.sheet.isFinished()) {
                            // 只对未闪躲的目标结算伤害
                            int j = 0;
                            while (j < this.actor.targets.size()) {
                                final Combatant target1 = (Combatant) this.actor.targets.elementAt(j);
                                // Targets already blinking are skipped, so a dodge avoids damage
                                // entirely. The rest take plain damage one by one.
                                if (!target1.blinking) {
                                    target1.prepare();
                                    this.applyDamage(this.actor, target1, 0);
                                    target1.stats.hp -= target1.damage;
                                    if (target1.stats.hp <= 0) {
                                        target1.stats.hp = 0;
                                        target1.setState(2);
                                    } else if (target1.stats.hp > 0 && target1.stats.hp < target1.stats.maxHp * 30 / 100) {
                                        target1.setState(3);
                                    } else if (target1.stats.hp >= target1.stats.maxHp * 30 / 100) {
                                        target1.setState(0);
                                    }
                                }
                                ++j;
                            }
                            this.actor.acted = true;
                        }
                        if (this.actor.acted && this.target.blinking) {
                            System.out.println("^^^闪躲^^^ = " + blinkCount);
                            this.blinkCount++;
                            if (this.blinkCount >= 20) {
                                this.blinkCount = 0;
                                for (int k = 0; k < this.actor.targets.size(); k++) {
                                    final Combatant member = (Combatant) this.actor.targets.elementAt(k);
                                    member.blinking = false;
                                    member.setRoll(member.roll());
                                }
                                this.endTurn();
                            }
                        }
                    } else if (actionKind == 4) {// 特效攻击
                        // The effect starts only after the actor's animation ends, and damage
                        // waits for effect animation 2 to finish.
                        if (this.actor.sheet.isFinished() && !this.specialActive) {
                            this.specialActive = true;
                        }
                        if (this.specialActive) {
                            this.effectSheet.play(2, 1);
                            if (this.effectSheet.isFinished()) {
                                this.target.prepare();
                                this.applyDamage(this.actor, this.target, 0);
                                this.target.stats.hp -= this.target.damage;
                                if (this.target.stats.hp <= 0) {
                                    this.target.stats.hp = 0;
                                    this.target.setState(2);
                                } else if (this.target.stats.hp > 0 && this.target.stats.hp < this.target.stats.maxHp * 30 / 100) {
                                    this.target.setState(3);
                                } else if (this.target.stats.hp >= this.target.stats.maxHp * 30 / 100) {
                                    this.target.setState(0);
                                }
                                this.specialActive = false;
                                this.actor.acted = true;
                            }
                        }
                        if (this.actor.acted && this.target.blinking) {
                            System.out.println("^^^闪躲^^^ = " + blinkCount);
                            this.blinkCount++;
                            if (this.blinkCount >= 20) {
                                this.blinkCount = 0;
                                this.target.blinking = false;
                                this.endTurn();
                            }
                        }
                    } else if (actionKind == 5) {
                        // Kind 5 puts the target into its hit state at the hurt frame and sets
                        // hitFlash at the hit frame. Damage is dealt only when the animation ends.
                        if (this.actor.sheet.frame() == this.actor.sheet.hurtFrame(this.actor.hitFrames)) {
                            this.target.setState(1);
                        }

                        if (this.actor.sheet.frame() == this.actor.sheet.hitFrame(this.actor.hitFrames)) {
                            this.target.hitFlash = true;
                        }

                        if (this.actor.sheet.isFinished()) {

                            this.target.prepare();
                            this.applyDamage(this.actor, this.target, 0);
                            this.target.stats.hp -= this.target.damage;
                            if (this.target.stats.hp <= 0) {
                                this.target.stats.hp = 0;
                                this.target.setState(2);
                            } else if (this.target.stats.hp > 0 && this.target.stats.hp < this.target.stats.maxHp * 30 / 100) {
                                this.target.setState(3);
                            } else if (this.target.stats.hp >= this.target.stats.maxHp * 30 / 100) {
                                this.target.setState(0);
                            }
                            this.actor.acted = true;
                        }
                        if (this.actor.acted && this.target.blinking) {
                            System.out.println("^^^闪躲^^^ = " + blinkCount);
                            this.blinkCount++;
                            if (this.blinkCount >= 20) {
                                this.blinkCount = 0;
                                this.target.blinking = false;
                                this.endTurn();
                            }
                        }
                    }
                    break;

                case 13:
                    // Leaving after a defeat takes two frames. The first frame, with deadCount at
                    // 0, restores the party (or shows a message), and the next frame restarts the
                    // scene or returns to the map.
                    if (this.defeat) {
                        if (this.deadCount != 0) {
                            if (!revived) {
                                System.out.println("deadCount > 0 死");
                                this.game.startScene(this.game.save, -1, true, true, true);
                                this.game.save.encounter = 0;
                            } else {
                                this.game.returnToMap();
                            }
                            GameState.clearKeys();
                            return;
                        }
                        if (!revived) {

                            int k = 0;
                            while (k < this.allies.size()) {
                                final Combatant ally = (Combatant) this.allies.elementAt(k);
                                // The party is refilled to max HP and MP including bonuses, with
                                // rage set to 0, before the scene restarts.
                                ally.stats.hp = ally.stats.maxHp + ally.stats.bonusHp();
                                System.out.println("两人，第一个死。脚本战斗fo.roleInfo.hp = " + ally.stats.hp);
                                ally.stats.mp = ally.stats.maxMp + ally.stats.bonusMp();
                                ally.stats.rage = 0;
                                ++k;
                            }
                        } else {
                            Toast.show("英雄已死，请重新来过！", true);
                        }
                        this.deadCount++;
                    }
                    // Each confirm moves to the next result stage. Stage 1 re-enters state 13 to
                    // build the loot lines, and stage 2 clears victory and restarts the scene.
                    if (GameState.confirmPressed() && this.victory) {
                        this.resultStage++;
                        if (this.resultStage < 2) {
                            this.setState(13);
                            break;
                        }
                        this.victory = false;
                        this.game.startScene(this.game.save, -1, true, true, true);
                        this.game.save.encounter = 0;

                    }
                    break;

                case 14:
                    // Waits while GameMain.waitFrames is positive, then 20 frames. After that it
                    // re-rolls every enemy and ends the battle as a victory once all are dead.
                    if (GameMain.waitFrames <= 0) {
                        ++this.blinkCount;
                        if (this.blinkCount >= 20) {
                            this.blinkCount = 0;
                            for (int k = 0; k < this.enemies.size(); ++k) {
                                final Combatant enemy = (Combatant) this.enemies.elementAt(k);
                                enemy.setRoll(enemy.roll());
                            }
                            // 判断敌方是否全部死亡
                            if (this.enemiesDefeated()) {
                                this.victory = true;
                                this.resultStage = 0;
                                this.setState(13);
                                return;
                            }
                        }
                        break;
                    }
                    break;
            }
            // Clears input at the end of each frame so a press is handled once. The early returns
            // above skip this call.
            GameState.clearKeys();
        } catch (Exception ex) {
            // 捕获异常
            ex.printStackTrace();
        }
    }

    // 结束当前行动，选出下一个行动者
    private void endTurn() {
        // On the ally side, the turn passes to the enemies only when every living ally has acted.
        // Otherwise the next living ally that has not acted after activeIndex takes over in state
        // 0.
        if (this.actor.side == 0) {
            System.out.println("我方行动中……");
            // 检查我方存活成员是否都已行动
            boolean allActed = true;
            for (int k = 0; k < this.allies.size(); k++) {
                Combatant ally = (Combatant) this.allies.elementAt(k);
                if (!ally.dead && !ally.acted) {
                    allActed = false;
                    break;
                }
            }

            if (allActed) {
                System.out.println("转为敌方行动");
                selectedSkill = null;
                selectedItem = null;
                this.actor = null;
                this.target = null;
                // Starting at -1 makes the first living enemy from index 0 act first, and
                // targetCursor keeps its index for later steps.
                this.targetCursor = -1;
                do {
                    ++this.targetCursor;
                    if (this.targetCursor > this.enemies.size() - 1) {
                        this.targetCursor = 0;
                    }
                    this.actor = (Combatant) this.enemies.elementAt(this.targetCursor);
                    System.out.println("敌方攻击者 = " + this.actor.stats.name);
                } while (this.actor.dead);
                this.setState(9);
                return;
            }

            System.out.println("我方继续行动");
            // Walks forward from the current ally with wrap-around, and stops only on an ally that
            // is alive and has not acted.
            do {
                this.activeIndex++;
                if (this.activeIndex > this.allies.size() - 1) {
                    this.activeIndex = 0;
                }
                this.actor = (Combatant) this.allies.elementAt(this.activeIndex);
                System.out.println("我方 新攻击者名称 = " + this.actor.stats.name);
            } while (this.actor.dead || this.actor.acted);
            this.setState(0);
        }


        // 敌方行动结束
        else {
            System.out.println("敌方行动中……");
            // When every living enemy has acted, acted is cleared for all survivors on both sides,
            // and the first living ally opens the new round.
            if (this.enemiesDone()) {
                //如果敌人行动完毕，转移给我方
                System.out.println("转为我方行动");
                for (int k = 0; k < this.allies.size(); k++) {
                    Combatant ally = (Combatant) this.allies.elementAt(k);
                    if (!ally.dead) {
                        ally.acted = false;
                    }
                }
                for (int j = 0; j < this.enemies.size(); j++) {
                    Combatant enemy = (Combatant) this.enemies.elementAt(j);
                    if (!enemy.dead) {
                        enemy.acted = false;
                    }
                }
                this.actor = null;
                this.target = null;
                this.activeIndex = -1;
                do {
                    ++this.activeIndex;
                    if (this.activeIndex > this.allies.size() - 1) {
                        this.activeIndex = 0;
                    }
                    this.actor = (Combatant) this.allies.elementAt(this.activeIndex);
                    System.out.println("我方攻击者 = " + this.actor.stats.name);
                } while (this.actor.dead);
                this.setState(0);
                return;
            }

            System.out.println("敌方继续行动");
            // The next enemy goes straight to state 10, while the first enemy of a turn passes
            // through state 9.
            do {
                ++this.targetCursor;
                if (this.targetCursor > this.enemies.size() - 1) {
                    this.targetCursor = 0;
                }
                this.actor = (Combatant) this.enemies.elementAt(this.targetCursor);
                System.out.println("敌方 新攻击者名称 = " + this.actor.stats.name);
            } while (this.actor.dead || this.actor.acted);
            this.setState(10);
        }
    }

    // 检查敌人是否全部行动完毕
    private boolean enemiesDone() {
        // Dead enemies count as done, so an empty or fully dead list returns true.
        for (int k = 0; k < this.enemies.size(); ++k) {
            final Combatant enemy = (Combatant) this.enemies.elementAt(k);
            if (!enemy.dead && !enemy.acted) {
                return false;
            }
        }
        return true;
    }

    // 应用伤害计算，根据不同的攻击类型计算伤害
    private void applyDamage(final Combatant attacker, final Combatant defender, final int kind) {
        // Only writes the damage through defender.applyDamage. Callers then subtract
        // defender.damage from HP themselves. Kinds other than 0 and 1 record nothing.
        int atk;
        int result;
        if (kind == 0) {
            // Plain damage is attack minus defense. Example: attack 30 against defense 10 gives
            // 20, or 40 with doubleDamage. Defense above attack gives 0, so a blow never heals.
            atk = Math.max(0, attacker.attackPower() - defender.defense());
            result = atk;
            if (!defender.blinking) {
                if (attacker.doubleDamage) {
                    atk = result << 1;
                }
            } else {
                atk = 0;
            }

            // 记录目标受到的伤害
            defender.applyDamage(atk);
            System.out.println("普通伤害：" + atk);
        } else if (kind == 1) {
            // Skill damage scales attack by the skill's power percent before subtracting defense,
            // with a floor of 0. For example, attack 50 with power 150 gives 75, defense 20 leaves
            // 55, and doubleDamage makes 110; a blinking defender takes 0.
            result = attacker.attackPower() * this.selectedSkill.power / 100;
            result = Math.max(0, result - defender.defense());

            if (!defender.blinking) {
                if (!attacker.doubleDamage) {
                    atk = result;
                } else {
                    atk = result << 1;
                }
            } else {
                atk = 0;
            }
            // 记录目标受到的伤害
            defender.applyDamage(atk);
            System.out.println("技能伤害：" + atk);
        }
    }

    // 检查敌人是否全部被击败
    private boolean enemiesDefeated() {
        // Used after actions and after the flash. An empty list counts as defeated.
        for (int k = 0; k < this.enemies.size(); ++k) {
            final Combatant enemy = (Combatant) this.enemies.elementAt(k);
            if (!enemy.dead) {
                return false;
            }
        }
        return true;
    }
}
