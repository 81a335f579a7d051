/*
 * The constructor parses a map file into tiles, a collision grid and sprite lists. Each frame,
 * update moves the sprites and the depth-ordered animations, and draw paints visible tiles,
 * sprites and animations offset by scrollX and scrollY. Every sprite ends up in the shared sprites
 * list, which drives update, drawing and spriteAt; props, items and npcs are typed arrays over the
 * same objects. File animations are stored by slot in GameState.animations, while addDrawable
 * keeps a separate depth-sorted list that update trims as each animation finishes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A map read from "/map" + id + ".txt": a row "cols rows", then one row of tile digits per
 * map row (0 is floor, any other tile blocks), then rows naming its sprites ("hero", "prop",
 * "item" or "npc" with id, column, row, sheet and script or "-"), its field enemies ("enemies"
 * and their ids), its scene animations ("anim" slot path delay x y) and its script ("script" name).
 */
public final class GameMap {
    public int mapId;
    public int cols, rows;
    /**
     * tiles keeps the raw digit; collision holds 0 for floor and 1 for anything else, and setTile
     * keeps the two in step.
     */
    public int[][] tiles;
    public int[][] collision;
    public int scrollX, scrollY;
    /**
     * Full map size in pixels: 20 columns of 16 pixels give 320.
     */
    public int maxScrollX, maxScrollY;
    public boolean dirty;
    public boolean cameraMoving;
    public boolean centerOnTarget;
    public boolean redrawNeeded;
    public boolean autoMove;
    public Sprite[] props = new Sprite[0];
    public Sprite[] items = new Sprite[0];
    public Sprite[] npcs = new Sprite[0];
    public SpriteList sprites = new SpriteList();
    /**
     * drawables and depths are parallel lists: depths[i] is the depth of drawables[i], and both
     * stay in ascending depth order.
     */
    public Vector drawables = new Vector();
    public int[] enemies = new int[0];
    public String script;
    private Vector depths = new Vector();
    /**
     * Four tile images; tile ids wrap modulo 4 when drawn.
     */
    private Image[] tileImages = new Image[4];

    /**
     * Cells are square: width and height both return GameMain.cellSize.
     */
    public static int getWidth() {
        return GameMain.cellSize;
    }

    public static int getHeight() {
        return GameMain.cellSize;
    }

    public GameMap(int id) {
        mapId = id;
        String[][] table = ImageUtil.table("/map" + id + ".txt");
        // Row 0 holds the size. Rows 1 to rows each hold one field read character by character, so
        // each needs at least cols digits.
        cols = Integer.parseInt(table[0][0]);
        rows = Integer.parseInt(table[0][1]);
        tiles = new int[rows][cols];
        collision = new int[rows][cols];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // Each character minus '0' is the tile id: '0' is floor, while '2' draws tile 2
                // and blocks.
                setTile(x, y, table[1 + y][0].charAt(x) - '0');
            }
        }
        Vector propList = new Vector(), itemList = new Vector(), npcList = new Vector();
        // The lines after the tile rows may appear in any order; a second "enemies" or "script"
        // line replaces the first.
        for (int i = 1 + rows; i < table.length; i++) {
            String kind = table[i][0];
            if (kind.equals("enemies")) {
                enemies = new int[table[i].length - 1];
                for (int k = 0; k < enemies.length; k++) {
                    enemies[k] = Integer.parseInt(table[i][k + 1]);
                }
            } else if (kind.equals("anim")) {
                int slot = Integer.parseInt(table[i][1]);
                // Map animations loop forever (loops 0) and replace whatever the shared slot held
                // before.
                GameState.animations[slot] = new Animation(table[i][2], 0, Integer.parseInt(table[i][3]));
                GameState.animations[slot].setPos(Integer.parseInt(table[i][4]), Integer.parseInt(table[i][5]));
            } else if (kind.equals("script")) {
                script = table[i][1];
            } else {
                // Other kinds place their sprite at the centre of its cell: column 3 with size 16
                // gives x = 56.
                int size = getWidth();
                Sprite s = new Sprite(Integer.parseInt(table[i][1]), new SpriteSheet("/" + table[i][4]),
                        Integer.parseInt(table[i][2]) * size + size / 2, Integer.parseInt(table[i][3]) * size + size / 2);
                // A "-" in the script field means no script.
                s.script = table[i][5].equals("-") ? null : table[i][5];
                if (kind.equals("hero")) {
                    // Only hero sprites get speed 4.
                    s.speed = 4;
                }
                (kind.equals("prop") ? propList : kind.equals("item") ? itemList : kind.equals("npc") ? npcList : sprites).addElement(s);
            }
        }
        // This order puts props, then items, then npcs after the directly added sprites, which is
        // also the order of drawing and of the spriteAt search.
        props = toArray(propList);
        items = toArray(itemList);
        npcs = toArray(npcList);
        maxScrollX = cols * getWidth();
        maxScrollY = rows * getHeight();
        for (int i = 0; i < tileImages.length; i++) {
            // A missing tile image loads as null, and its tiles are skipped when drawing.
            tileImages[i] = ImageUtil.load("/tile" + i + ".png");
        }
    }

    // 把精灵加入 sprites 并返回数组
    private Sprite[] toArray(Vector v) {
        Sprite[] a = new Sprite[v.size()];
        v.copyInto(a);
        for (int i = 0; i < a.length; i++) {
            sprites.addElement(a[i]);
        }
        return a;
    }

    public void setTile(int x, int y, int id) {
        tiles[y][x] = id;
        collision[y][x] = id == 0 ? 0 : 1;
    }

    // 按深度插入，深度小的先画
    public void addDrawable(Animation a, int depth) {
        int i = 0;
        // Uses <=, so an equal depth goes after those already present: depth 5 inserted into
        // [3,5,8] lands at index 2, before 8.
        while (i < depths.size() && ((Integer) depths.elementAt(i)).intValue() <= depth) {
            i++;
        }
        drawables.insertElementAt(a, i);
        depths.insertElementAt(new Integer(depth), i);
    }

    // 格子里可见的精灵
    public Sprite spriteAt(int cx, int cy) {
        int size = getWidth();
        for (int i = 0; i < sprites.size(); i++) {
            Sprite s = (Sprite) sprites.elementAt(i);
            // Disabled sprites and those with id 0 never match, and the first match in list order
            // wins. A sprite at x 56 with size 16 lies in column 3.
            if (s.enabled && s.id != 0 && s.x / size == cx && s.y / size == cy) {
                return s;
            }
        }
        return null;
    }

    public void update() {
        // All sprites update before the animations.
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).update();
        }
        // The list is walked backwards so removal keeps the indexes valid, and a finished
        // animation leaves both parallel lists in the same step.
        for (int i = drawables.size() - 1; i >= 0; i--) {
            Animation a = (Animation) drawables.elementAt(i);
            a.update();
            if (!a.busy) {
                drawables.removeElementAt(i);
                depths.removeElementAt(i);
            }
        }
    }

    public void draw(Graphics g) {
        int size = getWidth();
        // Only on-screen cells are drawn. With scrollY 40, size 16 and a height of 64, rows 2 to 6
        // are drawn, because row 7 starts at 112, past 104.
        for (int y = scrollY / size; y < rows && y * size < scrollY + GameState.screenHeight; y++) {
            for (int x = scrollX / size; x < cols && x * size < scrollX + GameState.screenWidth; x++) {
                // Ids above 3 reuse an image by modulo: id 5 draws tile1.
                Image img = tileImages[tiles[y][x] % tileImages.length];
                if (img != null) {
                    DrawUtil.drawPart(g, img, x * size - scrollX, y * size - scrollY, 0, 0, size, size);
                }
            }
        }
        // Sprites draw over the tiles and drawables over the sprites, each in list order.
        for (int i = 0; i < sprites.size(); i++) {
            ((Sprite) sprites.elementAt(i)).paint(g, scrollX, scrollY);
        }
        for (int i = 0; i < drawables.size(); i++) {
            ((Animation) drawables.elementAt(i)).draw(g, scrollX, scrollY);
        }
    }
}
