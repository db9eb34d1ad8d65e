/*
 * Holds the game's world and HUD state, mostly in static fields, and works in two phases: reset()
 * prepares a level according to cameraMode, and render() draws each frame for the same mode. The
 * setup phase covers the player, block slots, boss pose and camera. Each frame layers tiles and
 * sprites, then the counter or the boss meter, the status line, soft-key icons, sliding black bars
 * and the text box. Input comes in through addFlags and clearFlags, which fold collision masks
 * into inputFlags. The exiting flag gates both input and drawing; reset and pause set it, and
 * resume clears it. Setup must run before render, because render dereferences the sprite arrays
 * and camera fields that setup positions.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Core game state: level setup and the per-frame drawing of the world, sprites, HUD and meters.
public final class GameCore {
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

    private boolean redrawPending;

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

    public int countdown;

    public static int backColor;

    /**
     * reset zeroes the first three entries of every row, so each row needs at least three.
     */
    public static short[][] animData;

    private static boolean dialogOpen;

    public static boolean inputLocked;

    /**
     * When positive, drawButtons draws the damage icon pair instead of the right soft key.
     */
    private static short ammo;

    private static short comboTimer;

    public int lastAction;

    public static int cursorIndex;

    private static int itemA;

    private static int playingScript;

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

    private byte animStep;

    private int moveX;

    private int moveY;

    private int moveZ;

    public static short hudSpriteId;

    public static Sprite bonusItem;

    private byte animPhase;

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
            3420, 5000, 6428, 7660, 8660, 9397, 9848, 10000, 9848, 9397, 6860,
            7660, 6428, 5000, 3420, 1736, 1, -1736, -3420, -5000, -6428, -7660,
            -8660, -9397, -9848, -10000, -9848, -9397, -6860, -7660, -6428,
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
     * Bitmask built from getCollisionMask results; it is emptied whenever the game pauses,
     * resumes, leaves or advances.
     */
    private static int inputFlags;

    private static int lastIndexD;

    public static long frameDelay;

    public long frameStart;

    private boolean started;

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
        int tmp = focusX;
        int tmp2 = viewY;
        // The view origin sits half a screen left of and above the focus, the same offset that
        // drawSprites uses every frame.
        tmp -= halfWidth;
        tmp2 -= screenHeight >> 1;
        physics.moveView(tmp, tmp2);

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
    public final void leave(boolean arg0) {
        if (bonusType == -2) {
            cameraMode = 1;
        }

        if (arg0) {
            LevelSelectScreen.unlockLevel(LevelSelectScreen.selectedIndex + 1);
        }

        // With pendingRedraw cleared, the next setupLevel is not treated as a retry.
        pendingRedraw = false;
        redrawPending = true;
        canvas.recordResult(arg0);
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
    public final void addFlags(int arg0) {
        if (exiting) {
            return;
        }

        inputFlags |= getCollisionMask(arg0);
    }

    /**
     * Clears exactly the bits that addFlags sets for the same argument.
     */
    public final void clearFlags(int arg0) {
        if (exiting) {
            return;
        }

        int tmp = getCollisionMask(arg0);
        inputFlags &= ~tmp;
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
        int tmp = MainCanvas.screenHeight;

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
            graphics.setClip(0, 0, screenWidth, tmp);
            graphics.setColor(0);

            // fadingOut takes precedence: the bars close by 10 per frame until they meet. On a
            // 160-pixel screen they stop at 81, so the two bars overlap.
            if (fadingOut) {
                if (fadeOffset < (tmp >> 1) + 1) {
                    fadeOffset += 10;

                    if (fadeOffset > (tmp >> 1)) {
                        fadeOffset = (tmp >> 1) + 1;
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
            graphics.fillRect(0, tmp - fadeOffset, screenWidth, fadeOffset);

            // Highlight lines are drawn along the inner bar edges only while a gap remains between
            // the bars.
            if (fadeOffset < tmp >> 1) {
                graphics.setColor(8355711);
                graphics.drawLine(0, fadeOffset, screenWidth, fadeOffset);
                graphics.drawLine(0, tmp - fadeOffset, screenWidth,
                        tmp - fadeOffset);
                graphics.setColor(12566463);
                graphics.drawLine(0, fadeOffset - 1, screenWidth,
                        fadeOffset - 1);
                graphics.drawLine(0, tmp - fadeOffset + 1,
                        screenWidth, tmp - fadeOffset + 1);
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
        int tmp = focusX - halfWidth;
        int tmp2 = viewY - (screenHeight >> 1);
        drawWorld(tmp, tmp2);
        graphics.setClip(0, 0, screenWidth, screenHeight);

        for (i = 0; i < hazards.length; i++) {
            hazards[i].paint(-tmp, -tmp2);
            hazards[i].update();
        }

        for (i = 0; i < coins.length; i++) {
            // Coins are drawn only where isBlockedAt(coin, 1) holds, but they update every frame.
            if (isBlockedAt(coins[i], 1)) {
                coins[i].paint(-tmp, -tmp2);
            }

            coins[i].update();
        }

        for (i = 0; i < blocks.length; i++) {
            if (blocks[i].collidable) {
                blocks[i].paint(-tmp, -tmp2);
            }
        }

        for (i = 0; i < ballSprites.length; i++) {
            if (ballSprites[i].collidable) {
                ballSprites[i].paint(-tmp, -tmp2);
            }
        }

        for (i = 0; i < blockSlots.length; i++) {
            if (blockSlots[i].collidable) {
                blockSlots[i].paint(-tmp, -tmp2);
            }
        }

        player.paint(-tmp, -tmp2);
        bonusItem.paint(-tmp, -tmp2);

        if (bullets != null) {
            for (i = bullets.length - 1; i >= 0; i--) {
                bullets[i].paint(-tmp, -tmp2);
            }
        }

        for (i = 0; i < allSprites.length; i++) {
            if (allSprites[i].collidable) {
                allSprites[i].paint(-tmp, -tmp2);
            }
        }

        for (i = 0; i < hazards.length; i++) {
            hazards[i].paint(-tmp, -tmp2);
            hazards[i].update();
        }

        for (i = 0; i < allies.length; i++) {
            allies[i].paint(-tmp, -tmp2);
        }

        for (i = 0; i < actors.length; i++) {
            Sprite actor;

            // Only actors whose paint returns true update and take one movement step per frame
            // while moveSteps is positive, counting it down.
            if ((actor = actors[i]).paint(-tmp, -tmp2)) {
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
                flyers[i].paint(-tmp, -tmp2);
            }

            flyers[i].update();
        }

    }

    /**
     * Shows baseX as six digits near the top right corner.
     */
    private void drawTimer() {
        int tmp = 0;
        int tmp2 = 0;

        GMIDlet.drawNumber(9, baseX, 6, screenWidth - 4, 4, true);
    }

    private void drawStatus() {
        int tmp = 0;

        GMIDlet.drawImage(14, 2, 2, 20);

        // Elapsed time as minutes and seconds
        int secs;
        // Scales by 70/1024: baseY2 8778 gives 600 seconds, shown as 0 seconds and 10 minutes.
        int sec = (secs = (baseY2 * 70) >> 10) % 60;
        int min = secs / 60;

        int digitWidth = GMIDlet.fontWidths[1];
        // Each draw call returns an x position, and the next item starts there plus a
        // quarter-digit gap.
        int tmpx = GMIDlet.drawNumber(9, sec, 2, (digitWidth + 1) * 6 + 8, 4, true)
                + (digitWidth >> 2);
        tmpx = GMIDlet.drawGlyph(9, tmpx, 4, 11) + (digitWidth >> 2);
        GMIDlet.drawNumber(9, min, 2, tmpx, 4, true);
        int tmpy = screenHeight - 30;

        // Mode 8 hides the lives counter.
        if (cameraMode != 8) {
            GMIDlet.drawImage(13, halfWidth + 16, tmpy + 2, 24);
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

        GMIDlet.drawImage(16, 20, tmpy, 20);
        tmpx = GMIDlet.drawNumber(15, checkpointX, 2, 70,
                tmpy, true) + 2;
        GMIDlet.drawGlyph(15, tmpx, tmpy, 10);
    }

    /**
     * The left icon is always drawn. The right soft key appears only while a text box is up, no
     * dialog is open and ammo is zero or less; positive ammo replaces it with the damage pair.
     */
    private void drawButtons() {
        int tmp = MainCanvas.screenHeight - 20 + 2;

        graphics.setColor(16777215);
        GMIDlet.drawFrame(10, 2, tmp, iconWidth, iconHeight, leftIconId, 0);

        if (messages != null) {
            graphics.setColor(65280);

            if (!dialogOpen && ammo <= 0) {
                GMIDlet.drawFrame(10, screenWidth - 20 - 2, tmp, iconWidth, iconHeight, rightIconId,
                        0);
            }
        }

        if (ammo > 0) {
            GMIDlet.drawFrame(10, screenWidth - 40 + 2, tmp, iconWidth, iconHeight, damageIconId, 0);
            GMIDlet.drawFrame(10, screenWidth - 20 - 2, tmp, iconWidth, iconHeight, damageIconId + 1, 0);
        }
    }

}
