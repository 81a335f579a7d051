/*
 * Each update first advances the map and every animation whose GameState flag is 1. It then reads
 * input for the hero only while the game is active, GameState.busy is set, no dialog, choice,
 * message or key wait is open, and the hero stands still. A move checks bounds, collision and
 * occupancy of the target cell and then sets dx and dy for Sprite.update to travel; step may hand
 * the map's enemies to GameMain.startBattle. Toast.moveScene clamps the scrolling, and draw clips
 * the map to GameMain's last view rectangle.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays the current map: sprites move, the arrows walk the hero (sprite 0) a cell at a time when
 * no script or box holds the game, confirm talks to the sprite the hero faces, and in field mode
 * each step may start a battle with the map's enemies. The camera follows the hero.
 */
public final class Scene implements Screen {
    public GameMap map;
    public int mode;
    private final GameMain game;

    public Scene(GameMain game) {
        this.game = game;
    }

    // 0 城镇，1 野外（会遇敌）
    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setTile(int bx, int by, int id) {
        map.setTile(bx, by, id);
    }

    /**
     * type is not read; the two texts are joined by a full-width colon into one waiting notice.
     */
    public void sendMessage(int type, String a, String b) {
        Toast.show(a + "：" + b, true);
    }

    public void enter() {
        // Takes the map from the current save and asks the next update to centre the camera on the
        // hero.
        map = game.save.map;
        map.centerOnTarget = true;
    }

    // 离开地图时英雄停下
    public void release() {
        // Expects a sprite with id 0; otherwise findSprite returns null and this throws.
        Sprite hero = map.sprites.findSprite(0);
        hero.dx = hero.dy = 0;
    }

    public void update() {
        map.update();
        // GameState.flags and GameState.animations share indexes, so flags must be at least as
        // long as animations.
        for (int i = 0; i < GameState.animations.length; i++) {
            if (GameState.flags[i] == 1 && GameState.animations[i] != null) {
                GameState.animations[i].update();
            }
        }
        Sprite hero = map.sprites.findSprite(0);
        boolean free = game.active && GameState.busy && !GameState.dialogOpen && !GameState.choiceOpen
                && !GameState.messageOpen && !GameState.keyWait;
        if (free && hero.dx == 0 && hero.dy == 0 && !hero.isMoving()) {
            // Keys are checked in the order down, left, right, up. With none pressed, autoMove
            // keeps walking in the current facing; otherwise dir is -1 and only confirm is
            // checked.
            int dir = GameState.downPressed() ? 0 : GameState.leftPressed() ? 1
                    : GameState.rightPressed() ? 2 : GameState.upPressed() ? 3 : map.autoMove ? hero.dir : -1;
            // getWidth serves as the cell size in pixels: with size 16 and the hero at x 40, the
            // hero is in column 2, and facing left targets column 1.
            int size = GameMap.getWidth();
            int cx = hero.x / size + (dir == 1 ? -1 : dir == 2 ? 1 : 0);
            int cy = hero.y / size + (dir == 0 ? 1 : dir == 3 ? -1 : 0);
            if (dir >= 0) {
                // The facing changes even when the move is blocked, so pressing into a wall still
                // turns the hero.
                hero.setDirection(dir);
                if (cx >= 0 && cy >= 0 && cx < map.cols && cy < map.rows && map.collision[cy][cx] == 0
                        && map.spriteAt(cx, cy) == null) {
                    // Each of dx and dy becomes zero or one cell size in pixels, toward the next
                    // cell centre; Sprite.update then covers it at up to speed pixels a frame.
                    hero.dx = (cx - hero.x / size) * size;
                    hero.dy = (cy - hero.y / size) * size;
                    // The encounter roll happens as the step starts, not when it ends.
                    step();
                }
            } else if (GameState.confirmPressed()) {
                // Confirm looks at the cell in front of the hero and registers the script of the
                // sprite there, if it has one.
                cx = hero.x / size + (hero.dir == 1 ? -1 : hero.dir == 2 ? 1 : 0);
                cy = hero.y / size + (hero.dir == 0 ? 1 : hero.dir == 3 ? -1 : 0);
                Sprite s = map.spriteAt(cx, cy);
                if (s != null && s.script != null) {
                    ScriptRunner.register(ScriptRunner.load(s.script, s, false));
                }
            }
        }
        // 镜头跟随英雄
        if (hero.moving || map.centerOnTarget) {
            // hero.moving stays true through each frame of a step, and centerOnTarget forces one
            // recentre after enter before it is cleared.
            Toast.moveScene(this, hero.x - GameState.screenWidth / 2, hero.y - GameState.screenHeight / 2, 0);
            map.centerOnTarget = false;
        }
    }

    // 野外每走一步遇敌几率随计数增加
    private void step() {
        // The count lives in the save and is not reset here, so each further field step passes a
        // larger count to ImageUtil.chance.
        if (mode == 1 && map.enemies.length > 0) {
            game.save.encounter++;
            if (ImageUtil.chance(game.save.encounter, 30)) {
                game.startBattle(map.enemies);
            }
        }
    }

    public void draw(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // The clip keeps the map and animations inside the last view rectangle; it is widened back
        // to the full screen afterwards so later drawing is not cut.
        g.setClip(game.lastViewX, game.lastViewY, game.lastViewW, game.lastViewH);
        map.draw(g);
        for (int i = 0; i < GameState.animations.length; i++) {
            if (GameState.flags[i] == 1 && GameState.animations[i] != null) {
                // Animations get the map's scroll, so they stay fixed to map positions.
                GameState.animations[i].draw(g, map.scrollX, map.scrollY);
            }
        }
        g.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }

    public void onKey(KeyEvent ev) {
    }
}
