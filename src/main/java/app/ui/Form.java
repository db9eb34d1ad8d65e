/*
 * Keeps the state and drawing for one scrolling level scene on a Java ME canvas. Nearly all of the
 * state is static, so only one scene is live at a time. Each instance is one scene object, such as
 * controlForm, bullet, or an entry in children, platforms or portals. resetCursor picks a mode
 * from sharedFlag and runs applyLayout for modes 1, 3 and 8. applyLayout centres the camera on
 * controlForm, restores the checkpoint counters or starts or extends them, and converts the stored
 * bounds of the objects. render then draws each frame into screenGraphics back to front, followed
 * by the black bars and the framed message panel, while setFlag and clearFlag keep key input as a
 * bitmask in keyState.
 */
package app.ui;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * An instance stands for one scene object or for the scene itself. The static fields hold what all
 * of them share: the drawing target, the play-area size, the mode and the checkpoint counters.
 */
public class Form implements Runnable, PlayerListener {
    public static boolean paused;
    public static int[] successorTable = new int[] {
        1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11, 12, 25, 14, 15, 16, 17, 19, 23,
        21, 22, 22, 24, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34
    };
    /**
     * Every draw in render, drawHud and drawProgressBar goes to this Graphics, so it must be set
     * before any of them runs.
     */
    public static Graphics screenGraphics;
    public GameScreen gameScreen;
    public boolean hidden;
    public static int frameCount;
    /**
     * Width and height of the play area. bodyHeight >> 1 is its vertical centre, used both for the
     * camera and for the split between the two background colours.
     */
    public static int screenWidth;
    public static int bodyHeight;
    /**
     * Subtracted from the camera centre frameBase to get the left edge of the view. In mode 3 it
     * is also the x where the two background colours meet.
     */
    public static int halfWidth;
    /**
     * Passed as the region arguments of drawRegion in drawHud. The static initializer sets them to
     * 1, 2 and 1.
     */
    public static int markerA;
    public static int markerWidth;
    public static int markerHeight;
    public boolean ready;
    public boolean dirty;
    /**
     * Read by applyLayout only when recalcNeeded is false. True resets every counter to zero;
     * false adds this layout's counts to the running totals.
     */
    public static boolean forceReload;
    /**
     * Running counters of the scene; applyLayout either restores, zeroes or extends them.
     */
    public static int rowStart;
    public static int score;
    public static int stepCount;
    public static int startRow;
    public static int startCol;
    public static int totalFrames;
    public static int startBase;
    public static int visibleFrames;
    /**
     * When true, applyLayout restores the counters from the saved* snapshot. endScene clears it.
     */
    public static boolean recalcNeeded;
    /**
     * Snapshot written at the end of every applyLayout, so a later restore returns to the counters
     * as they stood at that layout. savedStage is written only on the forceReload path.
     */
    public static int savedRowStart;
    public static int savedRow;
    public static int savedCol;
    public static int savedBase;
    public static int savedStage;
    public static int frameLimit;
    /**
     * A non-null array turns on the message panel and the right-hand HUD marker. render draws
     * textLines entries from scrollOffset, so scrollOffset + textLines must not exceed its length.
     */
    public static String[] messages;
    public static int lineSpacing;
    public static int scrollOffset;
    /**
     * Height of the message panel; starts at -1 until set.
     */
    public static int footerHeight;
    public static int textLines;
    public static int pendingIndex;
    /**
     * render uses this as the top y of the message panel.
     */
    public int delay;
    public boolean mirrored;
    public int fadeLevel;
    public static int panelColor;
    /**
     * Each row must hold at least three entries, because resetCursor zeroes indexes 0 to 2 of
     * every row.
     */
    public static short[][] slots;
    /**
     * While true, drawHud does not draw the right-hand marker; applyLayout clears it.
     */
    public static boolean busy;
    public static boolean paintPending;
    /**
     * The right-hand HUD marker is drawn only while this is zero or less.
     */
    public static short hintTimer;
    public static short subTimer;
    public int anchor;
    public static int ignoredType;
    public static int stopIndex;
    public static int basicIndex;
    public static int fontIndex;
    public static boolean playerAlive;
    public static boolean resumeOnPlay;
    /**
     * render draws entries of enemies, children and enemies2 only while their flag is true.
     * applyLayout sets it on the scene form.
     */
    public boolean deathSequence;
    /**
     * exploding grows the black bars to 25 pixels, scrollDown closes them over the whole canvas,
     * and barOffset is the current bar height that render steps each frame.
     */
    public boolean exploding;
    public boolean scrollDown;
    public static int barOffset;
    /**
     * Scene mode: only 1, 3 and 8 lay out and draw the level, and 3 also switches the background
     * style in render.
     */
    public static byte sharedFlag;
    public static byte lastMode;
    public static short maxValue;
    /**
     * The object the camera centres on in applyLayout; it is drawn after the children.
     */
    public static Form controlForm;
    /**
     * applyLayout leaves 0, 66 when stopIndex is non-negative, or 33 in mode 8. Mode 8 wins
     * because its test runs last.
     */
    public static int phase;
    public static int replaceValue;
    public static int charsMode;
    public static int levelValue;
    public byte formatVersion;
    public int stateValue;
    public int parsedValue;
    public int toneValue;
    public static short stackValue;
    public static Form bullet;
    public byte mode;
    public static int shortValue;
    public static byte sleepValue;
    public static byte bulletAge;
    public static byte widthCode;
    /**
     * applyLayout keeps this at -1 or above and derives nextIndex from it.
     */
    public static int prefetchIndex;
    public static int nextIndex;
    public Form[] children;
    public Form[] spriteList;
    public static byte pendingFlag;
    public static int[] frameTable;
    public Form[] enemies;
    public Form parentForm;
    /**
     * Starts at -1. On controlForm, posX and levelLimit are the point the camera centres on.
     */
    public int posX;
    public int levelLimit;
    /**
     * Bounds for the camera centre: frameBase is kept within minX..maxX and size within
     * minY..maxY.
     */
    public int minX;
    public int minY;
    public int gravity;
    public int hoverIndex;
    public int tempIndex;
    public int maxX;
    public int maxY;
    public int boundsX;
    public int targetY;
    public int cameraStep;
    /**
     * Camera centre point; the view's top-left is frameBase - halfWidth, size - (bodyHeight >> 1).
     */
    public int frameBase;
    public int size;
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
    public int tileX;
    public int tileScale;
    public int pixelOffset;
    public int scale;
    public Form[] platforms;
    public Form[] doors;
    public Form[] items;
    /**
     * Rebuilt by applyLayout with two ints per entry of items, at 2i and 2i + 1.
     */
    public int[] objectData;
    public Form[] enemies2;
    /**
     * Its length is what applyLayout adds to totalFrames.
     */
    public int[] tileIndexTable;
    public Form[] allies;
    public Form[] portals;
    public Form[] pickups;
    public Form[] effects;
    public static byte countdown;
    public Form target;
    public static byte statusCode;
    public static int pendingSlot;
    public static int selectedIndex;
    public static int hoverSlot;
    /**
     * Bitmask of held keys built from keyMask; show, hide and endScene reset it to 0.
     */
    public static int keyState;
    public static int itemSlot;
    public static long deadline;
    public long frameStart;
    public static Graphics clipGraphics;
    public static int configValue;
    public static Image[] waitImages;
    public static short[] shortValues;
    public static int upperA;
    public static int upperZ;
    public static int lowerA;
    public static int lowerZ;
    public static int upperCount;
    public static int lowerCount;
    public static int alphaCount;
    public static char[] upperChars;
    public static char[] lowerChars;
    public static byte[] byteBuffer;
    public static char[][] charTable;
    public static byte[] widthTable;
    public static byte[] heightTable;
    public static byte[] offsetTable;
    public static byte[] colorTable;
    public static byte[] glyphBase;
    public static byte[][] byteTables;
    public static boolean[] flagTable;
    public static boolean[] boolTable;
    public static byte[] spacingTable;
    public static byte[] alignTable;
    public static String labelText;
    public static char[] charBuffer2;
    public static Image[] imageCache;
    public static short[] shortTable;
    public static boolean[] boolFlags;
    public static int[] intTable;
    public short[][] slotTable;
    public short[] positions;
    public short playerLimit;
    public short startY;
    public byte pendingValue;
    public byte hitLeft;
    public byte hitBottom;
    public byte[][] tileData;
    public int[][] stateTable;
    public static byte[] byteTable3;
    public static Form[] formList;
    public static int[] intTable2;
    public short collisionState;
    public static Thread worker;
    public MainCanvas canvas;
    public static MainCanvas mainCanvas;
    public Element leftElement;
    public Element rightElement;
    public String nameA;
    public String rightLabel;
    public Image cacheImage;
    public Image backBuffer;
    public Vector itemsList;
    public Element selectedElement;
    public static char[] punctuation;
    /**
     * Created once, in the static initializer.
     */
    public static final Form sharedInstance;
    public static int[] intTable3;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean yieldFlag;
    public static byte[] byteTable4;
    public static int sentinel;
    public static Object[] objectCache;
    /**
     * Audio format names, such as midi and x-wav, in a fixed order.
     */
    public static final String[] soundTypes;
    public static Player currentPlayer;
    /**
     * volatile, so a write from one thread is seen by another; starts at -1.
     */
    public static volatile int stateCounter;
    public static String nameB;
    public static long elapsed;
    public static int readCount;
    public static int repaintCount;
    public static long startMillis;
    /**
     * Kept in step, since 1 << 4 == 16. applyLayout uses the same shift of 4 to scale stored
     * values by 16.
     */
    public static int tileShift;
    public static int tileSize;
    public static int maxBuffer;
    public byte[] buffer;
    public byte[] tempBuffer;
    public byte[] objectParams;
    public Graphics graphics;
    public static int spawnOffset;

    /**
     * Restarts the scene for the mode in sharedFlag. It clears the bars and makes the panel white,
     * runs the mode's setup, records lastMode and zeroes the slot counters. Modes other than 1, 3
     * and 8 skip the layout entirely. The form is left hidden, so keys and drawing are ignored
     * until show() is called.
     */
    private void resetCursor() {
        barOffset = 0;
        exploding = false;
        scrollDown = false;
        resumeOnPlay = true;
        panelColor = 0xFFFFFF;
        // Modes 1 and 8 need only the layout. Mode 3 then moves controlForm to frame and action
        // state 6, and its phase = 0 overrides the 66 that applyLayout may have set.
        switch (sharedFlag) {
            case 1:
            case 8:
                applyLayout();
                break;

            case 3:
                applyLayout();
                controlForm.setFrame(6);
                controlForm.update();
                controlForm.actionState = 6;
                charsMode = 6;
                controlForm.initStep();
                phase = 0;
                break;
        }
        // Recorded after the setup, so during applyLayout lastMode still holds the previous mode.
        lastMode = sharedFlag;
        fadeLevel = -1;
        // slots must be non-null, and each row needs at least three entries or the loop throws.
        for(int i = 0; i < slots.length; i++) {
            slots[i][0] = 0;
            slots[i][1] = 0;
            slots[i][2] = 0;
        }

        hidden = true;
    }

    // Places the camera, restores or resets the level counters and prepares the level objects.
    private void applyLayout() {
        // controlForm is reset to frame and action state 0 before its position is read as the
        // camera target.
        controlForm.setVisible(true);
        controlForm.setFrame(0);
        controlForm.actionState = 0;
        controlForm.update();
        controlForm.initStep();
        bullet.initStep();
        // nextIndex is one below prefetchIndex, but any value above 2 becomes -1. For example, 2
        // gives 1, 5 gives 4 and then -1, and -1 gives -2, which stays.
        if(prefetchIndex < -1)
            prefetchIndex = -1;
        if((nextIndex = prefetchIndex - 1) > 2)
            nextIndex = -1;
        controlForm.collisionState = -1;
        // If posX is 10 and minX is 40, frameBase becomes 40. When minX exceeds maxX the first
        // test wins, so the centre sits at the minimum.
        frameBase = controlForm.posX;
        size = controlForm.levelLimit;
        if(frameBase < minX)
            frameBase = minX;
        else
        if(frameBase > maxX)
            frameBase = maxX;
        if(size < minY)
            size = minY;
        else
        if(size > maxY)
            size = maxY;
        deathSequence = true;
        phase = 0;
        // Same top-left formula that render uses for cameraX and cameraY, so both must change
        // together.
        parentForm.moveCursor(frameBase - halfWidth, size - (bodyHeight >> 1));
        // There are three paths: restore from the snapshot, start fresh, or continue. Restore
        // leaves totalFrames and visibleFrames as they were, and only the first two paths set
        // stepCount to 3.
        if(recalcNeeded) {
            // score and rowStart both take the saved value, and the level number goes back to the
            // stage captured on the last fresh start.
            score = rowStart = savedRowStart;
            startRow = savedRow;
            startCol = savedCol;
            startBase = savedBase;
            GameScreen.currentLevel = savedStage;
            stepCount = 3;
        } else
        if(forceReload) {
            score = 0;
            rowStart = 0;
            startRow = 0;
            startCol = 0;
            startBase = 0;
            stepCount = 3;
            // Counts the children whose boundsX is positive. savedStage keeps the current level so
            // that a later restore can return to it.
            totalFrames = tileIndexTable.length;
            visibleFrames = 0;
            savedStage = GameScreen.currentLevel;
            for(int i = 0; i < children.length; i++)
                if(children[i].boundsX > 0)
                    visibleFrames++;

        } else {
            // Extends the totals. For example, totalFrames 12 with an 8-entry tileIndexTable
            // becomes 20, and the positive-boundsX children are added to visibleFrames.
            totalFrames += tileIndexTable.length;
            for(int i = 0; i < children.length; i++)
                if(children[i].boundsX > 0)
                    visibleFrames++;

        }
        // Runs after every path, so the next restore resumes from this layout.
        savedRowStart = rowStart;
        savedRow = startRow;
        savedCol = startCol;
        savedBase = startBase;
        // Every platform's collisionState is cleared. Those with a positive hitBottom are moved to
        // that frame and restarted.
        for(int i = 0; i < platforms.length; i++) {
            platforms[i].collisionState = 0;
            if(platforms[i].hitBottom > 0) {
                platforms[i].setFrame(platforms[i].hitBottom);
                platforms[i].update();
                platforms[i].initStep();
            }
        }

        // Orders a pair so that maxX is the smaller and tempIndex the larger end. The values are
        // converted in place, so these fields must hold their stored values when applyLayout runs.
        for(int i = 0; i < children.length; i++) {
            switch(children[i].actionState) {
            case 1:
                children[i].maxX = children[i].posX;
                children[i].tempIndex = children[i].posX;
                break;

            case 7:
            case 8:
            case 92:
                // For example, with posX 100 and tempIndex 3: 3 << 4 plus 8 gives 56, which is
                // below 100, so maxX becomes 56 and tempIndex 100. A tempIndex of 10 gives 168, so
                // maxX becomes 100 and tempIndex stays 168.
                children[i].tempIndex = (children[i].tempIndex << 4) + 8;
                if(children[i].tempIndex > children[i].posX) {
                    children[i].maxX = children[i].posX;
                } else {
                    children[i].maxX = children[i].tempIndex;
                    children[i].tempIndex = children[i].posX;
                }
                break;

            case 10:
                // For example, maxX 5 becomes 80. With levelLimit 200 that gives maxX 80 and
                // tempIndex 200.
                children[i].maxX = children[i].maxX << 4;
                if(children[i].maxX < children[i].levelLimit)
                    children[i].tempIndex = children[i].levelLimit;
                else {
                    children[i].tempIndex = children[i].maxX;
                    children[i].maxX = children[i].levelLimit;
                }
                break;
            }
            children[i].pendingValue = -1;
        }

        objectData = null;
        // An empty items array gives a zero-length array.
        objectData = new int[items.length << 1];
        // Each item keeps two bounds, the larger one first.
        for(int i = 0; i < items.length; i++) {
            // For example, levelLimit 40 and maxX 5 give 40 and 80, which are swapped to 80 then
            // 40.
            objectData[i << 1] = items[i].levelLimit;
            objectData[(i << 1) + 1] = items[i].maxX << 4;
            if(objectData[i << 1] < objectData[(i << 1) + 1]) {
                int temp = objectData[i << 1];
                objectData[i << 1] = objectData[(i << 1) + 1];
                objectData[(i << 1) + 1] = temp;
            }
        }

        for(int i = 0; i < enemies2.length; i++)
            if(enemies2[i].actionState == 2) {
                int temp = enemies2[i].levelLimit;
                // Integer division truncates, so 40 becomes (32 / 16) * 17 + 10 = 44, and both 8
                // and 0 become 10. This is also done in place.
                enemies2[i].levelLimit = ((temp - 8) / 16) * 17 + 10;
            }

        resetLevelState();
        busy = false;
        if(stopIndex >= 0) {
            phase = 66;
            controlForm.hidden = false;
        }
        if(sharedFlag == 8)
            phase = 33;
        storePlayer(false);
    }

    /**
     * When arg0 is true the next level number is unlocked before the level finishes. Clearing
     * recalcNeeded makes the next applyLayout skip the checkpoint restore.
     */
    private void endScene(boolean arg0) {
        if(arg0)
            GameScreen.unlockLevel(GameScreen.currentLevel + 1);
        recalcNeeded = false;
        dirty = true;
        GameScreen.finishLevel();
        keyState = 0;
    }

    public void show() {
        // Clears keys held across the switch so they do not stay set.
        keyState = 0;
        hidden = false;
    }

    public void hide() {
        keyState = 0;
        hidden = true;
    }

    /**
     * ORs this key's bit from keyMask into keyState; ignored while hidden.
     */
    public void setFlag(int arg0) {
        if(hidden) {
            return;
        } else {
            keyState |= keyMask(arg0);
            return;
        }
    }

    public void clearFlag(int arg0) {
        if(hidden) {
            return;
        } else {
            // Removes only this key's bit, leaving other held keys set.
            int i = keyMask(arg0);
            keyState &= ~i;
            return;
        }
    }

    /**
     * Only modes 1, 3 and 8 draw the level. Every mode still gets the bars and the message panel
     * when they are active.
     */
    public void render() {
        if(hidden)
            return;
        int canvasHeight = MainCanvas.canvasHeight;
        switch(sharedFlag) {
        default:
            break;

        case 1:
        case 3:
        case 8:
            Form form = this;
            // Top-left corner of the view in level coordinates. Objects are drawn at minus these
            // values.
            int cameraX = frameBase - halfWidth;
            int cameraY = form.size - (bodyHeight >> 1);
            int i;
            // A non-negative actionState is passed to drawImageAt as the background image. With a
            // negative one only the two colour fills are drawn, and the effects are drawn over the
            // view instead of under it.
            if(form.actionState >= 0) {
                // The split sits at the vertical centre plus linkIndex, with fixedX above and
                // fixedY below. Two copies one frameSize apart are shifted left by tileX; for
                // example, frameSize 176 and tileX 40 put them at x -40 and 136.
                if(sharedFlag != 3) {
                    screenGraphics.setColor(form.fixedX);
                    screenGraphics.fillRect(0, 0, screenWidth, (bodyHeight >> 1) + form.linkIndex);
                    screenGraphics.setColor(form.fixedY);
                    screenGraphics.fillRect(0, (bodyHeight >> 1) + form.linkIndex, screenWidth, bodyHeight);
                    GMIDlet.drawImageAt(form.actionState, -form.tileX, (bodyHeight >> 1) + form.linkIndex, 6);
                    GMIDlet.drawImageAt(form.actionState, -form.tileX + form.frameSize, (bodyHeight >> 1) + form.linkIndex, 6);
                } else {
                    // Mode 3 splits left and right at halfWidth and stacks three copies
                    // currentFrame apart, moved up by pixelOffset.
                    screenGraphics.setColor(form.fixedX);
                    screenGraphics.fillRect(0, 0, halfWidth, bodyHeight);
                    screenGraphics.setColor(form.fixedY);
                    screenGraphics.fillRect(halfWidth, 0, halfWidth, bodyHeight);
                    GMIDlet.drawImageAt(form.actionState, halfWidth, -form.pixelOffset, 17);
                    GMIDlet.drawImageAt(form.actionState, halfWidth, -form.pixelOffset + form.currentFrame, 17);
                    GMIDlet.drawImageAt(form.actionState, halfWidth, -form.pixelOffset + 2 * form.currentFrame, 17);
                }
                // An effect advances only when it passes the range test and is drawn, so
                // out-of-range effects are paused.
                for(i = 0; i < form.effects.length; i++)
                    if(form.inRange(form.effects[i], 3)) {
                        form.effects[i].draw(-cameraX, -cameraY);
                        form.effects[i].update();
                    }

                form.parentForm.drawView(cameraX, cameraY);
            } else {
                screenGraphics.setColor(form.fixedX);
                screenGraphics.fillRect(0, 0, screenWidth, (bodyHeight >> 1) + form.linkIndex);
                screenGraphics.setColor(form.fixedY);
                screenGraphics.fillRect(0, (bodyHeight >> 1) + form.linkIndex, screenWidth, bodyHeight);
                form.parentForm.drawView(cameraX, cameraY);
                // The clip is reset after drawView, so the effects stay inside the play area.
                screenGraphics.setClip(0, 0, screenWidth, bodyHeight);
                for(i = 0; i < form.effects.length; i++)
                    if(form.inBounds(form.effects[i], 2)) {
                        form.effects[i].draw(-cameraX, -cameraY);
                        form.effects[i].update();
                    }

            }
            // Limits object drawing to the play area of height bodyHeight. Later groups land on
            // top: platforms, doors, enemies, children, controlForm, bullet, enemies2, platforms
            // again, allies and portals.
            screenGraphics.setClip(0, 0, screenWidth, bodyHeight);
            for(i = 0; i < form.platforms.length; i++) {
                form.platforms[i].draw(-cameraX, -cameraY);
                form.platforms[i].update();
            }

            // Doors are drawn only in bounds but are updated every frame.
            for(i = 0; i < form.doors.length; i++) {
                if(form.inBounds(form.doors[i], 1))
                    form.doors[i].draw(-cameraX, -cameraY);
                form.doors[i].update();
            }

            for(i = 0; i < form.enemies.length; i++)
                if(form.enemies[i].deathSequence)
                    form.enemies[i].draw(-cameraX, -cameraY);

            for(i = 0; i < form.children.length; i++)
                if(form.children[i].deathSequence)
                    form.children[i].draw(-cameraX, -cameraY);

            controlForm.draw(-cameraX, -cameraY);
            bullet.draw(-cameraX, -cameraY);
            for(i = 0; i < form.enemies2.length; i++)
                if(form.enemies2[i].deathSequence)
                    form.enemies2[i].draw(-cameraX, -cameraY);

            // Platforms are drawn and updated a second time per frame, so they appear over the
            // player and enemies2.
            for(i = 0; i < form.platforms.length; i++) {
                form.platforms[i].draw(-cameraX, -cameraY);
                form.platforms[i].update();
            }

            for(i = 0; i < form.allies.length; i++)
                form.allies[i].draw(-cameraX, -cameraY);

            for(i = 0; i < form.portals.length; i++) {
                Form form1;
                // A portal updates only when its draw returns true. While its collisionState is
                // positive it advances once per such frame and the count drops by one, so 2 gives
                // two advances.
                if((form1 = form.portals[i]).draw(-cameraX, -cameraY)) {
                    form1.update();
                    if(form1.collisionState > 0) {
                        form.portals[i].advance();
                        if(--form1.collisionState < 0) {
                            form1.velX = 0;
                            form1.velY = 0;
                        }
                    }
                }
            }

            drawHud();

            break;
        }
        // Black bars closing in from the top and bottom edges.
        if(exploding || barOffset > 0) {
            screenGraphics.setClip(0, 0, screenWidth, canvasHeight);
            screenGraphics.setColor(0);
            if(scrollDown) {
                // Closes by 6 per frame until the bars meet. On a 208-pixel canvas the half is
                // 104, and the bar goes from 102 to 108, which is capped at 105 so the screen is
                // fully covered.
                if(barOffset < (canvasHeight >> 1) + 1) {
                    barOffset += 6;
                    if(barOffset > canvasHeight >> 1)
                        barOffset = (canvasHeight >> 1) + 1;
                }
            } else
            if(exploding && barOffset < 25) {
                barOffset += 3;
                if(barOffset > 25)
                    barOffset = 25;
            } else
            if(!exploding && barOffset > 0) {
                barOffset -= 3;
                if(barOffset < 0)
                    barOffset = 0;
            }
            screenGraphics.fillRect(0, 0, screenWidth, barOffset);
            screenGraphics.fillRect(0, canvasHeight - barOffset, screenWidth, barOffset);
            // The grey edge lines appear only while a gap remains between the bars.
            if(barOffset < canvasHeight >> 1) {
                screenGraphics.setColor(0x7f7f7f);
                screenGraphics.drawLine(0, barOffset, screenWidth, barOffset);
                screenGraphics.drawLine(0, canvasHeight - barOffset, screenWidth, canvasHeight - barOffset);
                screenGraphics.setColor(0xbfbfbf);
                screenGraphics.drawLine(0, barOffset - 1, screenWidth, barOffset - 1);
                screenGraphics.drawLine(0, canvasHeight - barOffset + 1, screenWidth, canvasHeight - barOffset + 1);
            }
            // Drawn again so the markers stay on top of the bars.
            drawHud();
        }
        // Framed message panel.
        if(messages != null) {
            // The clip starts at the panel top. The two overlapping fills leave 6-pixel notches at
            // the corners, which the four drawRegion calls then fill.
            screenGraphics.setClip(0, delay, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
            screenGraphics.setColor(panelColor);
            screenGraphics.fillRect(0, delay + 6, screenWidth, footerHeight - 12);
            screenGraphics.fillRect(6, delay, screenWidth - 12, footerHeight);
            int y = delay;
            screenGraphics.setColor(0);
            screenGraphics.drawLine(6, y, screenWidth - 6, y);
            y++;
            screenGraphics.setColor(0);
            screenGraphics.drawLine(6, y, screenWidth - 6, y);
            y++;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(6, y, screenWidth - 6, y);
            y = (delay + footerHeight) - 3;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(6, y, screenWidth - 6, y);
            y++;
            screenGraphics.setColor(0);
            screenGraphics.drawLine(6, y, screenWidth - 6, y);
            y++;
            screenGraphics.setColor(0);
            screenGraphics.drawLine(6, y, screenWidth - 6, y);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(0, delay + 6, 0, delay - 6 + footerHeight);
            screenGraphics.setColor(0);
            screenGraphics.drawLine(1, delay + 6, 1, delay - 6 + footerHeight);
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(2, delay + 6, 2, delay - 6 + footerHeight);
            y = screenWidth - 3;
            screenGraphics.setColor(0xffffff);
            screenGraphics.drawLine(y, delay + 6, y, delay - 6 + footerHeight);
            y++;
            screenGraphics.setColor(0);
            screenGraphics.drawLine(y, delay + 6, y, delay - 6 + footerHeight);
            y++;
            screenGraphics.setColor(0);
            screenGraphics.drawLine(y, delay + 6, y, delay - 6 + footerHeight);
            GMIDlet.drawRegion(6, 0, delay, 2, 2, 0, 0);
            GMIDlet.drawRegion(6, screenWidth - 6, delay, 2, 2, 1, 0);
            GMIDlet.drawRegion(6, 0, delay + footerHeight - 6, 2, 2, 0, 1);
            GMIDlet.drawRegion(6, screenWidth - 6, delay + footerHeight - 6, 2, 2, 1, 1);
            y = delay + 1;
            // Lines are getAdvance(0) apart from one below the top. A textLines of -1, its initial
            // value, draws none.
            for(int i = scrollOffset; i < scrollOffset + textLines; i++) {
                drawText(0, messages[i], 4, y, 20);
                y += getAdvance(0);
            }

        }
    }



    /**
     * Draws a bar of fixed geometry, 94 pixels wide from x 16 to 109 and rows 14 to 26. The value
     * comes from arg1, and arg0 is reused as the filled width. arg6 is the background, arg7 the
     * top line, arg8 and arg9 the filled edges, arg10 the fill, and arg11 and arg12 the empty
     * edges.
     */
    public static void drawProgressBar(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8, int arg9, int arg10, int arg11, int arg12, int arg13) {
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(16, 14, 109, 14);
        screenGraphics.setColor(arg6);
        screenGraphics.fillRect(16, 15, 94, 11);
        screenGraphics.setColor(arg7);
        screenGraphics.drawLine(16, 15, 109, 15);
        // Filled width: the value clamped to 0..13, scaled to 94 pixels.
        arg0 = arg1 < 0 ? 0 : arg1 > 13 ? 13 : arg1;
        // For example, 7 gives 7 * 94 / 13 = 50 pixels. 13 gives all 94, so the empty-edge lines
        // are skipped, and 0 gives a zero-width fill.
        arg0 = arg0 * 94 / 13;
        if(arg0 > 0) {
            screenGraphics.setColor(arg8);
            screenGraphics.drawLine(16, 16, (16 + arg0) - 1, 16);
            screenGraphics.setColor(arg9);
            screenGraphics.drawLine(16, 24, (16 + arg0) - 1, 24);
        }
        screenGraphics.setColor(arg10);
        screenGraphics.fillRect(16, 17, arg0, 7);
        if(arg0 < 94) {
            screenGraphics.setColor(arg11);
            screenGraphics.drawLine(arg0 + 16, 16, 109, 16);
            screenGraphics.setColor(arg12);
            screenGraphics.drawLine(arg0 + 16, 24, 109, 24);
        }
        screenGraphics.setColor(0);
        screenGraphics.drawLine(16, 25, 109, 25);
        screenGraphics.setColor(0xffffff);
        screenGraphics.drawLine(16, 26, 109, 26);
    }

    private static void drawHud() {
        // Both markers sit 11 pixels above the canvas bottom. The left one is always drawn; the
        // right one only with a message showing, busy false and hintTimer at most 0.
        int i = (MainCanvas.canvasHeight - 12) + 1;
        screenGraphics.setColor(0xffffff);
        GMIDlet.drawRegion(5, 1, i, markerWidth, markerHeight, 0, 0);
        if(messages != null) {
            screenGraphics.setColor(0xff00);
            if(!busy && hintTimer <= 0)
                GMIDlet.drawRegion(5, (screenWidth - 11) - 1, i, markerWidth, markerHeight, markerA, 0);
        }
    }


    static {
        Font.getFont(64, 0, 8);
        // A value of -1 in these index fields means none is set.
        markerA = 1;
        markerWidth = 2;
        markerHeight = 1;
        lineSpacing = 4;
        footerHeight = -1;
        textLines = -1;
        pendingIndex = -1;
        ignoredType = -1;
        stopIndex = -1;
        basicIndex = -1;
        fontIndex = -1;
        resumeOnPlay = true;
        int ai[] = new int[46];
        ai[1] = 1736;
        ai[2] = 3420;
        ai[3] = 5000;
        ai[4] = 6428;
        ai[5] = 7660;
        ai[6] = 8660;
        ai[7] = 9397;
        ai[8] = 9848;
        ai[9] = 10000;
        ai[10] = 9848;
        ai[11] = 9397;
        ai[12] = 8660;
        ai[13] = 7660;
        ai[14] = 6428;
        ai[15] = 5000;
        ai[16] = 3420;
        ai[17] = 1736;
        ai[18] = 1;
        ai[19] = -1736;
        ai[20] = -3420;
        ai[21] = -5000;
        ai[22] = -6428;
        ai[23] = -7660;
        ai[24] = -8660;
        ai[25] = -9397;
        ai[26] = -9848;
        ai[27] = -10000;
        ai[28] = -9848;
        ai[29] = -9397;
        ai[30] = -8660;
        ai[31] = -7660;
        ai[32] = -6428;
        ai[33] = -5000;
        ai[34] = -3420;
        ai[35] = -1736;
        ai[36] = 0;
        ai[37] = 1736;
        ai[38] = 3420;
        ai[39] = 5000;
        ai[40] = 6428;
        ai[41] = 7660;
        ai[42] = 8660;
        ai[43] = 9397;
        ai[44] = 9848;
        ai[45] = 10000;

        countdown = -1;
        pendingSlot = -1;
        selectedIndex = -1;
        hoverSlot = -1;
        punctuation = (new char[] {
            '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"',
            '!'
        });
        sharedInstance = new Form();

        byteTable4 = (new byte[] {
            33, 66, 100
        });
        sentinel = -1;
        soundTypes = (new String[] {
            "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb"
        });
        stateCounter = -1;
        elapsed = 0L;
        // Taken when the class loads, so it marks the start of the run.
        startMillis = System.currentTimeMillis();
        tileShift = 4;
        tileSize = 16;
        upperA = 65;
        upperZ = 90;
        lowerA = 97;
        lowerZ = 122;
        // Differences, not counts: upperCount is 90 - 65 = 25, lowerCount is 25, and alphaCount is
        // 50.
        upperCount = upperZ - upperA;
        lowerCount = lowerZ - lowerA;
        alphaCount = upperCount + lowerCount;
        charBuffer2 = new char[64];
    }

    /**
     * Only fadeLevel, anchor and posX start at -1. Other fields keep the Java defaults, so arrays
     * such as children and platforms must be assigned before applyLayout or render use them.
     */
    public Form(GameScreen arg0) {
        fadeLevel = -1;
        anchor = -1;
        posX = -1;
        gameScreen = arg0;
    }
}
