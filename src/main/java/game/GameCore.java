/*
 * Holds the game's world and HUD state, mostly in static fields, and works in two phases: reset()
 * prepares a level according to cameraMode, and render() draws each frame for the same mode. The
 * setup phase covers the player, block slots, boss pose and camera. Each frame layers tiles and
 * sprites, then the counter or the boss meter, the status line, soft-key icons, sliding black bars
 * and the text box. Input comes in through addFlags and clearFlags, which fold key masks
 * into inputFlags. The exiting flag gates both input and drawing; reset and pause set it, and
 * resume clears it. Setup must run before render, because render dereferences the sprite arrays
 * and camera fields that setup positions.
 */
package game;

import java.io.DataInputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Core game state: level setup and the per-frame drawing of the world, sprites, HUD and meters.
public final class GameCore implements Runnable {
    public static boolean debugMode = false;

    public static final int[] angleTable = { 1, 1, 3, 3, 5, 5, 7, 7,
            8, 10, 10, 12, 12, 25, 14, 15, 16, 17, 19, 23, 21, 22, 22, 24, 24, 25,
            26, 27, 28, 29, 30, 31, 32, 33, 34};

    /**
     * Shared drawing target for every draw method here, including the static drawMeter; it must be
     * non-null before render runs.
     */
    public static Graphics graphics;

    private LevelSelectScreen canvas;

    /**
     * While true, render draws nothing and addFlags and clearFlags ignore their input.
     */
    private boolean exiting;

    public static int tickCount;

    public static int screenWidth;

    public static int screenHeight;

    public static int halfWidth;

    public static int cameraY3;

    public static int bottomMargin;

    /**
     * Frame indices into image 10 for the soft-key icons drawn by drawButtons; iconWidth and
     * iconHeight go to drawFrame alongside them.
     */
    public static int leftIconId;

    public static int rightIconId;

    public static int damageIconId;

    public static int iconWidth;

    public static int iconHeight;

    public boolean cameraLocked;
  private boolean     redrawPending = false;

    public static boolean showingMenu;

    /**
     * Drawn by drawTimer as a six-digit number; setupLevel zeroes it on a fresh start and restores
     * it from prevX when pendingRedraw is set.
     */
    public static int baseX;

    public static int levelNumber;

    public static int livesLeft;

    /**
     * Read by drawStatus as a tick count shown as minutes and seconds; it is saved and restored
     * through bonusCount.
     */
    public static int baseY2;

    /**
     * Drawn with two digits in the status line; it is saved and restored through coinCount.
     */
    public static int checkpointX;

    /**
     * Running total of pathPoints.length: a fresh start sets it to the current level's count, and
     * each further level adds its own.
     */
    public static int savedCheckpointX;

    public static int baseZ;

    /**
     * Count of blockSlots with a positive timerLimit, incremented in setupLevel; for boss 91
     * setupPose takes one off unless the load is a retry.
     */
    public static int aliveCount;

    /**
     * When true, setupLevel treats the load as a retry and restores the snapshot fields; leave and
     * advance clear it.
     */
    public static boolean pendingRedraw;

    /**
     * prevX, bonusCount, coinCount and prevW snapshot baseX, baseY2, checkpointX and baseZ at the
     * end of every setupLevel, ready for a retry.
     */
    public static int prevX;

    public static int bonusCount;

    public static int coinCount;

    public static int prevW;

    public static int savedY;

    public static int bestScore;

    public static String[] messages;

    public static int zoneIndex;

    public static int firstLine;

    public static int boxHeight;

    public static int minY;

    public static int lastSelected;

    public int boxTop;

    public boolean enabled;
	/**
	 * Starts at -1; enterState mode 4 sets it to 100.
	 */
	public int countdown = -1;

    public static int backColor;

    /**
     * reset zeroes the first three entries of every row, so each row needs at least three.
     */
    public static short[][] animData;

    private static boolean dialogOpen;

    public static boolean inputLocked;

    private static short ammo;

    private static short comboTimer;
  public  int         lastAction    = -1;

    public static int cursorIndex;

    private static int itemA;

    static int playingScript;

    private static int queuedScript;

    private static int itemB;

    private static int itemC;

    private static boolean loaded;

    private static boolean autoAdvance;

    private boolean autoPlay;

    private boolean dying;

    private boolean fadingOut;

    /**
     * Height in pixels of each black bar drawn by render. It grows by 5 up to 40 while dying,
     * grows by 10 to half the screen plus one while fadingOut, and otherwise shrinks by 5 to 0.
     */
    private static int fadeOffset;

    /**
     * Selects both the setup path in reset and the draw path in render; reset copies it into
     * prevStateMode.
     */
    public static byte cameraMode;

    public static byte prevStateMode;

    public static short hpScale;

    public static Sprite player;

    public static int phase;

    private static int idleTimer;

    public static int animId;

    public static int animFrames;
    private byte animStep = 0;

    private int moveX;

    private int moveY;

    private int moveZ;

    public static short hudSpriteId;

    public static Sprite bonusItem;
    private byte animPhase = 0;

    public static int hintIndex;

    public static byte maxShots;

    public static byte shotCooldown;

    public static byte shotRange;

    public static int activeIndex;

    /**
     * Derived as activeIndex - 1, and any result above 2 becomes -1; drawStatus draws its frame
     * only when it is above -1.
     */
    public static int cycleIndex;

    public static int freezeTimer;

    public static int[] attackTimings;

    public static int bulletVelocity;

    public static int spawnCount;

    private Sprite[] blockSlots;

    public static byte defaultSprite;

    private Sprite[] bullets;

    private static final int[] sinTable = { 0, 1736,
            3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000, 9848, 9397, 8660,
            7660, 6428, 5000, 3420, 1736, 1, -1736, -3420, -5000, -6428, -7660,
            -8660, -9397, -9848, -10000, -9848, -9397, -8660, -7660, -6428,
            -5000, -3420, -1736, 0, 1736, 3420, 5000, 6428, 7660, 8660, 9397,
            9848, 10000 };

    private static byte enemyMask;

    /**
     * Chooses the branch in setupPose: 90, 91 or 95, 92, and 94 each prepare blockSlots and
     * convert bounds to pixels. Any other value only resets livesLeft.
     */
    private static byte bossType;

    /**
     * baseDelay is the maximum and baseWait the current value of the boss meter drawn by drawHud;
     * a maximum of -1 makes drawMeter draw nothing.
     */
    private static int baseDelay;

    private static int baseWait;

    private static short defaultBlockType;

    private boolean changed;

    /**
     * Boss area limits, read in tile units and converted to pixels (times 16, often plus 16 or 8)
     * each time setupPose runs, so a second run without reloading scales them again.
     */
    private static int[] bounds;

    private static int[] attackParams;

    private Sprite[] blocks;

    private TileMap physics;

    private int loadedLevelVar;

    private int loadVariant;

    /**
     * Together with baseY, maxX and maxY, this is the clamp range setupLevel applies: focusX stays
     * within cameraMinX..maxX and viewY within baseY..maxY.
     */
    private int cameraMinX;

    private int baseY;

    private int cameraOriginX;

    private int previousMinX;

    private int leftLimit;

    private int maxX;

    private int maxY;

    private int cameraX;

    private int cameraY2;

    private int cameraHint;

    /**
     * World point the view centres on; drawSprites subtracts halfWidth and half the screen height
     * from it to get the top-left offset.
     */
    public int focusX;

    public int viewY;

    private int backdropIndex;

    private int iconSpacing;

    private int hudHeight;

    private int hudOffsetY;

    private int sideOffset;

    private int topColor;

    private int bottomColor;

    private int startLeftBound;

    private int endLeft;

    private int scrollBase;

    private int endTop;

    private int iconX;

    private int slopeX;

    private int iconY;

    private int scrollFactor;

    private Sprite[] hazards;

    private Sprite[] coins;

    private Sprite[] ballSprites;

    /**
     * Two entries per ball, with the larger vertical value at the even index and the smaller at
     * the odd one.
     */
    private int[] bounds2;

    public static int pageIndex;

    private Sprite[] allSprites;

    private int[] pathPoints;

    private Sprite[] allies;

    private Sprite[] actors;

    private Sprite[] flyers;

    private Sprite[] altNpcs;

    /**
     * When positive, setupLevel runs the scripted start with actors[0] and then adds 4 to it.
     */
    private static byte deathTimer;

    public static short activeMask;

    private Sprite cursor;

    private static short[][] levelMap;

    public static byte bonusType;

    private static int lastIndexA;

    private static int lastIndexB;

    private static int lastIndexC;

    /**
     * Bitmask built from getKeyMask results; it is emptied whenever the game pauses,
     * resumes, leaves or advances.
     */
    private static int inputFlags;

    private static int lastIndexD;

    public static long frameDelay;

    public long         frameStart;            // Startzeit beim aktuellen Frame
    /**
     * With idleTicks, counts frames a type-92 projectile spends in sequence 3 after having been in
     * sequence 4.
     */
    private boolean started = false;

    private int unusedCounter;

    static {
        Font.getFont(64, 0, 8);
        // Fields set to -1 here count as unset. Because setupLevel tests itemA >= 0 and deathTimer
        // > 0, these defaults skip both of those branches.
        leftIconId = 0;
        rightIconId = 1;
        damageIconId = 5;
        iconWidth = 7;
        iconHeight = 1;
        zoneIndex = 4;
        firstLine = 0;
        boxHeight = -1;
        minY = -1;
        lastSelected = -1;
        dialogOpen = false;
        cursorIndex = -1;
        itemA = -1;
        playingScript = -1;
        queuedScript = -1;
        itemB = -1;
        itemC = -1;
        loaded = false;
        autoAdvance = true;
        fadeOffset = 0;
        cameraMode = 0;
        idleTimer = 0;
        pageIndex = -1;
        deathTimer = -1;
        lastIndexA = -1;
        lastIndexB = -1;
        lastIndexC = -1;
    }

    /**
     * Only records the owning screen and marks the counters unset; level state is prepared later
     * by reset.
     */
    public GameCore(LevelSelectScreen levelScreen) {
        started = false;
        countdown = -1;
        lastAction = -1;
        loadedLevelVar = -1;
        unusedCounter = 0;
        canvas = levelScreen;
    }

    /**
     * Loads the level and runs tick on the scene's own thread until it returns true.
     */
    public final void start(int level) {
        changeLevel(level);
        isRunning = true;
        new Thread(this).start();
    }

    public final void run() {
        while (isRunning && !tick()) {
        }
        finished = true;
    }

    public final boolean isFinished() {
        return finished;
    }

    /**
     * Stops the tick thread, waits for its last frame, then releases the level.
     */
    public final void dispose() {
        if (isRunning) {
            isRunning = false;
            while (!finished) {
                Thread.yield();
            }
        }
        unload();
    }

    /**
     * Restores the fade defaults and runs the setup sequence for the current mode. It then clears
     * animData and sets exiting, so nothing is drawn and no input is taken until resume.
     */
    public final void reset() {
        fadeOffset = 0;
        dying = false;
        fadingOut = false;
        autoAdvance = true;
        backColor = 16777215;

        switch (cameraMode) {
            case 0:
                this.tickIdle();
                break;
            case 1:
            case 8:
                this.setupLevel();
                break;
            // Order matters. In mode 2, setupPose sets activeIndex to the boss value first, so
            // setupLevel then derives cycleIndex from it (92 gives 91, above 2, so -1). In modes 5
            // to 7 setupLevel runs first, and cycleIndex keeps the value derived from the previous
            // activeIndex.
            case 2:
                this.setupPose();
                this.setupLevel();
                break;
            case 3:
                this.setupLevel();
                this.setupExtra();
                break;
            case 5:
            case 6:
            case 7:
                this.setupLevel();
                this.setupPose();
                break;
            // Modes 4 and above 8 prepare nothing, but animData is still cleared and exiting still
            // set.
            default:
                break;
        }

        prevStateMode = cameraMode;
        countdown = -1;

        for (int i = 0; i < animData.length; i++) {
            animData[i][0] = 0;
            animData[i][1] = 0;
            animData[i][2] = 0;
        }

        exiting = true;
    }

    /**
     * Mode 0 only forwards to processPendingCommand; no level is set up.
     */
    private final void tickIdle() {
        this.processPendingCommand();
    }

    private final void setupPose() {
        livesLeft = 3;

        switch (bossType) {
            case 90:
                // cycleIndex is computed from the previous activeIndex before that is overwritten:
                // an old 2 gives 1, while an old 5 gives 4, which exceeds 2 and becomes -1.
                cycleIndex = activeIndex - 1;

                if (cycleIndex > 2) {
                    cycleIndex = -1;
                }

                activeIndex = 90;
                // The meter starts full, because both its maximum and its current value take
                // blockSlots[1].initialState.
                baseDelay = baseWait = blockSlots[1].initialState;
                blockSlots[1].setSequence(5);
                blockSlots[1].update();
                blockSlots[1].forcedDirection = 3;
                // Negating the velocity reverses the horizontal direction; blockSlots[0] does the
                // same and then starts at blockSlots[1]'s x, for both its pixel and fixed
                // positions.
                blockSlots[1].fixedVelX *= -1;

                blockSlots[0].setSequence(5);
                blockSlots[0].update();
                blockSlots[0].forcedDirection = 3;
                blockSlots[0].fixedVelX *= -1;
                blockSlots[0].posX = blockSlots[1].posX;
                blockSlots[0].fixedX = blockSlots[0].posX;

                // Converts tiles to pixels: 3 becomes 48, or 64 with the +16 offset.
                bounds[0] = (bounds[0] * 16);
                bounds[1] = (bounds[1] * 16 + 16);
                bounds[2] = (bounds[2] * 16 + 16);

                return;
            case 91:
            case 95:
                cycleIndex = activeIndex - 1;

                if (cycleIndex > 2) {
                    cycleIndex = -1;
                }

                activeIndex = 91;

                // For 95 the meter uses the slot's initialState, and attackParams[2] is scaled by
                // 16, shifted into 8.8 fixed point and divided by 100, so 50 gives (800 << 8) /
                // 100 = 2048. For 91 the current value is 999 and the maximum is -1, which hides
                // the meter.
                if (bossType != 91) {
                    baseDelay = baseWait = blockSlots[0].initialState;
                    attackParams[2] = (attackParams[2] * 16 << 8) / 100;
                } else {
                    baseWait = 999;
                    baseDelay = -1;

                    // Skipped when pendingRedraw marks the load as a retry.
                    if (!pendingRedraw) {
                        aliveCount--;
                    }
                }

                Sprite blockSlot = blockSlots[0];
                int i2;

                for (i2 = 0; i2 < blockSlots.length; i2++) {
                    blockSlots[i2].collidable = true;
                }

                // The first slot is parked: its velocity, times ten, moves into initVelX and
                // initVelY, and its live velocity is zeroed.
                blockSlot.stopped = true;
                blockSlot.forcedDirection = 3;
                blockSlot.setSequence(16);
                blockSlot.update();
                blockSlot.active = true;
                blockSlot.behaviourType = 100;
                blockSlot.initVelX = blockSlot.fixedVelX * 10;
                blockSlot.initVelY = blockSlot.fixedVelY * 10;
                blockSlot.fixedVelX = 0;
                blockSlot.fixedVelY = 0;

                // Every bullet starts inactive, back at its start position, with bossType as its
                // reset counter.
                for (i2 = 0; i2 < bullets.length; i2++) {
                    bullets[i2].active = false;
                    bullets[i2].resetCounter = bossType;
                    bullets[i2].resetPosition();
                }

                // The height is narrowed through byte, so heights above 127 wrap negative; bullets
                // needs at least two entries here.
                defaultBlockType = (short) (byte) bullets[1].height;
                bounds[0] = (bounds[0] * 16 + 16);
                bounds[1] = (bounds[1] * 16 + 16);
                bounds[2] = (bounds[2] * 16 + 16);
                bounds[3] = (bounds[3] * 16 + 16);
                bounds[4] = (bounds[4] * 16);
                bounds[5] = (bounds[5] * 16 + 16);

                return;
            case 92:
                cycleIndex = activeIndex - 1;

                if (cycleIndex > 2) {
                    cycleIndex = -1;
                }

                activeIndex = 92;
                baseDelay = baseWait = blockSlots[0].initialState;
                blockSlots[0].fixedHeightOffset = -20;
                blockSlots[0].setSequence(5);
                blockSlots[0].update();
                player.jumpSequence = 23;
                // Here the +8 places x limits at tile centres: a tile value of 5 becomes 104 for
                // the first limit and 72 for the third.
                bounds[0] = (bounds[0] * 16 + 16 + 8);
                bounds[1] = (bounds[1] * 16);
                bounds[2] = (bounds[2] * 16 - 16 + 8);
                bounds[3] = (bounds[3] * 16);

                return;
            case 94:
                cycleIndex = activeIndex - 1;

                if (cycleIndex > 2) {
                    cycleIndex = -1;
                }

                activeIndex = 92;
                baseDelay = baseWait = blockSlots[0].initialState;
                blockSlots[0].fixedHeightOffset = -20;
                // Each of the first two altNpcs gets the sequence after its current one as
                // jumpSequence, so altNpcs needs at least two entries.
                altNpcs[0].jumpSequence = (byte) (altNpcs[0].currentSequenceIndex + 1);
                altNpcs[1].jumpSequence = (byte) (altNpcs[1].currentSequenceIndex + 1);
                blockSlots[0].setSequence(4);
                blockSlots[0].update();
                bounds[0] = (bounds[0] * 16 + 16);
                bounds[1] = (bounds[1] * 16 + 16);
                bounds[2] = (bounds[2] * 16 + 16);
                bounds[3] = (bounds[3] * 16 + 16);

                return;
        }
    }

    /**
     * Puts the player into sequence 29 and records it in resetCounter and animId so that later
     * resets use the same pose; phase restarts at 0.
     */
    private final void setupExtra() {
        player.setSequence(29);
        player.update();
        player.resetCounter = 29;
        animId = 29;
        player.resetPosition();
        phase = 0;
    }

    /**
     * Resets the player and bonus item, then centres and clamps the camera. It then restores the
     * retry snapshot, starts fresh, or carries totals forward, and afterwards normalises the block
     * ranges and handles a scripted start.
     */
    private final void setupLevel() {
        player.active = true;
        player.setSequence(0);
        player.resetCounter = 0;
        player.update();
        player.resetPosition();
        bonusItem.resetPosition();

        // With activeIndex at -1, cycleIndex becomes -2, which drawStatus hides just as it hides
        // -1.
        if (activeIndex < -1) {
            activeIndex = -1;
        }

        cycleIndex = activeIndex - 1;

        if (cycleIndex > 2) {
            cycleIndex = -1;
        }

        player.moveSteps = -1;
        focusX = player.posX;
        viewY = player.posY;
        // Clamp example: with cameraMinX 80 and the player at x 30, focusX becomes 80.
        focusX = focusX < cameraMinX ? cameraMinX : focusX > maxX ? maxX : focusX;
        viewY = viewY < baseY ? baseY : viewY > maxY ? maxY : viewY;
        autoPlay = true;
        phase = 0;
        int camX = focusX;
        int camY = viewY;
        // The view origin sits half a screen left of and above the focus, the same offset that
        // drawSprites uses every frame.
        camX -= halfWidth;
        camY -= screenHeight >> 1;
        physics.moveView(camX, camY);

        if (pendingRedraw) {
            levelNumber = baseX = prevX;
            baseY2 = bonusCount;
            checkpointX = coinCount;
            baseZ = prevW;
            LevelSelectScreen.selectedIndex = savedY;
            livesLeft = 3;
        } else if (showingMenu) {
            levelNumber = 0;
            baseX = baseY2 = checkpointX = baseZ = 0;
            livesLeft = 3;
            savedCheckpointX = pathPoints.length;
            savedCheckpointX = pathPoints.length;
            aliveCount = 0;
            savedY = LevelSelectScreen.selectedIndex;

            for (int i = 0; i < blockSlots.length; i++) {
                if (blockSlots[i].timerLimit > 0) {
                    aliveCount++;
                }
            }
        } else {
            // Continuing into a new level keeps the totals and adds this level's path points and
            // timed slots to the running counts.
            savedCheckpointX += pathPoints.length;

            for (int i = 0; i < blockSlots.length; i++) {
                if (blockSlots[i].timerLimit > 0) {
                    aliveCount++;
                }
            }
        }

        prevX = baseX;
        bonusCount = baseY2;
        coinCount = checkpointX;
        prevW = baseZ;

        // Hazards with a positive jumpSequence restart in that sequence at their start position.
        for (int i = 0; i < hazards.length; i++) {
            hazards[i].moveSteps = 0;

            if (hazards[i].jumpSequence > 0) {
                hazards[i].setSequence(hazards[i].jumpSequence);
                hazards[i].update();
                hazards[i].resetPosition();
            }
        }

        // Normalises each slot's travel range so that hitDepth holds the low end and detectRange
        // the high end.
        for (int i = 0; i < blockSlots.length; i++) {
            switch (blockSlots[i].resetCounter) {
                case 1:
                    blockSlots[i].hitDepth = blockSlots[i].posX;
                    blockSlots[i].detectRange = blockSlots[i].posX;
                    break;

                case 7:
                case 8:
                case 9:
                case 92:
                    // The tile column becomes its pixel centre: 10 gives 168. With posX 100 the
                    // range is 100..168; with posX 200 it is 168..200.
                    blockSlots[i].detectRange = blockSlots[i].detectRange * 16 + 8;

                    if (blockSlots[i].detectRange > blockSlots[i].posX) {
                        blockSlots[i].hitDepth = blockSlots[i].posX;
                    } else {
                        blockSlots[i].hitDepth = blockSlots[i].detectRange;
                        blockSlots[i].detectRange = blockSlots[i].posX;
                    }
                    break;

                case 10:
                    // The same rule applies vertically: hitDepth 4 becomes 64, and with posY 100
                    // the range is 64..100.
                    blockSlots[i].hitDepth *= 16;

                    if (blockSlots[i].hitDepth < blockSlots[i].posY) {
                        blockSlots[i].detectRange = blockSlots[i].posY;
                    } else {
                        blockSlots[i].detectRange = blockSlots[i].hitDepth;
                        blockSlots[i].hitDepth = blockSlots[i].posY;
                    }
                    break;
            }

            // This runs for every slot, so in mode 2 it overwrites the -20 that setupPose gave
            // blockSlots[0] for bosses 92 and 94.
            blockSlots[i].fixedHeightOffset = -1;
        }

        // bullets may be null on levels without them; drawSprites checks for that too.
        if (bullets != null) {
            for (int i = 0; i < bullets.length; i++) {
                bullets[i].fixedHeightOffset = -10;
            }
        }
        bounds2 = null;
        bounds2 = new int[ballSprites.length * 2];

        // Store each ball's vertical range as (larger, smaller)
        for (int i = 0; i < ballSprites.length; i++) {
            bounds2[i * 2] = ballSprites[i].posY;
            // hitDepth is in tiles: posY 40 with hitDepth 5 gives 80, and the pair is stored as
            // (80, 40) after the swap.
            bounds2[i * 2 + 1] = ballSprites[i].hitDepth * 16;

            if (bounds2[i * 2] < bounds2[i * 2 + 1]) {
                int tmp3 = bounds2[i * 2];
                bounds2[i * 2] = bounds2[i * 2 + 1];
                bounds2[i * 2 + 1] = tmp3;
            }
        }

        for (int i = 0; i < allSprites.length; i++) {
            // Moves these sprites from a 16-pixel row grid to a 17-pixel one: posY 40 gives (32 /
            // 16) * 17 + 10 = 44.
            if (allSprites[i].resetCounter == 2) {
                int tmpy = allSprites[i].posY;
                allSprites[i].posY = (tmpy - 8) / 16 * 17 + 2 + 8;
            }
        }

        clearLevelData();
        dialogOpen = false;

        // actors[0] starts at the player, with fixed-point coordinates equal to the pixel values
        // shifted left by 8, and is sent toward altNpcs[0] by moveTo with deathTimer as the count.
        // Meanwhile the player holds sequence 18 and the camera sits at the left limit.
        if (deathTimer > 0) {
            autoPlay = false;
            actors[0].active = true;
            actors[0].posX = player.posX;
            actors[0].posY = player.posY;
            actors[0].fixedX = actors[0].posX << 8;
            actors[0].fixedY = actors[0].posY << 8;
            actors[0].moveTo(altNpcs[0].posX, altNpcs[0].posY, (short) deathTimer);
            actors[0].setSequence(8);
            actors[0].update();
            actors[0].active = true;
            phase = 10;
            player.setSequence(18);
            player.update();
            animId = 18;
            player.resetCounter = 18;
            player.fixedVelX = 0;
            player.fixedVelY = 0;
            idleTimer = 3;
            // Byte addition wraps: 124 becomes -128, after which this branch no longer runs.
            deathTimer = (byte) (deathTimer + 4);
            cameraX = focusX = cameraMinX;
            cameraY2 = viewY = player.posY > maxY ? maxY : player.posY;
            dying = true;
            // Setting fadeOffset to 40 with dying set shows the bars fully closed in from the
            // first frame.
            fadeOffset = 40;
        } else if (itemA >= 0) {
            phase = 66;
            player.active = false;
        }

        savePlayerPose(false);
    }

    /**
     * Ends the level. bonusType -2 switches to mode 1, and a true argument unlocks the level after
     * the selected one. The result goes to the screen, and any held input is dropped.
     */
    public final void leave(boolean won) {
        if (bonusType == -2) {
            cameraMode = 1;
        }

        if (won) {
            LevelSelectScreen.unlockLevel(LevelSelectScreen.selectedIndex + 1);
        }

        // With pendingRedraw cleared, the next setupLevel is not treated as a retry.
        pendingRedraw = false;
        redrawPending = true;
        canvas.recordResult(won);
        inputFlags = 0;
    }

    public final void resume() {
        inputFlags = 0;
        exiting = false;
    }

    public final void pause() {
        inputFlags = 0;
        exiting = true;
    }

    /**
     * Unlocks the level after MainCanvas.gameLevel, not after the selected index that leave uses.
     */
    public final void advance() {
        LevelSelectScreen.unlockLevel(MainCanvas.gameLevel + 1);
        pendingRedraw = false;
        redrawPending = true;
        inputFlags = 0;
    }

    /**
     * Sets the mask bits for the argument; ignored while exiting, so no input builds up during a
     * pause.
     */
    public final void addFlags(int keyCode) {
        if (exiting) {
            return;
        }

        inputFlags |= getKeyMask(keyCode);
    }

    /**
     * Clears exactly the bits that addFlags sets for the same argument.
     */
    public final void clearFlags(int keyCode) {
        if (exiting) {
            return;
        }

        inputFlags &= ~getKeyMask(keyCode);
    }

    /**
     * Modes 1, 3 and 8 show the drawTimer counter, while modes 2 and 5 to 7 show the boss meter.
     * Bars and the text box are then layered over either.
     */
    public final void render() {
        if (exiting) {
            return;
        }

        // The bars use MainCanvas.screenHeight, while the world and HUD use screenHeight.
        int canvasHeight = MainCanvas.screenHeight;

        switch (cameraMode) {
            case 1:
            case 3:
            case 8:
                this.drawSprites();
                this.drawTimer();
                this.drawStatus();
                this.drawButtons();
                break;
            case 2:
            case 5:
            case 6:
            case 7:
                this.drawSprites();
                this.drawHud();
                this.drawStatus();
                this.drawButtons();
                break;
            default:
                break;
        }

        // Black letterbox bars that slide in and out
        if (dying || fadeOffset > 0) {
            graphics.setClip(0, 0, screenWidth, canvasHeight);
            graphics.setColor(0);

            // fadingOut takes precedence: the bars close by 10 per frame until they meet. On a
            // 160-pixel screen they stop at 81, so the two bars overlap.
            if (fadingOut) {
                if (fadeOffset < (canvasHeight >> 1) + 1) {
                    fadeOffset += 10;

                    if (fadeOffset > (canvasHeight >> 1)) {
                        fadeOffset = (canvasHeight >> 1) + 1;
                    }
                }
            } else if (dying && fadeOffset < 40) {
                fadeOffset += 5;

                if (fadeOffset > 40) {
                    fadeOffset = 40;
                }
            } else if (!dying && fadeOffset > 0) {
                fadeOffset -= 5;

                if (fadeOffset < 0) {
                    fadeOffset = 0;
                }
            }

            graphics.fillRect(0, 0, screenWidth, fadeOffset);
            graphics.fillRect(0, canvasHeight - fadeOffset, screenWidth, fadeOffset);

            // Highlight lines are drawn along the inner bar edges only while a gap remains between
            // the bars.
            if (fadeOffset < canvasHeight >> 1) {
                graphics.setColor(8355711);
                graphics.drawLine(0, fadeOffset, screenWidth, fadeOffset);
                graphics.drawLine(0, canvasHeight - fadeOffset, screenWidth,
                        canvasHeight - fadeOffset);
                graphics.setColor(12566463);
                graphics.drawLine(0, fadeOffset - 1, screenWidth,
                        fadeOffset - 1);
                graphics.drawLine(0, canvasHeight - fadeOffset + 1,
                        screenWidth, canvasHeight - fadeOffset + 1);
            }

            // Redrawn so that the soft-key icons stay visible above the bars.
            this.drawButtons();
        }

        // Drawn last, so the text box sits above everything else.
        if (messages != null) {
            this.drawTextBox();
        }
    }

    /**
     * Boss meter 90 pixels wide and 13 high, placed 96 pixels from the right edge and 4 from the
     * top.
     */
    private void drawHud() {
        drawMeter(baseDelay, baseWait, screenWidth - 96, 4,
                13, 90, 16777215, 7754252, 14576664, 7345943, 16711680,
                15509880, 12353664, 0);
    }

    /**
     * Draws a horizontal bar filled to value / maxValue of its width. A maxValue of zero or less
     * draws nothing, which also avoids dividing by zero. A negative value counts as empty.
     * Example: value 30 of 120 on a 90-pixel bar fills 22 pixels.
     */
    public static final void drawMeter(int maxValue, int value, int x, int y,
                                       int height, int width, int bgColor, int highlightColor, int shadowColor0,
                                       int shadowColor1, int fillColor, int shadowColor2, int shadowColor3, int borderColor) {
        if (maxValue > 0) {
            int left = x;
            int bottom = y + height - 1;
            graphics.setColor(16777215);
            graphics.drawLine(left, y, (left + width) - 1, y);
            graphics.setColor(bgColor);
            graphics.fillRect(left, y + 1, width, height - 2);
            graphics.setColor(highlightColor);
            graphics.drawLine(left, y + 1, (left + width) - 1, y + 1);

            if (value < 0) {
                value = 0;
            }

            int filled = (value * width) / maxValue;

            if (filled > 0) {
                graphics.setColor(shadowColor0);
                graphics.drawLine(left, y + 2, (left + filled) - 1, y + 2);
                graphics.setColor(shadowColor1);
                graphics.drawLine(left, bottom - 2, (left + filled) - 1, bottom - 2);
            }

            graphics.setColor(fillColor);
            graphics.fillRect(left, y + 3, filled, height - 6);

            if (filled < width) {
                graphics.setColor(shadowColor2);
                graphics.drawLine(left + filled, y + 2, (left + width) - 1, y + 2);
                graphics.setColor(shadowColor3);
                graphics.drawLine(left + filled, bottom - 2, (left + width) - 1, bottom - 2);
            }

            graphics.setColor(borderColor);
            graphics.drawLine(left, bottom - 1, (left + width) - 1, bottom - 1);
            graphics.setColor(16777215);
            graphics.drawLine(left, bottom, (left + width) - 1, bottom);
            // End caps from image 18 sit just outside both ends of the bar.
            GMIDlet.drawFrame(18, left - 2, y + 1, 2, 1, 0, 0);
            GMIDlet.drawFrame(18, (left + width), y + 1, 2, 1, 1, 0);
        }
    }

    /**
     * Draw order sets the layering, with later layers on top: tiles, then hazards, coins, blocks,
     * balls, slots, player, bonus item, bullets (last index first), allSprites, hazards again,
     * allies, actors and flyers.
     */
    private void drawSprites() {
        int i;
        int camX = focusX - halfWidth;
        int camY = viewY - (screenHeight >> 1);
        drawWorld(camX, camY);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (i = 0; i < hazards.length; i++) {
            hazards[i].paint(-camX, -camY);
            hazards[i].update();
        }

        for (i = 0; i < coins.length; i++) {
            // Coins are drawn only where isBlockedAt(coin, 1) holds, but they update every frame.
            if (isBlockedAt(coins[i], 1)) {
                coins[i].paint(-camX, -camY);
            }

            coins[i].update();
        }

        for (i = 0; i < blocks.length; i++) {
            if (blocks[i].collidable) {
                blocks[i].paint(-camX, -camY);
            }
        }

        for (i = 0; i < ballSprites.length; i++) {
            if (ballSprites[i].collidable) {
                ballSprites[i].paint(-camX, -camY);
            }
        }

        for (i = 0; i < blockSlots.length; i++) {
            if (blockSlots[i].collidable) {
                blockSlots[i].paint(-camX, -camY);
            }
        }

        player.paint(-camX, -camY);
        bonusItem.paint(-camX, -camY);

        if (bullets != null) {
            for (i = bullets.length - 1; i >= 0; i--) {
                bullets[i].paint(-camX, -camY);
            }
        }

        for (i = 0; i < allSprites.length; i++) {
            if (allSprites[i].collidable) {
                allSprites[i].paint(-camX, -camY);
            }
        }

        for (i = 0; i < hazards.length; i++) {
            hazards[i].paint(-camX, -camY);
            hazards[i].update();
        }

        for (i = 0; i < allies.length; i++) {
            allies[i].paint(-camX, -camY);
        }

        for (i = 0; i < actors.length; i++) {
            Sprite actor;

            // Only actors whose paint returns true update and take one movement step per frame
            // while moveSteps is positive, counting it down.
            if ((actor = actors[i]).paint(-camX, -camY)) {
                actor.update();

                if (actor.moveSteps > 0) {
                    actors[i].moveStep();
                    actor.moveSteps--;

                    if (actor.moveSteps < 0) {
                        actor.fixedVelX = 0;
                        actor.fixedVelY = 0;
                    }
                }
            }
        }

        for (i = 0; i < flyers.length; i++) {
            if (isBlockedAt(flyers[i], 1)) {
                flyers[i].paint(-camX, -camY);
            }

            flyers[i].update();
        }

    }

    /**
     * Shows baseX as six digits near the top right corner.
     */
    private void drawTimer() {
        GMIDlet.drawNumber(9, baseX, 6, screenWidth - 4, 4, true);
    }

    private void drawStatus() {
        GMIDlet.drawImageSlot(14, 2, 2, Graphics.TOP | Graphics.LEFT);

        // Elapsed time as minutes and seconds
        int secs;
        // Scales by 70/1024: baseY2 8778 gives 600 seconds, shown as 0 seconds and 10 minutes.
        int sec = (secs = (baseY2 * 70) >> 10) % 60;
        int min = secs / 60;

        int digitWidth = GMIDlet.cellSizes[1];
        // Each draw call returns an x position, and the next item starts there plus a
        // quarter-digit gap.
        int tmpx = GMIDlet.drawNumber(9, sec, 2, (digitWidth + 1) * 6 + 8, 4, true)
                + (digitWidth >> 2);
        tmpx = GMIDlet.drawGlyph(9, tmpx, 4, 11) + (digitWidth >> 2);
        GMIDlet.drawNumber(9, min, 2, tmpx, 4, true);
        int tmpy = screenHeight - 30;

        // Mode 8 hides the lives counter.
        if (cameraMode != 8) {
            GMIDlet.drawImageSlot(13, halfWidth + 16, tmpy + 2, Graphics.TOP | Graphics.RIGHT);
            tmpx = GMIDlet.drawNumber(15, livesLeft, 1, halfWidth + 8 + 16,
                    tmpy, false) + 2;
            GMIDlet.drawGlyph(15, tmpx, tmpy, 10);
        }

        // Uses frame column cycleIndex of image 12, which is three frames wide; row 1 is used when
        // bonusItem is active, row 0 otherwise.
        if (cycleIndex > -1) {
            int spriteIndex = bonusItem.active ? 1 : 0;
            int width = GMIDlet.getImageWidth(12) / 3;
            GMIDlet.drawFrame(12, screenWidth
                    - 20 - width, tmpy, 3, 2, cycleIndex,
                    spriteIndex);
        }

        GMIDlet.drawImageSlot(16, 20, tmpy, Graphics.TOP | Graphics.LEFT);
        tmpx = GMIDlet.drawNumber(15, checkpointX, 2, 70,
                tmpy, true) + 2;
        GMIDlet.drawGlyph(15, tmpx, tmpy, 10);
    }

    /**
     * The left icon is always drawn. The right soft key appears only while a text box is up, no
     * dialog is open and no combo is armed; an armed combo (command 14) replaces it with the pair.
     */
    private void drawButtons() {
        int softKeyY = MainCanvas.screenHeight - 20 + 2;

        graphics.setColor(16777215);
        GMIDlet.drawFrame(10, 2, softKeyY, iconWidth, iconHeight, leftIconId, 0);

        if (messages != null) {
            graphics.setColor(65280);

            if (!dialogOpen && comboPulseCount <= 0) {
                GMIDlet.drawFrame(10, screenWidth - 20 - 2, softKeyY, iconWidth, iconHeight, rightIconId,
                        0);
            }
        }

        if (comboPulseCount > 0) {
            GMIDlet.drawFrame(10, screenWidth - 40 + 2, softKeyY, iconWidth, iconHeight, damageIconId, 0);
            GMIDlet.drawFrame(10, screenWidth - 20 - 2, softKeyY, iconWidth, iconHeight, damageIconId + 1, 0);
        }
    }

    /*
     * Loads a level from a packed resource stream, and holds that level's state in mostly static
     * fields that other classes read. It also draws the world backdrop and the dialogue text box.
     * changeLevel puts up the loading menu, calls unload, sets MainCanvas.gameLevel and then calls
     * loadLevel. loadLevel reads a header whose layout depends on levelMode, then sprite tables in a
     * fixed order, then packed placements and path data, and finally builds the player, HUD,
     * projectile and cursor sprites. enterState sets flags and the cursor for a prompt, then calls
     * setText and updateLayout, which fill messages, firstLine, lineCount, boxTop and boxHeight for
     * drawTextBox to read.
     */
	public static boolean debugOn = false;
	private boolean isRunning;
	public static int gameTime;
	public static int topOffset;
	public static int bottomOffset;
	public boolean scrolling;
	public static int startCountdown;
	public static int spawnPosition;
	public static int activeControls;
	public static int globalAnimFrame;
	public static boolean showHud;
	public static int zoomLevel;
	public static int timeCounter;
	public static int timeLimit;
	public static int lineCount;
	public static int promptType;
	public boolean boxAtTop;
	public static int flashEffect;
	private static int sceneryType;
	private static int enemyKind;
	private static int trapKind;
	private boolean unloading;
	public static short playerSpriteId;
	public static int animInstance;
	public static int hudPalette;
	public static byte projectileSpriteId;
	private static byte levelVariant;
	private static short bossParam;
	private volatile boolean finished;
	private int skyColor;
	private int groundColor;
	private static byte levelOption;
	public static short cursorSpriteId;
	/**
	 * Filled only in levelMode 0, as pairs of arrays: even index is a start column followed by row
	 * values, odd index is five shorts per image record.
	 */
	private static short[][] decoratedTiles;
	public static byte soundFlag;
	private static int promptTimer;
	private static int promptStep;
	public static long fpsSystemTime;

	/**
	 * When a background image exists, scene sprites are painted before the map and so appear
	 * behind it; without one, the map is drawn first and the sprites are painted over it. Sprites
	 * are updated only when painted, so a sprite out of range does not advance its animation.
	 */
	private void drawWorld(int camX, int camY) {
		if (backdropIndex >= 0) {
			// In every mode but 3 the screen is split horizontally at half height plus
			// horizonOffset. The image is drawn twice, bgWidth apart, so scrolling by bgScrollX
			// never shows a gap.
			if (cameraMode != 3) {
				graphics.setColor(skyColor);
				graphics.fillRect(0, 0, screenWidth, (screenHeight >> 1) + hudOffsetY);
				graphics.setColor(groundColor);
				graphics.fillRect(0, (screenHeight >> 1) + hudOffsetY, screenWidth, screenHeight);
				GMIDlet.drawImageSlot(backdropIndex, -iconX, (screenHeight >> 1) + hudOffsetY, Graphics.VCENTER | Graphics.LEFT);
				GMIDlet.drawImageSlot(backdropIndex, -iconX + iconSpacing, (screenHeight >> 1) + hudOffsetY, Graphics.VCENTER | Graphics.LEFT);
			} else {
				// Mode 3 splits the screen into left and right halves, and stacks the image three
				// times vertically, bgHeight apart, for vertical scrolling.
				graphics.setColor(skyColor);
				graphics.fillRect(0, 0, halfWidth, screenHeight);
				graphics.setColor(groundColor);
				graphics.fillRect(halfWidth, 0, halfWidth, screenHeight);
				GMIDlet.drawImageSlot(backdropIndex, halfWidth, -iconY, Graphics.TOP | Graphics.HCENTER);
				GMIDlet.drawImageSlot(backdropIndex, halfWidth, -iconY + hudHeight, Graphics.TOP | Graphics.HCENTER);
				GMIDlet.drawImageSlot(backdropIndex, halfWidth, -iconY + (2 * hudHeight), Graphics.TOP | Graphics.HCENTER);
			}
			for (int i = 0; i < altNpcs.length; i++) {
				if (isInRange(altNpcs[i], 3)) {
					altNpcs[i].paint(-camX, -camY);
					altNpcs[i].update();
				}
			}
			physics.renderView(camX, camY);
		} else {
			physics.renderView(camX, camY);
			// Reset to the full screen after renderView, so the sprites are not cut by any clip
			// the map leaves behind.
			graphics.setClip(0, 0, screenWidth, screenHeight);
			for (int i = 0; i < altNpcs.length; i++) {
				if (isBlockedAt(altNpcs[i], 2)) {
					altNpcs[i].paint(-camX, -camY);
					altNpcs[i].update();
				}
			}
		}
	}

	/**
	 * Reads the layout computed by updateLayout, so setText or updateLayout must run first. The
	 * body is two overlapping rectangles forming a cross, which leaves 6-pixel corners for the
	 * corner frames.
	 */
	private void drawTextBox() {
		graphics.setClip(0, boxTop, MainCanvas.screenWidth, MainCanvas.screenHeight);
		graphics.setColor(backColor);
		graphics.fillRect(0, boxTop + 6, screenWidth, boxHeight - 12);
		graphics.fillRect(6, boxTop, screenWidth - 12, boxHeight);
		int y = boxTop;
		// Top border is two black lines over one white line; the bottom border mirrors it, white
		// then two black.
		graphics.setColor(0);
		graphics.drawLine(6, y, screenWidth - 6, y);
		y++;
		graphics.setColor(0);
		graphics.drawLine(6, y, screenWidth - 6, y);
		y++;
		graphics.setColor(0xffffff);
		graphics.drawLine(6, y, screenWidth - 6, y);
		y = boxTop + boxHeight - 3;
		graphics.setColor(0xffffff);
		graphics.drawLine(6, y, screenWidth - 6, y);
		y++;
		graphics.setColor(0);
		graphics.drawLine(6, y, screenWidth - 6, y);
		y++;
		graphics.setColor(0);
		graphics.drawLine(6, y, screenWidth - 6, y);
		// Side borders use the same black-black-white pattern, running only between the 6-pixel
		// corners.
		int x = 0;
		graphics.setColor(0);
		graphics.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x = 1;
		graphics.setColor(0);
		graphics.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x = 2;
		graphics.setColor(0xffffff);
		graphics.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x = screenWidth - 3;
		graphics.setColor(0xffffff);
		graphics.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x++;
		graphics.setColor(0);
		graphics.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		x++;
		graphics.setColor(0);
		graphics.drawLine(x, boxTop + 6, x, boxTop - 6 + boxHeight);
		// rounded corners
		GMIDlet.drawFrame(11, 0, boxTop, 2, 2, 0, 0);
		GMIDlet.drawFrame(11, screenWidth - 6, boxTop, 2, 2, 1, 0);
		GMIDlet.drawFrame(11, 0, boxTop + boxHeight - 6, 2, 2, 0, 1);
		GMIDlet.drawFrame(11, screenWidth - 6, boxTop + boxHeight - 6, 2, 2, 1, 1);
		// A positive promptType puts the indicator at the right, 42 pixels from the edge; zero
		// puts it at the left; a negative value draws no indicator.
		if (promptType > 0) {
			GMIDlet.drawFrame(17, screenWidth - 42, boxTop + boxHeight - 8, 5, 1, promptType, 0);
			cursor.paint(screenWidth - 42, boxTop + boxHeight);
		} else if (promptType > -1) {
			GMIDlet.drawFrame(17, 0, boxTop + boxHeight - 8, 5, 1, 0, 0);
			cursor.paint(42, boxTop + boxHeight);
		}
		// Text starts 2 pixels below the box top with a 7-pixel left margin, which matches the
		// default wrap width of screenWidth - 14 in setText.
		int tY = boxTop + 2;
		for (int j = firstLine; j < firstLine + lineCount; j++) {
			BitmapFont.drawString(0, messages[j], 7, tY, Graphics.TOP | Graphics.LEFT);
			tY += BitmapFont.getGlyphHeight(0);
		}
	}

	/**
	 * Mode picks which flags are set. Modes 0, 1, 3 and 5 add 10 to storyStage only while it is
	 * below 10, so it is raised at most once. arrow becomes promptType and picks the cursor
	 * sequence: 10 if positive, 9 if zero, and the cursor is hidden if negative. The text box is
	 * always placed at the top.
	 */
	private final void enterState(int arrow, int textGroup, int textId, int mode) {
		// Defaults to 15; mode 5 overwrites it with 17 when storyStage is 1 or the level is mode
		// 3.
		player.resetCounter = 15;
		switch (mode) {
			case 0:
				dialogOpen = false;
				unloading = false;
				autoAdvance = true;
				resetPlayerMotion();
				if (phase < 10) {
					phase += 10;
				}
				break;
			case 1:
				dialogOpen = true;
				if (phase < 10) {
					phase += 10;
				}
				break;
			case 2:
				resetPlayerMotion();
				dialogOpen = false;
				break;
			case 3:
				dialogOpen = false;
				autoAdvance = true;
				if (phase < 10) {
					phase += 10;
				}
				break;
			case 4:
				countdown = 100;
				dialogOpen = false;
				break;
			case 5:
				dialogOpen = false;
				if (phase != 1 && cameraMode != 3) {
					autoAdvance = true;
				} else {
					autoAdvance = false;
					player.resetCounter = 17;
				}
				resetPlayerMotion();
				if (phase < 10) {
					phase += 10;
				}
				break;
			default:
				break;
		}
		promptType = arrow;
		if (arrow > 0) {
			cursor.setSequence(10);
			cursor.update();
			cursor.active = true;
		} else if (arrow > -1) {
			cursor.setSequence(9);
			cursor.update();
			cursor.active = true;
		} else {
			cursor.active = false;
		}
		player.fixedVelX = 0;
		promptTimer = 0;
		promptStep = 0;
		loaded = false;
		// cursor must already exist, which loadLevel ensures for every level mode.
		setText(LevelSelectScreen.getText(textGroup, textId), -1, true);
	}

	/**
	 * A negative maxWidth means the screen width minus 7 pixels on each side. The scroll position
	 * restarts at the first wrapped line.
	 */
	public final void setText(String texts, int maxWidth, boolean atTop) {
		if (maxWidth < 0) {
			maxWidth = screenWidth - 14;
		}
		messages = ItemPanel.wrapText(texts, maxWidth, 0);
		firstLine = 0;
		boxAtTop = atTop;
		updateLayout();
	}

	/**
	 * Shows at most maxLines lines from firstLine. For example, with 7 wrapped lines, maxLines 4
	 * and firstLine 4, lineCount is 3; with a 12-pixel glyph height the box is 3 * 12 + 10 = 46
	 * pixels high. If no lines are left, the box is 10 pixels high. A bottom box sits just above
	 * bottomOffset, because screenHeight already excludes it.
	 */
	public final void updateLayout() {
		lineCount = Math.min(zoneIndex, messages.length - firstLine);
		boxHeight = (lineCount * BitmapFont.getGlyphHeight(0)) + 10;
		boxTop = boxAtTop ? 0 : topOffset + screenHeight - boxHeight;
	}

	private void startLevel(int lvlIndex, boolean menu) {
		showingMenu = menu;
		showHud = false;
		// Unlocking is keyed on the current MainCanvas.gameLevel, so it runs before changeLevel
		// overwrites that value.
		if (lvlIndex == LevelSelectScreen.currentLevel - 1) {
			LevelSelectScreen.unlockLevel(MainCanvas.gameLevel);
		}
		changeLevel(lvlIndex);
	}

	/**
	 * Shows menu mode 5 in canvas state 2 and repaints it before the blocking load. The previous
	 * state comes back only if the new level's levelMode is not 0; after a mode 0 load the canvas
	 * stays in state 2.
	 */
	public final void changeLevel(int level) {
		MainCanvas o = (MainCanvas) canvas;
		int st = o.state;
		if (o.state != 2) {
			if (o.currentMenu.mode != 5) {
				o.setMenu(canvas.createMenu(5, null));
			}
			o.state = 2;
		}
		repaintCanvas();
		unload();
		MainCanvas.gameLevel = level;
		loadLevel();
		if (cameraMode != 0) {
			o.state = st;
		}
	}

	private void repaintCanvas() {
		((MainCanvas) canvas).repaintNow();
	}

	/**
	 * Every table reference is cleared and the collector is run before the new stream is opened,
	 * so the previous level's data can be freed first. The reads below must follow the resource's
	 * byte layout exactly; any step out of order shifts every later field.
	 */
	private void loadLevel() {
		try {
			System.currentTimeMillis();
			SoundPlayer.stop();
			blockSlots = null;
			blocks = null;
			ballSprites = null;
			allSprites = null;
			hazards = null;
			coins = null;
			allies = null;
			pathPoints = null;
			decoratedTiles = null;
			bullets = null;
			flyers = null;
			altNpcs = null;
			actors = null;
			attackParams = null;
			bounds = null;
			LevelSelectScreen.unloadResources();
			System.gc();
			// Resolves to "/a/l" followed by the level number, for example "/a/l3".
			String name = "/l" + MainCanvas.gameLevel;
			DataInputStream dis = new DataInputStream(
					getClass().getResourceAsStream((name.startsWith("/") ? "/a" : "/a/") + name));
			dis.readInt();
			// Start column and row become pixels: x is the tile centre and y the tile's bottom
			// edge. With a tileSize of 16, column 3 and row 2 give x = 56 and y = 48.
			int playerStartX = (dis.readShort() * TileMap.tileSize) + (TileMap.tileSize >> 1);
			int playerStartY = (dis.readShort() * TileMap.tileSize) + TileMap.tileSize;
			dis.readShort();
			cameraMode = dis.readByte();
			byte tileSetId = -1;
			backdropIndex = -1;
			boolean hasTileSet = false;
			// Defaults are reset here, because each mode reads only some of these values and the
			// rest would otherwise keep the previous level's data.
			levelOption = 0;
			itemB = -1;
			itemA = -1;
			checkpointCount = -1;
			itemC = -1;
			activeIndex = -1;
			zoneIndex = 4;
			soundFlag = 0;
			finished = false;
			// Uses projectileSpriteId unless property 2 overrides it; the lead id stays -1 unless
			// property 1 sets it.
			byte projectileId = projectileSpriteId;
			byte leadProjectileId = -1;
			debugOn = false;
			repaintCanvas();
			switch (cameraMode) {
				case 0: {
					hasTileSet = false;
					tileSetId = (byte) (dis.readByte() & 0xff);
					MainCanvas.tileStyle = dis.readByte();
					dis.readInt();
					byte groupCount = (byte) (dis.readByte() & 0xff);
					soundFlag = dis.readByte();
					dis.readShort();
					// each group: a row list followed by its image records of 5 values
					decoratedTiles = new short[groupCount * 2][];
					for (int i = 0; i < groupCount * 2; i += 2) {
						byte startCol = (byte) (dis.readByte() & 0xff);
						short rows = dis.readShort();
						decoratedTiles[i] = new short[rows + 1];
						decoratedTiles[i][0] = (short) startCol;
						for (int j = 1; j < rows + 1; j++) {
							decoratedTiles[i][j] = dis.readShort();
						}
						byte numImages = (byte) (dis.readByte() & 0xff);
						dis.readShort();
						decoratedTiles[i + 1] = new short[numImages * 5];
						for (int k = 0; k < numImages; k++) {
							decoratedTiles[i + 1][(k * 5) + 0] = (short) (byte) (dis.readByte() & 0xff);
							decoratedTiles[i + 1][(k * 5) + 1] = dis.readShort();
							decoratedTiles[i + 1][(k * 5) + 2] = dis.readShort();
							decoratedTiles[i + 1][(k * 5) + 3] = (short) (byte) (dis.readByte() & 0xff);
							decoratedTiles[i + 1][(k * 5) + 4] = (short) (byte) (dis.readByte() & 0xff);
							dis.readShort();
						}
					}
					// Mode 0 reserves a 20-pixel strip at the bottom of the screen.
					topOffset = 0;
					bottomOffset = 20;
					break;
				}
				case 1:
				case 8: {
					hasTileSet = true;
					tileSetId = dis.readByte();
					backdropIndex = dis.readByte();
					sideOffset = dis.readByte();
					hudOffsetY = dis.readByte();
					skyColor = dis.readInt();
					groundColor = dis.readInt();
					hudPalette = dis.readByte();
					levelOption = dis.readByte();
					MainCanvas.tileStyle = dis.readByte();
					// Optional properties are tagged records: tag 0 is the start script and tag 1 a
					// row list scaled by 16. Other tags carry no payload here.
					short nProps = dis.readShort();
					for (int iP = 0; iP < nProps; iP++) {
						switch (dis.readByte()) {
							case 0:
								itemA = dis.readByte();
								break;
							case 1: {
								short count = dis.readShort();
								bounds = new int[count];
								for (int nS = 0; nS < count; nS++) {
									bounds[nS] = dis.readByte() * 16;
								}
								break;
							}
							default:
								break;
						}
					}
					topOffset = 0;
					bottomOffset = 0;
					levelVariant = 11;
					break;
				}
				case 2:
				case 5:
				case 6:
				case 7: {
					hasTileSet = true;
					tileSetId = dis.readByte();
					backdropIndex = dis.readByte();
					sideOffset = dis.readByte();
					hudOffsetY = dis.readByte();
					skyColor = dis.readInt();
					groundColor = dis.readInt();
					hudPalette = dis.readByte();
					bossType = dis.readByte();
					defaultBlockType = dis.readShort();
					MainCanvas.tileStyle = dis.readByte();
					timeLimit = dis.readShort();
					// Rescales the stored value by 1024/70; a stored 35 becomes 35 * 1024 / 70 =
					// 512.
					timeLimit = (timeLimit << 10) / 70;
					short nProps = dis.readShort();
					for (int iP = 0; iP < nProps; iP++) {
						switch (dis.readByte()) {
							case 0:
								itemA = dis.readByte();
								break;
							case 1:
								leadProjectileId = dis.readByte();
								break;
							case 2:
								projectileId = dis.readByte();
								break;
							case 3: {
								short count = dis.readShort();
								bounds = new int[count];
								for (int nS = 0; nS < count; nS++) {
									bounds[nS] = dis.readByte();
								}
								break;
							}
							case 4: {
								attackParams = new int[dis.readShort()];
								// Only the first entry is scaled, as value * 16, shifted left by
								// 8, divided by 100; a byte of 50 gives 800 << 8 / 100 = 2048. The
								// remaining entries are stored raw.
								attackParams[0] = (dis.readByte() * 16 << 8) / 100;
								for (int k = 1; k < attackParams.length; k++) {
									attackParams[k] = dis.readByte();
								}
								break;
							}
							case 5:
								soundFlag = dis.readByte();
								break;
							case 6:
								itemB = dis.readByte();
								break;
							// Tags 0, 6 and 7 carry the level's scripts: the start, the win
							// and the one run when lives run out.
							case 7:
								itemC = dis.readByte();
								break;
							default:
								break;
						}
					}
					levelVariant = 99;
					topOffset = 0;
					bottomOffset = 0;
					break;
				}
				case 3: {
					hasTileSet = true;
					tileSetId = dis.readByte();
					backdropIndex = dis.readByte();
					sideOffset = dis.readByte();
					hudOffsetY = 0;
					skyColor = dis.readInt();
					groundColor = dis.readInt();
					hudPalette = -1;
					levelOption = -1;
					MainCanvas.tileStyle = dis.readByte();
					dis.readShort();
					topOffset = 0;
					bottomOffset = 0;
					levelVariant = 11;
					break;
				}
				default:
					break;
			}
			// Any tile style outside 0 to 7 falls back to 1.
			if (MainCanvas.tileStyle < 0 || MainCanvas.tileStyle > 7) {
				MainCanvas.tileStyle = 1;
			}
			repaintCanvas();
			screenWidth = MainCanvas.screenWidth;
			halfWidth = screenWidth >> 1;
			// Play area height excludes the reserved strips; a 320-pixel canvas in mode 0 gives
			// 300.
			screenHeight = MainCanvas.screenHeight - topOffset - bottomOffset;
			if (hasTileSet) {
				loadLevel(tileSetId, 0);
			}
			repaintCanvas();
			// Each table is a count followed by records; the numeric flag passed with it differs
			// per table.
			blockSlots = new Sprite[dis.readShort()];
			readSprites(dis, blockSlots, (byte) 8);
			repaintCanvas();
			blocks = new Sprite[dis.readShort()];
			readSprites(dis, blocks, (byte) 2);
			repaintCanvas();
			ballSprites = new Sprite[dis.readShort()];
			readSprites(dis, ballSprites, (byte) 16);
			// Templates are only prototypes for placedSprites and are not kept after this method.
			Sprite[] templates = new Sprite[dis.readShort()];
			readSprites(dis, templates, (byte) 64);
			repaintCanvas();
			hazards = new Sprite[dis.readShort()];
			readSprites(dis, hazards, (byte) 32);
			coins = new Sprite[dis.readShort()];
			readSprites(dis, coins, (byte) 32);
			repaintCanvas();
			allies = new Sprite[dis.readShort()];
			readSprites(dis, allies, (byte) 65);
			repaintCanvas();
			actors = new Sprite[dis.readShort()];
			readSprites(dis, actors, (byte) 65);
			repaintCanvas();
			pathPoints = new int[dis.readShort()];
			for (int i = 0; i < pathPoints.length; i++) {
				pathPoints[i] = dis.readInt() & ~0;
			}
			// With no templates, the placement list is discarded even if the stream held entries.
			if (templates.length == 0) {
				allSprites = new Sprite[0];
				pathPoints = new int[0];
			} else {
				int pI = 0;
				// Mode 8 makes one placed sprite per template, in template order, and ignores
				// placements and spawn markers.
				if (cameraMode == 8) {
					allSprites = new Sprite[templates.length];
					for (int i = 0; i < templates.length; i++, pI++) {
						allSprites[pI] = new Sprite(templates[i]);
						allSprites[pI].loaded = true;
						allSprites[pI].resetPosition();
						allSprites[pI].setSequence(allSprites[i].idleSequence);
						allSprites[pI].update();
					}
				} else {
					// Spawn markers fill the first slots, followed by one slot per placement.
					int offset = 0 + (blockSlots != null ? blockSlots.length : 0);
					allSprites = new Sprite[offset + (pathPoints != null ? pathPoints.length : 0)];
					if (blockSlots != null && blockSlots.length > 0) {
						checkpointCount = 0;
						for (int i = 0; i < blockSlots.length; i++, pI++) {
							// Every marker is an inactive copy of template 1 showing sequence 3,
							// so this path needs at least two templates whenever spawn sprites
							// exist.
							allSprites[pI] = new Sprite(templates[1]);
							allSprites[pI].loaded = true;
							allSprites[pI].resetPosition();
							allSprites[pI].setSequence(3);
							allSprites[pI].update();
							allSprites[pI].active = false;
						}
					}
					if (pathPoints != null && pathPoints.length > 0) {
						for (int i = 0; i < pathPoints.length; i++, pI++) {
							// packed placement: template in bits 26-27, x in bits 13-25, y in bits 0-12
							int pIndex = (pathPoints[i] >> 26) & 3;
							int x = (pathPoints[i] >> 13) & 0x1fff;
							int y = pathPoints[i] & 0x1fff;
							allSprites[pI] = new Sprite(templates[pIndex]);
							allSprites[pI].loaded = true;
							allSprites[pI].posX = x;
							allSprites[pI].posY = y;
							// Records which of the four templates the sprite came from.
							allSprites[pI].resetCounter = pIndex;
							allSprites[pI].resetPosition();
							allSprites[pI].setSequence(allSprites[pI].idleSequence);
							allSprites[pI].update();
						}
					}
				}
			}
			repaintCanvas();
			dis.readShort();
			flyers = new Sprite[dis.readShort()];
			readSprites(dis, flyers, (byte) 68);
			altNpcs = new Sprite[dis.readShort()];
			readSprites(dis, altNpcs, (byte) 69);
			repaintCanvas();
			try {
				// If reading paths throws, the level gets an empty path list instead of failing
				// the whole load.
				animData = new short[dis.readShort()][];
				for (int iA = 0; iA < animData.length; iA++) {
					// the first five slots are left free as a header
					short[] path = new short[(dis.readShort() / 2) + 5];
					for (int iA0 = 5; iA0 < path.length; iA0++) {
						path[iA0] = dis.readShort();
					}
					animData[iA] = path;
				}
			} catch (Exception e) {
				animData = new short[0][];
				dis.close();
			}
			dis.close();
			repaintCanvas();
			// Mode 0 levels get no player, HUD or projectile setup; only the cursor below is
			// built.
			if (cameraMode != 0) {
				// The player is built only once and then reused across levels; only its position
				// and velocity are reset each load.
				if (player == null) {
					player = new Sprite(Sprite.sprites[playerSpriteId]);
					player.setReady();
					player.active = true;
					player.setSequence(0);
					player.update();
					Sprite.acquireSprite(playerSpriteId);
					player.behaviourType = 1;
					player.forcedDirection = 1;
					player.idleSequence = 0;
				}
				repaintCanvas();
				bonusItem = new Sprite(Sprite.sprites[hudSpriteId]);
				bonusItem.setReady();
				// HUD palettes 1 to 3 map to offsets 0 to 2; any other value uses 0.
				if (hudPalette > 0 && hudPalette <= 3) {
					bonusItem.paletteOffset = hudPalette - 1;
				} else {
					bonusItem.paletteOffset = 0;
				}
				bonusItem.active = false;
				bonusItem.setSequence(0);
				bonusItem.update();
				Sprite.acquireSprite(hudSpriteId);
				bonusItem.behaviourType = 4;
				bonusItem.halfWidth = 2;
				bonusItem.height = 2;
				if (cameraMode != 1 && cameraMode != 3 && cameraMode != 8) {
					if (cameraMode == 2 || cameraMode == 5 || cameraMode == 6 || cameraMode == 7) {
						// Boss type sets the projectile pool. 91 and 95 get 15 projectiles with
						// slot 0 from the lead sprite; 92 gets 4 lead sprites; 94 gets 5. Any
						// other type gets none.
						switch (bossType) {
							case 91:
							case 95:
								bullets = new Sprite[15];
								bullets[0] = new Sprite(Sprite.sprites[leadProjectileId]);
								bullets[0].setReady();
								bullets[0].active = false;
								Sprite.acquireSprite(leadProjectileId);
								bullets[0].behaviourType = 67;
								for (int i = 1; i < bullets.length; i++) {
									bullets[i] = new Sprite(Sprite.sprites[projectileId]);
									bullets[i].setReady();
									bullets[i].active = false;
									bullets[i].behaviourType = 67;
								}
								// acquireSprite runs once per sprite id, not once per instance.
								Sprite.acquireSprite(projectileId);
								break;
							case 92:
								bullets = new Sprite[4];
								for (int i = 0; i < bullets.length; i++) {
									bullets[i] = new Sprite(Sprite.sprites[leadProjectileId]);
									bullets[i].setReady();
									bullets[i].active = false;
									bullets[i].behaviourType = 67;
									bullets[i].jumpSequence = 3;
									bullets[i].setSequence(2);
									bullets[i].update();
								}
								Sprite.acquireSprite(leadProjectileId);
								break;
							case 94:
								bullets = new Sprite[5];
								for (int i = 0; i < bullets.length; i++) {
									bullets[i] = new Sprite(Sprite.sprites[projectileId]);
									bullets[i].setReady();
									bullets[i].active = false;
									bullets[i].behaviourType = 67;
								}
								Sprite.acquireSprite(projectileId);
								break;
							default:
								break;
						}
					}
				} else if (blockSlots != null && blockSlots.length > 0) {
					bullets = new Sprite[5];
					for (int i = 0; i < bullets.length; i++) {
						bullets[i] = new Sprite(Sprite.sprites[projectileId]);
						bullets[i].setReady();
						bullets[i].active = false;
						bullets[i].behaviourType = 67;
					}
					Sprite.acquireSprite(projectileId);
				}
				player.posX = playerStartX;
				player.posY = playerStartY;
				// Fixed-point copies hold the pixel position shifted left by 8, so a posX of 56
				// becomes 14336.
				player.fixedX = player.posX << 8;
				player.fixedY = player.posY << 8;
				player.fixedVelX = 0;
				player.fixedVelY = 0;
			}
			// Built for every mode, because enterState and drawTextBox use it even in mode 0
			// levels.
			cursor = new Sprite(Sprite.sprites[cursorSpriteId]);
			cursor.setReady();
			cursor.active = false;
			cursor.setSequence(0);
			Sprite.acquireSprite(cursorSpriteId);
			cursor.behaviourType = 66;
			repaintCanvas();
			Sprite.updateImageCache();
			repaintCanvas();
			// gameTime and scrolling are cleared after reset and resume have run.
			reset();
			resume();
			repaintCanvas();
			gameTime = 0;
			scrolling = false;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

    /*
     * Runs one level of the game: it loads the tile map, background and backdrop images from
     * resources, builds actors from scripts, and each tick steps the scripts, pages the message box
     * and calls the update routine chosen by cameraMode. The per-mode routines share the player, the
     * slot arrays, bounds and the camera fields, and each finishes with moveCamera and updateEffects.
     * Much of the state is static and is read by other classes. loadLevel must run before tick,
     * because the camera limits and parallax slopes it computes are used by every render routine.
     * unload releases the sprite graphics and the level images again.
     */
  private int         loadedLevel = -1;
  public  static int  checkpointCount;
  private static int  cameraY;
  
  private void loadLevel(int level, int variant)
  {
    try 
    {
      DataInputStream input;
      Class cls = getClass();
      StringBuffer fileName = new StringBuffer();
      String path = "/b"+level;
      // path always begins with "/", so level 3 resolves to "/a/b3"; the background and backdrop
      // names below are built the same way.
      fileName.append(path.startsWith("/") ? "/a" : "/a/").append(path);
      path = fileName.toString();
      input = new DataInputStream(cls.getResourceAsStream(path));
      // One leading byte of the map resource is skipped before TileMap.load reads the rest.
      input.readByte();
      physics = new TileMap(screenWidth, screenHeight);
      physics.load(input);
      physics.ensureBuffer(screenWidth, screenHeight);
      // The anchor values left by the loader, plus one, become the width and height passed to
      // setBounds, and the anchors are reset to zero.
      int w = physics.anchorX + 1;
      physics.anchorX = 0;
      int h = physics.anchorY + 1;
      physics.anchorY = 0;
      physics.setBounds(0, 0, w, h);
      input.close();
      // Slots 7 (backdrop) and 8 (background) still hold the previous level's images until they
      // are reloaded below.
      GMIDlet.images[7] = null;
      GMIDlet.images[8] = null;
      try 
      {
        // The background resource is chosen by the map's backgroundIndex rather than by the level
        // number, and it is loaded into slot 8 with the given variant.
        loadedLevel = physics.version;
        loadVariant = variant;
        cls = getClass();
        fileName = new StringBuffer();
        path = "/bg"+loadedLevel;
        fileName.append(path.startsWith("/") ? "/a" : "/a/").append(path);
        path = fileName.toString();
        input = new DataInputStream(cls.getResourceAsStream(path));
        GMIDlet.loadImages(input, GMIDlet.images, GMIDlet.imageSizes, 8, loadVariant, false);
        input.close();
        physics.tileset = GMIDlet.images[8];
        // Gives the image width in tiles; for example, an image ten tiles wide yields 10.
        physics.tilesPerRow = physics.tileset.getWidth() / TileMap.tileSize;
      }
      catch (Exception e)
      {
        input.close();
      }
      // After a successful load backdropIndex is set to 7, the image slot, so frameWidth and
      // frameHeight can read it; on failure -1 turns parallax off.
      if (backdropIndex >= 0)
      {
        try
        {
          cls = getClass();
          fileName = new StringBuffer();
          path = "/bx"+backdropIndex;
          fileName.append(path.startsWith("/") ? "/a" : "/a/").append(path);
          path = fileName.toString();
          input = new DataInputStream(cls.getResourceAsStream(path));
          GMIDlet.loadImages(input, GMIDlet.images, GMIDlet.imageSizes, 7, -1, false);
          input.close();
          backdropIndex = 7;
        }
        catch (Exception e) { backdropIndex = -1; }
      }
      // The camera centre stays at least half a view away from each map edge. With halfWidth 88
      // and a map 1600 px wide, x runs from 88 to 1512.
      cameraMinX = halfWidth;
      baseY = screenHeight >> 1;
      cameraX = cameraMinX;
      focusX = cameraMinX;
      cameraY2 = baseY;
      viewY = baseY;
      maxX = physics.pixelWidth - halfWidth;
      maxY = physics.pixelHeight - (screenHeight >> 1);
      previousMinX = maxX;
      cameraOriginX = cameraMinX;
      leftLimit = cameraOriginX;
      if (backdropIndex < 0)
      {
        // Without a backdrop the end points equal the camera limits, so both slopes come out as
        // 256, which is 1.0 in 8.8 fixed point.
        startLeftBound = cameraMinX;
        endLeft = physics.pixelWidth - halfWidth;
        scrollBase = baseY;
        endTop = physics.pixelHeight - (screenHeight >> 1);
        slopeX = ((endLeft - startLeftBound) << 8) / (maxX - cameraMinX);
        scrollFactor = ((endTop - scrollBase) << 8) / (maxY - baseY);
      }
      else
      {
        // The backdrop frame size sets how far it scrolls. With iconSpacing 240, sideOffset 1,
        // halfWidth 88 and maxX 1512, endLeft is 152 and slopeX is (64 << 8) / 1424 = 11, so the
        // backdrop moves about 11/256 as far as the camera.
        iconSpacing = GMIDlet.getImageWidth(backdropIndex);
        hudHeight = GMIDlet.getImageHeight(backdropIndex);
        if (cameraMode == 6)
        {
          // The width is clamped to at most 300 and then raised to the screen width, so on screens
          // wider than 300 px the screen width wins.
          if (iconSpacing > 300) iconSpacing = 300;
          if (iconSpacing < screenWidth) iconSpacing = screenWidth;
        }
        startLeftBound = cameraMinX;
        endLeft = (iconSpacing * sideOffset) - halfWidth;
        slopeX = ((endLeft - startLeftBound) << 8) / (maxX - cameraMinX);
        // Outside mode 3 scrollFactor is not recomputed and keeps the value it had before.
        if (cameraMode == 3)
        {
          scrollBase = baseY;
          endTop = (hudHeight * sideOffset) - (screenHeight >> 1);
          scrollFactor = ((endTop - scrollBase) << 8) / (maxY - baseY);
        }
      }
    }
    catch (Exception e) { }
  }
  
  /**
   * Reads one actor script per slot and converts its tile start to pixels: x becomes the tile
   * centre (tile * 16 + 8) and y the bottom of the tile ((tile + 1) * 16), so tile (3, 5) starts
   * at (56, 96). For types 68 and 69, a start coordinate of zero or less keeps the position the
   * script already set. Graphics are requested per actor and loaded in one batch after the loop.
   */
  private void readSprites(DataInputStream input, Sprite[] spriteSlots, byte type)
  {
    try
    {
      for (int i = 0; i < spriteSlots.length; i++)
      {
        Sprite sprite = new Sprite();
        sprite.loadSpriteScript(input);
        sprite.loaded = true;
        // Kachel- in Pixelkoordinaten umrechnen
        switch (type) 
        {
          case 68:
          case 69:
            if (sprite.startX <= 0)
              sprite.startX = (short)sprite.posX;
            else
              sprite.startX = (short)(sprite.startX * 16 + 8);
            if (sprite.startY <= 0)
              sprite.startY = (short)sprite.posY;
            else
              sprite.startY = (short)((sprite.startY + 1) * 16);
            break;
          default:
            sprite.startX = (short)(sprite.startX * 16 + 8);
            sprite.startY = (short)((sprite.startY + 1) * 16);
            break;
        }
        sprite.posX = sprite.startX;
        sprite.posY = sprite.startY;
        // A negative start variant defaults both the facing and the stored start variant to 1.
        if (sprite.startVariant > -1)
          sprite.direction = sprite.startVariant;
        else
          sprite.direction = sprite.startVariant = 1;
        sprite.sequenceOverride = -1;
        // The idle sequence is set and stepped once before resetPosition, so the actor starts in
        // that sequence.
        if (sprite.idleSequence >= 0)
        {
          sprite.setSequence(sprite.idleSequence);
          sprite.update();
        }
        sprite.resetPosition();
        // Actors with a half width of 16 are moved 8 px right, and the 8.8 fixed-point copy of x
        // is refreshed to match.
        if (sprite.halfWidth == 16)
        {
          sprite.startX += 8;
          sprite.posX += 8;
          sprite.fixedX = sprite.posX << 8;
        }
        // Script velocities are scaled into 8.8 units: an initVelX of 10 gives 10 * 16 = 160,
        // shifted to 40960, then divided by 10 and 22 to give 186.
        sprite.fixedVelX = ((sprite.initVelX * 16) << 8) / 10 / 22;
        sprite.fixedVelY = ((sprite.initVelY * 16) << 8) / 10 / 22;
        sprite.startState = sprite.initialState;
        Sprite.acquireSprite(sprite.spriteIndex);
        sprite.behaviourType = type;
        spriteSlots[i] = sprite;
      }
    }
    catch (Exception e) { }
    // Still runs when a read failed partway, so the sprites requested before the failure are
    // loaded and later slots stay null.
    if (spriteSlots != null && spriteSlots.length > 0)
      Sprite.updateImageCache();
  }
  
  public final void unload()
  {
    // Sprites are released before the image slots are cleared; both must happen before the next
    // loadLevel.
    freeSprites();
    GMIDlet.images[7] = null;
    GMIDlet.images[8] = null;
  }
  
  private void freeSprites()
  {
    // Every list is released and nulled in turn; one exception stops the remaining lists.
    try
    {
      if (player != null) player = freeSprite(player);
      if (bonusItem != null) bonusItem = freeSprite(bonusItem);
      if (cursor != null) cursor = freeSprite(cursor);
      if (blockSlots != null)
      {
        for (int i = 0; i < blockSlots.length; i++)
          blockSlots[i] = freeSprite(blockSlots[i]);
      }
      if (blocks != null)
      {
        for (int i = 0; i < blocks.length; i++)
          blocks[i] = freeSprite(blocks[i]);
      }
      if (ballSprites != null)
      {
        for (int i = 0; i < ballSprites.length; i++)
          ballSprites[i] = freeSprite(ballSprites[i]);
      }
      if (allSprites != null)
      {
        for (int i = 0; i < allSprites.length; i++)
          allSprites[i] = freeSprite(allSprites[i]);
      }
      if (hazards != null)
      {
        for (int i = 0; i < hazards.length; i++)
          hazards[i] = freeSprite(hazards[i]);
      }
      if (coins != null)
      {
        for (int i = 0; i < coins.length; i++)
          coins[i] = freeSprite(coins[i]);
      }
      if (allies != null)
      {
        for (int i = 0; i < allies.length; i++)
          allies[i] = freeSprite(allies[i]);
      }
      if (bullets != null)
      {
        for (int i = 0; i < bullets.length; i++)
          bullets[i] = freeSprite(bullets[i]);
      }
      if (flyers != null)
      {
        for (int i = 0; i < flyers.length; i++)
          flyers[i] = freeSprite(flyers[i]);
      }
      if (altNpcs != null)
      {
        for (int i = 0; i < altNpcs.length; i++)
          altNpcs[i] = freeSprite(altNpcs[i]);
      }
      if (actors != null)
      {
        for (int i = 0; i < actors.length; i++)
          actors[i] = freeSprite(actors[i]);
      }
    }
    catch (Exception e) { }
  }
  
  /**
   * Always returns null, so callers clear their reference in the same assignment that releases the
   * graphics.
   */
  private Sprite freeSprite(Sprite sprite)
  {
    if (sprite != null)
      Sprite.releaseSprite(sprite.spriteIndex);
    return null;
  }
  
  /**
   * Makes the current pose the respawn point; with eventPos the x comes from TileMap.lastEventX
   * instead of the player.
   */
  private final void setPlayerPose(boolean eventPos)
  {
    player.startX = (short)(eventPos ? TileMap.lastEventX : player.posX);
    player.startY = (short)player.posY;
    player.startVariant = player.direction;
  }
  
  /**
   * Also keeps a copy in moveX, moveY and moveZ, which respawn restores once the lives run out.
   */
  private final void savePlayerPose(boolean eventPos)
  {
    setPlayerPose(eventPos);
    moveX = player.startX;
    moveY = player.startY;
    moveZ = player.startVariant;
  }
  
  /**
   * Only acts while autoPlay is set, debug mode is off and no animation phase (14) is running. The
   * sequence is applied to the player at once only for sequence 22 or in mode 2; otherwise just
   * the reset counter is set. animFrames counts up from 1 - frameCount, so 5 frames start at -4.
   */
  private final void startAnimation(int sequenceIndex, int frameCount)
  {
    if (!autoPlay) return;
    if (debugMode)
      return;
    if (phase != 14)
    {
      player.resetCounter = sequenceIndex;
      if (sequenceIndex == 22 || cameraMode == 2) 
      {
        animId = sequenceIndex;
        player.setSequence(sequenceIndex);
        player.update();
      }
      animFrames = -1 * frameCount + 1;
      resetPlayerMotion();
      phase = 14;
      SoundPlayer.playSound2(16);
    }
  }
  
  private final void startIdle()
  {
    if (!autoPlay) return;
    if (debugMode)
      return;
    // Skips the call when the idle animation 10 is already running, so the sound and the ally
    // reset happen once.
    if (animId != 10)
    {
      player.resetCounter = 10;
      animId = 10;
      animFrames = -1;
      resetPlayerMotion();
      phase = 13;
      if (allies != null)
        for (int i = 0; i < allies.length; i++)
         if (allies[i].active)
           allies[i].active = false;
      SoundPlayer.playSound2(15);
    }
  }
  
  /**
   * In mode 8 the player never respawns and the game returns to the menu. Otherwise one life is
   * used; when it goes below zero the lives are refilled to 3 and the pose saved by savePlayerPose
   * is restored. Then the player, allies, blocks, enemies and balls are reset for the retry.
   */
  private final void respawn()
  {
    if (cameraMode == 8) 
    {
      phase = 0;
      animId = 0;
      exitToMenu();
      return;
    }
    livesLeft--;
    if (livesLeft < 0)
    {
      livesLeft = 3;
      player.startX = (short)moveX;
      player.startY = (short)moveY;
      player.startVariant = (short)moveZ;
      // Liegt der Startpunkt in festem Gelaende, nach oben versetzen
      if (physics.isSolidAt(player.startX, player.startY))
      {
        player.startY -= 16;
        if (physics.isSolidAt(player.startX, player.startY))
          player.startY -= 8;
      }
    }
    for (int i = 0; i < allies.length; i++)
      allies[i].active = false;
    player.reinitialize();
    resetPlayerMotion();
    inputFlags = 0;
    cameraY = 0;
    phase = 0;
    player.setSequence(0);
    player.resetCounter = 0;
    animId = 0;
    bonusItem.active = false;
    for (int i = 0; i < blocks.length; i++)
    {
      // Blocks whose reset counter is 8 keep their state across a respawn.
      if (blocks[i].resetCounter != 8)
        blocks[i].reinitialize();
    }
    if (bullets != null)
    {
      for (int i = 0; i < bullets.length; i++)
        resetEnemy(i);
    }
    for (int i = 0; i < blockSlots.length; i++)
      blockSlots[i].reinitialize();
    for (int i = 0; i < ballSprites.length; i++)
    {
      // Balls that are inactive or past sequence 0 are reset, which also clears the cursor
      // selection.
      if (!ballSprites[i].active || ballSprites[i].currentSequenceIndex > 0)
      {
        ballSprites[i].reinitialize();
        cursorIndex = -1;
      }
    }    
  }
  
  /**
   * Advances the game one frame and paces it to about 70 ms. The first time tickCount exceeds 1,
   * the camera is locked, the menu is removed, a repaint is forced, the start sound plays and
   * script itemA runs if set. Once exiting is set only the frame pacing still runs.
   */
  public final boolean tick()
  {
    if (!cameraLocked && tickCount > 1)
    {
      cameraLocked = true;
      ((MainCanvas)canvas).setMenu(null);
      ((Canvas)canvas).serviceRepaints();
      SoundPlayer.playSound2(MainCanvas.startMode);
      if (itemA >= 0)
        runScript(itemA, (short)0, (short)0);
    }
    frameStart = System.currentTimeMillis();
    tickCount++;
    if (!exiting)
    {
      // Scripts are paused while a message box is showing, unless it is a dialog.
      if (messages == null || dialogOpen)
      {
        for (int i = 0; i < animData.length; ++i)
          stepScript(i);
      }
      // Copies this tick's input so the render routines can test bit 0x10 after handleInput has
      // changed inputFlags.
      cameraY = inputFlags;
      if (messages != null)
        handleInput();
      switch (cameraMode)
      {
        case 1:
        case 8:
          updateFrame();
          break;
        case 2:
          renderPlatform();
          break;
        case 3:
          updateScrolling();
          break;
        case 5:
          renderScroller();
          break;
        case 6:
          updateEnemies();
          break;
        case 7:
          renderRunner();
          break;
      }
      ((Canvas)canvas).repaint();
      ((Canvas)canvas).serviceRepaints();
    }
    // Bildrate auf etwa 70 ms pro Frame begrenzen
    frameDelay = (frameStart + 70) - System.currentTimeMillis();
    // For example, a frame that took 25 ms waits 45 ms; a frame that took 80 ms only yields the
    // thread.
    if (frameDelay > 0)
    {
      synchronized (this)
      {
        try { this.wait(frameDelay); }
        catch (InterruptedException e) { }
      }
    }
    else
      Thread.yield();
    return redrawPending;
  }
  
  /**
   * Pages through messages zoneIndex lines at a time and decides when the box closes. With 7 lines
   * and zoneIndex 3, firstLine goes 0, 3, 6, and another advance key (0x80) at 6 sets next because
   * 9 is not below 7. Bit 0x20 moves back, never below 0, and bit 0x40 moves forward but never
   * closes the box.
   */
  private void handleInput()
  {
    boolean next = false;
    if (inputFlags != 0)
    {
      if ((inputFlags & 0x20) != 0)
      {
        if ((firstLine -= zoneIndex) < 0)
          firstLine = 0;
      }
      else if ((inputFlags & 0x40) != 0)
      {
        if (firstLine + zoneIndex < messages.length)
          firstLine += zoneIndex;
      }
      else if ((inputFlags & 0x80) != 0)
      {
        if (firstLine + zoneIndex < messages.length)
          firstLine += zoneIndex;
        else
          next = true;
      }
      else if (cameraMode == 0 && (inputFlags & 8) != 0)
      {
        if (firstLine + zoneIndex < messages.length)
        {
          firstLine += zoneIndex;
          inputFlags = 0;
          cameraY = 0;
        }
      }
      else
      {
        // In mode 0 bit 0x100 returns early, so neither refreshMessages nor the countdown check
        // runs on that tick.
        if (cameraMode == 0 && (inputFlags & 0x100) != 0)
          return;
        if ((inputFlags & 0x110) != 0)
        {
          // With bit 0x100 and a combo armed, script comboWindow is stepped and the box closes;
          // otherwise the key pages on or closes on the last page.
          if ((inputFlags & 0x100) != 0 && comboPulseCount > 0)
          {
            stepScript(comboWindow);
            next = true;
          }
          else if (firstLine + zoneIndex < messages.length)
          {
            firstLine += zoneIndex;
            inputFlags = 0;
            cameraY = 0;
          }
          else
            next = true;
        }
      }
      updateLayout();
    }
    if (countdown >= 0)
    {
      // Values 1, 4 to 9 and 20 close the box once the player's reset counter equals countdown.
      // Values 2 and 3 close it at once when the counter is 2 or 3. Value 100 counts lastIndexC
      // down each tick. Value 101 waits for bit 0x10 or 0x100 and consumes all other input.
      switch (countdown)
      {
        case 1:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 20:
          if (countdown == player.resetCounter)
          {
            next = true;
            countdown = -1;
          }
          break;
        case 2:
        case 3:
          if (player.resetCounter == 3 || player.resetCounter == 2)
          {
            countdown = -1;
            clearLevelData();
            autoPlay = true;
            // Returns from the dialog form of a phase to the normal one; for example, 15 becomes
            // 5, while 13 and phases from 66 up are kept.
            if (phase >= 10 && phase != 13 && phase < 66)
              phase -= 10;
            dialogOpen = false;
            bonusItem.active = false;
          }
          break;
        case 100:
          if (lastIndexC-- == 0)
          {
            next = true;
            countdown = -1;
            lastIndexC = -1;
          }
          else if (next)
          {
            countdown = -1;
            lastIndexC = -1;
          }
          break;
        case 101:
          if ((inputFlags & 0x10) != 0)
          {
            countdown = -1;
            clearLevelData();
            if (autoAdvance)
            {
              autoPlay = true;
              if (phase >= 10 && phase != 13 && phase < 66)
                phase -= 10;
            }
            // Leaves only bit 0x10 set, so the same key press is not taken as a new action by the
            // game.
            inputFlags = 0x10;
            dialogOpen = false;
            return;
          }
          else if ((inputFlags & 0x100) != 0)
          {
            countdown = -1;
            return;
          }
          inputFlags = 0;
          return;
      }
    }
    // A dialog stays open even when next is set; bit 0x10 is cleared so the closing press does not
    // carry into play.
    if (next && !dialogOpen)
    {
      clearLevelData();
      if (autoAdvance)
      {
        autoPlay = true;
        if (phase >= 10 && phase != 13 && phase < 66)
          phase -= 10;
      }
      if (bonusItem != null)
        bonusItem.active = false;
      dialogOpen = false;
      inputFlags &= ~0x10;
    }
  }
  
  private static final void clearLevelData()
  {
    messages = null;
    firstLine = 0;
    boxHeight = -1;
    lastSelected = -1;
    loaded = false;
  }
  
  /**
   * bonusType 0 moves to the next level and raises MainCanvas.gameLevel; -1 to -3 leave the game;
   * any other value is started as a level number.
   */
  private final void processPendingCommand()
  {
    if (bonusType == 0)
      startLevel(++MainCanvas.gameLevel, true);
    else if (bonusType == -1)
      leave(true);
    else if (bonusType == -2)
      leave(true);
    else if (bonusType == -3)
      leave(true);
    else
      startLevel(bonusType, true);
  }
  
  public final void handleCommand(String command)
  {
    if (command.equals("66*"))
    {
      // activeIndex cycles 0, 1, 2, 3, -1; for example, going from 3 to -1 makes cycleIndex -2.
      if (++activeIndex > 3)
        activeIndex = -1;
      cycleIndex = activeIndex - 1;
      if (cycleIndex > 2)
        cycleIndex = 0;
    }
    else if (command.equals("44*"))
    {
      debugMode = !debugMode;
    }
    else if (command.equals("74*"))
    {
    }
    else if (command.equals("51*"))
    {
      if (cameraMode == 8)
        advance();
      else
        leave(true);
    }
    else if (command.equals("53*"))
    {
      // Setting exiting stops the per-tick updates, and cameraMode -1 matches no update routine
      // until startLevel sets a new mode.
      exiting = true;
      cameraMode = -1;
      startLevel(angleTable[MainCanvas.gameLevel], false);
      inputFlags = 0;
    }
    else if (command.equals("52*"))
    {
      checkpointX = savedCheckpointX;
      baseZ = savedY;
      baseY2 = 1;
      livesLeft = 3;
    }
    else if (command.equals("21*"))
      baseWait = 1;
  }
  
  private final void renderPlatform()
  {
    // changed suspends all updates for this mode. The updates run in a fixed order: player,
    // bullets, riders and enemies first, then object triggers and the camera, and effects last so
    // they use the new view.
    if (changed) return;
    updatePlayerState();
    updateBullet();
    updateRiders();
    updateEnemies2();
    updateEnemies3();
    physics.triggerObjects(player, (cameraY & 0x10) != 0);
    updateCameraTarget();
    moveCamera();
    if (backdropIndex >= 0)
    {
      startLeftBound = 0;
      // The backdrop is placed relative to the midpoint of bounds[0] and bounds[2] plus 8, and its
      // vertical offset is bounds[3] minus viewY minus half the backdrop height.
      iconX = focusX - ((bounds[0] + bounds[2]) >> 1) + 8;
      hudOffsetY = bounds[3] - viewY - (hudHeight >> 1);
    }
    updateEffects();
  }
  
  private final void renderRunner()
  {
    if (changed) return;
    updatePlayerState();
    updateBullet();
    updateEnemies2();
    physics.triggerObjects(player, (cameraY & 0x10) != 0);
    if (autoPlay)
    {
      cameraHint = 9;
      if (!isBlockedAt(player, -1))
      { // Figur innerhalb der Levelgrenzen halten
        // Keeps the player within 8 px of the outer view edges. With leftLimit 88 and halfWidth
        // 88, the smallest x is 8.
        player.posX = (player.posX < leftLimit - halfWidth + 8 ? leftLimit - halfWidth + 8 : 
                      (player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8 : player.posX));
        if (player.posY < player.height)
        {
          player.posY = player.height;
          player.fixedVelY = 0;
        }
        else if (player.posY > maxY + (screenHeight >> 1))
        {
          respawn();
        }
        // The 8.8 fixed-point positions are rebuilt from the clamped pixel values, so the next
        // physics step starts from the clamped place.
        player.fixedY = player.posY << 8;
        player.fixedX = player.posX << 8;
        cameraHint = 28;
      }
      if (blockSlots[1].active && blockSlots[1].currentSequenceIndex != 5 &&
	               blockSlots[1].currentSequenceIndex != 4)
      {
        // The camera aims midway between the player and blockSlots[1]'s bounding-box centre,
        // clamped to bounds; for example, 300 and 400 give 350. It then stays within half a screen
        // of the player.
        int ox = blockSlots[1].posX + ((blockSlots[1].getLeftBound()+blockSlots[1].getRightBound()) >> 1);
        if (ox < bounds[0]) ox = bounds[0];
        if (ox > bounds[2]) ox = bounds[2];
        cameraX = (ox + player.posX) >> 1;
        if (cameraX < player.posX - halfWidth) cameraX = player.posX - halfWidth;
        if (cameraX > player.posX + halfWidth) cameraX = player.posX + halfWidth;
      }
      else if (blockSlots[0].active && blockSlots[0].currentSequenceIndex != 5)
        cameraX = (blockSlots[0].posX + player.posX) >> 1;
      else
        cameraX = player.posX + (player.direction == 1 ? (screenWidth >> 2) : -(screenWidth >> 2));
      // Looks up a quarter screen while rising fast (velocity below -1501) and down a quarter
      // while falling fast (above 1800); otherwise it aims an eighth screen plus 16 px above the
      // player.
      cameraY2 = player.posY + 
           (player.fixedVelY < -1501 ? -(screenHeight >> 2) :
               (player.fixedVelY > 1800 ? (screenHeight >> 2) : -((screenHeight >> 3)+16)));
      // While rising, the target is never set lower than the current view.
      if (player.fixedVelY < 0 && cameraY2 > viewY)
        cameraY2 = viewY;
      // Bit 2 while standing still aims below the player.
      if ((inputFlags & 2) != 0 && player.fixedVelY == 0)
        cameraY2 = player.posY + (screenHeight >> 3) + 16;
    }
    moveCamera();
    updateEffects();
  }
  
  private final void renderScroller()
  {
    if (changed) return;
    updatePlayerState();
    updateBullet();
    updateBosses();
    physics.triggerObjects(player, (cameraY & 0x10) != 0);
    // For boss type 91 the general camera target is used and the rest of the scroller logic is
    // skipped.
    if (bossType == 91)
      updateCameraTarget();
    else if (autoPlay)
    { 
      cameraHint = 8;
      if (!isBlockedAt(player, -1))
      { // Figur innerhalb der Levelgrenzen halten
        player.posX = (player.posX < leftLimit - halfWidth + 8 ? leftLimit - halfWidth + 8 : 
                      (player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8 : player.posX));
        if (player.posY < player.height)
        {
          player.posY = player.height;
          player.fixedVelY = 0;
        }
        else if (player.posY > maxY + (screenHeight >> 1))
        {
          respawn();
        }
        player.fixedY = player.posY << 8;
        player.fixedX = player.posX << 8;
        cameraHint = 28;
      }
      Sprite sprite;
      if ((sprite = blockSlots[0]).timerLimit > 0 &&
          sprite.currentSequenceIndex != 16)
      {
        int ox = sprite.posX + ((sprite.getLeftBound()+sprite.getRightBound()) >> 1);
        // The centre snaps to the bounds edge when either it or the sprite x is within 32 px of
        // that edge.
        if (ox < bounds[0] + 32 || sprite.posX < bounds[0] + 32)
          ox = bounds[0];
        if (ox > bounds[2] - 32 || sprite.posX > bounds[2] - 32)
          ox = bounds[2];
        // The player term is biased 48 px toward the facing direction, and the result stays within
        // half a screen, less 8 px, of the player.
        cameraX = (ox + player.posX + (player.direction == 1 ? 48 : -48)) >> 1;
        if (cameraX < player.posX - halfWidth + 8) cameraX = player.posX - halfWidth + 8;
        if (cameraX > player.posX + halfWidth - 8) cameraX = player.posX + halfWidth - 8;
      }
      else
        cameraX = player.posX + (player.direction == 1 ? (screenWidth >> 2) : -(screenWidth >> 2));
      // The target starts at half the screen height plus 8 and is raised to at least posY minus
      // half the screen plus 32; with a 208 px screen and posY 300, that gives 228.
      cameraY2 = (screenHeight >> 1) + 8;
      if (cameraY2 < player.posY - (screenHeight >> 1) + 32)
        cameraY2 = player.posY - (screenHeight >> 1) + 32;
      if ((inputFlags & 2) != 0 && player.fixedVelY == 0)
        cameraY2 = player.posY + (screenHeight >> 3) + 16;
    }
    moveCamera();
    if (backdropIndex >= 0)
    {
      startLeftBound = 0;
      // Same backdrop placement as renderPlatform, but offset by 48 instead of 8.
      iconX = focusX - ((bounds[0] + bounds[2]) >> 1) + 48;
      hudOffsetY = bounds[3] - viewY - (hudHeight >> 1);
    }
    updateEffects();
  }

    /*
     * Runs one frame of world logic on shared state: the player's single shot, riders on linked
     * platforms, the regular enemy roster, and a boss encounter with its bullet column and launched
     * minions. Actors keep a pixel position (posX, posY) and an 8.8 fixed-point copy (x, y = pos <<
     * 8), and the code rebuilds one from the other whenever it places or snaps an actor directly.
     * Enemies and the boss share the blockSlots array: slot 0 acts as the boss body, and later slots
     * hold minions or a partner. Behaviour is chosen by type and by the current anim relative to
     * baseAnim, so setAnim calls double as state changes. A shot is spent by clearing
     * bonusItem.active, which several methods do on their own.
     */
    /**
     * View centre. Adding or subtracting halfWidth and screenHeight / 2 gives the screen edges
     * used by the type 99 follower and the type 12 trigger.
     */
    public int viewX;

    /**
     * Zeroes the player's acceleration and velocity on both axes and leaves position untouched.
     */
    private final void resetPlayerMotion() {
        player.velX = 0;
        player.fixedVelX = 0;
        player.velY = 0;
        player.fixedVelY = 0;
    }

    /**
     * Runs over hazards that carry a linkIndex and, from the linked entry, decides whether the
     * rider stands this frame. When the rider's anim still shows the opposite state, it steps the
     * rider through advanceFlaggedSprite, sets the entry to baseAnim + standing * 2 and dispatches
     * event 10.
     */
    private final void updateRiders() {
        int standing;
        int blockIndex;
        int savedHeight;

        for (int i = 0; i < hazards.length; i++) {
            if (hazards[i].fixedHeightOffset > 0) {
                Sprite rider = hazards[i];

                // The linked entry decides whether the rider currently stands on something
                Sprite blockEntry = hazards[rider.fixedHeightOffset - 1];
                standing = blockEntry.fixedHeightOffset != 0 ? 1 : 0;
                if (standing == 0) {
                    // A negative countdown remembers the block the rider last stood on; zero or
                    // more means no remembered block, so the rider counts as not standing.
                    if (rider.countdown < 0) {
                        // Maps countdown to a block index: -1 gives block 0, and -3 gives (-2) *
                        // -1 = block 2.
                        blockIndex = (rider.countdown + 1) * -1;

                        savedHeight = blockEntry.height;
                        // The entry is grown by 3 pixels for the test, so an entry resting exactly
                        // on the block's top still overlaps; the height is restored right after,
                        // whatever the result.
                        blockEntry.height += 3;
                        if (blockEntry.overlapsSprite(blocks[blockIndex])) {
                            standing = 1;
                        } else {
                            // Leaving the block forgets it, so later frames skip this test.
                            rider.countdown = 0;
                        }

                        blockEntry.height = savedHeight;
                    }
                } else {
                    // The counter becomes the remembered block. -99 maps to 0, which counts as
                    // standing now but remembers no block.
                    rider.countdown = blockEntry.fixedHeightOffset;
                    if (rider.countdown == -99) {
                        rider.countdown = 0;
                    }
                }
                // The counter is cleared after every read, so standing lasts only for frames in
                // which it is set again.
                blockEntry.fixedHeightOffset = 0;

                // Acts only on a change: standing 1 expects the rider to still show baseAnim, and
                // standing 0 expects baseAnim + 2, the same test used inside advanceFlaggedSprite.
                if (rider.currentSequenceIndex == rider.idleSequence + (1 - standing) * 2) {
                    this.advanceFlaggedSprite(hazards, i, standing, 8);
                    blockEntry.setSequence(blockEntry.idleSequence + standing * 2);
                    SoundPlayer.playSound2(10);
                }
            }
        }
    }

    // Steps the actor's animation when its type carries the flag and it shows the expected frame
    private boolean advanceFlaggedSprite(Sprite[] array, int i, int direction, int flag) {
        Sprite actor = array[i];
        boolean triggered = false;

        if ((actor.resetCounter & flag) != 0) {
            // A negative direction skips the frame test and always steps; every step also clears
            // the player's shot.
            if (direction < 0) {
                actor.setSequence(++actor.currentSequenceIndex);
                actor.update();
                bonusItem.active = false;
                triggered = true;
            } else if (actor.currentSequenceIndex == actor.idleSequence + (1 - direction) * 2) {
                actor.setSequence(++actor.currentSequenceIndex);
                actor.update();
                bonusItem.active = false;
                triggered = true;
            }
        }
        return triggered;
    }

    /**
     * While the shot is at anim 0, moves it through physics.moveSwept and keeps it only inside the
     * world and where isBlockedAt holds with shotRange. It is then tested against hazards, which
     * absorb it, and coins, which it triggers. At anim 1 it only animates.
     */
    private final void updateBullet() {
        if (bonusItem.active) {
            if (bonusItem.currentSequenceIndex == 0) {
                bonusItem.update();
                // A nonzero sweep result counts toward maxShots; the shot is dropped on the frame
                // shotCooldown goes past it, and shotCooldown is not reset here.
                animPhase = physics.moveSwept(bonusItem, 7, 7, 0);
                if (animPhase != 0) {
                    if (++shotCooldown > maxShots) {
                        bonusItem.active = false;
                    }
                } else {
                    // The shot survives only when isBlockedAt with shotRange is true and its
                    // position lies within 0..maxX + halfWidth and 0..maxY + screenHeight / 2; any
                    // failure drops it.
                    if (isBlockedAt(bonusItem, shotRange) && bonusItem.posX >= 0 && bonusItem.posX <= maxX + halfWidth
                            && bonusItem.posY >= 0 && bonusItem.posY <= maxY + (screenHeight >> 1)) {
                    } else {
                        bonusItem.active = false;
                    }
                }
                // Widen the hit box while testing against hazards
                int savedHalf = bonusItem.halfWidth;
                // Example: width 2 becomes (2 + 1) * 3 = 9 for the hazard test. A hazard hit drops
                // the shot, and the original width is restored before coins are tested.
                bonusItem.halfWidth = (savedHalf + 1) * 3;
                for (int i = 0; i < hazards.length; i++) {
                    if (bonusItem.overlapsSprite(hazards[i])) {
                        bonusItem.active = false;
                    }
                }

                bonusItem.halfWidth = savedHalf;
                for (int i = 0; i < coins.length; i++) {
                    Sprite actor = coins[i];
                    // Setting type to 0 afterwards clears bit 2, so the same coin can't be
                    // triggered twice.
                    if ((actor.resetCounter & 2) != 0 && bonusItem.overlapsSprite(actor)) {
                        physics.triggerObjects(actor, true);
                        bonusItem.active = false;

                        actor.setSequence(actor.idleSequence + 1);
                        actor.update();
                        actor.resetCounter = 0;
                    }
                }
                // Returning here keeps the anim 1 branch from running on the same frame as a
                // flight update.
                return;
            }
            if (bonusItem.currentSequenceIndex == 1) {
                bonusItem.update();
            }
        }
    }

    /**
     * Ends a shot in flight by switching it to anim 1, so updateBullet only animates it from then
     * on; an inactive shot or one already at anim 1 is left alone. Boss code calls it when the
     * boss touches the shot.
     */
    public final static void resetBullet() {
        if (bonusItem.active) {
            if (bonusItem.currentSequenceIndex == 0) {
                bonusItem.setSequence(1);
                bonusItem.update();
            }
        }
    }

    /**
     * Runs every enemy slot that is active and passes isInRange with enemyMask; the others get
     * inView cleared. Behaviour is picked first by anim - baseAnim, where offset 0 is the normal
     * state, and at offset 0 by type. Most types end with continue, while types 5, 6, 15 and 16
     * break out of the inner switch into the shared attack tail after it.
     */
    private final void updateEnemies2() {

        boolean restartLevel = false;
        Sprite enemy;
        for (int i = 0; i < blockSlots.length; i++) {
            enemy = blockSlots[i];

            if (enemy.active && this.isInRange(enemy, enemyMask)) {

                enemy.collidable = true;

                enemy.update();

                // inView records isBlockedAt with argument 1; types 2, 9 and 92 start an attack
                // only while it is true.
                if (isBlockedAt(enemy, 1)) {
                    enemy.inView = true;
                } else {
                    enemy.inView = false;
                }
                switch (enemy.currentSequenceIndex - enemy.idleSequence) {
                    case 0:
                        switch (enemy.resetCounter) {
                            case 1:
                                // Charges only when the player is inside the enemy's height band
                                // above its feet, animId isn't 10, and the player is on the side
                                // it faces: facing 1 pairs with the player to the right, any other
                                // facing with the player to the left.
                                if (player.posY > enemy.posY - enemy.height && player.posY <= enemy.posY && animId != 10) {
                                    if (enemy.direction == 1 && player.posX > enemy.posX || enemy.direction != 1
                                            && player.posX < enemy.posX) {

                                        int direction = (player.posX < enemy.posX) ? -1 : 1;
                                        byte newState = (byte) (direction == -1 ? 3 : 1);
                                        enemy.direction = newState;
                                        // Speed becomes an 8.8 velocity. Speed 2 gives abs(60) *
                                        // 16 = 960, shifted to 245760, / 100 = 2457, then / 16 =
                                        // 153 per frame, negated when the player is to the left.
                                        // Facing becomes 3 for left and 1 for right.
                                        enemy.fixedVelX =
                                                (((Math.abs(enemy.initVelX * 30) * 16) << 8) / 100 * direction) / 16;
                                    }
                                }

                                bounceOff(enemy);

                                updateBonus(enemy, i);
                                handleContact(enemy, i);
                                updateEnemies(enemy, i);
                                flipIfBlocked(enemy);
                                continue;

                            case 2:
                                // counter is an attack timer. Values below -1 count up by one per
                                // frame; -1 means ready and waits for the player to be level while
                                // the enemy is in view; other values are left unchanged for this
                                // type.
                                if (enemy.fixedHeightOffset < -1) {
                                    enemy.fixedHeightOffset++;
                                } else if (enemy.fixedHeightOffset == -1) {
                                    if (player.posY > enemy.posY - enemy.height && player.posY <= enemy.posY && enemy.inView
                                            && animId != 10) {
                                        spawnChild(enemy, i, 2);
                                    }
                                }

                                bounceOff(enemy);
                                updateBonus(enemy, i);
                                handleContact(enemy, i);
                                updateEnemies(enemy, i);
                                flipIfBlocked(enemy);
                                continue;
                            // Types 5 and 15 go straight to the shared attack tail below; types 6
                            // and 16 bounce first.
                            case 5:
                            case 15:
                                break;
                            case 6:
                            case 16:
                                bounceOff(enemy);
                                break;
                            case 7:
                                // Patrols and turns at edges; touching the player calls startIdle
                                // in place of handleContact, and this type has no attack.
                                reverseAtEdge(enemy);

                                updateBonus(enemy, i);
                                if (enemy.overlapsSprite(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            case 8:
                                // Chases only while the player is between rangeMin and rangeMax
                                // horizontally and within a band from the enemy's height above its
                                // feet to one player height below. The divisor 22 makes it slower
                                // than type 1: speed 2 gives 2457 / 22 = 111.
                                if (player.posY > enemy.posY - enemy.height
                                        && player.posY <= enemy.posY + player.height && animId != 10 &&
                                        player.posX > enemy.hitDepth && player.posX < enemy.detectRange) {

                                    int direction = (player.posX < enemy.posX) ? -1 : 1;
                                    byte newState = (byte) (direction == -1 ? 3 : 1);
                                    enemy.direction = newState;
                                    enemy.fixedVelX =
                                            ((Math.abs(enemy.initVelX * 30 * 16) << 8) / 100 * direction) / 22;
                                }

                                reverseAtEdge(enemy);
                                updateBonus(enemy, i);
                                if (enemy.overlapsSprite(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            case 9:
                                if (enemy.fixedHeightOffset < -1) {
                                    enemy.fixedHeightOffset++;
                                } else if (enemy.fixedHeightOffset == -1) {
                                    if (enemy.inView && animId != 10) {
                                        spawnChild(enemy, i, 9);
                                    }
                                } else {
                                    chaseTarget(enemy, i);
                                }

                                reverseAtEdge(enemy);
                                updateBonus(enemy, i);
                                if (enemy.overlapsSprite(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            case 10:
                                // Vertical patrol between the range limits
                                if ((enemy.posY < enemy.hitDepth && enemy.fixedVelY < 0)
                                        || (enemy.posY > enemy.detectRange && enemy.fixedVelY > 0)) {
                                    // Reverses only when past a limit and still heading outward,
                                    // so an enemy beyond the limit isn't flipped back and forth
                                    // every frame.
                                    enemy.fixedVelY *= -1;
                                }
                                enemy.moveStep();
                                updateBonus(enemy, i);
                                if (enemy.overlapsSprite(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            // Type 13 bounces and then falls through to type 12's logic.
                            case 13:
                                bounceOff(enemy);
                            case 12:
                                if (enemy.fixedHeightOffset < -1) {
                                    enemy.fixedHeightOffset++;
                                } else if (enemy.fixedHeightOffset == -1) {
                                    // Type 12 fires only when the player is level with it and its
                                    // x lies within halfWidth of viewX, that is, on screen
                                    // horizontally.
                                    if (player.posY > enemy.posY - enemy.height && player.posY <= enemy.posY
                                            && (focusX + halfWidth > enemy.posX && focusX - halfWidth < enemy.posX)
                                            && animId != 10) {
                                        spawnChild(enemy, i, 12);
                                    }
                                } else {
                                    chaseTarget(enemy, i);
                                }

                                updateBonus(enemy, i);
                                handleContact(enemy, i);
                                updateEnemies(enemy, i);
                                continue;
                            case 14:
                                // Uses touches rather than overlaps and has no movement or attack
                                // of its own.
                                if (enemy.overlapsBounds(player)) {
                                    this.startIdle();
                                }
                                continue;
                            case 90:
                                // Type 90 works as a pair. Slot 0 charges like type 1, but only
                                // while slot 1 is stopped, animId isn't 22 and allies[1] is
                                // inactive. Other slots act as the rolling partner whose x slot 0
                                // copies.
                                if (i == 0) {
                                    if (blockSlots[1].fixedVelX == 0) {
                                        if (animId != 22 && !allies[1].active
                                                && (enemy.direction == 1 && player.posX > enemy.posX || enemy.direction != 1
                                                && player.posX < enemy.posX)) {

                                            int direction = (player.posX < enemy.posX) ? -1 : 1;
                                            byte newState = (byte) (direction == -1 ? 3 : 1);
                                            enemy.direction = newState;
                                            enemy.fixedVelX =
                                                    (((Math.abs(enemy.initVelX * 30) * 16) << 8) / 100 * direction) / 22;
                                        }
                                        bounceOff(enemy);
                                        tryAttack(enemy, i);

                                        updateBonus(enemy, i);
                                    }
                                    continue;
                                }
                                // On a checkCollision hit, the partner bounces back and both it
                                // and slot 0 switch to offset 6 while baseWait is positive or it
                                // isn't facing 1; otherwise a moving partner is knocked out.
                                restartLevel = checkCollision(enemy);
                                if (restartLevel) {
                                    if (baseWait > 0 || enemy.direction != 1) {
                                        enemy.fixedVelX *= -1;
                                        enemy.setSequence(enemy.idleSequence + 6);
                                        enemy.update();
                                        blockSlots[0].setSequence(blockSlots[0].idleSequence + 6);
                                        blockSlots[0].update();
                                    } else if (enemy.fixedVelX != 0) {
                                        // Knockout: the partner stops and is replaced by
                                        // altNpcs[1] at the same spot, with the fixed-point copy
                                        // rebuilt from the pixel position; posX 40, for example,
                                        // gives x 10240.
                                        enemy.initVelX = 0;
                                        enemy.initVelY = 0;
                                        enemy.fixedVelX = 0;
                                        enemy.fixedVelY = 0;
                                        enemy.active = false;

                                        Sprite freedAlly = altNpcs[1];
                                        freedAlly.posX = enemy.posX;
                                        freedAlly.posY = enemy.posY;
                                        freedAlly.fixedX = freedAlly.posX << 8;
                                        freedAlly.fixedY = freedAlly.posY << 8;
                                        freedAlly.active = true;
                                        freedAlly.setSequence(4);
                                        freedAlly.update();

                                        activeIndex = 1;

                                        // Slot 0 switches to its alternate animation set and gets
                                        // its hit budget: baseDelay and baseWait are loaded from
                                        // maxHealth, and startState (its hit points) keeps a byte
                                        // copy, which wraps for values above 127.
                                        blockSlots[0].idleSequence = blockSlots[0].jumpSequence;
                                        blockSlots[0].setSequence(blockSlots[0].idleSequence + 4);
                                        blockSlots[0].update();

                                        blockSlots[0].resetFrameBounds();

                                        baseDelay = blockSlots[0].initialState;
                                        baseWait = baseDelay;
                                        blockSlots[0].startState = (byte) baseWait;
                                    }
                                }

                                if (enemy.fixedVelX != 0) {
                                    // While the partner rolls, slot 0 is carried along at the same
                                    // x, with posX derived from the fixed-point value.
                                    blockSlots[0].fixedX = enemy.fixedX;
                                    blockSlots[0].posX = blockSlots[0].fixedX >> 8;

                                    updateBonus(enemy, i);
                                    tryAttack(enemy, i);
                                }
                                continue;
                            case 91:
                            case 95:
                                continue;
                            case 92:
                                // Acts only while angle is not negative, checking the ready value
                                // -1 before the countdown. After each attack step, counter is set
                                // to defaultBlockType cast to byte.
                                if (enemy.timerLimit >= 0) {
                                    if (enemy.fixedHeightOffset == -1) {
                                        if (enemy.inView && animId != 10) {
                                            spawnChild(enemy, i, 92);
                                        }
                                    } else if (enemy.fixedHeightOffset < -1) {
                                        enemy.fixedHeightOffset += 1;
                                    } else {
                                        chaseTarget(enemy, i);
                                        enemy.fixedHeightOffset = (byte) defaultBlockType;
                                    }
                                }
                                reverseAtEdge(enemy);
                                updateBonus(enemy, i);
                                if (enemy.overlapsSprite(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            case 99:
                                // Stays put while messages is non-null.
                                if (messages != null) {
                                    continue;
                                }
                                // Follows the view, easing in as it gets closer
                                if (enemy.posX < focusX - halfWidth) {
                                    // Example with viewX 500 and halfWidth 120: below 380 it jumps
                                    // to 390; it then moves 10 per frame below 530, 7 below 560, 3
                                    // below 620 and 1 below 636, and stops at 636 or beyond.
                                    enemy.posX = focusX - halfWidth + 10;
                                } else if (enemy.posX < focusX + (halfWidth >> 2)) {
                                    enemy.posX += 10;
                                } else if (enemy.posX < focusX + (halfWidth >> 1)) {
                                    enemy.posX += 7;
                                } else if (enemy.posX < focusX + halfWidth) {
                                    enemy.posX += 3;
                                } else {
                                    if (enemy.posX < focusX + (halfWidth + 16)) {
                                        enemy.posX += 1;
                                    }
                                }

                                // Vertical easing works from the view's top edge (viewY -
                                // screenHeight / 2). posY grows by 8 above the top and by 2 within
                                // the first 48 pixels, shrinks by 4 beyond 96 and by 2 beyond 64,
                                // and rests between 48 and 64.
                                if (enemy.posY < viewY - (screenHeight >> 1)) {
                                    enemy.posY += 8;
                                } else if (enemy.posY < viewY - (screenHeight >> 1) + 48) {
                                    enemy.posY += 2;
                                } else if (enemy.posY > viewY - (screenHeight >> 1) + 96) {
                                    enemy.posY -= 4;
                                } else if (enemy.posY > viewY - (screenHeight >> 1) + 64) {
                                    enemy.posY -= 2;
                                }
                                // Position was set directly in pixels, so the fixed-point copies
                                // are rebuilt and the anchor is placed 16 pixels left of it.
                                enemy.fixedX = enemy.posX << 8;
                                enemy.fixedY = enemy.posY << 8;

                                enemy.anchorX = (short) (enemy.posX - 16);
                                enemy.anchorY = (short) (enemy.posY);
                                continue;
                            // Any other type bounces, runs the bonus, contact and shared updates,
                            // and turns when blocked.
                            default:
                                bounceOff(enemy);
                                updateBonus(enemy, i);
                                handleContact(enemy, i);
                                updateEnemies(enemy, i);
                                flipIfBlocked(enemy);
                                continue;
                        }
                        // Shared attack tail for types 5, 6, 15 and 16: the same counter protocol
                        // as the shooting types, starting the attack with the enemy's own type.
                        if (enemy.fixedHeightOffset < -1) {
                            enemy.fixedHeightOffset++;
                        } else if (enemy.fixedHeightOffset == -1) {
                            spawnChild(enemy, i, enemy.resetCounter);
                        } else {
                            chaseTarget(enemy, i);
                        }

                        updateBonus(enemy, i);
                        handleContact(enemy, i);
                        updateEnemies(enemy, i);
                        break;
                    // Offset 1 only moves actors whose angle is negative.
                    case 1:
                        if (enemy.timerLimit < 0) {
                            enemy.moveStep();
                        }
                        break;
                    case 2:
                        handleContact(enemy, i);
                        updateEnemies(enemy, i);
                        updateBonus(enemy, i);
                        break;
                    case 6:
                    case 7:
                        // In camera modes 2 and 7, an enemy at offset 6 or 7 attacks, and a touch
                        // from the shot runs performAction with activeIndex and spends the shot;
                        // in other modes it gets only the bonus and contact checks.
                        if (cameraMode == 2 || cameraMode == 7) {
                            this.tryAttack(enemy, i);
                            if (bonusItem.active && bonusItem.overlapsBounds(blockSlots[i])) {
                                this.performAction(enemy, activeIndex, i);
                                bonusItem.active = false;
                            }
                        } else {
                            updateBonus(enemy, i);
                            handleContact(enemy, i);
                        }
                        break;
                    case 8:
                        updateBonus(enemy, i);
                        handleContact(enemy, i);
                        updateEnemies(enemy, i);
                        break;
                    default:
                        break;
                }
            } else {
                enemy.inView = false;
            }
        }
    }

    /**
     * Drives the boss encounter. Active slots with a negative angle are only animated and moved;
     * the others hurt the player on touch through startAnimation(19, 6) and then follow a state
     * machine keyed by type and current anim. Types 91 and 95 are the boss body and 96 the minions
     * it launches. The bullet column is animated afterwards and also hurts on touch.
     */
    private final void updateBosses() {

        // Contact with the player is ignored while ally 1 is active or in phase 14
        final boolean idleState = !allies[1].active && phase != 14 ? false : true;

        for (int i = 0; i < blockSlots.length; i++) {
            final Sprite enemy = blockSlots[i];

            if (enemy.active) {

                // A negative angle leaves an actor without behaviour. When it has acceleration,
                // the fixed-point position is rebuilt from the pixel position before move, so
                // direct changes to posX or posY take effect.
                if (enemy.timerLimit < 0) {
                    enemy.update();
                    if (enemy.velX != 0) {
                        enemy.fixedX = enemy.posX << 8;
                    }
                    if (enemy.velY != 0) {
                        enemy.fixedY = enemy.posY << 8;
                    }
                    enemy.moveStep();
                } else {

                    if (idleState == false) {
                        if (enemy.overlapsBounds(player)) {
                            this.startAnimation(19, 6);
                        }
                    }
                    switch ((int) enemy.resetCounter) {
                        case 91:
                        case 95:
                            enemy.inView = true;
                            enemy.update();
                            if (enemy.velX != 0) {
                                enemy.fixedX = enemy.posX << 8;
                            }
                            if (enemy.velY != 0) {
                                enemy.fixedY = enemy.posY << 8;
                            }
                            enemy.moveStep();

                            // For bossType 91, baseWait is also a frame countdown that runs until
                            // the boss reaches anim 16.
                            if (bossType == 91 && enemy.currentSequenceIndex < 16) {
                                baseWait--;
                            }

                            // The boss ends the player's shot on touch and takes no damage from
                            // it.
                            if (enemy.overlapsBounds(bonusItem)) {
                                resetBullet();
                            }

                            switch ((int) enemy.currentSequenceIndex) {
                                case 1:
                                    // anim 1 walks left at speed until posX passes bounds[0], then
                                    // stops and moves to anim 2.
                                    enemy.fixedVelX = -enemy.initVelX;
                                    if (enemy.posX < bounds[0]) {
                                        enemy.setSequence(2);
                                        enemy.fixedVelX = 0;
                                    }
                                    break;

                                case 4:
                                case 5: {
                                    // Sets the follow-up animation base per boss type; type 95
                                    // also primes the spawn cycle with a 7-frame countdown and a
                                    // spawn count of zero.
                                    if (enemy.resetCounter == 91) {
                                        enemy.jumpSequence = 8;
                                    } else if (enemy.resetCounter == 95) {
                                        enemy.jumpSequence = 6;
                                        enemy.countdown = 7;
                                        enemy.fixedHeightOffset = 0;
                                    }

                                    // Builds a column of bullets below the boss
                                    Sprite bullet = bullets[0];
                                    // The first frame puts bullet 0 at the floor, bounds[3]. Later
                                    // frames fill bullets from index 1, starting just below the
                                    // boss and then every defaultBlockType pixels until the floor.
                                    if (!bullet.active) {
                                        bullet.active = true;
                                        bullet.setSequence(0);
                                        bullet.update();
                                        bullet.posX = enemy.posX;

                                        bullet.posY = bounds[3];

                                    } else {
                                        int f = 1;
                                        // Example: boss posY 40, spacing 16 and floor 120 give
                                        // bullets 1 to 4 at 56, 72, 88 and 104, so bullets needs
                                        // at least that many entries plus one.
                                        for (int j =
                                                     enemy.posY + defaultBlockType; j < bounds[3]; j +=
                                                defaultBlockType) {
                                            bullet = bullets[f++];
                                            bullet.posY = j;
                                            if (!bullet.active) {
                                                bullet.active = true;
                                                bullet.posX = enemy.posX;
                                                bullet.setSequence(0);
                                                bullet.update();
                                            }
                                        }
                                    }
                                    break;
                                }

                                case 6:
                                    // anim 6 counts down and, at zero, launches a minion from the
                                    // first inactive slot from index 1; setting j to 99 ends the
                                    // search at the first free slot.
                                    enemy.countdown--;
                                    if (enemy.countdown == 0) {
                                        Sprite foundSlot = null;
                                        for (int j = 1; j < blockSlots.length; j++) {
                                            Sprite block1 = blockSlots[j];
                                            if (!block1.active) {
                                                foundSlot = block1;
                                                j = 99;
                                            }
                                        }

                                        if (foundSlot != null) {

                                            // The minion starts 10 pixels right of the boss and 26
                                            // above, facing 1, with countdown from
                                            // attackParams[1]. The boss counts the spawn and
                                            // reloads its delay from defaultBlockType.
                                            foundSlot.posX = enemy.posX + 10;
                                            foundSlot.posY = enemy.posY - 10 - 16;
                                            foundSlot.fixedX = foundSlot.posX << 8;
                                            foundSlot.fixedY = foundSlot.posY << 8;
                                            foundSlot.direction = 1;
                                            foundSlot.setSequence(0);
                                            foundSlot.update();
                                            foundSlot.active = true;

                                            foundSlot.countdown = (short) attackParams[1];

                                            enemy.fixedHeightOffset++;
                                            enemy.countdown = defaultBlockType;

                                            // Launch diagonally at 45 degrees (7071 / 10000 is about sin 45)
                                            foundSlot.fixedVelX = (attackParams[0] * 7071) / 10000;
                                            // Example: attackParams[0] of 300 gives 300 * 7071 /
                                            // 10000 = 212 on both axes.
                                            foundSlot.fixedVelY = (attackParams[0] * 7071) / 10000;

                                            foundSlot.timerLimit = 45;
                                        }
                                    }
                                    break;

                                case 9: {
                                    if (enemy.fixedVelX == 0) {

                                        // anim 9 starts, when still, a move to (bounds[2],
                                        // bounds[1]). The speed argument is the x distance in 8.8
                                        // fixed point over stepSpeed: distance 100 and stepSpeed
                                        // 50 give 25600 / 50 = 512. stepSpeed must not be zero.
                                        int speed = ((bounds[2] - enemy.posX) << 8) / enemy.initVelY;
                                        enemy.moveTo(
                                                bounds[2], bounds[1], (short) speed);
                                    } else {
                                        // Passing bounds[2] ends the sweep: the boss stops,
                                        // switches to anim 10 and the whole column is cleared.
                                        if (enemy.posX > bounds[2]) {

                                            enemy.setSequence(10);
                                            enemy.fixedVelX = 0;
                                            enemy.fixedVelY = 0;
                                            for (int j = 0; j < bullets.length; j++) {
                                                bullets[j].active = false;
                                            }
                                        } else {
                                            // Column bottom during the sweep: past bounds[5] + 4
                                            // it reaches the floor; otherwise past bounds[4] - 4
                                            // it stops at bounds[1] + 16; otherwise it is the
                                            // floor again.
                                            int v = enemy.posX > bounds[5] + 4 ? bounds[3] :
                                                    enemy.posX > bounds[4] - 4 ? bounds[1] + 16 : bounds[3];

                                            Sprite bullet0 = bullets[0];
                                            bullet0.posX = enemy.posX;
                                            bullet0.posY = v;

                                            int y = enemy.posY + defaultBlockType;
                                            // Every bullet from index 1 follows the boss's x and
                                            // is shown only while its y is below v, so the column
                                            // shortens and grows as the boss sweeps. Unlike the
                                            // build step, all entries are repositioned each frame.
                                            for (int j = 1; j < bullets.length; j++) {
                                                Sprite bullet = bullets[j];
                                                bullet.posY = y;
                                                if (y < v) {
                                                    bullet.active = true;
                                                } else {
                                                    bullet.active = false;
                                                }
                                                bullet.posX = enemy.posX;
                                                y += defaultBlockType;
                                            }
                                        }
                                    }
                                    break;
                                }

                                case 8: {
                                    // anim 8 holds the boss still; once bullet 0 reaches anim 1,
                                    // every bullet moves to anim 2, which also stops this from
                                    // repeating.
                                    enemy.velX = 0;
                                    enemy.velY = 0;
                                    enemy.fixedVelX = 0;
                                    enemy.fixedVelY = 0;

                                    Sprite bullet0 = bullets[0];
                                    if (bullet0.currentSequenceIndex == 1) {
                                        for (int j = 0; j < bullets.length; j++) {
                                            bullets[j].setSequence(2);
                                            bullets[j].update();
                                        }
                                    }
                                    break;
                                }

                                case 7:
                                    // anim 7 returns to spawning after its countdown until counter
                                    // reaches 3. It then waits, rechecking after a countdown of 5,
                                    // until no slot from index 1 is active, and moves to anim 8.
                                    enemy.countdown--;
                                    if (enemy.countdown < 0) {
                                        if (enemy.fixedHeightOffset < 3) {
                                            enemy.setSequence(6);
                                            enemy.countdown = 7;
                                        } else {
                                            boolean shouldFind = false;
                                            for (int j = 1; j < blockSlots.length; j++) {
                                                Sprite block1 = blockSlots[j];
                                                shouldFind |= block1.active;
                                            }

                                            if (!shouldFind) {
                                                enemy.setSequence(8);
                                            } else {
                                                enemy.countdown = 5;
                                            }
                                        }
                                    }
                                    break;

                                case 18:
                                    // anim 18: once baseWait is used up, the boss loses its
                                    // behaviour (angle -1) and runScript runs with itemB.
                                    if (baseWait <= 0) {
                                        enemy.timerLimit = -1;
                                        runScript(itemB, (short) 0, (short) 0);
                                    }
                                    break;

                                case 17:
                                    // anim 17 clears the column and freezes every active minion
                                    // below anim 3 at anim 3.
                                    for (int j = 0; j < bullets.length; j++) {
                                        bullets[j].active = false;
                                    }

                                    System.out.println("DEATH");

                                    for (int j = 1; j < blockSlots.length; j++) {
                                        Sprite block1 = blockSlots[j];
                                        if (block1.active && block1.currentSequenceIndex < 3) {
                                            block1.fixedVelX = 0;
                                            block1.fixedVelY = 0;
                                            block1.setSequence(3);
                                            block1.update();
                                        }
                                    }
                                    break;

                                case 13:
                                    // anim 13: for bossType 91 with baseWait used up, switches to
                                    // anim 16, which also halts the per-frame baseWait countdown,
                                    // and runs the same script.
                                    if (bossType == 91 && baseWait <= 0) {

                                        enemy.setSequence(16);
                                        enemy.update();
                                        enemy.timerLimit = -1;
                                        runScript(itemB, (short) 0, (short) 0);
                                    }
                                    break;

                                case 12:
                                    // anim 12 starts a move to (bounds[2], bounds[3]) at speed 5
                                    // while not moving vertically. The countdown is
                                    // post-decremented, so a value of 0 triggers the snap to the
                                    // exact fixed-point target and the switch to anim 13.
                                    if (enemy.fixedVelY == 0) {
                                        enemy.moveTo(bounds[2], bounds[3], (short) 5);
                                    } else {
                                        if (enemy.countdown-- == 0) {
                                            enemy.fixedVelX = 0;
                                            enemy.fixedVelY = 0;

                                            enemy.fixedX = bounds[2] << 8;
                                            enemy.fixedY = bounds[3] << 8;

                                            enemy.setSequence(13);
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 96:
                            // Type 96 minions: anim 0 homes on the player and can be reflected by
                            // the shot; anim 2 homes on slot 0 and damages it on touch. Either
                            // state leaves play once isBlockedAt fails.
                            enemy.update();
                            switch ((int) enemy.currentSequenceIndex) {
                                case 0:

                                    if (this.isBlockedAt(enemy, 4)) {
                                        enemy.inView = true;

                                        enemy.countdown--;
                                        if (enemy.countdown > 0) {
                                            // Spawn sets countdown to attackParams[1], so the
                                            // first frame sees attackParams[1] - 1 and steers with
                                            // 5, and later frames steer with 10. Once the
                                            // countdown runs out, steering stops and the minion
                                            // keeps its last velocity.
                                            if (enemy.countdown == attackParams[1] - 1) {
                                                this.turnToward(enemy, player, 5,
                                                        attackParams[0]);
                                            } else {
                                                this.turnToward(enemy, player, 10,
                                                        attackParams[0]);
                                            }
                                        }
                                        enemy.moveStep();

                                        // A shot reflects the projectile back
                                        if (bonusItem.active && bonusItem.overlapsSprite(enemy)) {
                                            enemy.fixedVelX *= -1;
                                            enemy.fixedVelY *= -1;
                                            enemy.direction = 3;
                                            enemy.setSequence(1);
                                            // Example: angle 270 becomes 450 and wraps to 90; 180
                                            // becomes 360 and stays, since only values above 360
                                            // wrap.
                                            enemy.timerLimit += 180;
                                            if (enemy.timerLimit > 360) {
                                                enemy.timerLimit -= 360;
                                            }

                                            enemy.countdown = (short) attackParams[3];
                                            bonusItem.active = false;
                                        }

                                    } else {
                                        enemy.active = false;
                                        enemy.inView = false;
                                    }
                                    break;
                                case 2:
                                    if (this.isBlockedAt(enemy, 5)) {
                                        enemy.countdown--;
                                        if (enemy.countdown > 0) {
                                            // Slot 0's height is set to 66 each frame before it is
                                            // used as the steering target.
                                            blockSlots[0].height = 66;
                                            this.turnToward(enemy, blockSlots[0], 10,
                                                    attackParams[2]);
                                        }
                                        enemy.moveStep();
                                        // A hit moves the minion to anim 3 and dispatches event
                                        // 11. Unless slot 0 is inactive or already at anim 17, the
                                        // boss loses one baseWait: at zero or less it goes to anim
                                        // 17, and otherwise, unless it is at anim 6, to anim 15
                                        // with altBaseAnim 7.
                                        if (enemy.overlapsBounds(blockSlots[0])) {
                                            enemy.setSequence(3);
                                            SoundPlayer.playSound2(11);

                                            Sprite spiderBody = blockSlots[0];

                                            if (spiderBody.currentSequenceIndex != 17 && spiderBody.active) {
                                                baseWait--;
                                                if (baseWait <= 0) {
                                                    spiderBody.setSequence(17);
                                                    spiderBody.update();
                                                } else if (spiderBody.currentSequenceIndex != 6) {
                                                    spiderBody.setSequence(15);
                                                    spiderBody.update();
                                                    spiderBody.jumpSequence = 7;
                                                }
                                            }
                                        }

                                    } else {
                                        enemy.active = false;
                                        enemy.inView = false;
                                    }
                                    break;

                            }

                            break;
                    }
                }

            }
        }

        // Bullets are checked after the slots, so one frame can call startAnimation(19, 6) more
        // than once when a slot and a bullet both touch the player.
        for (int i = 0; i < bullets.length; i++) {
            final Sprite bullet = bullets[i];

            if (bullet.active) {

                bullet.update();

                if (idleState == false && bullet.overlapsBounds(player)) {
                    this.startAnimation(19, 6);
                }
            }
        }
    }

    /*
     * Runs the per-frame world logic of a side-scrolling game: projectiles in bullets, pushable and
     * falling blocks, vertically moving ball platforms, collectible pickups in allSprites, and a
     * camera that follows the shared static player. Each update method scans its Actor array, skips
     * actors outside a margin around the view (isBlockedAt or isInRange), and tests overlap with the
     * player, changing shared static state such as player.resetCounter, levelNumber, checkpointX and
     * phase. Positions are held twice, as pixels in posX/posY and as 8-bit fixed point in
     * fixedX/fixedY, so each direct pixel write is followed by a shift into the fixed field.
     * moveCamera eases focusX/viewY toward the cameraX/cameraY2 targets that updateCameraTarget
     * writes, then clamps them. Game events are reported through Dispatcher.dispatch with numeric
     * codes.
     */
    public static int lastShot;
    private int idleTicks = 0;

    /**
     * Advances every in-play projectile and applies the behaviour selected by its resetCounter; a
     * projectile that drifts more than 64 pixels (margin 4 times 16) outside the view is freed
     * through resetEnemy. Returns at once when bullets is null.
     */
    private final void updateEnemies3() {
        if (bullets != null) {
            for (int enemyIndex = 0; enemyIndex < bullets.length; enemyIndex++) {
                if (bullets[enemyIndex].stopped) {
                    Sprite enemySprite;
                    // Inactive projectiles are not moved but still run their branch below, which
                    // the carried type 92 relies on while active is false.
                    if ((enemySprite = bullets[enemyIndex]).active) {
                        enemySprite.moveStep();
                        enemySprite.update();
                    }
                    if (isBlockedAt(enemySprite, 4)) {
                        switch (enemySprite.resetCounter) {
                            // Kind 2 hits only when its exact point lies inside the player, and is
                            // freed before startIdle runs.
                            case 2:
                                if (player.containsPoint(enemySprite.posX, enemySprite.posY)) {
                                    resetEnemy(enemyIndex);
                                    startIdle();
                                }
                                break;
                            case 12:
                            case 13:
                                if (player.overlapsBounds(enemySprite)) {
                                    // Sequence 0 is the only one that hits; the owner slot is
                                    // marked -10 even when the player is in state 10, but only
                                    // outside state 10 does the projectile stop and switch to
                                    // sequence 1.
                                    if (enemySprite.currentSequenceIndex == 0) {
                                        blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -10;
                                        if (player.resetCounter != 10) {
                                            enemySprite.fixedVelX = 0;
                                            enemySprite.setSequence(1);

                                            startIdle();
                                        }
                                    }
                                    break;
                                }
                                byte blockSlotIndex;
                                // Without player contact, a solid tile ends the projectile:
                                // sequence 1, owner marked -20, and resetCounter -10 so the later
                                // resetEnemy call takes its first branch and leaves the owner slot
                                // as it is.
                                if (physics.isSolidAt(enemySprite.posX, enemySprite.posY)) {
                                    enemySprite.setSequence(1);
                                    // A negative fixedHeightOffset means the projectile has no
                                    // owner slot to mark.
                                    if ((blockSlotIndex = enemySprite.fixedHeightOffset) >= 0) {
                                        blockSlots[blockSlotIndex].fixedHeightOffset = -20;
                                    }
                                    enemySprite.fixedVelX = 0;
                                    enemySprite.resetCounter = -10;
                                }
                                break;

                            case 5:
                            case 6:
                            case 15:
                            case 16:
                                // Homing kinds act only while in sequence 6; other sequences pass
                                // through untouched.
                                if (enemySprite.currentSequenceIndex != 6) {
                                    break;
                                }
                                if (player.overlapsBounds(enemySprite)) {
                                    if (enemySprite.currentSequenceIndex == 6) {
                                        blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -10;
                                        if (player.resetCounter != 10 && enemySprite.currentSequenceIndex == 6) {
                                            enemySprite.fixedVelX = 0;
                                            enemySprite.fixedVelY = 0;
                                            enemySprite.setSequence(7);

                                            startIdle();
                                        }
                                    }
                                    break;
                                }
                                // Post-decrement: a moveSteps of 3 steers on three more frames,
                                // seeing 2, 1 and 0 in the speed test below.
                                if (enemySprite.moveSteps-- > 0) {
                                    int turnRate = 0;
                                    int startAngle = 0;
                                    switch (enemySprite.resetCounter) {
                                        case 5:
                                        case 6:
                                            startAngle = attackTimings[0];
                                            turnRate = attackTimings[1];
                                            break;
                                        case 15:
                                        case 16:
                                            startAngle = attackTimings[2];
                                            turnRate = attackTimings[3];
                                            break;
                                    }
                                    // Steering speed drops from 10 to 5 on the single frame whose
                                    // remaining count equals turnRate, e.g. turnRate 2 and
                                    // moveSteps going from 3 to 2.
                                    int speed = enemySprite.moveSteps == turnRate ? 5 : 10;
                                    turnToward(enemySprite, player, speed, startAngle);
                                }
                                break;
                            case 9:
                                if (player.overlapsBounds(enemySprite)) {
                                    if (enemySprite.currentSequenceIndex == 2) {
                                        blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -10;
                                        if (player.resetCounter != 10) {
                                            enemySprite.fixedVelY = 0;
                                            startIdle();
                                        }
                                    }
                                    break;
                                }
                                // In sequence 2 a solid tile stops it, moves it to sequence 3 and
                                // reports event 13; in other sequences any downward speed is
                                // cancelled the same way.
                                if (enemySprite.currentSequenceIndex == 2) {
                                    if (physics.isSolidAt(enemySprite.posX, enemySprite.posY)) {
                                        blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -10;
                                        enemySprite.fixedVelY = 0;
                                        enemySprite.setSequence(3);

                                        playDeathSound(enemySprite);
                                    }
                                    break;
                                }
                                if (enemySprite.fixedVelY > 0) {
                                    blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -10;
                                    enemySprite.fixedVelY = 0;
                                    playDeathSound(enemySprite);
                                }
                                break;
                            case 92:
                                // Kind 92 acts only while the player is not in state 19, allies[1]
                                // is inactive and the slot is still in play.
                                if (player.resetCounter != 19 && !allies[1].active && enemySprite.stopped) {
                                    if (enemySprite.moveSteps > 0) {
                                        // Carried above the player for a few frames before being released
                                        switch (--enemySprite.moveSteps) {
                                            // After a catch sets moveSteps to 5, successive frames
                                            // see 4, 3, 2 and 1 here, pinning the projectile to
                                            // the player each time.
                                            case 5:
                                                enemySprite.posY = player.posY - player.height * 2 / 3;
                                                break;
                                            case 4:
                                                // The owner slot is parked in timerLimit and
                                                // fixedHeightOffset set to -99 while it is carried,
                                                // so hits on the owner are not counted meanwhile.
                                                enemySprite.timerLimit = enemySprite.fixedHeightOffset;
                                                enemySprite.fixedHeightOffset = -99;
                                                enemySprite.active = false;
                                                enemySprite.posY = player.posY - player.height / 2;
                                                break;
                                            case 3:
                                            case 2:
                                                enemySprite.posY = player.posY - player.height / 2;
                                                break;
                                            case 1:
                                                enemySprite.moveSteps = -1;
                                                // Release: the owner slot is restored, the
                                                // projectile reactivated 26 pixels above the
                                                // player's top, and vertical speed raised by half,
                                                // e.g. -1024 becoming -1536.
                                                enemySprite.fixedHeightOffset = (byte) enemySprite.timerLimit;
                                                enemySprite.active = true;
                                                enemySprite.fixedVelY = (enemySprite.fixedVelY * 3) / 2;

                                                enemySprite.posY = player.posY - player.height - 22 - 4;
                                                break;
                                        }
                                        // Horizontal position follows the player every carried
                                        // frame, and both fixed fields are resynced from the pixel
                                        // values.
                                        enemySprite.posX = player.posX;
                                        enemySprite.fixedX = enemySprite.posX << 8;
                                        enemySprite.fixedY = enemySprite.posY << 8;

                                    } else {
                                        Sprite block0Ref;
                                        if (player.overlapsBounds(enemySprite)) {
                                            // Height is forced to 11, matching the floor offset
                                            // used against bounds[3] below.
                                            enemySprite.height = 11;
                                            // Collision mode 4 catches the projectile: its
                                            // vertical speed is reversed, the carry countdown
                                            // starts, the player enters state 25 and stops
                                            // horizontally, and input flags are cleared.
                                            if (player.chooseCollisionMode(enemySprite, 0) == 4) {
                                                enemySprite.fixedVelY *= -1;
                                                enemySprite.moveSteps = 5;
                                                player.resetCounter = 25;
                                                player.fixedVelX = 0;
                                                inputFlags = 0;
                                            } else {
                                                // Any other contact while in sequence 3 stops it and
                                                // starts animation 19 for the player.
                                                if (enemySprite.currentSequenceIndex == 3 && player.resetCounter != 19) {
                                                    enemySprite.fixedVelY = 0;
                                                    enemySprite.fixedVelX = 0;
                                                    startAnimation(19, 6);
                                                }
                                            }
                                            break;
                                        }
                                        if (enemySprite.currentSequenceIndex == 2) {
                                            // Bounce off the left and right arena walls
                                            if (enemySprite.posX < bounds[0] && enemySprite.fixedVelX < 0) {
                                                enemySprite.fixedVelX *= -1;
                                            } else {
                                                if (enemySprite.posX > bounds[2] && enemySprite.fixedVelX > 0) {
                                                    enemySprite.fixedVelX *= -1;
                                                }
                                            }
                                            // Reaching the floor, 11 pixels above bounds[3], frees
                                            // the owner slot, stops vertical motion and normalises
                                            // horizontal speed to 768, i.e. 3 pixels per frame in
                                            // fixed point, keeping only its sign.
                                            if (enemySprite.posY > bounds[1]) {
                                                if (enemySprite.posY > bounds[3] - 11) {
                                                    blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -10;
                                                    enemySprite.fixedVelY = 0;
                                                    enemySprite.fixedVelX = enemySprite.fixedVelX < 0 ? -768 : enemySprite.fixedVelX > 0 ? 768 : 0;
                                                    enemySprite.posY = bounds[3] - 11;
                                                    enemySprite.fixedY = enemySprite.posY << 8;
                                                    enemySprite.setSequence(4);
                                                    enemySprite.update();
                                                }
                                            } else {
                                                // Counts as a hit only while rising into
                                                // blockSlots[0] when that block is not in its
                                                // idleSequence + 1 or + 4 sequence.
                                                if (enemySprite.fixedVelY < 0 && (block0Ref = blockSlots[0]).overlapsBounds(enemySprite) && block0Ref.currentSequenceIndex != block0Ref.idleSequence + 4 && block0Ref.currentSequenceIndex != block0Ref.idleSequence + 1) {
                                                    enemySprite.setSequence(3);

                                                    enemySprite.update();
                                                    // The final hit reports event 11, adds the block's
                                                    // timerLimit to levelNumber once (timerLimit then
                                                    // -1), frees every projectile slot and runs the
                                                    // itemB script; earlier hits report event 13 and
                                                    // release slot 0.
                                                    if (--baseWait == 0) {
                                                        SoundPlayer.playSound2(11);
                                                        levelNumber += block0Ref.timerLimit;
                                                        block0Ref.timerLimit = -1;
                                                        for (int slot3Index = 0; slot3Index < bullets.length; slot3Index++) {
                                                            resetEnemy(slot3Index);
                                                        }
                                                        block0Ref.setSequence(block0Ref.idleSequence + 4);
                                                        block0Ref.update();

                                                        runScript(itemB, (short) 0, (short) 0);
                                                    } else {
                                                        playDeathSound(enemySprite);
                                                        releaseSlot(block0Ref, 0);
                                                        block0Ref.setSequence(block0Ref.idleSequence + 4);
                                                        block0Ref.update();
                                                    }
                                                }
                                            }
                                            // Clamps into the arena after the wall bounce so the
                                            // projectile cannot stay past an edge.
                                            if (enemySprite.posX < bounds[0]) {
                                                enemySprite.posX = bounds[0];
                                                enemySprite.fixedX = enemySprite.posX << 8;
                                            } else {
                                                if (enemySprite.posX > bounds[2]) {
                                                    enemySprite.posX = bounds[2];
                                                    enemySprite.fixedX = enemySprite.posX << 8;
                                                }
                                            }
                                        } else {
                                            // Sequence 4 arms the counter; the fourth consecutive
                                            // frame in sequence 3 after that (idleTicks 1, 2, 3,
                                            // 4) reports event 13 once and disarms it.
                                            if (enemySprite.currentSequenceIndex == 4) {
                                                started = true;
                                                idleTicks = 0;

                                            } else {
                                                if (enemySprite.currentSequenceIndex == 3) {
                                                    if (started && ++idleTicks > 3) {
                                                        started = false;
                                                        playDeathSound(enemySprite);
                                                    }
                                                } else if (enemySprite.fixedVelY != 0) {
                                                    enemySprite.fixedVelY = 0;
                                                    enemySprite.fixedVelX = 0;
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                break;
                            case 94:
                                // Kind 94 acts only while active and in sequence 8; phase 14 makes
                                // the player immune to it.
                                if (enemySprite.active && enemySprite.currentSequenceIndex == 8) {
                                    if (player.overlapsBounds(enemySprite)) {
                                        if (enemySprite.currentSequenceIndex == 8 && phase != 14) {
                                            blockSlots[enemySprite.fixedHeightOffset].fixedHeightOffset = -20;
                                            if (!allies[1].active) {
                                                startAnimation(19, 6);
                                            }
                                            enemySprite.setSequence(9);

                                        }
                                        break;
                                    }
                                    // Steers toward the player at speed 10 with attackParams[0] as
                                    // the angle argument, for as many frames as moveSteps allows.
                                    if (enemySprite.moveSteps-- > 0) {
                                        int star2CloseThreshold = attackParams[0];
                                        int turnRate = 0;
                                        turnToward(enemySprite, player, 10, star2CloseThreshold);
                                    }
                                }
                                break;
                        }
                    } else {
                        resetEnemy(enemyIndex);
                    }
                }
            }
        }
    }

    /**
     * Reports event 13 through Dispatcher; the actor is not read.
     */
    private final void playDeathSound(Sprite actor) {
        SoundPlayer.playSound2(13);
    }

    /**
     * Frees a projectile slot according to its kind: kinds 91 and 95 are left untouched, 92 is
     * freed without touching any owner slot, 94 restores its owner slot to defaultBlockType, and
     * the rest mark their owner slot -10. Every freed slot gets resetCounter -10, so a second call
     * takes the first branch and changes nothing more.
     */
    private final void resetEnemy(int index) {
        Sprite actor;
        int result = 0;
        switch ((actor = bullets[index]).resetCounter) {
            case -10:
                actor.active = false;
                actor.stopped = false;
                return;
            case 91:
                return;
            case 92:
                actor.active = false;
                actor.resetCounter = -10;
                actor.stopped = false;
                return;
            case 94:
                actor.active = false;
                byte slot;
                if ((slot = actor.fixedHeightOffset) >= 0) {
                    blockSlots[slot].fixedHeightOffset = (byte) defaultBlockType;
                }
                actor.resetCounter = -10;
                actor.stopped = false;
                return;
            case 95:
                return;
            default:
                actor.active = false;
                byte ownSlot;
                if ((ownSlot = actor.fixedHeightOffset) >= 0) {
                    blockSlots[ownSlot].fixedHeightOffset = -10;
                }
                actor.resetCounter = -10;
                actor.stopped = false;
        }
    }

    /**
     * Updates blocks within 16 pixels of the view: falling, landing of the player on top, sideways
     * pushing, crushing by a falling block, and respawn of removed blocks. Only even sequence
     * indexes interact; killSprite and the crush step advance the sequence by one, making it odd.
     */
    private final void updatePlatforms() {
        Sprite block;
        for (int index = 0; index < blocks.length; index++) {
            if ((block = blocks[index]).active && isBlockedAt(block, 1)) {
                block.update();
                block.collidable = true;
                if ((block.currentSequenceIndex & 1) == 0) {
                    // A nonzero moveStep result makes it check collisions; a block more than half
                    // a screen below maxY is reinitialised and skipped for the rest of the frame.
                    physics.stepDown(block, 0);
                    if (block.moveStep() != 0) {
                        if (block.posY - (screenHeight >> 1) > maxY) {
                            block.reinitialize();
                            continue;
                        }
                        resolveCollisions(blocks, block, index, false);
                        // Hazards get the block's index negated minus one, e.g. block 3 passes -4,
                        // so it never equals a nonnegative blocks index.
                        resolveCollisions(hazards, block, -1 * (index + 1), false);
                    }
                    if (block.overlapsSprite(player)) {
                        // In phase 1 touching a block only switches allies[1] from sequence 0 to 2
                        // and returns phase to 0; the player is not moved.
                        if (phase == 1) {
                            if (allies != null && allies.length > 1 && allies[1].active && allies[1].currentSequenceIndex == 0) {
                                allies[1].setSequence(2);

                                phase = 0;
                            }
                        } else {
                            // Block tops are fixedY minus (height - 1) << 8, the shift binding
                            // after the subtraction, e.g. height 16 gives 3840. The player is
                            // crushed only when it is deeper than one step below the block top and
                            // the block's next step reaches the player's top.
                            if (block.fixedVelY != 0) {
                                if (player.fixedVelY + 1 <= player.fixedY - (block.fixedY - (block.height - 1 << 8))) {
                                    if (block.fixedVelY + 1 > block.fixedY - (player.fixedY - (player.height - 1 << 8))) {
                                        block.setSequence(block.currentSequenceIndex + 1);

                                        block.update();
                                        startIdle();
                                    } else {
                                        // Push the player out sideways
                                        if (player.posX < block.posX) {
                                            // Otherwise the player is placed one pixel inside the
                                            // block's side, opposite the side it stands on, and
                                            // given state 20.
                                            player.posX = block.posX + 1 - block.halfWidth - player.halfWidth;
                                        } else {
                                            player.posX = block.posX - 1 + block.halfWidth + player.halfWidth;
                                        }
                                        player.resetCounter = 20;
                                        player.fixedX = player.posX << 8;
                                    }
                                }
                            } else {
                                // A player whose next vertical step covers the gap to the block
                                // top lands on it.
                                if (player.fixedVelY + 1 > player.fixedY - (block.fixedY - (block.height - 1 << 8))) {
                                    // Player lands on top of the block
                                    if (player.fixedVelX == 0) {
                                        // Standing still gives state 0, or 14 while animId is 4 or
                                        // 5; moving gives state 1.
                                        if (animId != 4 && animId != 5) {
                                            player.resetCounter = 0;
                                        } else {
                                            player.resetCounter = 14;
                                        }
                                    } else {
                                        player.resetCounter = 1;
                                    }
                                    // An exact vertical speed of 3899 breaks the block it lands
                                    // on.
                                    if (player.fixedVelY == 3899) {
                                        killSprite(block);
                                    }
                                    player.posY = block.posY - block.height;
                                    player.fixedY = player.posY << 8;
                                    // Keeps the smaller of the two vertical speeds so the player
                                    // rides a block that falls slower than it.
                                    player.fixedVelY = player.fixedVelY < block.fixedVelY ? player.fixedVelY : block.fixedVelY;
                                    animStep |= 2;
                                } else if (player.fixedVelX != 0) {
                                    // Player pushes the block sideways
                                    player.resetCounter = 9;
                                    if (player.fixedVelX > 0) {
                                        if (block.resetCounter != 4 && block.resetCounter != 8) {
                                            // The block is moved by the overlap in fixed point,
                                            // e.g. player at 100 with halfWidth 8 against a block
                                            // at 110 with halfWidth 8 gives (108 - 102) << 8 =
                                            // 1536.
                                            block.fixedVelX = player.posX + player.halfWidth - (block.posX - block.halfWidth) << 8;
                                        } else {
                                            // Blocks of kind 4 or 8 move only one pixel per push,
                                            // and the player is placed against their side with
                                            // state 20.
                                            block.fixedVelX = 256;
                                            player.posX = block.posX + 1 - player.halfWidth - block.halfWidth;
                                            player.fixedX = player.posX << 8;
                                            player.resetCounter = 20;
                                        }
                                        block.forcedDirection = 1;
                                    } else {
                                        if (player.fixedVelX < 0) {
                                            if (block.resetCounter != 4 && block.resetCounter != 8) {
                                                block.fixedVelX = player.posX - player.halfWidth - (block.posX + block.halfWidth) << 8;
                                            } else {
                                                block.fixedVelX = -256;
                                                player.posX = block.posX - 1 + player.halfWidth + block.halfWidth;
                                                player.fixedX = player.posX << 8;
                                                player.resetCounter = 20;
                                            }
                                            block.forcedDirection = 3;
                                        }
                                    }
                                    byte collision;
                                    // A stepVertical result of 16 breaks the block and skips the
                                    // rest of its update.
                                    if ((collision = physics.stepVertical(block, 0)) == 16) {
                                        killSprite(block);
                                        continue;
                                    }
                                    block.fixedX += block.fixedVelX;
                                    block.posX = block.fixedX >> 8;
                                    // Wall bits 0xc from the tile check or from hazards, or any
                                    // hit on another block, stop the push: the player is placed
                                    // against the block, and lower-indexed blocks that moved this
                                    // frame (nonzero moveMask) are lined up against the player
                                    // again.
                                    if ((collision & 0xc) != 0 || resolveCollisions(blocks, block, index, true) != 0 || (resolveCollisions(hazards, block, -1 * (index + 1), false) & 0xc) != 0) {
                                        if (player.fixedVelX > 0) {
                                            player.posX = block.posX - block.halfWidth - player.halfWidth;
                                            for (int i = 0; i < index; i++) {
                                                if (blocks[i].moveMask != 0) {
                                                    blocks[i].posX = player.posX + player.halfWidth + blocks[i].halfWidth;
                                                    blocks[i].fixedX = blocks[i].posX << 8;
                                                    blocks[i].moveMask = 0;
                                                }
                                            }
                                        } else {
                                            if (player.fixedVelX < 0) {
                                                player.posX = blocks[index].posX + blocks[index].halfWidth + player.halfWidth;
                                                for (int i = 0; i < index; i++) {
                                                    if (blocks[i].moveMask != 0) {
                                                        blocks[i].posX = player.posX - player.halfWidth - blocks[i].halfWidth;
                                                        blocks[i].fixedX = blocks[i].posX << 8;
                                                        blocks[i].moveMask = 0;
                                                    }
                                                }
                                            }
                                        }
                                        player.fixedX = player.posX << 8;
                                    }
                                    // moveMask records this frame's push so later blocks in the
                                    // loop can line it up if they are stopped.
                                    block.moveMask = block.fixedVelX;
                                    block.fixedVelX = 0;
                                }
                            }
                        }
                    }
                    // An active bonusItem touching an intact block breaks it and is used up.
                    if (bonusItem.active && bonusItem.overlapsBounds(block)) {
                        bonusItem.active = false;
                        killSprite(block);
                    }
                }
            } else {
                block.collidable = false;
                block.moveMask = 0;
                // A negative state marks a block waiting to respawn once nothing overlaps it
                if (!block.active && block.resetCounter < 0) {
                    // A positive moveSteps is a countdown; on reaching 1 the block returns only if
                    // neither the player nor another active block overlaps it, otherwise the count
                    // is set back to 2 and the check repeats next frame.
                    if (block.moveSteps > 0) {
                        if (--block.moveSteps == 1) {
                            boolean blocked = block.overlapsSprite(player);
                            for (int other = 0; other < blocks.length; other++) {
                                if (blocks[other].active && other != index) {
                                    blocked |= blocks[other].overlapsSprite(block);
                                }
                            }
                            if (blocked) {
                                block.moveSteps = 2;
                            } else {
                                block.moveSteps = -1;
                                // States are stored as -(state + 1) while waiting, so -5 decodes
                                // to 4.
                                block.resetCounter = block.resetCounter * -1 - 1;

                                block.active = true;
                            }
                        }
                    } else {
                        // Without a countdown the block comes back as soon as the player no longer
                        // overlaps it.
                        if (!block.overlapsSprite(player)) {
                            block.resetCounter = block.resetCounter * -1 - 1;

                            block.active = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Advances the actor's sequence by one, which takes an even-sequence block or pickup out of
     * interaction, and reports event 14.
     */
    private void killSprite(Sprite actor) {
        actor.setSequence(actor.currentSequenceIndex + 1);
        actor.update();

        SoundPlayer.playSound2(14);
    }

    /**
     * Updates ball platforms: those with sequence above 1 only refresh and carry the player; those
     * in sequence 0 or 1 also shuttle vertically between the two bounds2 limits for their index.
     * Inactive balls and those outside range are made non-collidable.
     */
    private final void updateBallSprites() {
        for (int index = 0; index < ballSprites.length; index++) {
            Sprite ball;
            if ((ball = ballSprites[index]).currentSequenceIndex > 1) {
                if (!ball.active) {
                    ball.collidable = false;
                } else {
                    ball.update();
                    ball.fixedY = ball.posY << 8;
                    int savedHeight = ball.height;
                    // Height is raised by 3 for the overlap test so a player standing just on top
                    // still counts, and restored before pushOnto and after the test.
                    ball.height += 3;
                    if (ball.overlapsSprite(player)) {
                        if (player.fixedVelX == 0) {
                            if (animId != 4 && animId != 5) {
                                player.resetCounter = 0;
                            } else {
                                player.resetCounter = 14;
                            }
                        } else {
                            if (player.resetCounter != 9) {
                                player.resetCounter = 1;
                            }
                        }
                        ball.height = savedHeight;
                        ball.pushOnto(player, cameraY);
                    }
                    ball.height = savedHeight;
                }
            } else if (ball.active && isInRange(ball, 4)) {
                if (isBlockedAt(ball, 2)) {
                    ball.collidable = true;
                } else {
                    ball.collidable = false;
                }
                // Movement halts once resetCounter equals timerLimit: with timerLimit 0 the ball
                // rests at its lower limit, with timerLimit 1 at its upper limit, since those
                // limits set resetCounter to 0 and 1.
                if (ball.resetCounter != ball.timerLimit) {
                    ball.fixedY += ball.fixedVelY;
                    ball.posY = ball.fixedY >> 8;
                }
                // bounds2 holds a lower and an upper limit per sprite
                if (ball.posY > bounds2[index * 2]) {
                    ball.posY = bounds2[index * 2];
                    ball.fixedY = ball.posY << 8;
                    ball.resetCounter = 0;
                    // At the lower limit downward motion reverses only when timerLimit is nonzero;
                    // at the upper limit upward motion always reverses.
                    if (ball.timerLimit != 0 && ball.fixedVelY > 0) {
                        ball.fixedVelY *= -1;
                    }
                } else {
                    if (ball.posY < bounds2[index * 2 + 1]) {
                        ball.posY = bounds2[index * 2 + 1];
                        ball.fixedY = ball.posY << 8;
                        ball.resetCounter = 1;
                        if (ball.fixedVelY < 0) {
                            ball.fixedVelY *= -1;
                        }
                    }
                }
                int savedHeight = ball.height;
                ball.height += 3;
                if (ball.overlapsSprite(player)) {
                    // Same landing states as the other platforms, except that standing still with
                    // cameraY bits 0xc set gives state 9.
                    if (player.fixedVelX == 0) {
                        if (animId != 4 && animId != 5) {
                            if ((cameraY & 0xc) != 0) {
                                player.resetCounter = 9;
                            } else {
                                player.resetCounter = 0;
                            }
                        } else {
                            player.resetCounter = 14;
                        }
                    } else {
                        if (player.resetCounter != 9) {
                            player.resetCounter = 1;
                        }
                    }
                    ball.height = savedHeight;
                    ball.pushOnto(player, cameraY);
                }
                ball.height = savedHeight;
            } else {
                ball.collidable = false;
            }
        }
    }

    /**
     * Checks pickups for contact with the player and scores them; nothing runs while the player is
     * in state 10. Kind 1 only scores, kind 2 takes several hits, kind 3 must be taken in array
     * order, and other kinds score and count toward checkpointX.
     */
    private final void updateWalkers() {
        if (player.resetCounter == 10) {
            return;
        }
        for (int index = 0; index < allSprites.length; index++) {
            Sprite actor;
            if ((actor = allSprites[index]).active && isInRange(actor, 1)) {
                actor.update();
                actor.collidable = true;
                if ((actor.currentSequenceIndex & 1) == 0) {
                    switch (actor.resetCounter) {
                        case 1:
                            if (player.overlapsSprite(actor)) {
                                actor.setSequence(allSprites[index].currentSequenceIndex + 1);
                                actor.update();
                                levelNumber += actor.timerLimit;
                                SoundPlayer.playSound2(12);
                            }
                            break;
                        case 2:
                            boolean overlap = player.overlapsSprite(actor);
                            if (bonusItem.active && bonusItem.overlapsSprite(actor)) {
                                overlap = true;
                                bonusItem.active = false;
                            }
                            // Kind 2 is hit only from below by the player or by a bonusItem, which
                            // is used up.
                            if (overlap && player.posY > actor.posY) {
                                // Each hit lowers startState; once it goes below zero the actor
                                // switches to its jumpSequence state, moves up 34 pixels and
                                // advances two sequences, otherwise one.
                                if (--actor.startState < 0) {
                                    actor.resetCounter = actor.jumpSequence;
                                    actor.posY -= 34;
                                    actor.setSequence(actor.currentSequenceIndex + 2);
                                    actor.update();
                                    actor.idleSequence = 0;
                                    actor.resetPosition();
                                    break;
                                }
                                actor.setSequence(actor.currentSequenceIndex + 1);
                                actor.update();
                            }
                            break;
                        case 3:
                            if (player.overlapsBounds(actor)) {
                                // Only collectable once every earlier one is gone
                                boolean anyBefore = false;
                                for (int i = 0; i < index; i++) {
                                    anyBefore |= allSprites[i].active;
                                }
                                if (!anyBefore) {
                                    actor.setSequence(allSprites[index].currentSequenceIndex + 1);
                                    actor.update();
                                    levelNumber += actor.timerLimit;
                                    checkpointX++;
                                    SoundPlayer.playSound2(12);
                                    // Taking the last kind-3 pickup in the array calls advance.
                                    if (index == allSprites.length - 1) {
                                        advance();
                                    }
                                }
                            }
                            break;
                        default:
                            if (player.overlapsSprite(actor)) {
                                actor.setSequence(allSprites[index].currentSequenceIndex + 1);
                                actor.update();
                                levelNumber += actor.timerLimit;
                                checkpointX++;
                                SoundPlayer.playSound2(12);
                            }
                    }
                }
            } else {
                actor.collidable = false;
            }
        }
    }

    /**
     * Picks the camera target when autoPlay is set. When the player leaves an inner view box 16
     * pixels inside the screen, it is clamped 8 pixels inside the level bounds widened by half a
     * screen, cameraHint rises to 28 for faster catch-up, and falling more than half a screen
     * minus 4 below maxY calls respawn.
     */
    private final void updateCameraTarget() {
        if (autoPlay) {
            cameraHint = 9;
            if (player.posX < focusX - halfWidth + 16 || player.posX > focusX + halfWidth - 16 || player.posY < viewY - (screenHeight >> 1) + player.height + 1 || player.posY > viewY + (screenHeight >> 1) - 16) {
                player.posX = player.posX < leftLimit - halfWidth + 8 ? leftLimit - halfWidth + 8 : player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8 : player.posX;
                // A player whose next step would rise above height + 1 is pinned there with
                // vertical speed 1.
                if (player.posY + (player.fixedVelY >> 8) < player.height + 1) {
                    player.posY = player.height + 1;
                    player.fixedVelY = 1;
                } else {
                    if (player.posY > maxY + (screenHeight >> 1) - 4) {
                        respawn();
                    }
                }
                player.fixedY = player.posY << 8;
                player.fixedX = player.posX << 8;

                cameraHint = 28;
            }
            // Look ahead in the facing direction and along the vertical speed
            cameraX = player.posX + (player.forcedDirection == 1 ? screenWidth >> 2 : -(screenWidth >> 2));
            // Rising faster than -1501 looks up a quarter screen, falling faster than 1800 looks
            // down a quarter screen, and otherwise the target sits an eighth plus 16 pixels above,
            // e.g. 56 pixels for screenHeight 320.
            cameraY2 = player.posY + (player.fixedVelY < -1501 ? -(screenHeight >> 2) : player.fixedVelY > 1800 ? screenHeight >> 2 : -((screenHeight >> 3) + 16));
            // While rising the target never goes below the current view centre.
            if (player.fixedVelY < 0 && cameraY2 > viewY) {
                cameraY2 = viewY;
            }
            // Input bit 2 while standing still looks an eighth plus 16 pixels below the player
            // instead.
            if ((inputFlags & 2) != 0 && player.fixedVelY == 0) {
                cameraY2 = player.posY + (screenHeight >> 3) + 16;
            }
        }
    }

    /**
     * Steps focusX and viewY toward the targets by cameraHint per frame, doubling the step when
     * the gap exceeds halfWidth horizontally or a third of the screen vertically, e.g. hint 9 and
     * a gap of 200 with halfWidth 120 gives 18. Then clamps the view, and moves the backdrop or
     * the tile map view.
     */
    private final void moveCamera() {
        boolean moved = false;
        int delta;
        int magnitude;
        if ((delta = cameraX - focusX) != 0) {
            // Gaps smaller than one step snap straight to the target so the camera never
            // oscillates around it.
            if ((magnitude = Math.abs(delta)) < cameraHint) {
                focusX = cameraX;
            } else {
                int speed = magnitude > halfWidth ? 2 * cameraHint : cameraHint;
                if (delta > 0) {
                    this.focusX += speed;
                } else {
                    this.focusX -= speed;
                }
            }
            moved = true;
        }
        if ((delta = cameraY2 - viewY) != 0) {
            if ((magnitude = Math.abs(delta)) < cameraHint) {
                viewY = cameraY2;
            } else {
                int speed = magnitude > screenHeight / 3 ? 2 * cameraHint : cameraHint;
                if (delta > 0) {
                    this.viewY += speed;
                } else {
                    this.viewY -= speed;
                }
            }
            moved = true;
        }
        // While focusX is left of cameraMinX, leftLimit only rises and focusX is pushed back to
        // it, so the camera cannot scroll back left; standing still, the two alternate and focusX
        // gains one pixel every second frame until it reaches cameraMinX.
        if (cameraMinX > cameraOriginX) {
            if (focusX < cameraMinX) {
                if (focusX >= leftLimit) {
                    leftLimit = focusX + 1;
                } else {
                    focusX = leftLimit;
                }
            } else {
                this.leftLimit = cameraMinX;
                // An inverted range, cameraMinX past maxX, pins the view at maxX.
                if (cameraMinX > maxX) {
                    focusX = maxX;
                } else {
                    focusX = focusX < cameraMinX ? cameraMinX : focusX > maxX ? maxX : focusX;
                }
            }
        } else {
            focusX = focusX < cameraMinX ? cameraMinX : focusX > maxX ? maxX : focusX;
        }
        viewY = viewY < baseY ? baseY : viewY > maxY ? maxY : viewY;
        if (backdropIndex >= 0) {
            // Parallax offset of the backdrop, wrapped to the tile spacing
            this.iconX = (slopeX * (focusX - cameraOriginX) >> 8) + startLeftBound;
            this.iconX -= halfWidth;
            iconX -= (iconX / iconSpacing) * iconSpacing;
            if (bounds != null && cameraMode == 1) {
                // Places the HUD band so its middle lines up with bounds[1] relative to the view
                // centre.
                this.hudOffsetY = bounds[1] - viewY - (hudHeight >> 1);
                return;
            }
        } else if (moved) {
            // The tile map gets the view's top-left corner and is only moved on frames where the
            // camera moved.
            int mapX = focusX, mapY = viewY;

            physics.moveView(mapX - halfWidth, mapY - (screenHeight >> 1));
        }
    }

    /** True when the actor lies inside the view widened by blockLevel * 16 pixels on each side. */
    private boolean isBlockedAt(Sprite actor, int blockLevel) {
        // The margin is 16 pixels per level, e.g. 4 gives 64; all comparisons are strict, so an
        // actor exactly on a widened edge counts as outside.
        int distance = blockLevel *= 16;
        return actor.posX > focusX - halfWidth - distance && actor.posX < focusX + halfWidth + distance && actor.posY > viewY - (screenHeight >> 1) - distance && actor.posY < viewY + (screenHeight >> 1) + distance;
    }

    /*
     * Runs the per-frame game logic through three frame routines: updateFrame for ordinary stages,
     * updateScrolling for stages where the player drifts downward, and updateEnemies for the stage
     * where falling rocks hit two gates. Each routine first moves the player through a phase-driven
     * state machine, then updates the other objects and the camera target, moves the camera, and
     * finally syncs the player's animation with the sequence that the state logic asked for. The
     * shared static state includes the player sprite, phase, the inputFlags and keyPresses bit masks,
     * and the animId and animFrames pair. Positions are kept twice: as whole pixels in posX and posY,
     * and as fixed-point fixedX and fixedY with 8 fractional bits, so any code that moves posX or posY
     * directly must also rewrite the fixed value.
     */
	public static int weaponType;
	public static int stageTimer;
	private Sprite[] projectiles;
	/**
	 * Reduced by one for each rock that hits a gate whose sequence is still below 12. Once it
	 * reaches zero, the next rock that finishes runs itemB's script.
	 */
	private static int rocksRemaining;
	private Sprite[] rocks;
	private int cameraStep;

	/**
	 * Bit for the interact key, shared by inputFlags and keyPresses.
	 */
	private static final int INTERACT_BUFFERED = 0x10;
	/**
	 * Number of frames the death animation plays before respawn is called.
	 */
	private static final int DEATH_ANIM_DELAY = 30;

	/**
	 * Frame update for the stage where rocks drop onto the two gates.
	 */
	private final void updateEnemies() {
		// Once a script has taken over, for example after the last life is lost below, the whole
		// frame is skipped.
		if (changed) {
			return;
		}

		updatePlayerState();
		updateBullet();
		updatePlatforms();

		// Each rock is in one of three modes. Its sequence has played out, or it is falling while
		// startState is above zero, or it has landed and startState counts up from a negative
		// value.
		for (int index = 0; index < blocks.length; index++) {
			Sprite rock;
			// The sequence has run past lastSequence. After 7 such frames, counted in moveSteps,
			// the rock resets and goes inactive.
			if ((rock = blocks[index]).currentSequenceIndex == rock.lastSequence + 1) {
				if (++rock.moveSteps >= 7) {
					rock.startState = 1;
					rock.timerLimit = 0;
					rock.reinitialize();
					rock.resetCounter = 0;
					rock.moveSteps = 1;
					rock.active = false;
					// When no rock is still active, every rock gets resetCounter -5 at the same
					// time.
					boolean anyActive = false;
					for (int other = 0; other < blocks.length; other++)
					{
						anyActive |= blocks[other].active;
					}
					if (!anyActive) {
						for (int other = 0; other < blocks.length; other++) {
							blocks[other].resetCounter = -5;
						}
					}
				}
			} else if (rock.startState > 0) {
				// A rock that falls past bounds[1] hits gate 0 if it lands left of bounds[0], or
				// gate 1 if it lands right of bounds[2]. timerLimit stores the gate index plus
				// one.
				if (rock.posY > bounds[1]) {
					int gateIndex = -1;
					if (rock.posX < bounds[0]) {
						// If attackParams[2] is 20, startState becomes -20, and the count-up
						// branch below reaches zero after 20 frames.
						rock.startState = (byte) (-1 * attackParams[2]);
						rock.timerLimit = 1;
						gateIndex = 0;
					} else if (rock.posX > bounds[2]) {
						rock.startState = (byte) (-1 * attackParams[2]);
						gateIndex = 1;
						rock.timerLimit = 2;
					} else {
						rock.startState = 0;
					}
					if (gateIndex > -1) {
						Sprite gate;
						// Gates below sequence 12 step forward and count against baseWait. A
						// gate at 12 or beyond still steps forward, but gets jumpSequence 11 and
						// is not counted.
						if ((gate = altNpcs[gateIndex]).currentSequenceIndex < 12) {
							gate.setSequence(gate.currentSequenceIndex + 1);
							gate.update();
							baseWait--;
						} else {
							gate.setSequence(gate.currentSequenceIndex + 1);
							gate.update();
							gate.jumpSequence = 11;
						}
					}
				}
			} else if (rock.timerLimit > 0) {
				// while the hit gate is still open, the platform and gates sink
				if (altNpcs[rock.timerLimit - 1].currentSequenceIndex < 12) {
					// Both fixedY and startY are rewritten together with posY, so the next
					// fixed-point move does not pull the platform back to its old height.
					blockSlots[0].posY += attackParams[3];
					blockSlots[0].fixedY = blockSlots[0].posY << 8;

					blockSlots[0].startY = (short) blockSlots[0].posY;
					for (int gateIndex = 0; gateIndex < altNpcs.length; gateIndex++) {
						altNpcs[gateIndex].posY += attackParams[3];
						altNpcs[gateIndex].fixedY = altNpcs[gateIndex].posY << 8;
					}
				}
				// When the count-up reaches zero, the rock resets in the same way as a played-out
				// rock, and sound 14 plays.
				if (++rock.startState == 0) {
					rock.startState = 1;
					rock.timerLimit = 0;
					rock.reinitialize();
					rock.resetCounter = 0;
					rock.moveSteps = 1;
					rock.active = false;
					SoundPlayer.playSound2(14);
					boolean anyActive = false;
					for (int other = 0; other < blocks.length; other++) {
						anyActive |= blocks[other].active;
					}
					if (!anyActive) {
						for (int other = 0; other < blocks.length; other++) {
							blocks[other].resetCounter = -5;
						}
					}

					// Once every counted gate hit is used up, itemB's script runs, the platform
					// switches to sequence 4, and every active projectile is reset.
					if (baseWait == 0) {
						runScript(itemB, (short) 0, (short) 0);
						blockSlots[0].setSequence(4);
						blockSlots[0].update();
						for (int other = 0; other < bullets.length; other++) {
							if (bullets[other].active)
							{
								resetEnemy(other);
							}
						}
					}
				}
			}
		}

		Sprite platform;
		(platform = blockSlots[0]).collidable = true;
		// In sequence 0, a negative fixedHeightOffset counts up to -1, and while it is -1
		// spawnChild is called. In sequence 3, moveSteps counts down, playing sound 13 at 3 and
		// calling chaseTarget at 0.
		switch (platform.currentSequenceIndex) {
		case 0:
			if (platform.fixedHeightOffset < -1) {
				platform.fixedHeightOffset++;
			} else if (platform.fixedHeightOffset == -1) {
				spawnChild(platform, 0, platform.resetCounter);
			}
			break;
		case 3:
			if (--platform.moveSteps == 0) {
				chaseTarget(platform, 0);
			} else if (platform.moveSteps == 3) {
				SoundPlayer.playSound2(13);
			}
			break;
		default:
			break;
		}
		platform.update();
		updateRiders();
		updateEnemies3();
		physics.triggerObjects(player, (cameraY & INTERACT_BUFFERED) != 0);

		if (autoPlay) {
			// The camera eases with step 9 normally, and with step 28 once the player has left the
			// margin box, so it catches up faster.
			cameraHint = 9;
			if (
					player.posX < focusX - halfWidth + 16
							||
							player.posX > focusX + halfWidth - 16
							||
							player.posY < viewY - (screenHeight >> 1) + player.height + 1
							||
							player.posY > viewY + (screenHeight >> 1) - 16
					) {
				// The player is clamped to 8 px past the half view outside leftLimit and maxX, and
				// the velocity on that axis is zeroed so the player does not push through again.
				if (player.posX < leftLimit - halfWidth + 8) {
					player.posX = leftLimit - halfWidth + 8;
					player.fixedVelX = 0;
				} else if (player.posX > maxX + halfWidth - 8) {
					player.posX = maxX + halfWidth - 8;
					player.fixedVelX = 0;
				}
				if (player.posY < player.height) {
					player.posY = player.height;
					player.fixedVelY = 0;
				} else if (player.posY > maxY + (screenHeight >> 1)) {
					// fell out of the level
					if (--livesLeft < 0) {
						if (itemC >= 0) {
							runScript(itemC, (short) 0, (short) 0);
							changed = true;
							return;
						}
						startLevel(MainCanvas.gameLevel, false);
						return;
					}
					// With lives left, the player is restarted where it is: motion, input bits,
					// phase and animation are cleared, and the thrown item is hidden.
					player.reinitialize();
					resetPlayerMotion();
					inputFlags = 0;
					cameraY = 0;
					phase = 0;
					player.setSequence(0);
					player.resetCounter = 0;
					animId = 0;
					bonusItem.active = false;
				}
				player.fixedY = player.posY << 8;
				player.fixedX = player.posX << 8;
				cameraHint = 28;
			}
			// The camera leads a quarter screen ahead of the facing direction. For example, with
			// screenWidth 240 and forcedDirection 1, the target is posX + 60.
			cameraX = (player.posX + (player.forcedDirection == 1 ? screenWidth >> 2 : - (screenWidth >> 2)));
			cameraY2 = (player.posY + (screenHeight >> 2));
		}
		moveCamera();

		if (backdropIndex >= 0) {
			// Places the backdrop strip so that its middle sits on the bounds[1] line, relative to
			// the view.
			hudOffsetY = bounds[1] - viewY - (hudHeight >> 1);
		}

		updateEffects();
	}


	/**
	 * Regular frame update: score roll-up, player, objects, camera and effects.
	 */
	private final void updateFrame() {
		// The step shrinks as the gap closes. From 0 toward 100 the steps are 13, then 11, and so
		// on, and the smallest step is 3 (for a gap of 1, (1 + 20) / 10 + 1 = 3), so the clamp
		// stops any overshoot.
		if (baseX < levelNumber) {
			baseX += (levelNumber - baseX + 20) / 10 + 1;
			if (baseX > levelNumber)
				baseX = levelNumber;
		}

		// The player moves before the other objects and the camera, so they react to this frame's
		// player position. Effects run last, so the animation matches the final state.
		updatePlayerState();
		updateBullet();

		updatePlatforms();

		updateWalkers();

		updateEnemies2();

		updateRiders();

		updateEnemies3();

		updateBallSprites();

		// Phase 13 clears all input and skips object triggers.
		if (phase != 13
		)
			physics.triggerObjects(player, (cameraY & INTERACT_BUFFERED) != 0);

		updateCameraTarget();

		moveCamera();

		updateEffects();
	}

	/**
	 * Updates the player's animation and the helper sprites that follow the player.
	 */
	private final void updateEffects() {
		// During the death animation the player sprite animates in place. A negative animFrames
		// holds the current sequence, and after DEATH_ANIM_DELAY further frames respawn is called.
		if (animId == 10) {
			player.update();
			player.fixedX = (player.posX << 8);
			player.fixedY = (player.posY << 8);
			if (animFrames < 0) {
				player.setSequence(player.resetCounter);
				animFrames++;
			} else if (++animFrames > DEATH_ANIM_DELAY) {
				animId = 0;
				respawn();
			}
		} else if (player.resetCounter != animId) {
			// Before a new sequence is applied, some transitions are rerouted. For example, going
			// from animId 1 to resetCounter 0 first plays sequence 15, and from 3 to 1 plays 5.
			switch (animId) {
			case 1:
				if (player.resetCounter == 0) {
					player.resetCounter = 15;
					break;
				}
				break;
			case 2:
				if (player.resetCounter == 0) {
					player.resetCounter = 4;
					break;
				}
				break;
			case 3:
				if (player.resetCounter == 1) {
					player.resetCounter = 5;
					break;
				}
				break;
			case 8:
				player.fixedVelX = 0;
				// Clears bit 0x1, the bit that starts a jump in updatePlayerState.
				inputFlags &= 0xFFFFFFFE;
				break;
			case 99:
				player.resetCounter = 15;
				break;
			default:
				break;
			}
			player.setSequence(player.resetCounter);
			player.update();
			player.resetFrameBounds();
			// One-shot sequences 14, 15, 19 and 26 record 0 as the follow-up, and 25 records 23.
			// Because animId takes that follow-up, the next frames see no change and the one-shot
			// keeps playing until the state logic picks something else.
			switch (player.resetCounter) {
			case 14:
			case 15:
			case 19:
			case 26:
				player.resetCounter = 0;
				break;
			case 25:
				player.resetCounter = 23;
				break;
			default:
				break;
			}
			animId = player.resetCounter;
			animFrames = 0;
		} else {
			animFrames++;
			player.update();
		}
		for (int index = 0; index < allies.length; index++) {
			if (allies[index].active) {
				// Ally modes work as follows. Mode 0 sits a third of the player's width ahead and
				// two thirds of its height up, and clears player.flagIndex when its countdown
				// ends. Mode 1 sits on the player until its countdown ends. Mode 2 sits on the
				// player with no countdown. Mode 3 copies the position and active flag of
				// blockSlots[fixedHeightOffset].
				switch (allies[index].resetCounter) {
				case 0:
					int width = player.getRightBound() - player.getLeftBound();
					int abs = Math.abs(player.getBottomBound() - player.getTopBound());
					allies[index].posX = player.posX + (player.forcedDirection == 1 ? 1 : -1) * (width * 1 / 3);
					allies[index].posY = player.posY - abs * 2 / 3;
					allies[index].forcedDirection = player.forcedDirection;
					if (--allies[index].moveSteps < 0) {
						player.flagIndex = -1;
					}
					break;
				case 1:
					allies[index].posX = player.posX;
					allies[index].posY = player.posY;
					if (--allies[index].moveSteps < 0) {
						allies[index].active = false;
					}
					break;
				case 2:
					allies[index].posX = player.posX;
					allies[index].posY = player.posY;
					break;
				case 3:
					Sprite ally;
					(ally = allies[index]).posX = blockSlots[ally.fixedHeightOffset].posX;
					ally.posY = blockSlots[ally.fixedHeightOffset].posY;
					ally.active = blockSlots[ally.fixedHeightOffset].active;
					break;
				default:
					break;
				}
			}
			// Called for every ally, active or not.
			allies[index].update();
		}
	}

	/**
	 * Frame update for the vertically scrolling stages.
	 */
	private final void updateScrolling() {
		if (baseX < levelNumber) {
			baseX += (levelNumber - baseX + 20) / 10 + 1;
			if (baseX > levelNumber)
				baseX = levelNumber;
		}

		// Movement here comes from the downward drift in updateIdleState, not from the platform
		// logic in updatePlayerState.
		updateIdleState();

		updateEnemies2();

		updateRiders();

		updateBallSprites();

		if (phase != 13
		)
			physics.triggerObjects(player, (cameraY & INTERACT_BUFFERED) != 0);

		if (autoPlay) {
			cameraHint = 9;
			// Clamping only applies when isBlockedAt reports no block. The limits run from
			// cameraMinX to maxX, with 8 px past the half view.
			if (!isBlockedAt(player, -1)) {
				player.posX = player.posX < cameraMinX - halfWidth + 8 ? cameraMinX
						- halfWidth + 8
						: player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8
						: player.posX;
				player.fixedX = player.posX << 8;
				cameraHint = 28;
			}
			// The lead here is only a sixteenth of the screen width, smaller than the quarter used
			// in updateEnemies.
			cameraX = (player.posX + (player.forcedDirection == 1 ? screenWidth >> 4
					: -(screenWidth >> 4)));
			// updateIdleState drifts at 1024. A slower drift (512 with up held) puts the target a
			// quarter screen lower, a faster one (2048 with down held) an eighth higher, and
			// exactly 1024 an eighth lower.
			cameraY2 = (player.posY
					+ (player.fixedVelY < 1024 ? screenHeight >> 2 : player.fixedVelY > 1024 ? -(screenHeight >> 3)
					: screenHeight >> 3));
		}
		moveCamera();

		if (backdropIndex >= 0) {
			// wrap the backdrop offset inside one strip height
			iconY = ((scrollFactor * (viewY - baseY) >> 8) + scrollBase);
			iconY = (iconY - (screenHeight >> 1));
			// Keeps the remainder. Java division truncates toward zero, so with hudHeight 64 a
			// value of 150 becomes 22 and -150 becomes -22, which means a negative offset stays
			// negative.
			iconY -= iconY / hudHeight * hudHeight;
		}

		// Same death handling as in updateEffects, but the method returns right away instead of
		// going on.
		if (animId == 10) {
			player.update();
			player.fixedX = (player.posX << 8);
			player.fixedY = (player.posY << 8);
			if (animFrames < 0) {
				player.setSequence(player.resetCounter);
				animFrames++;
				return;
			}
			if (++animFrames > DEATH_ANIM_DELAY) {
				animId = 0;
				respawn();
				return;
			}
		} else {
			// Unlike updateEffects, no sequences are rerouted here: the requested sequence is
			// applied directly.
			if (player.resetCounter != animId) {
				player.setSequence(player.resetCounter);
				player.update();
				player.resetFrameBounds();
				animId = player.resetCounter;
				animFrames = 0;
				return;
			} else {
				animFrames++;
				player.update();
			}
		}
	}

	/**
	 * Restarts the current level unless a redraw is pending.
	 */
	private final void exitToMenu() {
		if (!redrawPending) {
			startLevel(MainCanvas.gameLevel, true);
		}
	}

	/**
	 * Main player update - handles input, physics, and state transitions.
	 * This is called every frame during gameplay.
	 */
	private final void updatePlayerState() {
		// moveSteps counts down toward -1. A value below -1 is pinned at -1, and then a
		// resetCounter of 7 changes to 4.
		if (player.moveSteps != -1) {
			player.moveSteps--;
			if (player.moveSteps < -1) {
				player.moveSteps = -1;
				if (player.resetCounter == 7) {
					player.resetCounter = 4;
				}
			}
		}
		// Bit 0x100 is cleared from both masks before any phase handler reads them.
		inputFlags &= ~0x100;
		cameraY &= ~0x100;
		switch (phase) {
		case 1:
		{
			baseY2++;
			// Below -443 the vertical velocity recovers by 300 per frame, and otherwise it gains
			// 56, capped at 336. Since the keys are applied after the cap, a down press gives 672
			// for that frame.
			if (player.fixedVelY < -443) {
				player.fixedVelY += 300;
			} else {
				player.fixedVelY += 56;
			}
			if (player.fixedVelY > 336) {
				player.fixedVelY = 336;
			}
			if (inputFlags != 0) {
				if ((inputFlags & 1) != 0) {
					player.fixedVelY = -443;
				}
				if ((inputFlags & 2) != 0) {
					player.fixedVelY = 672;
				}
				if ((inputFlags & 4) != 0) {
					// A horizontal key stops motion in the opposite direction, starts from rest at
					// 614, or doubles to 1228 if already moving that way. Clearing inputFlags
					// makes each press count only once.
					if (player.fixedVelX > 0) {
						player.fixedVelX = 0;
					} else if (player.fixedVelX == 0) {
						player.fixedVelX = -614;
						player.forcedDirection = 3;
					} else if (player.fixedVelX < 0) {
						player.fixedVelX = -1228;
						player.forcedDirection = 3;
					}
					inputFlags = 0;
					player.moveSteps = -1;
				}
				if ((inputFlags & 8) != 0) {
					if (player.fixedVelX < 0) {
						player.fixedVelX = 0;
					} else if (player.fixedVelX == 0) {
						player.fixedVelX = 614;
						player.forcedDirection = 1;
					} else if (player.fixedVelX > 0) {
						player.fixedVelX = 1228;
						player.forcedDirection = 1;
					}
					inputFlags = 0;
					player.moveSteps = -1;
				}
				// Interact leaves this phase, except in cameraMode 8.
				if ((inputFlags & INTERACT_BUFFERED) != 0 && cameraMode != 8) {
					phase = 0;
					inputFlags = 0;
					if (allies != null && allies.length > 1) {
						allies[1].setSequence(2);
					}
					return;
				}
			}
			Sprite effect;
			// Whenever the allies[1] effect is inactive, it is placed back on the player and the
			// player gets sequence 16.
			if (allies != null && allies.length > 1 && !(effect = allies[1]).active) {
				player.resetCounter = 16;
				effect.posX = player.posX;
				effect.posY = player.posY;
				effect.setSequence(1);
				effect.active = true;
			}
			player.moveStep();
			// Ceiling: the player is kept at least height + 2 from the top, and is given a small
			// downward velocity.
			if (player.posY < player.height + 2) {
				player.posY = player.height + 2;
				player.fixedY = player.posY << 8;
				player.fixedVelY = 1;
			}
			if (physics.hitsWall(player)) {
				// step back out of the obstacle
				player.fixedX -= player.fixedVelX;
				player.fixedY -= player.fixedVelY;
				player.posX = player.fixedX >> 8;
				player.posY = player.fixedY >> 8;
				player.fixedVelX = 0;
				player.fixedVelY = -1;
				// Hitting an obstacle ends phase 1. In cameraMode 8 without debugMode, this hands
				// off to startIdle.
				phase = 0;
				if (cameraMode == 8) {
					if (!debugMode) {
						startIdle();
						return;
					}
					if (allies != null && allies.length > 1) {
						allies[1].setSequence(2);
						return;
					}
				} else if (allies != null && allies.length > 1) {
					allies[1].setSequence(2);
				}
			}
			return;
		}
		case 3:
			baseY2++;

			// Phase 3 allows horizontal motion only. Sequence 25 freezes X, no key gives the
			// standing sequence 23, and left or right gives 24 at speed 1843.
			if (
					player.currentSequenceIndex == 25
			) {
				player.fixedVelX = 0;
			} else
			{
				if (inputFlags != 0)
				{

					if ((inputFlags & 4) != 0) {
						player.fixedVelX = -1843;
						player.forcedDirection = 3;
						player.resetCounter = 24;
					} else if ((inputFlags & 8) != 0) {
						player.fixedVelX = 1843;
						player.forcedDirection = 1;
						player.resetCounter = 24;
					}
				}
				else {
					player.fixedVelX = 0;
					player.resetCounter = 23;
				}
			}
			player.moveStep();

			// The player is kept between bounds[0] and bounds[2], with fixedX resynced.
			if (player.posX < bounds[0]) {
				player.posX = bounds[0];
				player.fixedX = (player.posX << 8);
				return;
			}
			if (player.posX > bounds[2]) {
				player.posX = bounds[2];
				player.fixedX = (player.posX << 8);
			}
			return;
		case 10:
		case 11:
		case 12:
			// While loaded, the player is settled vertically until stepVertical reports bit 0x2,
			// which clears loaded. Until then resetCounter stays 4.
			if (loaded) {
				player.fixedVelX = 0;
				animStep = physics.stepVertical(player,
						0);
				if ((animStep & 0x2) != 0) {
					loaded = false;
				} else {
					player.resetCounter = 4;
				}
			}
			inputFlags = 0;
			cameraY = 0;
			if (deathTimer > 0) {
				// First stage: the player follows actors[0] until the count ends, then deathTimer
				// restarts at 10. Second stage: at zero, actors[0] is hidden, altNpcs[0] is shown,
				// and play resumes in phase 0 with autoPlay on.
				if (dying) {
					if (--deathTimer == 0) {
						deathTimer = 10;
						dying = false;
						player.fixedVelX = 0;
						player.fixedVelY = 0;
						actors[0].setSequence(5);
						actors[0].update();
					}
					player.posX = actors[0].posX;
					player.posY = actors[0].posY;
					player.fixedX = (player.posX << 8);
					player.fixedY = (player.posY << 8);
				} else if (--deathTimer == 0) {
					actors[0].active = false;
					altNpcs[0].active = true;
					altNpcs[0].setSequence(4);
					altNpcs[0].update();
					dying = false;
					autoPlay = true;
					phase = 0;
					inputFlags = 0;
					player.setSequence(15);
					player.update();
					animId = 0;
					player.resetCounter = 0;
				}
			}
			if (--idleTimer < 0) {
				player.moveStep();
			}
			return;
		case 13:
			inputFlags = 0;
			cameraY = 0;
			return;
		case 14:
			// Waits for the death animation to finish, since animFrames is negative while it
			// holds.
			if (animFrames >= 0) {
				switch (bossType) {
				case 92:
					animId = 15;
					phase = 3;
					break;
				default:
					animId = 0;
					phase = 0;
					break;
				}
				allies[1].posX = player.posX;
				allies[1].posY = player.posY;
				allies[1].moveSteps = 22;
				allies[1].active = true;
				allies[1].setSequence(0);
				// Lives are clamped at 0 before the script or the restart takes over.
				if (--livesLeft < 0) {
					livesLeft = 0;
					if (itemC >= 0) {
						runScript(itemC, (short) 0, (short) 0);
						changed = true;
					} else {
						startLevel(MainCanvas.gameLevel, false);
					}
				}
			}
			inputFlags = 0;
			cameraY = 0;
			return;
		// Phase 66 does no player update at all.
		case 66:
			return;
		default:

			baseY2++;

			if (inputFlags != 0)
			{
				if ((inputFlags & 1) != 0) {

					// A jump needs zero vertical velocity and bit 0x2 from the previous frame's
					// stepVertical. With resetCounter 8, up instead pushes 460 in the facing
					// direction.
					if (player.fixedVelY == 0
							&&
							(animStep & 2) != 0) {
						player.fixedVelY = -3003;
						player.moveSteps = -1;
					} else if (player.resetCounter == 8) {
						player.fixedVelX = ((
								player.forcedDirection == 1 ? 1 : -1) * 460);
					}
				} else if ((inputFlags & 2) != 0) {

					// If neither animStep bit 0x4 nor 0x8 is set, down cuts a rise to 1 and speeds
					// a fall to 3899. Otherwise down sets moveSteps to 0.
					if ((
							(animStep & 4) == 0)
							&&
							((animStep & 8) == 0)) {
						if (player.fixedVelY < 0) {
							player.fixedVelY = 1;
						} else if (player.fixedVelY > 0) {
							player.fixedVelY = 3899;
						}
					} else {
						player.moveSteps = 0;
					}
					if (((inputFlags & 4) == 0)
							&&
							((inputFlags & 8) == 0)) {
						player.fixedVelX = 0;
					}
				}
				if ((inputFlags & 4) != 0) {

					// When turning around, sequence 7 or 8 drops back to 4, and 8 also sets
					// vertical velocity to 1.
					if (player.forcedDirection == 1) {
						if (player.resetCounter == 7) {

							player.resetCounter = 4;
						}
						else if (player.resetCounter == 8) {

							player.fixedVelY = 1;
							player.resetCounter = 4;
						}
					}
					player.fixedVelX = -1843;
					player.forcedDirection = 3;
					player.moveSteps = -1;
				}

				if ((inputFlags & 8) != 0) {

					if (player.forcedDirection == 3) {
						if (player.resetCounter == 7) {

							player.resetCounter = 4;
						}
						else if (player.resetCounter == 8) {

							player.fixedVelY = 1;
							player.resetCounter = 4;
						}
					}
					player.fixedVelX = 1843;
					player.forcedDirection = 1;
					player.moveSteps = -1;
				}

				if ((inputFlags & INTERACT_BUFFERED) != 0)
				{

					if (
							(!bonusItem.active)
									&&
									(weaponType > -1)
					) {
						// A throw is blocked during animId 9 or 20 and during sequences 7 and 8.
						if ((animId != 9)
								&&
								(animId != 20)
								&&
								(player.resetCounter != 7)
								&&
								(player.resetCounter != 8))
						{
							// throw the item from the player's front edge
							bonusItem.setSequence(0);
							bonusItem.update();
							bonusItem.active = true;
							// Example: with posX 100, halfWidth 6, posY 80, height 32 and facing
							// right, the item starts at (106, 56).
							bonusItem.posX = (player.posX + (
									player.forcedDirection == 1
											?
											player.halfWidth : (-player.halfWidth)));
							bonusItem.fixedX = (bonusItem.posX << 8);
							bonusItem.posY = (player.posY - (3 * player.height >> 2));
							bonusItem.fixedY = (bonusItem.posY << 8);
							bonusItem.fixedVelX = (player.forcedDirection == 1
									?
									bulletVelocity : (-bulletVelocity));
							bonusItem.fixedVelY = (bulletVelocity);
							shotCooldown = 0;

							// allies[0] flashes for 5 frames. Its mode 0 countdown then clears the
							// flagIndex 1 set here.
							allies[0].active = true;
							allies[0].setSequence(0);
							allies[0].moveSteps = 5;
							player.flagIndex = 1;
							SoundPlayer.playSound2(8);
						}
					} else if ((bonusItem.active)
							&&
							(bonusItem.currentSequenceIndex == 0)) {
						// With the item still at sequence 0 and weaponType 1, a second interact
						// press consumes the item and launches the player into phase 1.
						switch (weaponType + 1) {
						case 2:
							player.fixedVelY = -2252;
							bonusItem.active = false;
							phase = 1;
							break;
						default:
							break;
						}
					}
					// Clearing the bit keeps one press from acting on two frames.
					inputFlags &= ~INTERACT_BUFFERED;
				}
			}


			else {

				player.fixedVelX = 0;
			}
			// A result of exactly 16 hands control to startIdle, in the same way as the 16 result
			// of clampHorizontal in updateIdleState.
			animStep = physics.stepVertical(player,
					inputFlags | 0x8000);
			if (
					animStep == 16
			) {
				startIdle();
				return;
			}


			// The sequence is chosen from velocity. When vertical velocity is zero: 1 while moving
			// sideways, 20 when pushing against a side, and 0 otherwise, unless a one-shot (14,
			// 26, 27) is playing. When rising: 3 or 2. When falling: 5 sideways, 6 at 3600 or more
			// (for example the 3899 from down), and 4 otherwise.
			if (player.fixedVelY == 0) {


				if (player.fixedVelX != 0) {

					player.resetCounter = 1;
				} else if ((animStep & 0xC) != 0
						&& ((inputFlags & 0xC) != 0)) {

					if (player.resetCounter != 7)
						player.resetCounter = 20;
				} else if ((player.resetCounter != 14)
						&& (player.resetCounter != 26)
						&& (player.resetCounter != 27)) {

					player.resetCounter = 0;
				}
			} else if (player.fixedVelY < 0) {


				if ((player.resetCounter != 8)
						&& (player.resetCounter != 28)) {

					if (player.fixedVelX != 0) {

						player.resetCounter = 3;
					} else {

						player.resetCounter = 2;
					}
				}
			} else if (player.resetCounter != 7) {


				if (player.fixedVelX != 0) {

					player.resetCounter = 5;
				} else if (player.fixedVelY >= 3600) {

					player.resetCounter = 6;
				} else {

					player.resetCounter = 4;
				}
			}

			player.moveStep();
			int skipped = 0;
			// This shift only lasts through resolveCollisions, because posY is rebuilt from fixedY
			// below.
			if (player.resetCounter == 26) {
				player.posY += 4;
			}
			int extra = 0;
			int collFlag;

			if ((collFlag = resolveCollisions(
					hazards,
					player,
					-99,
					true)) != 0) {
				// A nonzero collision result overrides the chosen sequence: 19 for side flags
				// while still, 14 when landing from 5 or during animId 14, 1 when moving.
				if (player.fixedVelX == 0) {
					if ((collFlag & 0xC) != 0) {
						player.resetCounter = 19;
					} else if ((animId != 14)
							&& (player.resetCounter != 5)) {
						player.resetCounter = 0;
					} else {
						player.resetCounter = 14;
					}
				} else {


					player.resetCounter = 1;
				}
			}
			player.posY = (player.fixedY >> 8);
			return;
		}
	}


	/**
	 * Player update for the scrolling stages: the player drifts down and
	 * steers with the keys.
	 */
	private final void updateIdleState() {
		// While messages is non-null, the player is held still in phases 10 to 12.
		switch (phase) {
		case 10:
		case 11:
		case 12:
			if (messages != null) {
				player.fixedVelX = 0;
				player.fixedVelY = 0;
			}
			inputFlags = 0;
			cameraY = 0;
			if (--idleTimer < 0) {
				player.moveStep();
			}
			return;
		case 13:
			inputFlags = 0;
			cameraY = 0;
			return;
		default:
			break;
		}
		baseY2++;
		// With no key held the player drifts at 1024. Up halves this to 512 and down doubles it to
		// 2048. Down is checked last, so its sequence 6 overrides the sequence 5 set by a side
		// key.
		player.fixedVelY = 1024;
		player.fixedVelX = 0;
		player.resetCounter = 29;
		if (inputFlags != 0) {
			if ((inputFlags & 1) != 0) {
				player.fixedVelY = 512;
				player.resetCounter = 29;
			}
			if ((inputFlags & 4) != 0) {
				player.fixedVelX = -1843;
				player.forcedDirection = 3;
				player.moveSteps = -1;
				player.resetCounter = 5;
			}
			if ((inputFlags & 8) != 0) {
				player.fixedVelX = 1843;
				player.forcedDirection = 1;
				player.moveSteps = -1;
				player.resetCounter = 5;
			}
			if ((inputFlags & 2) != 0) {
				player.fixedVelY = 2048;
				player.resetCounter = 6;
			}
		}

		if (!debugMode) {
			// A clampHorizontal result of 4 or 8 reverts to sequence 29, and 16 calls startIdle.
			// In debugMode this check is skipped entirely.
			switch (physics.clampHorizontal(player)) {
				case 4:
				case 8:
					player.resetCounter = 29;
					break;
				case 16:
					startIdle();
					break;
				default:
					break;
			}
		}
		// Runs even after startIdle has been called above.
		player.moveStep();
	}

    /*
     * Runs per-tick enemy, projectile and contact logic for a MIDP game: patrolling and wall bouncing,
     * homing turns, bullet spawning into a fixed pool, stomp and side contact with the player, and
     * rewards on defeat. Positions are kept twice, as whole pixels and as x = pixelX << 8 fixed point,
     * and both must be updated together. An owner and its bullet are cross-linked through linkIndex:
     * the owner holds the slot index and the bullet holds the owner index, while -1, -10 and -99 act
     * as markers. Most shots are spawned active but hidden until chaseTarget reveals them, and
     * performAction frees the link through resetEnemy. Contact handlers call performAction, which may
     * call collectReward to update counters, camera limits and a saved state replayed through
     * enterState.
     */

    public static Graphics images;
    public int selectedIndex = -1;

    /**
     * Velocitats base dels projectils disparats.
     */
    public static int spitVelocity;

    /**
     * Start constants read from /a/l that no game routine uses.
     */
    public static int accelY, friction;

    // Gira l'actor cap al centre del blanc i recalcula la velocitat segons l'angle
    private void turnToward(Sprite actor, Sprite target, int turnRate, int speed) {
        // The aim point is the target's vertical middle: half its pixel height is shifted into
        // fixed point and subtracted from its y.
        int dx = target.fixedX - actor.fixedX;
        int dy = (target.fixedY - ((target.height >> 1) << 8)) - actor.fixedY;
        // Forcing dx to 1 keeps the slope division below from dividing by zero when the target is
        // straight above or below.
        if (dx == 0) {
            dx = 1;
        }
        // A negative product means that velocity component points away from the target, so each
        // such axis adds 20 degrees to the turn.
        final int sx = actor.fixedVelX * dx;
        final int sy = actor.fixedVelY * dy;
        turnRate += ((sx < 0) ? 20 : 0);
        turnRate += ((sy < 0) ? 20 : 0);
        int x1 = 0;
        // Compares the target's slope, scaled by vx, with vy scaled the same way, to decide which
        // side of the current heading the target is on; the test flips when the target is to the
        // left.
        final long result = ((dy << 8) / dx) * actor.fixedVelX;
        final long result2 = actor.fixedVelY << 8;
        if (dx > 0) {
            if (result > result2) {
                actor.timerLimit += turnRate;
            } else {
                actor.timerLimit -= turnRate;
            }
        } else if (result < result2) {
            actor.timerLimit += turnRate;
        } else {
            actor.timerLimit -= turnRate;
        }
        // Keeps the angle within 0..360, so (450 - angle) / 10 stays within 9..45 and angle / 10
        // within 0..36.
        if (actor.timerLimit > 360) {
            actor.timerLimit -= 360;
        } else if (actor.timerLimit < 0) {
            actor.timerLimit += 360;
        }
        // Since 450 - angle is 90 - angle plus a full turn, the second lookup gives the cosine, so
        // vx = speed·sin(angle) and vy = -speed·cos(angle): angle 0 moves up and 90 moves right.
        actor.fixedVelX = ((sinTable[actor.timerLimit / 10] * speed / 10000));
        actor.fixedVelY = ((-1 * sinTable[(450 - actor.timerLimit) / 10] * speed / 10000));
    }

    private final void chaseTarget(Sprite c, int delta) {
        Sprite e;
        // Only acts when the owner has a linked bullet that is active but still hidden.
        if (c.fixedHeightOffset < 0 || (e = bullets[c.fixedHeightOffset]).active || !e.stopped) {
            return;
        }
        // -99 on the bullet keeps it hidden without changing the owner.
        if (e.fixedHeightOffset == -99) {
            return;
        }
        // -10 on the bullet is copied to the owner and the bullet stays hidden.
        if (e.fixedHeightOffset == -10) {
            c.fixedHeightOffset = -10;
            return;
        }
        // Reveals a bullet that spawnChild created hidden and active.
        e.active = true;
    }

    private final void releaseSlot(Sprite c, int delta) {
        // Frees the linked slot and leaves the -10 marker on the owner.
        if (c.fixedHeightOffset > -1) {
            resetEnemy(c.fixedHeightOffset);
            c.fixedHeightOffset = -10;
        }
    }

    
    private final void spawnChild(Sprite a, int ai, int ext) {
    // Takes the first slot that is neither visible nor active; if none is free, ret stays -1 and
    // nothing is spawned.
    int ret = -1;
    for (int j = 0; j < this.bullets.length; j++) {
        Sprite e = this.bullets[j];
        if (!e.active && !e.stopped) { ret = j; break; }
    }

    if (ret > -1) {
        switch (ext) {
            case 2: {
                // Two-way link: the owner stores the slot and the bullet stores the owner index
                // ai, which performAction and chaseTarget use later.
                a.fixedHeightOffset = (byte) ret;
                Sprite b;
                (b = this.bullets[ret]).fixedHeightOffset = (byte) ai;
                b.resetCounter = ext; b.posX = a.posX; b.posY = a.posY - ((a.height * 2) / 3);
                b.fixedX = b.posX << 8; b.fixedY = b.posY << 8; b.fixedVelX = 0; b.fixedVelY = 0;
                int dir;
                if (player.posX < a.posX) { 
                    dir = -1; a.direction = 3; 
                    // The owner turns to face the player and walks that way at ((speed·16) << 8) /
                    // 10 / 22; for speed 10 that is 4096 / 22 = 186 per tick.
                    a.fixedVelX = (((a.initVelX * 16) << 8) / 10) * -1 / (2 * 11); 
                } else { 
                    dir = 1; a.direction = 1; 
                    a.fixedVelX = (((a.initVelX * 16) << 8) / 10) * 1 / (2 * 11); 
                }
                // Horizontal only, towards the player at the freezeTimer speed.
                b.fixedVelX = freezeTimer * (dir);
                b.direction = dir > 0 ? 3 : 1;
                // Unlike the other kinds, this shot is visible at once, so chaseTarget does not
                // need to reveal it.
                b.setSequence(4); b.update(); b.active = true; b.stopped = true;
                break;
            }

            case 9: {
                a.fixedHeightOffset = (byte) ret;
                Sprite b;
                (b = this.bullets[ret]).fixedHeightOffset = (byte) ai;
                b.resetCounter = ext; b.posX = a.posX; b.posY = a.posY;
                b.fixedX = b.posX << 8; b.fixedY = b.posY << 8; b.fixedVelX = 0; b.fixedVelY = 0;
                a.setSequence(a.idleSequence + 8); a.update();
                // Falls straight down from the owner's position.
                b.fixedVelY = bulletVelocity;
                // Hidden but active, so it waits for chaseTarget to reveal it.
                b.setSequence(2); b.update(); b.active = false; b.stopped = true;
                break;
            }

            case 94: {
                a.fixedHeightOffset = (byte) ret;
                Sprite b;
                (b = this.bullets[ret]).fixedHeightOffset = (byte) ai;
                b.resetCounter = ext;
                // The shot starts 40 px left of and 70 px above the owner.
                int n = attackParams[0];
                short jumpInt = (short) attackParams[1];
                b.posX = a.posX - 40;
                // Entries 33 and 12 are the 330 and 120 degree steps of the table, scaled by n and
                // divided by 10000.
                b.fixedVelX = n * sinTable[33] / 10000;
                b.fixedVelY = n * sinTable[12] / 10000;
                b.timerLimit = 330;
                b.posY = a.posY - 70;
                // The owner shows sequence 3 for 8 ticks, and the shot's own timer comes from
                // attackParams[1].
                a.setSequence(3); a.update(); a.moveSteps = 8;
                b.fixedY = b.posY << 8; b.fixedX = b.posX << 8;
                b.setSequence(8); b.update(); b.active = false; b.stopped = true;
                b.moveSteps = jumpInt;
                break;
            }

            case 12:
            case 13:
            {
                a.fixedHeightOffset = (byte) ret;
                Sprite b;
                (b = this.bullets[ret]).fixedHeightOffset = (byte) ai;
                // Spit leaves from a third of the owner's height above its feet.
                b.resetCounter = ext; b.posX = a.posX; b.posY = a.posY - a.height / 3;
                b.fixedX = b.posX << 8; b.fixedY = b.posY << 8; b.fixedVelX = 0; b.fixedVelY = 0;
                int dir;
                if (player.posX < a.posX) { 
                    dir = -1; a.direction = 3; 
                    a.fixedVelX = (((a.initVelX * 16) << 8) / 10) * -1 / (2 * 11); 
                } else { 
                    dir = 1; a.direction = 1; 
                    a.fixedVelX = (((a.initVelX * 16) << 8) / 10) * 1 / (2 * 11); 
                }
                a.setSequence(a.idleSequence + 8); a.update();
                // Horizontal only, towards the player; note the facing mapping is the reverse of
                // kind 2.
                b.fixedVelX = spitVelocity * (dir);
                b.direction = dir > 0 ? 1 : 3;
                b.setSequence(0); b.update(); b.active = false; b.stopped = true;
                break;
            }

            case 5:
            case 6:
            case 15:
            case 16:
            {
                a.fixedHeightOffset = (byte) ret;
                Sprite b;
                (b = this.bullets[ret]).fixedHeightOffset = (byte) ai;
                b.resetCounter = ext;
                int speed = 0; short jumpInt = 0;
                // Timings are chosen by the owner's type, not by ext; any other owner type leaves
                // speed and timer at 0.
                switch (a.resetCounter) {
                    case 5:
                    case 6:
                        speed = attackTimings[0];
                        jumpInt = (short) attackTimings[1];
                        break;
                    case 15:
                    case 16:
                        speed = attackTimings[2];
                        jumpInt = (short) attackTimings[3];
                        break;
                }
                // Tret en diagonal cap al jugador
                if (player.fixedX < a.fixedX) {
                    b.posX = a.posX - a.halfWidth - 10;
                    // 7071 / 10000 is about 1/√2, so each axis gets about 0.707 of the speed and
                    // the diagonal keeps the full speed; speed 1000 gives 707 per axis.
                    b.fixedVelX = -1 * (speed * 7071 / 10000); b.timerLimit = 315; a.direction = 3;
                    a.fixedVelX = -1 * (((a.initVelX * 16) << 8) / 10) / (2 * 11);
                } else {
                    b.posX = a.posX + a.halfWidth + 10;
                    b.fixedVelX = 1 * (speed * 7071 / 10000); b.timerLimit = 45; a.direction = 1;
                    a.fixedVelX = 1 * (((a.initVelX * 16) << 8) / 10) / (2 * 11);
                }
                b.fixedX = b.posX << 8;
                // The start height is half the owner's height in both branches; only the vertical
                // sign and the angle differ.
                if (player.fixedY < a.fixedY) {
                    b.posY = a.posY - (a.height >> 1);
                    b.fixedVelY = -1 * (speed * 7071 / 10000); a.setSequence(a.idleSequence + 7);
                } else {
                    b.posY = a.posY - (a.height >> 1);
                    // A downward shot moves the angle to 135 if it faced right (45) or to 225 if
                    // it faced left (315).
                    b.fixedVelY = 1  * (speed * 7071 / 10000); b.timerLimit = b.timerLimit < 180 ? 135 : 225; a.setSequence(a.idleSequence + 7);
                }
                a.update();
                b.fixedY = b.posY << 8; b.setSequence(6); b.update(); b.active = false; b.stopped = true;
                b.moveSteps = jumpInt;
                break;
            }

            case 92: { // Tret en una de tres direccions
                a.fixedHeightOffset = (byte) ret;
                Sprite b;
                (b = this.bullets[ret]).fixedHeightOffset = (byte) ai;
                b.resetCounter = ext;
                b.posX = a.posX + (a.direction == 1 ? 48 : -48); b.posY = a.posY + 8;
                b.fixedX = b.posX << 8; b.fixedY = b.posY << 8; b.fixedVelX = 0; b.fixedVelY = 0;
                a.setSequence(a.idleSequence + 8); a.update();
                int sel;
                // The clock modulo 3 picks down-right, straight down or down-left; the diagonals
                // scale each axis by 0.8.
                switch (sel = (int) (System.currentTimeMillis() % 3)) {
                    case 0: 
                        b.fixedVelX = ((bulletVelocity * 8000) / 10000);
                        b.fixedVelY = ((bulletVelocity * 8000) / 10000); 
                        break;
                    case 1: b.fixedVelY = bulletVelocity; break;
                    case 2: 
                        b.fixedVelX = ((-1 * bulletVelocity * 8000) / 10000); 
                        b.fixedVelY = ((bulletVelocity * 8000) / 10000); 
                        break;
                    default: b.fixedVelY = bulletVelocity; break;
                }
                // -1 marks this shot as having no countdown, unlike the 5/6/15/16 and 94 kinds.
                b.moveSteps = -1;
                b.setSequence(2); b.update(); b.active = false; b.stopped = true;
                break;
            }
        }
    }
}

    private final void reverseAtEdge(Sprite a) {
        // Direction 3 moves left and 1 moves right; the actor turns only when past the bound on
        // the side it is heading to, so it cannot flip back and forth while still outside.
        if (((a.posX < a.hitDepth) && (a.direction == 3)) || ((a.posX > a.detectRange) && (a.direction == 1))) {
            final boolean dir = (a.direction == 1);
            a.direction = ((dir) ? 3 : 1);
            a.fixedVelX = ((((a.initVelX * 16) << 8) / 10) * ((dir) ? -1 : 1)) / (2 * 11);
        }
        a.moveStep();
    }

    // Gira l'actor quan xoca lateralment amb el mapa
    private final void bounceOff(Sprite a) {
        // Bits 2 and 3 of the collision flags mark a sideways hit against the map.
        if ((physics.probeGround(a, 65536) & ((1 << 2) | (1 << 3))) != 0) {
            final boolean dir = (a.direction == 1);
            a.direction = ((dir) ? 3 : 1);
            a.fixedVelX = ((((a.initVelX * 16) << 8) / 10) * ((dir) ? -1 : 1)) / (2 * 11);
            // The wall position becomes the new patrol bound on that side, so reverseAtEdge later
            // turns there without touching the map.
            if (dir) {
                a.detectRange = a.posX;
            } else {
                a.hitDepth = a.posX;
            }
        }
        a.moveStep();
    }

    private final boolean checkCollision(Sprite a) {
        // On a side hit the actor is not moved this tick and true is returned; otherwise it moves
        // and false is returned.
        if ((physics.probeGround(a, 65536) & ((1 << 2) | (1 << 3))) != 0) {
            return true;
        }
        a.moveStep();
        return false;
    }

    private final void tryAttack(Sprite a, int o_i) {

        // No attack happens while allies[1] is shown.
        if (allies[1].active) {
            return;
        }
        // Comprovem que el player es trobi a prop
        if (player.overlapsBounds(a)) {
            // Segons el tipus d'enemic farem una cosa o altra
            switch (a.resetCounter) {
                case 90:
                    // Side 4 means the player came down on top of the actor, so it is bounced
                    // instead of hurt.
                    if (a.chooseCollisionMode(player, 0) == 4) {

                        // Ajustem la posició i la velocitat vertical          
                        player.posY = a.posY - a.height - 1;
                        player.fixedY = player.posY << 8;
                        // -2252 in fixed point is about 8.8 px per tick upward, the same bounce
                        // used in handleContact.
                        player.fixedVelY = -2252;

                        inputFlags = 0;
                        cameraY = 0;
                        performAction(a, bossType, o_i);
                    } else {
                        // Any other contact with a type-90 actor starts animation 22 with argument
                        // 8.
                        startAnimation(22, 8);
                    }
                    return;
                case 91:
                    startAnimation(19, 6);
                    return;
            }
        }
    }

    private final void handleContact(Sprite a, int o_i) {

        boolean hit = a.overlapsSprite(player);

        if (hit) {
            // In phase 1, contact either cancels the attack in camera mode 8 or returns phase to 0
            // by switching allies[1] from sequence 0 to 2.
            if (phase == 1) {
                if (cameraMode == 8) {
                    resetBullet();
                } else if (allies != null && allies.length > 1) {
                    if (allies[1].active && allies[1].currentSequenceIndex == 0) {
                        allies[1].setSequence(2);
                        phase = 0;
                    }
                }
            }
            // El player cau per sobre de l'actor
            if (a.chooseCollisionMode(player, 0) == 4) {
                // Col·locar la posició i velocitat vertical del player
                player.posY = a.posY - a.height - 1;
                player.fixedY = player.posY << 8;
                player.fixedVelY = -2252;

                // After placing the player one pixel above the actor, the stomp applies bossType
                // for types above 89 and action 0 for the rest.
                inputFlags = 0;
                cameraY = 0;
                // Els tipus per sobre de 89 fan servir l'acció del boss
                performAction(a, a.resetCounter > 89 ? bossType : 0, o_i);

            } else
            {
                // Sequence offset 2 is the state set by action 1 for unlisted types, and contact
                // then does not start the idle state.
                if (a.currentSequenceIndex - a.idleSequence != 2) {
                    startIdle();
                }
            }
        }
    }

    private boolean performAction(Sprite a, int type, int o_i) {

        boolean jump = false;

        switch (type) {
            case 0:
                // The actor dies only once hitPoints drops below zero, so hitPoints 1 takes two
                // stomps: 1 to 0 plays sequence +4, 0 to -1 plays sequence +1 and pays the reward.
                a.startState--;

                if (a.startState < 0) {
                    a.setSequence(a.idleSequence + 1);
                    a.update();
                    collectReward(a, o_i);
                } else {
                    a.setSequence(a.idleSequence + 4);
                    a.update();
                }

                jump = true;

                break;
            // Types 7 to 10 are defeated outright; other types only switch to sequence offset 2,
            // without update().
            case 1:
                switch (a.resetCounter) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        a.setSequence(a.idleSequence + 1);
                        a.update();

                        collectReward(a, o_i);

                        jump = true;
                        break;
                    default:

                        a.setSequence(a.idleSequence + 2);

                        break;
                }
                break;
            case 2:
                switch (a.resetCounter) {
                    case 1:
                    case 2:
                        a.setSequence(a.idleSequence + 3);
                        collectReward(a, o_i);

                        // Places allies[2] at the defeated actor, linked to its index, when the
                        // array has that slot.
                        if (allies.length > 2) {
                            final Sprite c;
                            (c = allies[2]).posX = a.posX;
                            c.posY = a.posY;
                            c.fixedHeightOffset = (byte) o_i;
                            c.active = true;
                        }

                        jump = true;

                        break;
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                        // Shooting types only get resetBullet here, and jump stays false.
                        resetBullet();
                        break;
                }
                break;
            case 3:
                a.setSequence(a.idleSequence + 4);
                collectReward(a, o_i);
                jump = true;
                break;
            case 13:
                a.setSequence(a.idleSequence + 1);
                a.update();
                collectReward(a, o_i);
                jump = true;
                break;
            case 90:

                // When baseWait is already 0 it goes to -1, is clamped back to 0 and reports a
                // jump.
                baseWait--;

                if (baseWait < 0) {
                    baseWait = 0;
                    jump = true;
                }

                // While slot 1 is visible the hit goes to it: from sequence 0 both slots switch to
                // 1, and slot 0 takes no damage.
                if (blockSlots[1].active) {
                    if (blockSlots[1].currentSequenceIndex == 0) {
                        blockSlots[1].setSequence(1);
                        blockSlots[1].update();

                        blockSlots[0].setSequence(1);
                        blockSlots[0].update();
                    }
                    break;
                }

                // Slot 0 is defeated only when baseWait is 0; otherwise it plays sequence +4.
                if (a == blockSlots[0]) {
                    if (baseWait == 0) {

                        a.setSequence(a.idleSequence + 1);
                        a.update();

                        cursorIndex = -1;

                        collectReward(a, o_i);

                        break;
                    }

                    a.setSequence(a.idleSequence + 4);
                    a.update();
                }

                break;
        }

        // Allibera el projectil associat
        if (a.fixedHeightOffset > -1) {
            // Every action ends by freeing the actor's linked bullet and clearing the link,
            // whatever the case did.
            resetEnemy(a.fixedHeightOffset);
        }
        a.fixedHeightOffset = -1;

        // True when the action counts as a bounce, such as a kill, a type-0 hit or a type-90 hit
        // with baseWait already at zero.
        return jump;
    }

    private final void collectReward(Sprite a, int o_i) {
        // Each reward restores the camera limits from previousMinX and cameraOriginX.
        maxX = previousMinX;
        cameraMinX = cameraOriginX;
        leftLimit = cameraOriginX;

        SoundPlayer.playSound2(11);

        // Here angle holds the points the actor is worth; zeroing it after adding to levelNumber
        // and counting baseZ pays each actor only once.
        if (a.timerLimit > 0) {

            levelNumber += a.timerLimit;

            baseZ++;

            a.timerLimit = 0;

            // Mostra la recompensa a la posició de l'actor
            if (checkpointCount >= 0) {
                final Sprite b;
                (b = allSprites[checkpointCount + o_i]).posX = a.posX;
                // The reward sprite is picked by checkpointCount + o_i; types 7 to 9 use the
                // actor's height, types 90 to 92 and 95 keep the sprite's own y, and the rest show
                // 16 px higher.
                switch (a.resetCounter) {
                    case 7:
                    case 8:
                    case 9:
                        b.posY = a.posY;
                        break;
                    case 90:
                    case 91:
                    case 92:
                    case 95:
                        break;
                    default:
                        b.posY = a.posY - 16;
                        break;
                }
                b.active = true;
            }

        }

        // Torna a l'estat desat si n'hi ha cap
        if (lastIndexA >= 0 && lastIndexB >= 0 && lastIndexC >= 0) {

            // lastIndexC only picks the last argument: 0 gives 3, anything else gives 4.
            if (lastIndexC == 0) {
                enterState(1, lastIndexA, lastIndexB, 3);
            } else {
                enterState(1, lastIndexA, lastIndexB, 4);
            }

            // Clearing lastIndexA is enough to stop the replay, because the check above needs all
            // three to be non-negative.
            lastIndexA = -1;
            lastIndexA = -1;

        }

    }

    private final void updateBonus(Sprite p, int o_i) {

        // Comprovar si el bonus és visible i col·lisiona amb l'actor
        if (bonusItem.active && bonusItem.overlapsSprite(p)) {

            // activeIndex is passed to performAction as the action code.
            performAction(p, activeIndex, o_i);

            // Only activeIndex 2 leaves the bonus visible after it is used.
            if (activeIndex != 2) {
                bonusItem.active = false;
            }

        }
    }

    private final void updateEnemies(Sprite p, int o_i) {
        Sprite b;
        // Only visible blocks marked attackable are checked against p.
        for (int i = 0; i < blocks.length; i++) {
            final boolean bounce;

            // Mirem que puguin ser atacats
            if (!(b = blocks[i]).active || !b.attackable) {
                continue;
            }

            // Only even sequences count, so a block that has reacted and moved to an odd sequence
            // is ignored until reset.
            if (b.overlapsSprite(p) && ((b.currentSequenceIndex & 1) == 0)) {

                // Side 4 for b relative to p, the same test used for stomps, defeats p through
                // action 13, which pays its reward.
                if (p.chooseCollisionMode(b, 0) == 4) {
                    performAction(p, 13, o_i);

                    // Moving the block to the next, odd sequence stops it from defeating another
                    // actor.
                    b.setSequence(b.currentSequenceIndex + 1);
                    b.update();

                } else
                {

                    // A breakable block is removed by killSprite and p is not pushed back.
                    if (b.breakable != 0) {
                        killSprite(b);
                        continue;
                    }

                    // Rebota en direcció contrària al bloc
                    bounce = (p.posX < b.posX);

                    p.direction = ((bounce) ? 3 : 1);
                    // The push back uses (speed << 8) / 10 without the 16/22 factor used
                    // elsewhere; speed 10 gives 256 per tick.
                    p.fixedVelX = ((p.initVelX << 8) / 10) * ((bounce) ? -1 : 1);

                    // The block's position becomes the new patrol bound on the side p was heading
                    // to.
                    if (bounce) {
                        p.detectRange = p.posX;
                    } else {
                        p.hitDepth = p.posX;
                    }
                }
            }

        }
    }

    private final void flipIfBlocked(Sprite a) {
        int flags = 0;
        // Same flip as bounceOff, tested against the hazards array instead of the map, and the
        // actor is not moved here.
        if ((resolveCollisions(hazards, a, -1, false) & ((1 << 2) | (1 << 3))) != 0) {
            final boolean dir = (a.direction == 1);
            a.direction = ((dir) ? 3 : 1);
            a.fixedVelX = ((((a.initVelX * 16) << 8) / 10) * ((dir) ? -1 : 1)) / (2 * 11);
            if (dir) {
                a.detectRange = a.posX;
            } else {
                a.hitDepth = a.posX;
            }
        }
    }

    /*
     * Runs scripted cut-scene sequences and resolves sprite contacts for the game world. Each script
     * is a short array in animData: slot 0 is the read cursor (0 means stopped, commands start at 7),
     * slot 1 is the delay countdown, slot 2 counts finished passes, slots 3 and 4 hold caller
     * parameters, slot 5 is the pass limit and slot 6 a mode value. runScript rewinds a script, and
     * stepScript is then called once per frame to count down its delay and run commands. Commands move
     * the camera bounds, player, blocks and sprites, and change playerState, which the shared static
     * fields carry between calls.
     */
    public static int globalCounter;
    public static int globalState;
    public static int timerValue;
    public static int scoreValue;
    public static int eventCount;
    public static int originX;
    public static int originY;
    public static int bonusScore;
    public int pendingDialogId = -1;
    private static boolean hudFaded;
    public static boolean controlLocked;
    /**
     * Offset past slot 7 that a combo jump sends the script cursor to. Command 14 sets it, and it
     * is reset to 0 when the cursor passes it or a script ends.
     */
    private static short comboPulseCount;
    /**
     * Script index the combo jump applies to, or -1 when no combo is armed.
     */
    private static short comboWindow;
    public static int flagIndex;
    /**
     * Script whose end calls leave(true). When runScript restarts this script, it first dispatches
     * MainCanvas.startMode.
     */
    private static int actionPhaseIdx;
    /**
     * Script whose end calls leave(false). Both this and actionPhaseIdx are cleared to -1 when
     * either script ends.
     */
    private static int triggeredActionIdx;
    private static boolean controlsEnabled;
    private boolean triggerCameraRumble;
    /**
     * Scroll mode. Command 10 stores the current value in savedScrollCam before forcing 4, then
     * restores it. A second save overwrites the first.
     */
    public static byte scrollCam;
    public static byte savedScrollCam;
    private static int playerMoveMode;
    private static int contentGameSpeed;
    private static int minGameSpeed;
    /**
     * Frames left for a scripted camera effect. Values from the script that are zero or below
     * become Integer.MAX_VALUE, so the effect has no time limit.
     */
    private int camScriptTimer;
    private Sprite[] scripts;
    private Sprite[] enemySpriteStore2;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraFollowMode;
    /**
     * Only bit 0x100 is tested here, to let a pending combo jump happen. Several commands reset it
     * to 0.
     */
    private static int controlTimer;

    /**
     * Tests whether obj is horizontally close to the view centre, with range given in 16-pixel
     * tiles. The absolute distance minus the margin must be below half the screen width. For
     * example, with range 2 (32 px), obj at x 500, worldOffsetX 300 and a half width of 120, 200 -
     * 32 = 168 is not below 120, so the result is false.
     */
    private boolean isInRange(Sprite obj, int range) {
        range = 16 * ((int) range);

        int distance = obj.posX - this.focusX;
        if (distance < 0) {
            distance = 0 - distance;
        }

        if ((distance - range) < halfWidth) {
            return true;
        }

        return false;
    }

    // Pushes enemy out of every other active sprite it overlaps; returns the side of the last contact.
    private int resolveCollisions(Sprite[] obj, Sprite enemy, int objIdx, boolean flag) {
        int res = 0;

        for (int i = 0; i < obj.length; i++) {
            Sprite incoming = obj[i];
            final boolean isActive = incoming.active;

            if (!isActive || i == objIdx) {
                continue;
            }

            if (enemy.overlapsSprite(incoming)) {
                // Head bump, tested only when flag is set and the enemy is rising from below. If
                // the enemy's top is not yet above the other sprite's midline, no branch runs and
                // the overlap is left as it is.
                if (flag && enemy.fixedVelY < 0 && enemy.posY > incoming.posY) {
                    if (((enemy.posY - enemy.height) < (incoming.posY - (incoming.height >> 1)) && enemy.fixedVelY < 0)) {
                        // Puts the enemy's top at the other sprite's midline, and a velocity of 1
                        // starts it moving down.
                        enemy.posY = incoming.posY - (incoming.height >> 1) + enemy.height;
                        enemy.fixedVelY = 1;
                        enemy.fixedY = enemy.posY << 8;
                        res = 1;
                    }
                } else if ((enemy.fixedVelY + 1) > (enemy.fixedY - (incoming.fixedY - ((incoming.height - 1) << 8)))) {
                    enemy.posY = incoming.posY - incoming.height;
                    enemy.fixedY = enemy.posY << 8;
                    // Copies the other sprite's vertical speed so the enemy moves with a moving
                    // platform.
                    enemy.fixedVelY = incoming.fixedVelY;
                    res = 2;

                    // With flag set, a landing on an odd cycleIndex launches the enemy upward at
                    // -3003 instead.
                    if (flag && (cycleIndex & 1) != 0) {
                        enemy.fixedVelY = -3003;
                        enemy.moveSteps = -1;
                    }

                    // Records which object is standing on incoming.
                    incoming.fixedHeightOffset = (byte) objIdx;
                    enemy.moveMask = 0;
                } else {
                    // Side push: the enemy is moved to whichever side of incoming it is on, edge
                    // to edge by half widths. When the centres match, its horizontal velocity
                    // decides the side. With matching centres and zero velocity the enemy stays
                    // where it is, though its velocity is still cleared.
                    if (incoming.fixedX > enemy.fixedX) {
                        enemy.posX = (incoming.posX - incoming.halfWidth) - enemy.halfWidth;
                        enemy.fixedX = enemy.posX << 8;
                        res = 4;
                    } else if (incoming.fixedX < enemy.fixedX) {
                        enemy.posX = (incoming.posX + incoming.halfWidth) + enemy.halfWidth;
                        enemy.fixedX = enemy.posX << 8;
                        res = 8;
                    } else if (enemy.fixedVelX < 0) {
                        enemy.posX = (incoming.posX - incoming.halfWidth) - enemy.halfWidth;
                        enemy.fixedX = enemy.posX << 8;
                        res = 4;
                    } else if (enemy.fixedVelX > 0) {
                        enemy.posX = (incoming.posX + incoming.halfWidth) + enemy.halfWidth;
                        enemy.fixedX = enemy.posX << 8;
                        res = 8;
                    }

                    enemy.fixedVelX = 0;
                    incoming.moveMask = 0;
                }
            } else if (flag) {
                // With no overlap, incoming is moved down one pixel for a single test and then put
                // back. A touch in that position undoes the enemy's last horizontal step.
                incoming.posY++;
                if (enemy.overlapsSprite(incoming)) {
                    enemy.fixedX -= enemy.fixedVelX;
                    enemy.posX = enemy.fixedX >> 8;

                    enemy.fixedVelX = 0;
                    incoming.moveMask = 0;
                    res = 1;
                }
                incoming.posY--;
            }
        }

        return res;
    }

    /**
     * Maps a key code to a bitmask, with each negative code sharing the mask of one positive
     * code. Any unlisted key gives 0, so callers see no bits set.
     */
    public final int getKeyMask(int keyCode) {
        switch (keyCode) {
            case -7:
            case 0:
                return 256;
            case -5:
            case 53:
                return 16;
            case -4:
            case 54:
                return 1032;
            case -3:
            case 52:
                return 516;
            case -2:
            case 56:
                return 66;
            case -1:
            case 50:
                return 33;
            case 48:
                return 2048;
            case 49:
                return 5;
            case 51:
                return 9;
            case 55:
                return 6;
            case 57:
                return 10;
            default:
                return 0;
        }
    }

    /**
     * One movement step of the player against the map, with no input held.
     */
    private final void movePlayer() {
        animStep = physics.stepVertical(player, 0);
    }

    // Restarts script idx unless it is already running; returns its mode (0 or 1), or -1.
    public static final short runScript(int idx, short firstParam, short secondParam) {
        // A negative idx returns -1 and changes nothing.
        if (idx >= 0) {
            // The control lock and combo state are cleared even when the script is already running
            // and will not restart.
            controlLocked = false;
            comboPulseCount = 0;
            comboWindow = -1;

            if (idx == actionPhaseIdx) {
                SoundPlayer.playSound2(MainCanvas.startMode);
            }

            // animData[idx] must be non-null here, because slot 6 is read as soon as the script is
            // found inactive.
            if (!isScriptActive(animData[idx])) {
                short[] script;
                // The mode value is read before the header is reset and is returned below.
                short prevState = (script = animData[idx])[6];
                // Cursor 7 with delay 0 makes the next stepScript run the first command at once,
                // because the delay counts down to -1.
                script[0] = 7;
                script[2] = 0;
                script[1] = 0;
                script[3] = firstParam;
                script[4] = secondParam;
                // Slot 7 is the first command. A dialog command with lines already loaded shows
                // the dialog straight away and reports -1, even though the script has been
                // rewound.
                if (script.length > 7) {
                    switch (script[7]) {
                        case 5:
                            if (messages != null) {
                                hudFaded = false;
                                controlTimer = 0;
                                clearLevelData();
                                return -1;
                            }
                            break;
                        case 99:
                        case 100:
                            break;
                        default:
                            // The bonus item is hidden unless the first command is 99 or 100, the
                            // pose commands.
                            bonusItem.active = false;
                            break;
                    }
                }
                // Modes above 1 are reported as 0. A mode of 1 or below, including negatives, is
                // returned as it is.
                if (prevState > 1) {
                    return 0;
                }
                return prevState;
            }
        }
        return -1;
    }

    public static final boolean isScriptActive(short[] context) {
        // stepScript sets the cursor to 0 when a script finishes, so a cursor of 0 or below means
        // stopped.
        if (context == null || context[0] <= 0) {
            return false;
        }

        return true;
    }

    // Runs the commands of script i whose delay has run out.
    public final void stepScript(int i) {
        if (i == lastAction) {
            return;
        }

        boolean completed = false;
        short[] script;
        if ((script = animData[i]) != null && script[0] > 0) {
            // A combo jump needs the armed script, a positive offset and bit 0x100 of
            // controlTimer. It moves the cursor to 7 + offset with zero delay. A target past the
            // end stops the script.
            if (comboWindow == i && comboPulseCount > 0 && (controlTimer & 0x100) != 0) {
                script[1] = 0;
                script[0] = (short) (comboPulseCount + 7);
                controlTimer = 0;
                comboPulseCount = 0;
                if (script[0] >= script.length) {
                    comboWindow = -1;
                    script[0] = 0;
                    return;
                }
                // With a dialog open, the commands wait. The delay has been set to 0, so they run
                // on the next call.
                if (messages != null) {
                    return;
                }
            }

            // The delay is counted down once per call, and a command runs when it reaches -1.
            // Delay d makes the next command run d calls later. Delay 0 runs it in the same call.
            // For example, a delay of 2 drops to 1 in this call and to 0 in the next, and the
            // command runs on the third.
            while (--script[1] == -1) {
                completed = true;

                if (hudFaded) {
                    messages = null;
                    hudFaded = false;
                }

                // At the end of the stream a pass is counted. The script stops once the pass count
                // reaches slot 5, but only if slot 5 is positive. A limit of 0 or less makes the
                // script repeat without end.
                if (script[0] == script.length) {
                    comboPulseCount = 0;
                    comboWindow = -1;
                    if (++script[2] >= script[5] && script[5] > 0) {
                        script[0] = 0;
                        if (i == actionPhaseIdx || i == triggeredActionIdx) {
                            final boolean activeVar = i == actionPhaseIdx;
                            actionPhaseIdx = -1;
                            triggeredActionIdx = -1;
                            // leave receives true only when the finished script was the
                            // action-phase script.
                            leave(activeVar);
                        }
                        return;
                    }
                    // Rewinds to the first command, which is read in this same iteration.
                    script[0] = 7;
                    script[1] = 0;
                } else if (script[0] >= 7 + comboPulseCount) {
                    comboPulseCount = 0;
                    comboWindow = -1;
                }

                // Each command is its number, then its delay, then its arguments. Every case must
                // read exactly its own arguments, or the next command is read from the wrong slot.
                final short cmdNum = script[script[0]++];
                // delay until the next command
                script[1] = script[script[0]++];

                switch (cmdNum) {
                    case 0: {
                        triggerCameraRumble = false;
                        // Scripted control raises playerState by 10. The guard stops the offset
                        // being added twice, and command 3 takes it off again.
                        if (phase < 10) {
                            phase += 10;
                        }
                        final short camX = script[script[0]++];
                        final short camY = script[script[0]++];

                        // Tile coordinates become pixels. For example, tile 5 becomes 80.
                        cameraX = camX * 16;
                        cameraY2 = camY * 16;

                        camScriptTimer = script[script[0]++];

                        if (camScriptTimer <= 0) {
                            camScriptTimer = Integer.MAX_VALUE;
                        }

                        break;
                    }
                    case 1: {
                        triggerCameraRumble = true;
                        camScriptTimer = script[script[0]++];

                        if (camScriptTimer <= 0) {
                            camScriptTimer = Integer.MAX_VALUE;
                        }

                        break;
                    }
                    case 2: {
                        final short idleNum = script[script[0]++];
                        controlTimer = 0;
                        cycleIndex = 0;
                        player.fixedVelX = 0;
                        // Player movement is applied once with horizontal velocity at zero, so the
                        // player stops in place.
                        this.movePlayer();
                        switch (idleNum) {
                            case 1:
                                if (phase < 10) {
                                    phase += 10;
                                }
                                triggerCameraRumble = false;
                                break;
                            case 2:
                                if (phase < 10) {
                                    phase += 10;
                                }
                                triggerCameraRumble = false;
                                controlsEnabled = false;
                                break;
                            case 3:
                                // State 66 is a fixed state rather than an offset. Commands 3 and
                                // 41 reset it to 0.
                                phase = 66;
                                triggerCameraRumble = false;
                                break;
                            default:
                                if (phase < 10) {
                                    phase += 10;
                                }
                                break;
                        }
                        player.resetCounter = 0;
                        break;
                    }
                    case 3: {
                        triggerCameraRumble = true;
                        controlsEnabled = true;
                        // Ends scripted control and turns controls back on. Playerstate is
                        // returned to normal, but 13 and values below 10 are left as they are.
                        if (phase == 66) {
                            phase = 0;
                            break;
                        }
                        if (phase >= 10 && phase != 13) {
                            phase -= 10;
                        }
                        break;
                    }
                    case 4: {
                        final short enemyID = script[script[0]++];
                        // This slot is skipped but still has to be passed so the arguments stay
                        // aligned.
                        script[0]++;
                        final short atX = script[script[0]++];
                        final short atY = script[script[0]++];
                        final short param = script[script[0]++];

                        this.enterState(enemyID, atX, atY, param);
                        break;
                    }
                    case 5: {
                        pendingDialogId = script[script[0]++];
                        hudFaded = false;
                        controlTimer = 0;
                        clearLevelData();
                        break;
                    }
                    case 6: {
                        flagIndex = script[script[0]++];
                        break;
                    }
                    case 7: {
                        // Right camera bound in pixels, pulled in by half the screen width.
                        this.maxX = script[script[0]++] * 16 - halfWidth;
                        break;
                    }
                    case 8: {
                        // Centres the camera range on tile arg+1 and widens it by range tiles on
                        // each side. A negative range becomes 0. For example, arg 9 with range 3
                        // gives p = 160, so the bounds run from 112 to 208.
                        final int bkgIdx = script[script[0]++] + 1;
                        script[0]++;
                        short range;
                        if ((range = script[script[0]++]) < 0) {
                            range = 0;
                        }
                        final int p = bkgIdx * 16;
                        this.maxX = p + range * 16;
                        this.cameraMinX = p - range * 16;
                        break;
                    }
                    case 9: {
                        final short minX = script[script[0]++];
                        final short maxX = script[script[0]++];
                        // The tile bounds are inset by half a screen. If the area is narrower than
                        // the screen the bounds cross, and both are set to their midpoint. For
                        // example, tiles 0 to 10 with a half width of 120 give 120 and 40, so both
                        // become 80.
                        this.cameraMinX = minX * 16 + halfWidth;
                        this.maxX = maxX * 16 - halfWidth;
                        if (this.maxX <= this.cameraMinX) {
                            this.cameraMinX = this.maxX = (this.cameraMinX + this.maxX) >> 1;
                        }
                        cameraMinY = script[script[0]++];
                        cameraMaxY = script[script[0]++];
                        cameraFollowMode = script[script[0]++];
                        break;
                    }
                    case 10: {
                        final boolean scrolling;
                        // An argument of 1 saves the scroll mode and forces 4. Any other value
                        // restores the saved mode.
                        if ((scrolling = script[script[0]++] == 1)) {
                            savedScrollCam = scrollCam;
                            scrollCam = 4;
                            break;
                        }
                        scrollCam = savedScrollCam;
                        break;
                    }
                    case 11: {
                        final short sprIdx = script[script[0]++];
                        final short limit = script[script[0]++];
                        // The new limit is set only when the sprite's timer limit equals its reset
                        // counter.
                        if (ballSprites[sprIdx].timerLimit == ballSprites[sprIdx].resetCounter) {
                            ballSprites[sprIdx].timerLimit = limit;
                        }
                        break;
                    }
                    case 12: {
                        cameraMinY = script[script[0]++];
                        cameraMaxY = script[script[0]++];
                        break;
                    }
                    case 13: {
                        final short actIdx = script[script[0]++];
                        // Takes effect only on an active sprite still in sequence 0. The running
                        // script's index is then stored in flagIndex.
                        if (this.ballSprites[actIdx].currentSequenceIndex == 0 && this.ballSprites[actIdx].active) {
                            this.ballSprites[actIdx].setSequence(2);
                            this.ballSprites[actIdx].update();
                            flagIndex = i;
                        }
                        break;
                    }
                    case 14: {
                        // Arms a combo jump for this script, as described above.
                        comboPulseCount = script[script[0]++];
                        comboWindow = (short) i;
                        break;
                    }
                    case 20: {
                        final short playeridx = script[script[0]++];

                        // Sprite 0 of enemySpriteStore2 takes the place of block 1 (argument 0) or
                        // of alt NPC 1 (any other value), and the original is hidden. The player
                        // is then put on the same spot with sequence 18, facing direction 1, and
                        // its timers are reset.
                        final Sprite spr = this.actors[0];
                        if (playeridx == 0) {
                            spr.posX = this.blockSlots[1].posX;
                            spr.posY = this.blockSlots[1].posY;
                            this.blockSlots[1].active = false;
                        } else {
                            spr.posX = this.altNpcs[1].posX;
                            spr.posY = this.altNpcs[1].posY;
                            this.altNpcs[1].active = false;
                        }
                        SoundPlayer.playSound2(9);
                        if (phase < 10) {
                            phase += 10;
                        }

                        triggerCameraRumble = false;
                        spr.active = true;
                        spr.setSequence(5);
                        spr.update();

                        // The fixed-point copies are set again from the pixel position that was
                        // just copied, and the sprite's velocity is cleared.
                        spr.fixedX = spr.posX << 8;
                        spr.fixedY = spr.posY << 8;
                        spr.fixedVelX = 0;
                        spr.fixedVelY = 0;
                        player.resetCounter = 18;
                        animId = 18;
                        controlTimer = 0;
                        cycleIndex = 0;
                        player.posX = spr.posX;
                        player.posY = spr.posY;
                        player.fixedX = player.posX << 8;
                        player.fixedY = player.posY << 8;
                        player.forcedDirection = 1;
                        player.setSequence(18);
                        player.update();
                        break;
                    }
                    case 21: {
                        // Puts back the default horizontal camera bounds and anchor.
                        this.maxX = this.previousMinX;
                        this.cameraMinX = this.cameraOriginX;
                        this.leftLimit = this.cameraOriginX;
                        break;
                    }
                    case 22: {
                        final short enemyID = script[script[0]++];
                        script[0]++;
                        final short atX = script[script[0]++];
                        final short atY = script[script[0]++];
                        // Same layout as command 4, except that the last argument sets
                        // cameraFollowMode and the spawn parameter is always 4.
                        cameraFollowMode = script[script[0]++];
                        this.enterState(enemyID, atX, atY, 4);
                        break;
                    }
                    case 30: {
                        // Sets the content speed and the minimum speed to the same value.
                        minGameSpeed = contentGameSpeed = script[script[0]++];
                        break;
                    }
                    case 31: {
                        final short enemyDownRange = script[script[0]++];
                        // The value is written to the vertical velocity of block 0 and of every
                        // alt NPC.
                        this.blockSlots[0].velY = enemyDownRange;
                        for (int n = 0; n < altNpcs.length; n++) {
                            this.altNpcs[n].velY = enemyDownRange;
                        }
                        break;
                    }
                    case 40: {
                        activeIndex = script[script[0]++];
                        // speedRange is speedId - 1, and values above 2 wrap to 0. For example,
                        // speedId 4 gives 0 and speedId 2 gives 1. Values below 1 go negative and
                        // are kept.
                        cycleIndex = activeIndex - 1;
                        if (cycleIndex > 2) {
                            cycleIndex = 0;
                        }
                        break;
                    }
                    case 41: {
                        // 1 shows the player and gives camera control back. Any other value hides
                        // the player.
                        final boolean bln4 = script[script[0]++] == 1;
                        player.active = bln4;
                        if (bln4) {
                            triggerCameraRumble = true;
                        }

                        if (phase == 66) {
                            phase = 0;
                        }
                        break;
                    }
                    case 46: {
                        int num5;
                        if ((num5 = script[script[0]++]) < 0) {
                            // A negative level number means the level after MainCanvas.gameLevel.
                            num5 = MainCanvas.gameLevel + 1;
                        }

                        this.startLevel(num5, false);
                        break;
                    }
                    case 48: {
                        // An argument of 0 calls leave(true).
                        this.leave(script[script[0]++] == 0);
                        break;
                    }
                    case 50: {
                        final short spriteID = script[script[0]++];
                        final short value = script[script[0]++];
                        this.actors[spriteID].aiState = value;
                        break;
                    }
                    case 53: {
                        this.cameraLocked = script[script[0]++] == 1;
                        break;
                    }
                    // Target tiles become pixels with the formula n*16+16, and the duration is
                    // masked to 0 to 255. The player faces direction 3 for a target to the left
                    // and 1 for one to the right. The facing is unchanged when the x position
                    // matches.
                    case 54: { // move player
                        playerMoveMode = script[script[0]++];
                        final short dirPath = script[script[0]++];
                        player.setSequence(dirPath);
                        player.update();
                        player.resetCounter = dirPath;
                        animId = dirPath;

                        final int p = script[script[0]++] * 16 + 16;
                        final int q = script[script[0]++] * 16 + 16;
                        final int dur = script[script[0]++] & 0xff;

                        if (p < player.posX) {
                            player.forcedDirection = 3;
                        } else if (p > player.posX) {
                            player.forcedDirection = 1;
                        }
                        player.moveTo(p, q, (short) dur);
                        break;
                    }
                    case 55: { // move enemy
                        final short spriteID = script[script[0]++];
                        final short dirPath = script[script[0]++];
                        final Sprite spr = this.actors[spriteID];

                        spr.setSequence(dirPath);
                        spr.update();
                        // Java evaluates arguments from left to right, so x, y and duration are
                        // read from the stream in that order.
                        spr.moveTo(script[script[0]++] * 16 + 16, script[script[0]++] * 16 + 16, (short) (script[script[0]++] & 0xff));

                        spr.active = true;
                        break;
                    }
                    case 56: { // place enemy and set its animation
                        final short spriteID = script[script[0]++];
                        final short animID = script[script[0]++];

                        final Sprite spr = this.actors[spriteID];
                        spr.posX = script[script[0]++] * 16 + 16;
                        spr.posY = script[script[0]++] * 16 + 16;
                        spr.fixedX = spr.posX << 8;
                        spr.fixedY = spr.posY << 8;
                        spr.fixedVelX = 0;
                        spr.fixedVelY = 0;
                        spr.velX = 0;
                        spr.velY = 0;
                        short newDir;
                        // A negative direction keeps the sprite's current facing.
                        if ((newDir = script[script[0]++]) >= 0) {
                            spr.forcedDirection = newDir;
                        }
                        spr.setSequence(animID);
                        spr.update();
                        spr.active = true;
                        spr.moveSteps = 0;
                        break;
                    }
                    case 57: { // negative animation id disables the enemy
                        final short spriteID = script[script[0]++];
                        final short animID = script[script[0]++];
                        final Sprite spr = this.actors[spriteID];

                        if (animID >= 0) {
                            spr.setSequence(animID);
                        } else {
                            spr.active = false;
                            spr.fixedVelX = 0;
                            spr.fixedVelY = 0;
                        }
                        // moveSteps is cleared in both branches.
                        spr.moveSteps = 0;
                        break;
                    }
                    case 58: { // negative animation id disables the block
                        final short blockID = script[script[0]++];
                        final short animID;
                        if ((animID = script[script[0]++]) >= 0) {
                            blockSlots[blockID].setSequence(animID);
                            break;
                        }
                        blockSlots[blockID].active = false;
                        break;
                    }
                    case 59: {
                        final short blockID = script[script[0]++];
                        // 1 turns the block on, and any other value turns it off.
                        final boolean bln5 = script[script[0]++] == 1;

                        this.blockSlots[blockID].active = bln5;
                        break;
                    }
                    case 60: {
                        final int prevAction = phase;
                        phase = script[script[0]++];

                        // Leaving state 1 for a different state sets ally 1 to sequence 2, if that
                        // ally exists.
                        if (prevAction == 1 && prevAction != phase && this.allies != null && this.allies.length > 1) {
                            this.allies[1].setSequence(2);
                        }

                        break;
                    }
                    case 65: { // move block
                        final short blockID = script[script[0]++];
                        final short dirPath = script[script[0]++];
                        final Sprite block = this.blockSlots[blockID];

                        block.setSequence(dirPath);
                        block.update();
                        block.moveTo(script[script[0]++] * 16 + 16, script[script[0]++] * 16 + 16, (short) (script[script[0]++] & 0xff));

                        block.active = true;
                        break;
                    }
                    case 70: {
                        // 1 starts the fade-out, and the second argument selects the zone. Camera
                        // locking is always released.
                        this.fadingOut = script[script[0]++] == 1;
                        zoneIndex = script[script[0]++];

                        this.cameraLocked = false;
                        break;
                    }
                    case 99: {
                        savePlayerPose(script[script[0]++] == 1);
                        break;
                    }
                    case 100: {
                        setPlayerPose(script[script[0]++] == 1);
                        break;
                    }
                    case 101: {
                        // The cursor has already passed the command number and delay, so it is 9
                        // when this is a script's first command, which gives mode 1. A later
                        // command gives mode 4.
                        final int mode = script[0] > 9 ? 4 : 1;
                        final short index = script[script[0]++];
                        final short direction = script[script[0]++];
                        this.advanceFlaggedSprite(this.hazards, index, direction, mode);
                        SoundPlayer.playSound2(10);
                        break;
                    }
                    case 102: {
                        final int mode = script[0] > 8 ? 4 : 3;
                        final short coinIndex = script[script[0]++];
                        final short hazardIndex = script[script[0]++];

                        // The dispatch, and the second hazard step when hazardIndex is not negative, happen
                        // only if the coin step returns true.
                        if (this.advanceFlaggedSprite(this.coins, coinIndex, -1, mode)) {
                            if (hazardIndex >= 0) {
                                this.advanceFlaggedSprite(this.hazards, hazardIndex, -1, 4);
                            }
                            SoundPlayer.playSound2(10);
                        }
                        break;
                    }
                    case 103: { // set player pos
                        // x is the centre of the tile (n*16+8). y is the tile's top line (n*16).
                        // The player's velocity is cleared.
                        player.posX = script[script[0]++] * 16 + 8;
                        player.posY = script[script[0]++] * 16;
                        player.fixedX = player.posX << 8;
                        player.fixedY = player.posY << 8;
                        player.fixedVelX = 0;
                        player.fixedVelY = 0;
                        break;
                    }
                    case 104: { // player velocity
                        final short velocityScale = script[script[0]++];
                        // Launch speed as a percentage of 3003, the same value as the bounce speed
                        // in resolveCollisions, made negative so the player moves up. For example,
                        // 50 gives -150150/100 = -1501.
                        player.fixedVelY = -1 * (velocityScale * 3003) / 100;
                        break;
                    }
                    default:
                        break;
                }
                // While control is locked, each command sets the delay to zero, so the rest of the
                // stream runs in the same call.
                if (controlLocked) {
                    script[1] = 0;
                }
            }
            // If nothing ran in this call, the delay is set to zero so the next call runs a
            // command.
            if (controlLocked && !completed) {
                script[1] = 0;
            }
        }
    }
}
