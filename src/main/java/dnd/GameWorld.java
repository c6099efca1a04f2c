/*
 * Runs one game level as a scene. onShow loads HUD images and parses the level byte stream into a
 * static collision grid, a background tile grid and placed sprites, then prefetches sounds. Each
 * step, applyChanges copies key state into the hero and handles pausing and the leaving and ending
 * exits. Each paint moves the camera toward focusSprite within the level's rectangles in
 * blockRects, then draws tiles, sprite layers and the HUD. The static helpers canStandAt,
 * snapToTile, settleOnGround and isFreeCell all read the shared collisionMap and cell size, so
 * they only work between loadLevel and dispose; onEvent reacts to trigger and zone messages by
 * spawning sprites, setting or clearing the zone that caps the camera, and rewriting map cells.
 */
package dnd;

import java.io.ByteArrayInputStream;

import app.resources.Behavior;
import app.resources.EventListener;
import app.resources.GameCanvas;
import app.resources.ResourceLoader;
import app.resources.Scene;
import app.resources.Sprite;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Level scene: the in-game stage.
 */
public class GameWorld extends Scene {

    /**
     * Values 0 to 6 serve two roles: object record kinds in loadLevel, and collision cell codes
     * compared in canStandAt, snapToTile and isFreeCell.
     */
    public static final int KIND_0 = 0;
    public static final int KIND_1 = 1;
    public static final int KIND_2 = 2;
    public static final int KIND_3 = 3;
    public static final int KIND_4 = 4;
    public static final int KIND_5 = 5;
    public static final int KIND_6 = 6;
    /**
     * Of these phases, only PHASE_3 is tested here: scrollToFocus leaves the camera still while
     * its focus is in that phase.
     */
    public static final int PHASE_0 = 0;
    public static final int PHASE_1 = 1;
    public static final int PHASE_2 = 2;
    public static final int PHASE_3 = 3;
    public static final int PHASE_4 = 4;
    public static final int FACING_0 = 0;
    public static final int FACING_1 = 1;
    public static final int FACING_2 = 2;
    public static final int FACING_3 = 3;
    /**
     * CELL_6 ends the collision records in loadLevel, CELL_11 is the animMode that earns a SEEK
     * behavior, and CELL_15, CELL_16 and CELL_17 are the info[5] values that select EnemyRow,
     * ZoneTrigger and Trigger.
     */
    public static final int CELL_6 = 6;
    public static final int CELL_9 = 9;
    public static final int CELL_11 = 11;
    public static final int CELL_15 = 15;
    public static final int CELL_16 = 16;
    public static final int CELL_17 = 17;
    public static final short STYLE_0 = 0;
    public static final short STYLE_1 = 1;
    public static final short STYLE_2 = 2;
    public short stage = 1;
    public boolean ready = true;
    /**
     * Resource IDs for createSprite and ResourceLoader lookups; the values from 1000 upward are
     * the ones passed to the GameCanvas sound calls.
     */
    public static final int ID_600 = 600;
    public static final int ID_601 = 601;
    public static final int ID_602 = 602;
    public static final int ID_603 = 603;
    public static final int ID_604 = 604;
    public static final int ID_605 = 605;
    public static final int ID_606 = 606;
    public static final int ID_700 = 700;
    public static final int ID_701 = 701;
    public static final int ID_702 = 702;
    public static final int ID_703 = 703;
    public static final int ID_704 = 704;
    public static final int ID_705 = 705;
    public static final int ID_706 = 706;
    public static final int ID_707 = 707;
    public static final int ID_708 = 708;
    public static final int ID_709 = 709;
    public static final int ID_710 = 710;
    public static final int ID_711 = 711;
    public static final int ID_712 = 712;
    public static final int ID_713 = 713;
    public static final int ID_714 = 714;
    public static final int ID_715 = 715;
    public static final int ID_716 = 716;
    public static final int ID_717 = 717;
    public static final int ID_718 = 718;
    public static final int ID_719 = 719;
    public static final int ID_720 = 720;
    public static final int ID_721 = 721;
    public static final int ID_722 = 722;
    public static final int ID_723 = 723;
    public static final int ID_724 = 724;
    public static final int ID_725 = 725;
    public static final int ID_726 = 726;
    public static final int ID_727 = 727;
    public static final int ID_728 = 728;
    public static final int ID_729 = 729;
    public static final int ID_730 = 730;
    public static final int ID_731 = 731;
    public static final int ID_732 = 732;
    public static final int ID_733 = 733;
    public static final int ID_734 = 734;
    public static final int ID_735 = 735;
    public static final int ID_736 = 736;
    public static final int ID_737 = 737;
    public static final int ID_738 = 738;
    public static final int ID_739 = 739;
    public static final int ID_740 = 740;
    public static final int ID_741 = 741;
    public static final int ID_742 = 742;
    public static final int ID_743 = 743;
    public static final int ID_744 = 744;
    public static final int ID_745 = 745;
    public static final int ID_746 = 746;
    public static final int ID_747 = 747;
    public static final int ID_748 = 748;
    public static final int ID_749 = 749;
    public static final int ID_750 = 750;
    public static final int ID_751 = 751;
    public static final int ID_752 = 752;
    public static final int ID_753 = 753;
    public static final int ID_754 = 754;
    public static final int ID_755 = 755;
    public static final int ID_756 = 756;
    public static final int ID_757 = 757;
    public static final int ID_758 = 758;
    public static final int ID_759 = 759;
    public static final int ID_760 = 760;
    public static final int ID_800 = 800;
    public static final int ID_801 = 801;
    public static final int ID_28 = 28;
    public static final int ID_47 = 47;
    public static final int ID_50 = 50;
    public static final int ID_51 = 51;
    public static final int ID_52 = 52;
    public static final int ID_53 = 53;
    public static final int ID_54 = 54;
    public static final int ID_55 = 55;
    public static final int ID_1000 = 1000;
    public static final int ID_1002 = 1002;
    public static final int ID_1003 = 1003;
    public static final int ID_1004 = 1004;
    public static final int ID_1006 = 1006;
    public static final int ID_1007 = 1007;
    public static final int ID_1008 = 1008;
    public static final int ID_1009 = 1009;
    public static final int ID_1010 = 1010;
    public static final int ID_1011 = 1011;
    public static final int ID_1012 = 1012;
    public static final int ID_1013 = 1013;
    public static final int ID_1014 = 1014;
    public static final int ID_1019 = 1019;
    public static final int ID_1020 = 1020;
    public static final int ID_2 = 2;
    public static final int ID_3 = 3;
    public static final int ID_4 = 4;
    public static final int ID_76 = 76;
    public static final int ID_191 = 191;
    public static final int ID_192 = 192;
    public static final int ID_193 = 193;
    public static final int ID_194 = 194;
    public static final int ID_195 = 195;
    public static final int ID_196 = 196;
    public static final int ID_199 = 199;
    public static final int ID_205 = 205;
    public static final int ID_282 = 282;
    public static final int ID_283 = 283;
    public static final int ID_298 = 298;
    public static final int ID_299 = 299;
    public static final int ID_300 = 300;
    public static final int ID_301 = 301;
    public static final int ID_302 = 302;
    public static final int ID_303 = 303;
    public static final int ID_304 = 304;
    public static final int ID_305 = 305;
    public static final int ID_306 = 306;
    public static final int ID_307 = 307;
    public static final int ID_308 = 308;
    public static final int ID_309 = 309;
    public static final int ID_310 = 310;
    public static final int ID_311 = 311;
    public static final int ID_312 = 312;
    public static final int ID_313 = 313;
    public static final int ID_314 = 314;
    public static final int ID_315 = 315;
    public static final int ID_317 = 317;
    public static final int ID_318 = 318;
    public static final int ID_319 = 319;
    public static final int ID_320 = 320;
    public static final int ID_321 = 321;
    public static final int ID_225 = 225;
    public static final int ID_273 = 273;
    public static final int ID_316 = 316;
    public static final int ID_347 = 347;
    public static final int ID_348 = 348;
    public static final int ID_349 = 349;
    public static final int ID_350 = 350;
    public static final int ID_351 = 351;
    public static final int ID_353 = 353;
    public static final int ID_354 = 354;
    public static final int ID_197 = 197;
    public static final int ID_198 = 198;
    public static final int ID_358 = 358;
    public static final int ID_359 = 359;
    public static final int ID_360 = 360;
    public static final int ID_343 = 343;
    public static final int ID_187 = 187;
    public static final int ID_366 = 366;
    public static final int ID_367 = 367;
    public static final int ID_368 = 368;
    public static final int ID_369 = 369;
    public static final int ID_370 = 370;
    public static final int ID_371 = 371;
    protected Object sceneLayer;
    protected Object itemLayer;
    protected Object enemyLayer;
    protected Object effectLayer;
    protected Object tileLayer;
    protected Object uiLayer;
    protected Object overlayLayer;
    /**
     * Per-level sound IDs.
     */
    private static final int[] startingItems = {1010, 1011, 1012, 1013, 1014};
    /**
     * Level number.
     */
    protected static int level;
    /**
     * Collision tile dimensions.
     */
    protected static int cellWidth;
    /**
     * Collision tile dimensions.
     */
    protected static int cellHeight;
    protected static int tickCount;
    protected static int frameSkip;
    /**
     * Game-mode flag.
     */
    protected static int mode;
    /**
     * Collision map cell values indexed by {@code [row][column]}.
     */
    protected static int[][] collisionMap;
    /**
     * Background tile picture-ID grid for {@code drawTiles}.
     */
    protected static int[][] tileMap;
    /**
     * HUD backdrop image (resource 748, picture 8).
     */
    private Image backdropImage;
    /**
     * HUD digit image (resource 747, picture 8).
     */
    private Image digitImage;
    /**
     * HUD icon image (resource 760, picture 8).
     */
    private Image lifeImage;
    /**
     * Tile width in pixels.
     */
    public static final int BLOCK_W = 88;
    /**
     * Tile height in pixels.
     */
    public static final int BLOCK_H = 44;
    public static final short PAD = 4;
    /**
     * Left limit for the camera in mode 6. scrollToFocus only ever raises it, keeping it at most
     * 176 pixels behind the ideal camera X, so the view cannot scroll back left.
     */
    public int scrollX2;
    /**
     * HUD panel sprites on layer 4, rendered directly by drawHud; four of them are alternatives
     * chosen by the hero's weapon kind.
     */
    private Sprite hudPanel;
    private Sprite hudPanelLeft;
    private Sprite hudPanelRight;
    private Sprite hudPanelMid;
    private Sprite hudPanelWide;
    private Sprite hudPanelBoss;
    /**
     * Pause button.
     */
    private Sprite pauseButton;
    /**
     * Sprite the camera tracks.
     */
    public Unit focusSprite;
    /**
     * When set, the next update saves state, removes the hero and sends MSG_SHOW_LEVEL to the
     * listener.
     */
    public boolean leaving = false;
    /**
     * When set, the next update removes the hero and sends MSG_GAME_END to the listener.
     */
    public boolean ending = false;
    /**
     * Active zone trigger; limits the camera on the right.
     */
    private static ZoneTrigger activeZone = null;
    /**
     * Camera bounds per level, as {left, right, top, bottom} groups in cells.
     */
    private static final int[][] blockRects = {
            {0, 36, 0, 4, 31, 50, 4, 8}, {0, 52, 0, 4}, {0, 37, 0, 4, 37, 43, 0, 9, 33, 37, 5, 9, 43, 78, 5, 9},
            {0, 37, 0, 31, 37, 41, 21, 26, 40, 48, 0, 31}, {0, 10, 0, 4}
    };

    /**
     * Class constructor.
     *
     * @param level    Level number.
     * @param listener Listener to receive gameplay events.
     * @param mode     Game mode.
     */
    public GameWorld(int level, EventListener listener, short mode) {
        super(5, false, false);
        // The level number indexes both startingItems and blockRects, which have five entries
        // each, so only levels 0 to 4 are valid.
        GameWorld.level = level;
        this.listener = listener;
        GameWorld.mode = mode;
        scrollX2 = 0;
        // activeZone is static, so it outlives any one world; clearing it here stops a zone from
        // an earlier level from capping this level's camera and hero.
        activeZone = null;
    }

    /**
     * Creates HUD and level sprites and starts level music.
     */
    public final void onShow() {
        // hudPanel is the base at x 0, the weapon panels share x 115 and hudPanelRight sits at x
        // 147; drawHud renders them at offset 0.
        hudPanel = createSprite(754, 0, 0, 4);
        hudPanelLeft = createSprite(757, 115, 0, 4);
        hudPanelRight = createSprite(755, 147, 0, 4);
        hudPanelMid = createSprite(756, 115, 0, 4);
        hudPanelWide = createSprite(758, 115, 0, 4);
        hudPanelBoss = createSprite(759, 115, 0, 4);
        // Entry 8 of a resource's int table holds its picture ID, the same slot that createSprite
        // and loadLevel read.
        backdropImage = ResourceLoader.getImage(ResourceLoader.getIntArray(ID_748)[8]);
        pauseButton = createSprite(354, 0, 18, 0);
        // The button starts hidden, and drawHud only renders it while visible; onEvent case 17
        // attaches a PULSE behavior to it.
        pauseButton.visible = false;
        // Right-aligns the button with a 2-pixel margin on the 176-pixel-wide screen.
        pauseButton.x = 176 - pauseButton.width - 2;
        digitImage = ResourceLoader.getImage(ResourceLoader.getIntArray(ID_747)[8]);
        lifeImage = ResourceLoader.getImage(ResourceLoader.getIntArray(ID_760)[8]);
        // The level number doubles as the resource ID of the level byte stream. Parsing it fills
        // collisionMap, tileMap and the placed sprites before anything is drawn.
        loadLevel(ResourceLoader.getBytes(level));
        GameCanvas.prefetchSound(startingItems[level]);
        GameCanvas.prefetchSound(ID_1008);
        GameCanvas.prefetchSound(ID_1004);
        GameCanvas.prefetchSound(ID_1002);
        GameCanvas.prefetchSound(ID_1009);
        GameCanvas.prefetchSound(ID_1003);
        // paint does nothing until clipping is set, so drawing waits until all the loading above
        // has finished.
        active = true;
        clipping = true;
        GameCanvas.playSound(startingItems[level], false, 50);
    }

    /**
     * Draws level tiles, objects, and HUD overlays.
     *
     * @param g     Graphics sink.
     * @param clipX int.
     * @param clipY int.
     */
    public final void paint(Graphics g, int clipX, int clipY) {
        if (!clipping) {
            return;
        }
        // Sets the full 176x208 screen clip; drawHud narrows it later and restores it at the end.
        g.setClip(0, 0, 176, 208);
        // The camera moves before any drawing, so tiles and sprites share this frame's scrollX and
        // scrollY. Passing true eases the camera rather than snapping it.
        scrollToFocus(focusSprite, true);
        drawTiles(g, scrollX, scrollY);
        // Tile rows start at y 16 in drawTiles, and the sprite layers are painted with a -16
        // offset argument.
        super.paint(g, 0, -16);
        drawHud(g);
    }

    /**
     * Draws visible background tiles into the viewport.
     *
     * @param g            Graphics sink.
     * @param scrollXLocal int.
     * @param scrollYLocal int.
     */
    private final void drawTiles(Graphics g, int scrollXLocal, int scrollYLocal) {
        // Splits the scroll position into a whole tile index and a pixel remainder within that
        // tile.
        int tileX = scrollXLocal / BLOCK_W;
        int tileY = scrollYLocal / BLOCK_H;
        int subX = scrollXLocal % BLOCK_W;
        int subY = scrollYLocal % BLOCK_H;
        // When aligned, four 44-pixel rows or two 88-pixel columns exactly cover 176 pixels; any
        // remainder needs one more row or column to fill the far edge. Example: scrollX 100 gives
        // tileX 1 and subX 12, so three columns are drawn at x -12, 76 and 164.
        int rowsN = subY == 0 ? 4 : 5;
        int colsN = subX == 0 ? 2 : 3;
        int offsetA = 0;
        int offsetB = 0;
        int offsetC = 0;
        for (int c = 0; c < colsN; c++) {
            int y = 16;
            for (int r = 0; r < rowsN; r++) {
                // tileMap is indexed without bounds checks, so the camera must keep tileY+rowsN
                // and tileX+colsN inside the grid. A null image leaves that block undrawn.
                Image image = ResourceLoader.getImage(tileMap[tileY + r][tileX + c]);
                if (image != null) {
                    g.drawImage(image, -subX + offsetC, -subY + y, Graphics.TOP + Graphics.LEFT);
                }
                y += BLOCK_H;
            }
            offsetC += BLOCK_W;
        }
    }

    /**
     * Draw the HUD panel at the bottom of the screen.
     *
     * @param g Graphics sink.
     */
    private final void drawHud(Graphics g) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0x000000);
        // Fills the bottom 16 pixel rows, 192 to 207, with black.
        g.fillRect(0, 192, 176, 16);
        hudPanel.render(g, 0, 0);
        // Without a hero, only the base panel and the pause button (if visible) are drawn.
        if (GameCanvas.instance.hero != null) {
            Sprite s;
            // Weapon kinds 2, 3 and 5 each have their own panel; any other kind shows
            // hudPanelLeft.
            switch (GameCanvas.instance.hero.weapon.kind) {
                case 2:
                    s = hudPanelWide;
                    break;
                case 3:
                    s = hudPanelMid;
                    break;
                case 5:
                    s = hudPanelBoss;
                    break;
                default:
                    s = hudPanelLeft;
                    break;
            }
            s.render(g, 0, 0);
            hudPanelRight.render(g, 0, 0);
            // The clip width is health, so only that many pixels of the backdrop show.
            g.setClip(37, 6, GameCanvas.instance.hero.health, 4);
            g.drawImage(backdropImage, 37, 6, Graphics.TOP + Graphics.LEFT);
            // Each number is right-aligned, at x 32, 146 and 175, with its bottom at y 12. A
            // negative value makes drawNumber draw lifeImage instead of digits.
            drawNumber(g, GameCanvas.instance.remainingLives, 32, 12);
            drawNumber(g, GameCanvas.instance.hero.weapon.shotsLeft, 146, 12);
            drawNumber(g, GameCanvas.instance.hero.secondaryWeapon.shotsLeft, 175, 12);
        }
        if (pauseButton.visible) {
            pauseButton.render(g, 0, 0);
        }
        // Restores the full-screen clip that the health bar and drawNumber narrowed.
        g.setClip(0, 0, 176, 208);
    }

    /**
     * Loads collision and tile data within a level stream.
     *
     * @param bs byte[].
     */
    private final void loadLevel(byte[] bs) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bs);
        try {
            // Header layout: one leading byte is skipped, then width and height in cells as ints,
            // then cell width and cell height as single bytes.
            inputStream.read();
            int width = ResourceLoader.readInt(inputStream);
            int height = ResourceLoader.readInt(inputStream);
            cellWidth = inputStream.read();
            cellHeight = inputStream.read();
            collisionMap = new int[height][width];
            // The tile grid is the map's pixel size divided by the 88x44 block, rounded down.
            // Example: 100 cells of width 22 make 2200 pixels, giving 25 tile columns.
            int tileCols = (width * cellWidth) / BLOCK_W;
            tileMap = new int[(height * cellHeight) / BLOCK_H][tileCols];
            int code;
            // Each collision record is a code byte followed by x and y ints and is stored at
            // collisionMap[y][x]. A code byte of 6 ends the list, so 6 is never stored; cells with
            // no record stay 0.
            while ((code = inputStream.read()) != CELL_6) {
                int x = ResourceLoader.readInt(inputStream);
                int y = ResourceLoader.readInt(inputStream);
                collisionMap[y][x] = code;
            }
            int kind;
            // Object records run to the end of the stream; each is a kind byte, a resource id,
            // then pixel x and y.
            while ((kind = inputStream.read()) != -1) {
                int id = ResourceLoader.readInt(inputStream);
                int x = ResourceLoader.readInt(inputStream);
                int y = ResourceLoader.readInt(inputStream);
                int[] info = ResourceLoader.getIntArray(id);
                Sprite sprite = null;
                switch (kind) {
                    case KIND_0:
                        // Kind 0 only sets a background picture, in the block that contains the
                        // pixel position.
                        tileMap[y / BLOCK_H][x / BLOCK_W] = info[8];
                        break;
                    case KIND_1:
                        // For kind 1, info[5] selects the class. The Trigger is added without
                        // being kept in sprite, so the SEEK check below never applies to it.
                        if (info[5] == CELL_15) {
                            addSprite(sprite =
                                    new EnemyRow(id, info, ResourceLoader.getImage(ResourceLoader.getIntArray(3)[8]), x, y, this, 4));
                        } else if (info[5] == CELL_16) {
                            addSprite(sprite = new ZoneTrigger(id, info, x, y, this, 0));
                        } else if (info[5] == CELL_17) {
                            addSprite(new Trigger(x, y, info[0], info[1], this, 3));
                        } else {
                            addSprite(sprite = new Sprite(id, info, ResourceLoader.getImage(info[8]), x, y, this, 0));
                        }
                        break;
                    case KIND_2:
                        // Kind 2 is a plain sprite on layer 4, while kind 1's fallback uses layer
                        // 0. Any other kind adds nothing.
                        addSprite(sprite = new Sprite(id, info, ResourceLoader.getImage(info[8]), x, y, this, 4));
                        break;
                }
                if (sprite != null) {
                    // Sprites with animMode 11, or of type 701 or 743, get a SEEK behavior.
                    if (sprite.animMode == CELL_11 || sprite.type == ID_701 || sprite.type == ID_743) {
                        addScript(new Behavior(sprite, Behavior.SEEK, 0));
                    }
                }
                if (id == 25) {
                    // Resource 25 shows frames 0 and 1 for two ticks each before frame 2.
                    sprite.frameOrder = new short[]{0, 0, 1, 1, 2};
                }
            }
            inputStream.close();
            inputStream = null;
        } catch (Exception ignored) {
            inputStream = null;
        }
    }

    /**
     * Processes one simulation step.
     */
    public void applyChanges() {
        super.applyChanges();
        pauseButton.tickScripts();
        // Releasing either key pauses the game.
        if (GameCanvas.keyUp == GameCanvas.KEY_POUND || GameCanvas.keyUp == GameCanvas.KEY_SOFT_RIGHT) {
            GameCanvas.instance.onEvent(GameCanvas.MSG_PAUSE, this);
        }

        if (GameCanvas.instance.hero != null) {
            // The hero's flags are replaced each step by the held-key mask, and then the key
            // released this step is cleared from them.
            GameCanvas.instance.hero.flags = GameCanvas.keyMask;
            GameCanvas.instance.hero.clearFlag(GameCanvas.keyUp);
        }

        // leaving wins over ending. State is saved before the hero leaves its layer. Both paths
        // require game to be non-null.
        if (leaving) {
            GameCanvas.instance.saveState();
            layers[GameCanvas.instance.hero.layer].removeElement(GameCanvas.instance.hero);
            // The listener receives this world as the source of the message.
            listener.onEvent(GameCanvas.MSG_SHOW_LEVEL, this);
        } else if (ending) {
            layers[GameCanvas.instance.hero.layer].removeElement(GameCanvas.instance.hero);
            listener.onEvent(GameCanvas.MSG_GAME_END, this);
        }
    }

    /**
     * Builds the hero or reuses the existing one.
     *
     * @param hero  The hero, or null for a new one.
     * @param x     int.
     * @param y     int.
     */
    public final void placeHero(Hero hero, int x, int y) {
        // Only a null hero builds a new one, from 11 part sprites on layer 2. Otherwise the
        // existing hero is moved and rebound to this level.
        if (hero == null) {
            // Every part is created at the origin on layer 2; the Hero receives them as one array
            // in this fixed order.
            Sprite b = createSprite(704, 0, 0, 2);
            Sprite c = createSprite(702, 0, 0, 2);
            Sprite d = createSprite(703, 0, 0, 2);
            Sprite e = createSprite(705, 0, 0, 2);
            Sprite f = createSprite(709, 0, 0, 2);
            Sprite g = createSprite(708, 0, 0, 2);
            Sprite h = createSprite(706, 0, 0, 2);
            Sprite i = createSprite(707, 0, 0, 2);
            Sprite j = createSprite(733, 0, 0, 2);
            Sprite k = createSprite(744, 0, 0, 2);
            Sprite l = createSprite(741, 0, 0, 2);
            GameCanvas.instance.hero = new Hero(new Sprite[]{b, c, d, e, f, g, h, i, j, k, l}, x, y, this, 2);
            // For a loaded game, saveData slots 1 to 5 restore lives, health, character and the
            // shot counts of both weapons; slot 0 is not read here.
            if (GameCanvas.instance.loaded) {
                GameCanvas.instance.remainingLives = GameCanvas.instance.saveData[1];
                GameCanvas.instance.hero.health = GameCanvas.instance.saveData[2];
                GameCanvas.instance.hero.setCharacter(GameCanvas.instance.saveData[3]);
                GameCanvas.instance.hero.weapon.shotsLeft = (short) GameCanvas.instance.saveData[4];
                GameCanvas.instance.hero.secondaryWeapon.shotsLeft = (short) GameCanvas.instance.saveData[5];
            }
        } else {
            // A reused hero keeps its stats; only its position and owning stage change.
            GameCanvas.instance.hero.x = x;
            GameCanvas.instance.hero.y = y;
            GameCanvas.instance.hero.setStage(this);
        }

        // On both paths the hero is added here and becomes the camera focus, and the camera jumps
        // straight to it because easing is off.
        addSprite(GameCanvas.instance.hero);
        focusSprite = GameCanvas.instance.hero;
        scrollToFocus(GameCanvas.instance.hero, false);
    }

    /**
     * Eases a camera coordinate toward its target.
     *
     * @param target  int.
     * @param current int.
     * @return int.
     */
    private static final int easeToward(int target, int current) {
        // Closes a quarter of the gap each call and snaps once within 4 pixels. Example: target
        // 100 from 0 gives 25, then 43, then 57. The arithmetic shift rounds down, so 0 from 10
        // gives 7.
        if (Math.abs(target - current) < 4) {
            return target;
        }
        return (target - current >> 2) + current;
    }

    /**
     * Scrolls the viewport toward the focused sprite.
     *
     * @param focus   Unit.
     * @param visible boolean.
     */
    private final void scrollToFocus(Unit focus, boolean visible) {
        // With no focus, or a focus in PHASE_3, the camera stays where it is.
        if (focus == null || focus.phase == PHASE_3) {
            return;
        }
        int targetX;
        int targetY;
        int viewH = 176, viewW = 176;

        int halfW = focus.width / 2;
        // viewW/6 is 29 and five sixths of it is 145. A focus with direction -1 has its centre 145
        // pixels from the view's left edge, leaving most of the view to its left; otherwise its x
        // sits 29 pixels in.
        int idealX = focus.direction == -1 ? (focus.x + halfW - (viewW / 6) * 5) : (focus.x - viewW / 6);
        // A finished focus is centred vertically; otherwise the view's bottom sits cellHeight
        // below focus.y. Example: y 300, height 20 and cellHeight 16 give 202 when finished and
        // 140 otherwise.
        int idealY = focus.finished ? (focus.y - (focus.height + viewH) / 2) : (focus.y + cellHeight - viewH);

        if (focus instanceof Hero) {
            // In mode 6, scrollX2 follows the hero up to 176 pixels behind, and idealX is never
            // allowed to drop below scrollX2.
            switch (mode) {
                case 6:
                    if (scrollX2 < idealX - 176) {
                        scrollX2 = idealX - 176;
                    } else if (scrollX2 >= idealX) {
                        idealX = scrollX2;
                    }
                    break;
                default:
                    break;
            }
            // While a zone is active, the view's right edge is held at the zone's right edge.
            if (activeZone != null && (idealX + 176) >= (activeZone.x + activeZone.width)) {
                idealX = activeZone.x + activeZone.width - 176;
            }
        }

        final int UL = 0;
        final int UR = 1;
        final int LR = 2;
        final int LL = 3;

        int habit = -1;
        int attack = -1;
        // These are the view's four corners, ordered UL, UR, LR, LL to match the constants above.
        int[][] allHabits = {{idealX, idealY}, {idealX + viewW, idealY}, {idealX + viewW, idealY + viewH}, {idealX, idealY + viewH}};
        int castSpell = 0;
        int[][] kind = new int[4][];

        // habit keeps the last corner found inside a camera rectangle, attack keeps the last
        // corner outside one, and castSpell counts the corners inside. kind[i] holds that corner's
        // rectangle in pixels, or null.
        for (int i = 0; i < allHabits.length; i++) {
            kind[i] = split(allHabits[i][0], allHabits[i][1]);
            if (kind[i] != null) {
                castSpell++;
                habit = i;
            } else {
                attack = i;
            }
        }

        int scrolledX = 0, scrolledY = 0;
        // opposite maps each corner to the one above or below it, and next maps each corner to the
        // one beside it.
        int[] opposite = {LL, LR, UR, UL};
        int[] next = {UR, UL, LL, LR};

        switch (castSpell) {
            // With one corner inside, the view shifts so that the corner beside it lines up with
            // the rectangle's left or right edge, and the corner above or below it lines up with
            // its top or bottom edge.
            case 1:
                scrolledX = computeOffsetX(next[habit], allHabits[next[habit]][0], kind[habit][0], kind[habit][1]);
                scrolledY = computeOffsetY(opposite[habit], allHabits[opposite[habit]][1], kind[habit][2], kind[habit][3]);
                break;

            case 2:
                // habit is the highest inside index and attack the highest outside index. A top
                // pair inside gives UR/LL and a bottom pair gives LL/UR, and both shift Y only.
                // The left, right and diagonal pairs give LL/LR or LR/LL and shift X only, toward
                // the edge of the attack corner.
                if (habit == LL && attack == UR) {
                    scrolledY = computeOffsetY(opposite[habit], allHabits[opposite[habit]][1], kind[habit][2], kind[habit][3]);
                } else if (habit == UR && attack == LL) {
                    scrolledY = computeOffsetY(opposite[habit], allHabits[opposite[habit]][1], kind[habit][2], kind[habit][3]);
                } else if (habit == LR && attack == LL) {
                    scrolledX = computeOffsetX(attack, allHabits[attack][0], kind[habit][0], kind[habit][1]);
                } else if (habit == LL && attack == LR) {
                    scrolledX = computeOffsetX(attack, allHabits[attack][0], kind[habit][0], kind[habit][1]);
                }
                break;

            case 3:
                // With three corners inside, both shifts are computed for the corner outside, then
                // only one is kept: if the Y-shifted view still contains the focus from y-height
                // to y, X is dropped; otherwise Y is dropped.
                scrolledX = computeOffsetX(attack, allHabits[attack][0], kind[next[attack]][0], kind[next[attack]][1]);
                scrolledY = computeOffsetY(attack, allHabits[attack][1], kind[opposite[attack]][2], kind[opposite[attack]][3]);
                if ((idealY + scrolledY) <= (focus.y - focus.height) && (idealY + scrolledY + viewH) >= (focus.y)) {
                    scrolledX = 0;
                } else {
                    scrolledY = 0;
                }
                break;
        }

        // With 0 or 4 corners inside, no case matches and the ideal position is used unchanged.
        targetX = idealX + scrolledX;
        targetY = idealY + scrolledY;
        // Only the visible path eases; otherwise both coordinates jump straight to the target.
        scrollY = visible ? easeToward(targetY, scrollY) : targetY;
        scrollX = visible ? easeToward(targetX, scrollX) : targetX;
    }

    /**
     * Return the X offset needed to scroll to a corner.
     */
    private int computeOffsetX(int corner, int cx, int l, int r) {
        // Corners 0 and 3 are on the left edge and align to l; the others align to r. Example:
        // corner 1 at cx 500 with r 480 gives -20.
        return (corner == 0 || corner == 3) ? (l - cx) : (r - cx);
    }

    /**
     * Return the Y offset needed to scroll to a corner.
     */
    private int computeOffsetY(int corner, int cy, int t, int b) {
        // Corners 0 and 1 are on the top edge and align to t; corners 2 and 3 align to b.
        return (corner == 0 || corner == 1) ? (t - cy) : (b - cy);
    }

    /**
     * Look up the scroll rectangle for a world position.
     *
     * @param x World X coordinate.
     * @param y World Y coordinate.
     * @return {left, right, top, bottom} bounds, or null if no rectangle contains the position.
     */
    private int[] split(int x, int y) {
        // Each group of four entries for the level is one rectangle, so an eight-entry row holds
        // two.
        int total = blockRects[level].length / 4;

        for (int i = 0; i < total; i++) {
            int j = i * 4;
            // Cells become pixels through cellWidth and cellHeight. Left and top are inclusive,
            // right and bottom exclusive, and the first rectangle that matches wins. Example: with
            // cellWidth 16, {0, 52, 0, 4} spans x 0 to 831.
            if (x >= blockRects[level][j] * cellWidth && x < blockRects[level][j + 1] * cellWidth
                    && y >= blockRects[level][j + 2] * cellHeight && y < blockRects[level][j + 3] * cellHeight) {
                return new int[]{blockRects[level][j] * cellWidth, blockRects[level][j + 1] * cellWidth,
                        blockRects[level][j + 2] * cellHeight, blockRects[level][j + 3] * cellHeight};
            }
        }
        return null;
    }

    /**
     * Returns true if any cell ahead of the sprite, in its row or up to three rows below, is of type 0 or 5.
     *
     * @param b         Sprite to test.
     * @param direction int.
     * @return boolean.
     */
    public static final boolean canStandAt(Sprite b, int direction) {
        // The column probed is the one the sprite's leading edge reaches after moving
        // moveTicks+speed pixels in direction; moving right adds the sprite's width.
        int step = (b.x + ((b.moveTicks + b.speed) * direction) + (((b.moveTicks + b.speed) * direction) > 0 ? b.width : 0)) / cellWidth;
        int rows = (b.y - 1) / cellHeight;
        // Clamps the column into the map, so probes past either edge test the outermost column.
        if (step <= 0) {
            step = 0;
        } else if (step >= collisionMap[0].length) {
            step = collisionMap[0].length - 1;
        }
        boolean flag = false;
        // l is the number of rows below, capped at 3, and the switch falls through from case l
        // down to 0, checking every row from rows+l up to rows. Example: 10 map rows with rows 8
        // gives l 1, testing rows 9 and 8. A negative l matches no case and returns false.
        int l = (collisionMap.length - rows - 1 > 3 ? 3 : collisionMap.length - rows - 1);
        switch (l) {
            case 3:
                flag |= collisionMap[rows + 3][step] == KIND_5 || collisionMap[rows + 3][step] == KIND_0;

            case 2:
                flag |= collisionMap[rows + 2][step] == KIND_5 || collisionMap[rows + 2][step] == KIND_0;

            case 1:
                flag |= collisionMap[rows + 1][step] == KIND_5 || collisionMap[rows + 1][step] == KIND_0;

            case 0:
                flag |= collisionMap[rows][step] == KIND_5 || collisionMap[rows][step] == KIND_0;

        }
        return flag;
    }

    /**
     * Clamps sprite front X to walkable cells for movement direction; handles slopes and platforms.
     *
     * @param b         Sprite.
     * @param direction int.
     * @param newX      int.
     * @param newY      int.
     */
    public static final void snapToTile(Sprite b, int direction, int newX, int newY) {
        // The new front edge is computed as in canStandAt, but in pixels.
        int delta = (b.moveTicks + b.speed) * direction;
        int offset = (b.x + delta + (delta > 0 ? b.width : 0));
        int step = offset / cellWidth;

        if (b instanceof Hero) {
            switch (mode) {
                case 6:
                    // In mode 6 the hero cannot move to a front edge at or left of newX; the call
                    // returns without moving it.
                    if (offset <= newX) {
                        return;
                    }
                    break;
            }
            // The hero also cannot push past the active zone's right edge.
            if (activeZone != null && offset > (activeZone.x + activeZone.width)) {
                return;
            }
        }

        // Off the left edge, x clamps to 0; at or past the right edge, the sprite is placed one
        // pixel inside the map.
        if (offset <= 0) {
            b.x = 0;
        } else if (offset >= collisionMap[0].length * cellWidth) {
            b.x = collisionMap[0].length * cellWidth - b.width - 1;
        } else {
            int rows = (b.y - 1) / cellHeight;
            switch (collisionMap[rows][step]) {
                // Cell 1 stops the sprite against the face of the cell. Example: cellWidth 16,
                // step 5 and width 10 moving right give x 69; moving left gives x 97.
                case 1:
                    b.x = delta < 0 ? ((step + 1) * cellWidth + 1) : ((step * cellWidth) - b.width - 1);
                    break;
                // Cell 2 allows movement but pulls a sprite below the row's midpoint up onto it.
                case 2: {
                    int y = rows * cellHeight + cellHeight / 2;
                    if (b.y > y) {
                        b.y = y;
                    }
                    b.x = offset - (delta > 0 ? b.width : 0);
                    break;
                }
                case KIND_5:
                    // Cell 5 kills any sprite within 4 pixels of the row's bottom, and of all
                    // sprites only the hero moves into it.
                    if (b.y >= (rows * cellHeight + cellHeight) - 4) {
                        b.die();
                    }
                    if (b == GameCanvas.instance.hero) {
                        b.x = offset - (delta > 0 ? b.width : 0);
                    }
                    break;
                default:
                    // Any other cell lets the sprite move; the width is taken back off so that x
                    // stays its left edge.
                    b.x = offset - (delta > 0 ? b.width : 0);
                    break;
            }
        }
    }

    /**
     * Settles a sprite onto ground using collision cell data and slope logic.
     *
     * @param b Sprite to settle.
     */
    public static final void settleOnGround(Sprite b) {
        // cy keeps the starting y for the row-crossing adjustment below.
        int cy = b.y;
        int xIndex = (b.x + (b.width / 2)) / cellWidth;
        // Clamps the sampled column only on the high side; the sample is the sprite's horizontal
        // centre.
        if (xIndex >= collisionMap[0].length) {
            xIndex = collisionMap[0].length - 1;
        }
        int mapBottom = collisionMap.length * cellHeight;
        int pixelsPerStep = 4;
        boolean landed = false;
        while (!landed) {
            // y is the probe position one step down; b.y changes only through the cases below.
            int y = b.y + pixelsPerStep;
            if (y >= mapBottom) {
                b.y = mapBottom - 1;
            }
            // The row comes from the current b.y, not from the probe y.
            int r = b.y / cellHeight;
            switch (collisionMap[r][xIndex]) {
                // Cells 0 and 5 fall through to the open-space handling after the switch.
                case 0:
                    break;
                case 1:
                    // Cell 1 is solid, so the sprite rests one pixel above that row, and finished
                    // becomes false.
                    b.y = r * cellHeight - 1;
                    landed = true;
                    b.finished = false;
                    continue;
                case 2: {
                    // In cells 2 to 4, the sprite lands at the surface if the probe reaches it.
                    // finished stays true only when the probe stopped short of it.
                    int target = r * cellHeight + cellHeight / 2;
                    b.y = y > target ? target : y;
                    b.finished = y < target;
                    landed = true;
                    continue;
                }
                case 3: {
                    // Cell 3's surface rises as x moves right within the cell, and cell 4's falls.
                    // Example: cellHeight 16, row 3 and an x offset of 5 give a target of 59 here
                    // and 53 in cell 4.
                    int target = (r * cellHeight + cellHeight) - ((b.x + (b.width / 2)) % cellWidth);
                    b.y = y > target ? target : y;
                    b.finished = y < target;
                    landed = true;
                    continue;
                }
                case 4: {
                    int target = r * cellHeight + ((b.x + (b.width / 2)) % cellWidth);
                    b.y = y > target ? target : y;
                    b.finished = y < target;
                    landed = true;
                    continue;
                }
                case KIND_5:
                    if (b.y > (r + 1) * cellHeight - 4) {
                        b.die();
                    }
                    break;
                default:
                    continue;
            }
            // A probe past the map bottom lands the sprite on the last pixel row, with finished
            // set false.
            if (y >= mapBottom) {
                b.y = mapBottom - 1;
                landed = true;
                b.finished = false;
            } else if (y > (r * cellHeight) + cellHeight) {
                pixelsPerStep -= ((r * cellHeight) + cellHeight) - cy;
                b.y = (r * cellHeight) + cellHeight;
            } else {
                b.y = y;
                landed = true;
                b.finished = true;
            }
        }
    }

    /**
     * Creates a boss body from its part sprites.
     *
     * @param d Dive enemy sprite.
     * @param x World X coordinate.
     * @param y World Y coordinate.
     * @return Boss.
     */
    public final Boss buildBoss(DiveEnemy d, int x, int y) {
        // All twelve parts go on layer 3 at the origin. The boss starts facing FACING_0 and is
        // linked to the dive enemy passed in.
        Sprite b = createSprite(298, 0, 0, 3);
        Sprite c = createSprite(299, 0, 0, 3);
        Sprite d2 = createSprite(300, 0, 0, 3);
        Sprite e = createSprite(301, 0, 0, 3);
        Sprite f = createSprite(302, 0, 0, 3);
        Sprite g = createSprite(303, 0, 0, 3);
        Sprite h = createSprite(304, 0, 0, 3);
        Sprite i = createSprite(305, 0, 0, 3);
        Sprite j = createSprite(306, 0, 0, 3);
        Sprite k = createSprite(307, 0, 0, 3);
        Sprite l = createSprite(308, 0, 0, 3);
        Sprite m = createSprite(309, 0, 0, 3);
        return new Boss(x, y, FACING_0, this,
                new Sprite[]{b, c, d2, e, f, g, h, i, j, k, l, m}, d);
    }

    /**
     * Creates enemy, projectile, and decorative sprites.
     *
     * @param type int.
     * @param x    int.
     * @param y    int.
     * @return Unit.
     */
    public final Unit createObject(int type, int x, int y) {
        Unit b = null;
        // Maps an object type to a builder and a style. Types 718 and 47 to 55 make shooters; 273,
        // 316, 347, 348, 349 and 742 make patrollers.
        switch (type) {
            case ID_718:
                b = (Unit) createMover(x, y, (short) 1);
                break;
            case ID_47:
                b = (Unit) createMover(x, y, (short) 2);
                break;
            case ID_50:
                b = (Unit) createMover(x, y, (short) 3);
                break;
            case ID_52:
                b = (Unit) createMover(x, y, (short) 5);
                break;
            case ID_53:
                b = (Unit) createMover(x, y, (short) 6);
                break;
            case ID_54:
                // The low bit of a random int picks style 7 or 8 with roughly even odds.
                b = (Unit) createMover(x, y, (short) ((GameCanvas.random.nextInt() & 0x01) == 0 ? 8 : 7));
                break;
            case ID_55:
                b = (Unit) createMover(x, y, (short) 9);
                break;
            case ID_273:
                b = (Unit) createSlider(x, y, (short) 2);
                break;
            case ID_316:
                b = (Unit) createSlider(x, y, (short) 3);
                break;
            case ID_347:
                b = (Unit) createSlider(x, y, (short) 4);
                break;
            case ID_348:
                b = (Unit) createSlider(x, y, (short) 5);
                break;
            case ID_349:
                b = (Unit) createSlider(x, y, (short) 6);
                break;
            case ID_353:
                Sprite k = createSprite(726, 0, 0, 3);
                Sprite l = createSprite(745, 0, 0, 3);
                Sprite m = createSprite(727, 0, 0, 3);
                b = new Guard(new Sprite[]{k, l, m}, x, y, this, 3);
                break;
            case ID_315:
                b = new DiveEnemy(new Sprite[]{createSprite(317, x, y, 3)}, x, y, this, 3);
                break;
            case ID_321:
                short[] styles = {1, 3, 5, 9};
                // Java's % can be negative, so abs keeps the index in 0 to 3 before one of the
                // four styles is picked.
                b = (Unit) createMover(x, y, styles[Math.abs(GameCanvas.random.nextInt() % styles.length)]);
                break;
            case ID_742:
                b = (Unit) createSlider(x, y, (short) 4);
                break;
        }
        // A type with no matching case returns null.
        return b;
    }

    /**
     * Creates a standard enemy sprite.
     *
     * @param x     int.
     * @param y     int.
     * @param style short.
     * @return Sprite.
     */
    private Sprite createMover(int x, int y, short style) {
        // The seven parts are shared by every shooter style, on layer 3; style alone tells them
        // apart.
        Sprite b = createSprite(712, 0, 0, 3);
        Sprite c = createSprite(711, 0, 0, 3);
        Sprite d = createSprite(713, 0, 0, 3);
        Sprite e = createSprite(715, 0, 0, 3);
        Sprite f = createSprite(714, 0, 0, 3);
        Sprite g = createSprite(28, 0, 0, 3);
        Sprite h = createSprite(740, 0, 0, 3);
        return new ShooterEnemy(new Sprite[]{b, c, d, e, f, g, h}, x, y, this, 3, style);
    }

    /**
     * Creates a slider or block enemy.
     *
     * @param x     int.
     * @param y     int.
     * @param style short.
     * @return Sprite.
     */
    private Sprite createSlider(int x, int y, short style) {
        Sprite at;
        Sprite bo;
        // Styles 5 and 6 use parts 319 and 318, and every other style uses 725 and 746.
        if (style == 5 || style == 6) {
            at = createSprite(319, 0, 0, 3);
            bo = createSprite(318, 0, 0, 3);
        } else {
            at = createSprite(725, 0, 0, 3);
            bo = createSprite(746, 0, 0, 3);
        }
        return new PatrolEnemy(new Sprite[]{at, bo}, x, y, this, 3, style);
    }

    /**
     * Creates a sprite from an ID table entry.
     *
     * @param id    int.
     * @param x     int.
     * @param y     int.
     * @param layer int.
     * @return Sprite.
     */
    public final Sprite createSprite(int id, int x, int y, int layer) {
        // The sprite's image is the picture ID stored in entry 8 of its resource table.
        int[] moves = ResourceLoader.getIntArray(id);
        return new Sprite(id, ResourceLoader.getIntArray(id), ResourceLoader.getImage(moves[8]), x, y, this, layer);
    }

    /**
     * Returns true if the cell under sprite {@code b} is walkable (not solid).
     *
     * @param b The sprite to test at its current world position.
     * @return True if the cell is free to walk into.
     */
    public final boolean isFreeCell(Sprite b) {
        // A position outside the map counts as not free; x equal to 0 counts as outside too.
        if (b.x <= 0 || b.x >= collisionMap[0].length * cellWidth) {
            return false;
        }
        if (b.y < 0 || b.y >= collisionMap.length * cellHeight) {
            return false;
        }
        boolean result = true;
        // Cells 1, 3 and 4 block, and cell 2 blocks only its lower half; every other code,
        // including 0 and 5, is free.
        switch (collisionMap[b.y / cellHeight][b.x / cellWidth]) {
            case KIND_1:
            case KIND_3:
            case KIND_4:
                result = false;
                break;
            case KIND_2:
                // Example: with cellHeight 16, y 37 leaves 5, which is free, and y 41 leaves 9,
                // which is blocked.
                result = b.y % cellHeight < cellHeight / 2;
                break;
        }
        return result;
    }

    /**
     * Draws a number using the digit glyph layout; a negative number draws the icon image instead.
     *
     * @param g The graphics sink to draw into.
     * @param n The number to draw.
     * @param x Right-aligned X coordinate.
     * @param y Bottom Y coordinate.
     */
    private final void drawNumber(Graphics g, int n, int x, int y) {
        // Negative counts draw lifeImage, clipped to its own size, with its right edge at x.
        if (n < 0) {
            int w = lifeImage.getWidth();
            int h = lifeImage.getHeight();
            g.setClip(x - w, y - h, w, h);
            g.drawImage(lifeImage, x - w, y, Graphics.BOTTOM + Graphics.LEFT);
            return;
        }
        // Each pair is a digit's x offset and width within digitImage. Digit 1 is 3 pixels wide at
        // offset 5, and the other digits are 5 wide.
        int[] cliptable = new int[]{0, 5, 5, 3, 8, 5, 13, 5, 18, 5, 23, 5, 28, 5, 33, 5, 38, 5, 43, 5};
        StringBuffer s = new StringBuffer();
        s.append(n);
        int h = digitImage.getHeight();
        // Digits are drawn right to left, each clipped to its own strip with a 1-pixel gap between
        // them. Example: 12 at x 32 draws the 2 in x 27 to 31 with the image at 19, then the 1 in
        // x 23 to 25.
        for (int i = s.length() - 1; i >= 0; i--) {
            int digit = Character.digit(s.charAt(i), 10);
            int w = cliptable[digit * 2 + 1];
            g.setClip(x - w, y - h, w, h);
            g.drawImage(digitImage, (x - w) - cliptable[digit * 2], y, Graphics.BOTTOM + Graphics.LEFT);
            x = (x - w) - 1;
        }
    }

    /**
     * Releases level-scoped sprites, images, and map arrays.
     */
    public void dispose() {
        // The static maps are nulled here, so the static collision helpers must not run again
        // until another world loads a level.
        super.dispose();
        collisionMap = null;
        tileMap = null;
        backdropImage = null;
        digitImage = null;
        lifeImage = null;
        hudPanel = null;
        hudPanelLeft = null;
        hudPanelRight = null;
        hudPanelMid = null;
        hudPanelWide = null;
        hudPanelBoss = null;
        // Closes the five effect sounds that onShow prefetched.
        GameCanvas.closeSound(1008);
        GameCanvas.closeSound(1004);
        GameCanvas.closeSound(1002);
        GameCanvas.closeSound(1009);
        GameCanvas.closeSound(1003);
    }

    /**
     * Handles level messages by id; any other id goes to the base scene.
     */
    public void onEvent(int id, Object source) {
        switch (id) {
            // Four sprites start above the screen at cell columns 2 to 5 and settle toward their
            // targets, each starting 30 later than the one before. The hero then gets a
            // SHOW_THEN_END behavior.
            case 14: {
                int ids[] = {311, 314, 313, 312};
                int xs[] = {cellWidth * 2, cellWidth * 3, cellWidth * 4, cellWidth * 5};
                int ys[] = {cellHeight, cellHeight * 2 / 3, cellHeight, cellHeight * 2 / 3};
                for (int i = 0; i < ids.length; i++) {
                    Sprite sprite = createSprite(ids[i], xs[i], -16, 4);
                    addScript(new Behavior(sprite, Behavior.SETTLE, new int[]{xs[i], ys[i]}, i * 30));
                    addSprite(sprite);
                }
                addScript(new Behavior(GameCanvas.instance.hero, Behavior.SHOW_THEN_END, 12, 350));
            }
            break;
            // For each layer-0 sprite of type 321, adds a new object built by createObject at that
            // sprite's position, with a randomly chosen style.
            case 13:
                for (int i = layers[0].size() - 1; i >= 0; i--) {
                    Sprite sprite = (Sprite) layers[0].elementAt(i);
                    if (sprite.type == ID_321) {
                        addSprite(createObject(ID_321, sprite.x, sprite.y));
                    }
                }
                break;
            case 16:
                // The zone from the source limits both the camera in scrollToFocus and the hero in
                // snapToTile.
                activeZone = (ZoneTrigger) source;
                break;
            case 17:
                // Clearing the zone frees the camera and hero on the right and starts a PULSE on
                // the pause button.
                activeZone = null;
                addScript(new Behavior(pauseButton, Behavior.PULSE, new int[]{100}, 0));
                break;
            case 18:
                // Converts the trigger's pixel position into a collision cell.
                int i = (((Trigger) source).x / cellWidth);
                int j = (((Trigger) source).y / cellHeight);
                // Copies three rows of column i into column i+1, starting at the trigger's row.
                collisionMap[j][i + 1] = collisionMap[j][i];
                collisionMap[j + 1][i + 1] = collisionMap[j + 1][i];
                collisionMap[j + 2][i + 1] = collisionMap[j + 2][i];
                // Blocks in rows j+1 and j+2, in tile column i/2+1, switch to the pictures of
                // resources 282 and 283.
                tileMap[j + 1][i / 2 + 1] = ResourceLoader.getIntArray(ID_282)[8];
                tileMap[j + 2][i / 2 + 1] = ResourceLoader.getIntArray(ID_283)[8];
                // The array holds x,y offset pairs from the trigger for the four effect sprites.
                int[] ds = {0, 0, 3, 12, 14, -4, 26, 18};
                for (i = 0; i < 4; i++) {
                    Sprite sprite = createSprite(717, ds[i * 2] + ((Trigger) source).x, ds[i * 2 + 1] + ((Trigger) source).y, 0);
                    sprite.frameOrder = new short[]{0, 1, 2, 3, 4, 5, 6, 7};
                    addSprite(sprite);
                    // Each effect plays all eight frames once, and its FINISH_NOTIFY behavior
                    // waits eight times the sprite's frameDelay.
                    addScript(new Behavior(sprite, Behavior.FINISH_NOTIFY, sprite.frameOrder.length * sprite.frameDelay));
                }
                GameCanvas.playSound(ID_1004, false, 50);
                // The trigger removes itself, so this case runs once per trigger.
                removeSprite((Sprite) source);
                break;
            default:
                super.onEvent(id, source);
                break;
        }
    }

    /**
     * Move a sprite between layers.
     *
     * @param sprite The sprite to move.
     * @param layer  Destination layer index.
     */
    public void moveToLayer(Sprite sprite, int layer) {
        // Removes the sprite from the list at sprite.layer, then appends it to the target list;
        // sprite.layer itself is not changed here.
        layers[sprite.layer].removeElement(sprite);
        layers[layer].addElement(sprite);
    }

}
