/*
 * Loads one stage from packed resources, builds its sprite groups and camera limits, and places or
 * restores the hero. loadStage is the entry point: reset releases the previous sprites' images,
 * the stage header is read from "/a/lx", loadHud loads the map and optional backdrop, readSprites
 * fills each group in file order, and hero and bullet are built before resetState and startLevel
 * run. Much of the state is static and shared: hero, bullet, phase, busy and the text layout
 * fields are used by setScreen, showText, layoutText, checkDeath and resetStage. storePlayer
 * records a checkpoint that resetStage later restores.
 */
package app.ui;

import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

// Stage loading, sprite table setup, player position storage and the per-stage reset logic.
public class Form implements Runnable, PlayerListener {

    public static boolean paused;
    public static int[] indexMap = {1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22,
            24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    public static Graphics screenGraphics;
    public GameScreen owner;
    public static int frameCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;
    public boolean active;
    public static boolean forceReload;
    public static int tickCounter;
    public static int globalCounter;
    public static int selection;
    public static boolean redraw;
    public static String[] lines;
    public static int lineSpacing;
    public static int scrollOffset;
    public static int textHeight;
    public static int textLines;
    public static int messageKind;
    public int delay;
    public boolean mirrored;
    public int fadeLevel;
    public static short[][] shapeData;
    public static boolean busy;
    public static boolean messageShown;
    public int energy;
    public static int ignoredType;
    public static int scriptIndex;
    public static boolean playerAlive;
    public boolean deathSequence;
    public static byte stageType;
    public static short heroIndex;
    public static Form hero;
    public static int phase;
    public static int stageState;
    public static int subState;
    public byte formatVersion;
    public int savedX;
    public int savedY;
    public int savedW;
    public static short bulletIndex;
    public static Form bullet;
    public byte mode;
    public static int score;
    public static byte difficulty;
    public static int startStage;
    public Form[] blocks;
    public Form[] spawnPoints;
    public static byte frameRate;
    public static int[] offsets;
    public Form[] enemies;
    public Form levelMap;
    public int posX;
    public int posY;
    public int minX;
    public int baseY;
    public int gravity;
    public int rangeX;
    public int screenMode;
    public int endX;
    public int maxY;
    public int boundsX;
    public int targetY;
    public int cameraStep;
    public int frameBase;
    public int extentY;
    public int actionState;
    public int frameSize;
    public int currentFrame;
    public int linkIndex;
    public int pickupFlag;
    public int fixedX;
    public int fixedY;
    public int velX;
    public int velY;
    public int halfWidth2;
    public int halfHeight;
    public int tileScale;
    public int scale;
    public Form[] platforms;
    public Form[] doors;
    public Form[] items;
    public Form[] enemies2;
    public int[] tileIndexTable;
    public Form[] allies;
    public Form[] portals;
    public Form[] pickups;
    public Form[] effects;
    public static byte countdown;
    public Form extraSprite;
    public static byte flagByte;
    public static int frameTotal;
    public static int frameCount2;
    public static int itemSlot;
    public static char[] charBuffer;
    public static byte[] byteBuffer;
    public static char[][] textRows;
    public short startX;
    public short startY;
    public byte hitLeft;
    public static Form[] templates;
    public MainCanvas canvas;
    public Layer primaryLayer;
    public Layer secondaryLayer;
    public Image mapImage;
    public Vector queue;
    public static char[] charTable;
    public static final String[] stringTable;
    public static Player player;
    public static long startTime;
    public static int tileSize;
    public byte[] buffer;
    public Graphics graphics;
    public static int spawnX;

    /**
     * Sets up a message screen: hero.actionState is cleared first, then state picks which of busy,
     * deathSequence, playerAlive and phase change. The text is looked up by (textA, textB); for
     * messageKind 0 or 1 the text from (5, messageKind) and a space are put in front of it.
     */
    private void setScreen(int kind, int textA, int textB, int state) {
        hero.actionState = 0;
        switch (state) {
            case 0:
                Form.busy = false;
                deathSequence = false;
                Form.playerAlive = true;
                Form.clearHero();
                // Adding 10 happens only once: phase 3 becomes 13, and a phase already at 13 is
                // left as it is.
                if (Form.phase < 10) {
                    Form.phase += 10;
                }
                break;

            case 1:
                Form.busy = true;
                if (Form.phase < 10) {
                    Form.phase += 10;
                }
                break;

            case 2:
                Form.clearHero();
                Form.busy = false;
                break;

            case 3:
                Form.busy = false;
                Form.playerAlive = true;
                if (Form.phase < 10) {
                    Form.phase += 10;
                }
                break;

            case 4:
                fadeLevel = 100;
                Form.busy = false;
                break;

            case 5:
                Form.busy = false;
                // The hero is marked dead with actionState 17 when phase is 1 or the stage type is
                // 3; in every other case the hero stays alive.
                if (Form.phase == 1 || Form.stageType == 3) {
                    Form.playerAlive = false;
                    hero.actionState = 17;
                } else {
                    Form.playerAlive = true;
                }
                Form.clearHero();
                if (Form.phase < 10) {
                    Form.phase += 10;
                }
                break;
        }
        Form.messageKind = kind;
        hero.velX = 0;
        Form.frameCount2 = 0;
        Form.itemSlot = 0;
        Form.messageShown = false;
        if (Form.messageKind >= 0 && Form.messageKind <= 1) {
            showText((new StringBuffer()).append(GameScreen.lookupText(5, Form.messageKind)).append(" ").append(GameScreen.lookupText(textA, textB)).toString(), -1, true);
            return;
        } else {
            showText(GameScreen.lookupText(textA, textB), -1, true);
            return;
        }
    }

    /**
     * Wraps the text to screenWidth minus an 8-pixel margin, starts at the first line, and sets
     * mirrored so that layoutText gives a delay of 0.
     */
    private void showText(String text, int width, boolean wrap) {
        width = screenWidth - 8;
        Form.lines = wrapText(text, width, 0);
        Form.scrollOffset = 0;
        mirrored = true;
        layoutText();
    }

    /**
     * At most lineSpacing lines are shown from scrollOffset on; with 10 lines, offset 8 and
     * lineSpacing 4 that is min(4, 2) = 2 lines, and textHeight is 2 * getAdvance(0) + 4.
     */
    private void layoutText() {
        Form.textLines = Math.min(Form.lineSpacing, Form.lines.length - Form.scrollOffset);
        Form.textHeight = Form.textLines * getAdvance(0) + 4;
        if (mirrored) {
            delay = 0;
            return;
        } else {
            // When not mirrored, delay becomes the room left below the text: screenHeight minus
            // textHeight.
            delay = (0 + screenHeight) - Form.textHeight;
            return;
        }
    }

    private void enterStage(int stage, boolean force) {
        Form.forceReload = force;
        Form.redraw = false;
        loadStage(stage);
    }

    public void loadStage(int stage) {
        // Display mode 2 is forced while loading, with screen type 5 made current if it is not
        // already. The earlier mode is restored at the end, also after a caught exception.
        int prevState = ((MainCanvas) owner).displayMode;
        if (((MainCanvas) owner).displayMode != 2) {
            if (((MainCanvas) owner).current.screenMode != 5) {
                ((MainCanvas) owner).setCurrent(owner.createScreen(5, null));
            }
            ((MainCanvas) owner).displayMode = 2;
        }
        ((MainCanvas) owner).repaintNow();
        // Releases the image references held by the old stage's sprites before the new stage's
        // images are retained.
        reset();
        MainCanvas.currentStage = stage;
        try {
            System.currentTimeMillis();
            Form.releaseResources();
            // Old references are dropped before System.gc so that their memory can be reclaimed
            // before the new arrays are allocated.
            blocks = null;
            enemies = null;
            items = null;
            enemies2 = null;
            platforms = null;
            doors = null;
            allies = null;
            tileIndexTable = null;
            spawnPoints = null;
            pickups = null;
            effects = null;
            portals = null;
            Form.offsets = null;
            GameScreen.freeMemory();
            System.gc();
            String resName = "/lx";
            // "/lx" starts with "/", so the prefix "/a" is used and the path becomes "/a/lx".
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(resName.startsWith("/") ? "/a" : "/a/").append(resName).toString()));
            GMIDlet.skipFrames(stream, MainCanvas.currentStage);
            stream.readInt();
            // Tile coordinates become pixels: x is the tile's centre and y its bottom edge. With
            // tileSize 16, tile (3, 5) gives x = 56 and y = 96.
            int sx = stream.readShort() * Form.tileSize + (Form.tileSize >> 1);
            int sy = stream.readShort() * Form.tileSize + Form.tileSize;
            stream.readShort();
            // The stage type picks the header layout. Types 1 and 8 read the most fields, type 3
            // reads fewer, and any other type reads nothing more, so hasMap stays 0.
            Form.stageType = stream.readByte();
            byte bxIndex = -1;
            actionState = -1;
            int hasMap = 0;
            Form.countdown = 0;
            Form.scriptIndex = -1;
            Form.lineSpacing = 4;
            Form.flagByte = 0;
            Form.paused = false;
            ((MainCanvas) owner).repaintNow();
            switch (Form.stageType) {
                default:
                    break;

                // Type 3 reads the same fixed fields as types 1 and 8 except the link index, and
                // forces startStage and countdown to -1 instead of reading them.
                case 3:
                    hasMap = 1;
                    bxIndex = stream.readByte();
                    actionState = stream.readByte();
                    pickupFlag = stream.readByte();
                    linkIndex = 0;
                    fixedX = stream.readInt();
                    fixedY = stream.readInt();
                    Form.startStage = -1;
                    Form.countdown = -1;
                    MainCanvas.paletteIndex = stream.readByte();
                    stream.readShort();
                    Form.frameRate = 11;
                    break;

                case 8:
                case 1:
                    hasMap = 1;
                    bxIndex = stream.readByte();
                    actionState = stream.readByte();
                    pickupFlag = stream.readByte();
                    linkIndex = stream.readByte();
                    fixedX = stream.readInt();
                    fixedY = stream.readInt();
                    Form.startStage = stream.readByte();
                    Form.countdown = stream.readByte();
                    MainCanvas.paletteIndex = stream.readByte();
                    short scriptCount = stream.readShort();
                    for (int idx3 = 0; idx3 < scriptCount; idx3++) {
                        // Each script record starts with a tag byte: tag 0 sets scriptIndex and
                        // tag 1 carries a list of offsets.
                        switch (stream.readByte()) {
                            case 0:
                                Form.scriptIndex = stream.readByte();
                                (new StringBuffer()).append(" BEGIN SCRIPT INDEX = ").append(Form.scriptIndex).toString();
                                break;

                            case 1:
                                int offsetCount = stream.readShort();
                                Form.offsets = new int[offsetCount];
                                for (int k = 0; k < offsetCount; k++) {
                                    // Each offset byte is multiplied by 16 with its sign kept, so
                                    // 3 becomes 48 and -1 becomes -16.
                                    Form.offsets[k] = stream.readByte() << 4;
                                }

                                break;
                        }
                    }

                    Form.frameRate = 11;
                    break;
            }
            // A palette index outside 0..7 falls back to 1.
            if (MainCanvas.paletteIndex < 0 || MainCanvas.paletteIndex > 7) {
                MainCanvas.paletteIndex = 1;
            }
            ((MainCanvas) owner).repaintNow();
            // The screen sizes must be set before loadHud, which sizes the map and camera limits
            // from them.
            screenWidth = MainCanvas.canvasWidth;
            halfWidth = screenWidth >> 1;
            screenHeight = MainCanvas.canvasHeight;
            if (hasMap != 0) {
                loadHud(bxIndex, 0);
            } else {
                // Stages without a map read only the backdrop "/a/bx<index>" into image slot 9;
                // here bxIndex is still -1, which gives "/a/bx-1".
                String bxName = (new StringBuffer()).append("/bx").append(bxIndex).toString();
                DataInputStream bxStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(bxName.startsWith("/") ? "/a" : "/a/").append(bxName).toString()));
                GMIDlet.readImageAt(bxStream, 9);
                bxStream.close();
            }
            ((MainCanvas) owner).repaintNow();
            // The sprite groups must be read in exactly this order, each preceded by a short
            // count. The type byte passed to readSprites is stored as each sprite's mode.
            blocks = new Form[stream.readShort()];
            Form.readSprites(stream, blocks, (byte) 8);
            ((MainCanvas) owner).repaintNow();
            enemies = new Form[stream.readShort()];
            Form.readSprites(stream, enemies, (byte) 2);
            ((MainCanvas) owner).repaintNow();
            items = new Form[stream.readShort()];
            Form.readSprites(stream, items, (byte) 16);
            // These sprites act only as templates for enemies2 and are not kept after loading.
            Form[] hookSprites = new Form[stream.readShort()];
            Form.readSprites(stream, hookSprites, (byte) 64);
            ((MainCanvas) owner).repaintNow();
            platforms = new Form[stream.readShort()];
            Form.readSprites(stream, platforms, (byte) 32);
            doors = new Form[stream.readShort()];
            Form.readSprites(stream, doors, (byte) 32);
            ((MainCanvas) owner).repaintNow();
            allies = new Form[stream.readShort()];
            Form.readSprites(stream, allies, (byte) 65);
            ((MainCanvas) owner).repaintNow();
            portals = new Form[stream.readShort()];
            Form.readSprites(stream, portals, (byte) 65);
            ((MainCanvas) owner).repaintNow();
            tileIndexTable = new int[stream.readShort()];
            for (int k = 0; k < tileIndexTable.length; k++) {
                tileIndexTable[k] = stream.readInt();
            }

            // Without templates nothing can be built, so enemies2 is empty and the table is
            // cleared as well.
            if (hookSprites.length == 0) {
                enemies2 = new Form[0];
                tileIndexTable = new int[0];
            } else {
                int k = 0;
                // Stage type 8 builds one instance per template, in order, and ignores the
                // placement table.
                if (Form.stageType == 8) {
                    enemies2 = new Form[hookSprites.length];
                    int k2 = 0;
                    while (k2 < hookSprites.length) {
                        enemies2[k] = new Form(hookSprites[k2]);
                        enemies2[k].active = true;
                        enemies2[k].initStep();
                        enemies2[k].setFrame(enemies2[k2].frameBase);
                        enemies2[k].update();
                        k2++;
                        k++;
                    }
                } else {
                    int k2 = 0;
                    // One instance is built for each table entry.
                    k = 0 + (tileIndexTable == null ? 0 : tileIndexTable.length);
                    enemies2 = new Form[k];
                    if (tileIndexTable != null && tileIndexTable.length > 0) {
                        k2 = 0;
                        // Each entry packs the template index (bits 26-27) and the tile x and y (13 bits each).
                        while (k2 < tileIndexTable.length) {
                            // For example, the entry (2 << 26) | (10 << 13) | 7 gives template 2
                            // at x 10, y 7. The 2-bit field limits the template index to 0..3.
                            k = tileIndexTable[k2] >> 26 & 3;
                            int tileX = tileIndexTable[k2] >> 13 & 0x1fff;
                            int tileY = tileIndexTable[k2] & 0x1fff;
                            enemies2[k2] = new Form(hookSprites[k]);
                            enemies2[k2].active = true;
                            enemies2[k2].posX = tileX;
                            enemies2[k2].posY = tileY;
                            // The template index is kept in actionState of the new instance.
                            enemies2[k2].actionState = k;
                            enemies2[k2].initStep();
                            enemies2[k2].setFrame(enemies2[k2].frameBase);
                            enemies2[k2].update();
                            k2++;
                        }
                    }
                }
            }
            ((MainCanvas) owner).repaintNow();
            stream.readShort();
            pickups = new Form[stream.readShort()];
            Form.readSprites(stream, pickups, (byte) 68);
            effects = new Form[stream.readShort()];
            Form.readSprites(stream, effects, (byte) 69);
            ((MainCanvas) owner).repaintNow();
            try {
                // Each shape record holds a byte length; half of it is the number of shorts read.
                // Five leading slots are left at 0, so a length of 12 gives an 11-element array
                // filled from index 5 to 10.
                Form.shapeData = new short[stream.readShort()][];
                for (int k = 0; k < Form.shapeData.length; k++) {
                    short shape[] = new short[stream.readShort() / 2 + 5];
                    for (int k2 = 5; k2 < shape.length; k2++) {
                        shape[k2] = stream.readShort();
                    }

                    Form.shapeData[k] = shape;
                }

            } catch (Exception e) {
                // A failed read leaves an empty shape table instead of a partial one.
                Form.shapeData = new short[0][];
                stream.close();
            }
            stream.close();
            ((MainCanvas) owner).repaintNow();
            // Stage type 0 builds neither hero nor bullet.
            if (Form.stageType != 0) {
                // reset has already set hero to null, so during loadStage this branch always
                // builds a new hero from the template.
                if (hero == null) {
                    hero = new Form(Form.templates[Form.heroIndex]);
                    hero.activate();
                    hero.setVisible(true);
                    hero.setFrame(0);
                    hero.update();
                    Form.retainImage(Form.heroIndex);
                    hero.mode = 1;
                    hero.savedW = 1;
                    hero.frameBase = 0;
                }
                ((MainCanvas) owner).repaintNow();
                bullet = new Form(Form.templates[Form.bulletIndex]);
                bullet.activate();
                // startStage values 1 to 3 select bullet frameSize 0 to 2; any other value gives
                // 0.
                if (Form.startStage > 0 && Form.startStage <= 3) {
                    bullet.frameSize = Form.startStage - 1;
                } else {
                    bullet.frameSize = 0;
                }
                bullet.setVisible(false);
                bullet.setFrame(0);
                bullet.update();
                Form.retainImage(Form.bulletIndex);
                bullet.mode = 4;
                bullet.halfWidth2 = 2;
                bullet.halfHeight = 2;
                hero.posX = sx;
                hero.posY = sy;
                // The fixed-point position keeps 8 fraction bits, so posX 56 becomes 14336.
                hero.fixedX = hero.posX << 8;
                hero.fixedY = hero.posY << 8;
                hero.velX = 0;
                hero.velY = 0;
            }
            ((MainCanvas) owner).repaintNow();
            Form.updateImages();
            ((MainCanvas) owner).repaintNow();
            // resetState and startLevel run only after every sprite group, the hero and the bullet
            // exist.
            resetState();
            startLevel();
            ((MainCanvas) owner).repaintNow();
            Form.frameCount = 0;
            active = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        ((MainCanvas) owner).displayMode = prevState;
    }

    /**
     * Reads map record index from "/a/bb" and builds levelMap at screen size. It then loads the
     * tileset "/a/bg<formatVersion>" into image slot 10 and the optional backdrop into slot 9, and
     * derives the camera limits and scroll factors for this stage.
     */
    private void loadHud(int index, int extra) {
        try {
            String resName = "/bb";
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(resName.startsWith("/") ? "/a" : "/a/").append(resName).toString()));
            GMIDlet.skipFrames(stream, index);
            stream.readByte();

            levelMap = new Form(screenWidth, screenHeight);
            levelMap.loadLevel(stream);
            levelMap.allocateBuffer(screenWidth, screenHeight);

            // levelMap's extentY and actionState hold the last column and row indices here; they
            // are turned into counts (+1) for the viewport and then zeroed.
            index = levelMap.extentY + 1;
            levelMap.extentY = 0;
            int rows = levelMap.actionState + 1;
            levelMap.actionState = 0;
            levelMap.setViewport(0, 0, index, rows);

            stream.close();
            // Slots 9 and 10 are cleared so that a failed load below cannot leave the previous
            // stage's images in place.
            GMIDlet.images[9] = null;
            GMIDlet.images[10] = null;

            try {
                posX = levelMap.formatVersion;
                posY = 0;
                String bgName = (new StringBuffer()).append("/bg").append(posX).toString();
                stream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(bgName.startsWith("/") ? "/a" : "/a/").append(bgName).toString()));
                GMIDlet.readFrame(stream, GMIDlet.images, GMIDlet.imageFlags, 10, posY, false);
                stream.close();
                levelMap.mapImage = GMIDlet.images[10];
                // gravity becomes the number of tiles in one row of the tileset image; with a
                // 128-pixel image and tileSize 16 that is 8.
                levelMap.gravity = levelMap.mapImage.getWidth() / Form.tileSize;
            } catch (Exception ee) {
                stream.close();
            }

            // Optional backdrop image, kept in image slot 9.
            if (actionState >= 0) {
                try {
                    String bxName = (new StringBuffer()).append("/bx").append(actionState).toString();
                    DataInputStream bxStream = new DataInputStream(getClass().getResourceAsStream(new StringBuffer(bxName.startsWith("/") ? "/a" : "/a/").append(bxName).toString()));
                    GMIDlet.readFrame(bxStream, GMIDlet.images, GMIDlet.imageFlags, 9, -1, false);
                    bxStream.close();
                    // On success actionState changes from the resource number to image slot 9,
                    // which the size lookups below read; on failure it becomes -1.
                    actionState = 9;
                } catch (Exception e) {
                    actionState = -1;
                }
            }

            // The camera centre is bounded by half the screen at each edge. With a 240x320 screen
            // and levelMap.delay 1024, minX is 120 and endX is 1024 - 120 = 904.
            minX = halfWidth;
            baseY = (screenHeight >> 1) + 1;
            boundsX = minX;
            frameBase = minX;
            targetY = baseY;
            extentY = baseY;
            endX = levelMap.delay - halfWidth;
            maxY = levelMap.fadeLevel - ((screenHeight >> 1) + 1);
            rangeX = endX;

            gravity = minX;
            screenMode = gravity;

            if (actionState < 0) {
                // Without a backdrop, the scroll factors come from the map size.
                velX = minX;
                velY = levelMap.delay - halfWidth;
                halfWidth2 = baseY;
                halfHeight = levelMap.fadeLevel - (screenHeight >> 1);
                // The factors are 8.8 fixed-point ratios. Here velY - velX equals endX - minX, so
                // tileScale is 256 (1.0); scale comes out near 256 because halfHeight is one
                // larger than maxY.
                tileScale = endX == minX ? 1 << 8 : ((velY - velX) << 8) / (endX - minX);
                scale = ((halfHeight - halfWidth2) << 8) / (maxY - baseY);
                return;
            }

            // With a backdrop, the scroll factors come from the backdrop size.
            frameSize = GMIDlet.getImageWidth(actionState);
            // frameSize and currentFrame hold the backdrop's width and height.
            currentFrame = GMIDlet.getImageHeight(actionState);
            // Stage type 6 keeps the backdrop width between screenWidth and 300.
            if (Form.stageType == 6) {
                if (frameSize > 300)
                    frameSize = 300;
                if (frameSize < screenWidth)
                    frameSize = screenWidth;
            }

            velX = minX;
            // With a backdrop 200 wide, pickupFlag 2 and halfWidth 120, velY is 280; against endX
            // 904 and minX 120, tileScale is (160 << 8) / 784 = 52.
            velY = frameSize * pickupFlag - halfWidth;
            tileScale = endX == minX ? 1 << 8 : ((velY - velX) << 8) / (endX - minX);
            // Only stage type 3 sets a vertical factor from the backdrop; other types leave scale
            // unchanged.
            if (Form.stageType == 3) {
                halfWidth2 = baseY;
                halfHeight = currentFrame * pickupFlag - (screenHeight >> 1);
                scale = ((halfHeight - halfWidth2) << 8) / (maxY - baseY);
                return;
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills arr with sprites read one after another from the stream. Tile positions become pixels
     * as tile * 16 + 8 for x and (tile + 1) * 16 for y, so tile (3, 5) gives (56, 96).
     */
    private static void readSprites(DataInputStream stream, Form[] arr, byte type) {
        try {
            for (int k = 0; k < arr.length; k++) {
                Form sprite = new Form((byte) 0);
                sprite.readFrame(stream);
                sprite.active = true;
                switch (type) {
                    case 68:
                    case 69:
                        // Types 68 and 69 keep the position already read when a start coordinate
                        // is zero or negative, instead of converting it.
                        if (sprite.startX <= 0) {
                            sprite.startX = (short) sprite.posX;
                        } else {
                            sprite.startX = (short) ((sprite.startX << 4) + 8);
                        }
                        if (sprite.startY <= 0) {
                            sprite.startY = (short) sprite.posY;
                        } else {
                            sprite.startY = (short) (sprite.startY + 1 << 4);
                        }
                        break;

                    default:
                        sprite.startX = (short) ((sprite.startX << 4) + 8);
                        sprite.startY = (short) (sprite.startY + 1 << 4);
                        break;
                }
                sprite.posX = sprite.startX;
                sprite.posY = sprite.startY;
                // A cameraStep below 0 is replaced by 1, and savedW always copies the final value.
                if (sprite.cameraStep > -1) {
                    sprite.savedW = sprite.cameraStep;
                } else {
                    sprite.savedW = 1;
                    sprite.cameraStep = 1;
                }
                sprite.maxY = -1;
                if (sprite.frameBase >= 0) {
                    sprite.setFrame(sprite.frameBase);
                    sprite.update();
                }
                sprite.initStep();
                // Sprites with halfWidth2 16 are moved 8 pixels further right, and the fixed-point
                // x is recomputed to match.
                if (sprite.halfWidth2 == 16) {
                    sprite.startX += 8;
                    sprite.posX += 8;
                    sprite.fixedX = sprite.posX << 8;
                }
                // Speeds scale as value * 4096 / 220 with integer division; gravity 5 gives 20480
                // / 10 = 2048, then / 22 = 93.
                sprite.velX = ((sprite.gravity << 4) << 8) / 10 / 22;
                sprite.velY = ((sprite.rangeX << 4) << 8) / 10 / 22;
                sprite.formatVersion = sprite.hitLeft;
                Form.retainImage(sprite.extentY);
                sprite.mode = type;
                arr[k] = sprite;
            }

        } catch (Exception exception) {
        }
        if (arr != null && arr.length > 0) {
            Form.updateImages();
        }
    }

    /**
     * Releases the image of every sprite the stage holds and sets each entry to null. The arrays
     * themselves are kept, and any error while freeing is ignored.
     */
    public void reset() {
        try {
            if (hero != null) {
                hero = Form.free(hero);
            }
            if (bullet != null) {
                bullet = Form.free(bullet);
            }
            if (extraSprite != null) {
                extraSprite = Form.free(extraSprite);
            }
            if (blocks != null) {
                for (int k = 0; k < blocks.length; k++) {
                    blocks[k] = Form.free(blocks[k]);
                }

            }
            if (enemies != null) {
                for (int k = 0; k < enemies.length; k++) {
                    enemies[k] = Form.free(enemies[k]);
                }

            }
            if (items != null) {
                for (int k = 0; k < items.length; k++) {
                    items[k] = Form.free(items[k]);
                }

            }
            if (enemies2 != null) {
                for (int k = 0; k < enemies2.length; k++) {
                    enemies2[k] = Form.free(enemies2[k]);
                }

            }
            if (platforms != null) {
                for (int k = 0; k < platforms.length; k++) {
                    platforms[k] = Form.free(platforms[k]);
                }

            }
            if (doors != null) {
                for (int k = 0; k < doors.length; k++) {
                    doors[k] = Form.free(doors[k]);
                }

            }
            if (allies != null) {
                for (int k = 0; k < allies.length; k++) {
                    allies[k] = Form.free(allies[k]);
                }

            }
            if (pickups != null) {
                for (int k = 0; k < pickups.length; k++) {
                    pickups[k] = Form.free(pickups[k]);
                }

            }
            if (effects != null) {
                for (int k = 0; k < effects.length; k++) {
                    effects[k] = Form.free(effects[k]);
                }

            }
            if (portals != null) {
                for (int k = 0; k < portals.length; k++) {
                    portals[k] = Form.free(portals[k]);
                }

            }
        } catch (Exception e) {
        }
        GMIDlet.images[9] = null;
        GMIDlet.images[10] = null;
    }

    /**
     * Always returns null so that callers can clear the slot in the same assignment.
     */
    private static Form free(Form sprite) {
        if (sprite != null) {
            Form.releaseImage(sprite.extentY);
        }
        return null;
    }

    /**
     * Sets the hero's start point: x comes from spawnX when atHome, otherwise from the current
     * position; y always comes from the current position.
     */
    private static void restorePlayer(boolean atHome) {
        if (atHome) {
            hero.startX = (short) Form.spawnX;
        } else {
            hero.startX = (short) hero.posX;
        }
        hero.startY = (short) hero.posY;
        hero.cameraStep = hero.savedW;
    }

    /**
     * Records a checkpoint for resetStage. restorePlayer must run first, because the saved values
     * are read from the start fields it sets.
     */
    private void storePlayer(boolean atHome) {
        Form.restorePlayer(atHome);
        savedX = hero.startX;
        savedY = hero.startY;
        savedW = hero.cameraStep;
    }

    /**
     * Starts the death sequence only once: it needs deathSequence set and the game not paused, and
     * stageState 10 afterwards blocks repeats. It also hides visible allies and plays sound 15.
     */
    private void checkDeath() {
        if (!deathSequence) {
            return;
        }
        if (Form.paused) {
            return;
        }
        if (stageState != 10) {
            hero.actionState = 10;
            stageState = 10;
            subState = -1;
            Form.clearHero();
            Form.phase = 13;
            if (allies != null) {
                for (int k = 0; k < allies.length; k++) {
                    if (allies[k].visible) {
                        allies[k].setVisible(false);
                    }
                }
            }
            playSound(15);
        }
    }

    private void resetStage() {
        // The checkpoint is restored only when the counter goes below 0, and the counter is then
        // set back to 3.
        if (--Form.tickCounter < 0) {
            Form.tickCounter = 3;
            hero.startX = (short) savedX;
            hero.startY = (short) savedY;
            hero.cameraStep = (short) savedW;
            // A start point inside a solid tile is moved up 16 pixels, then 8 more if still solid;
            // saved y 96 becomes 80 and then 72.
            if (levelMap.isSolidAt(hero.startX, hero.startY)) {
                hero.startY -= 16;
                if (levelMap.isSolidAt(hero.startX, hero.startY)) {
                    hero.startY -= 8;
                }
            }
        }
        for (int k = 0; k < allies.length; k++) {
            allies[k].setVisible(false);
        }

        hero.resetPosition();
        Form.clearHero();
        Form.frameCount2 = 0;
        Form.itemSlot = 0;
        Form.phase = 0;
        hero.setFrame(0);
        hero.actionState = 0;
        Form.stageState = 0;
        bullet.setVisible(false);
        for (int k = 0; k < enemies.length; k++) {
            // Enemies in actionState 8 keep their current position.
            if (enemies[k].actionState != 8) {
                enemies[k].resetPosition();
            }
        }

        for (int k = 0; k < blocks.length; k++) {
            blocks[k].resetPosition();
        }

        for (int k = 0; k < items.length; k++) {
            // Only items that are hidden or past frame 0 are put back, and each reset also sets
            // ignoredType to -1.
            if (!items[k].visible || items[k].currentFrame > 0) {
                items[k].resetPosition();
                Form.ignoredType = -1;
            }
        }
    }
}
