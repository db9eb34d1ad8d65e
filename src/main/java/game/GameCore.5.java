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
package game;

public final class GameCore {
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Used as half the view width: the view spans focusX - halfWidth to focusX + halfWidth.
     */
    public static int halfWidth;
    public boolean cameraLocked;
    public static int levelNumber;
    /**
     * Incremented once for every pickup collected through the default and ordered pickup branches
     * of updateWalkers.
     */
    public static int checkpointX;
    public static int bonusCount;
    public static int coinCount;
    public static String[] messages;
    public static int zoneIndex;
    private static int itemB;
    private boolean autoPlay;
    /**
     * When this is 1 and bounds is set, moveCamera updates hudOffsetY and returns before touching
     * physics.
     */
    public static byte cameraMode;
    public static Actor player;
    public static int phase;
    public static int animId;
    private byte animStep = 0;
    public static Actor bonusItem;
    public static int freezeTimer;
    /**
     * Read in pairs by the homing projectiles: entries 0 and 1 for kinds 5 and 6, entries 2 and 3
     * for kinds 15 and 16, each pair giving the steering angle argument and the step count at
     * which steering slows.
     */
    public static int[] attackTimings;
    public static int bulletVelocity;
    public static int lastShot;
    /**
     * Indexed by a projectile's fixedHeightOffset; when that projectile ends, the slot's own
     * fixedHeightOffset is overwritten with -10, -20 or defaultBlockType.
     */
    private Actor[] blockSlots;
    /**
     * Projectile slots; a slot is in play while its stopped flag is true, and resetEnemy clears
     * that flag to free it.
     */
    private Actor[] bullets;
    /**
     * Counts down once per projectile hit on blockSlots[0]; the hit that brings it to zero takes
     * the bonus path instead of releaseSlot.
     */
    private static int baseWait;
    private static short defaultBlockType;
    /**
     * Arena limits read as left x in entry 0, upper y in entry 1, right x in entry 2 and lower y
     * in entry 3.
     */
    private static int[] bounds;
    private static int[] attackParams;
    private Actor[] blocks;
    private TileMap physics;
    private int cameraMinX;
    private int baseY;
    private int cameraOriginX;
    private int leftLimit;
    private int maxX;
    private int maxY;
    private int cameraX;
    private int cameraY2;
    /**
     * Per-frame camera step in pixels, set to 9 normally and 28 while the player is outside the
     * inner view.
     */
    private int cameraHint;
    /**
     * Camera centre in pixels; viewY below is the vertical centre.
     */
    public int focusX;
    public int viewY;
    private int backdropIndex;
    private int iconSpacing;
    private int hudHeight;
    private int hudOffsetY;
    private int startLeftBound;
    private int iconX;
    private int slopeX;
    private Actor[] hazards;
    private Actor[] ballSprites;
    /**
     * Two vertical limits per ball sprite: entry 2*i is the largest posY allowed and entry 2*i+1
     * the smallest.
     */
    private int[] bounds2;
    public static int checkpointCount;
    private Actor[] allSprites;
    private Actor[] allies;
    /**
     * Bit 2 makes the camera look down while the player stands still; cleared when a type-92
     * projectile is caught.
     */
    private static int inputFlags;
    /**
     * Passed to pushOnto for ball platforms; its 0xc bits also choose player state 9 when landing
     * on a moving ball.
     */
    private static int cameraY;
    /**
     * With idleTicks, counts frames a type-92 projectile spends in sequence 3 after having been in
     * sequence 4.
     */
    private boolean started = false;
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
                    Actor enemySprite;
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
                                        Actor block0Ref;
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
                                                        Dispatcher.dispatch(11);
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
    private final void playDeathSound(Actor actor) {
        Dispatcher.dispatch(13);
    }

    /**
     * Frees a projectile slot according to its kind: kinds 91 and 95 are left untouched, 92 is
     * freed without touching any owner slot, 94 restores its owner slot to defaultBlockType, and
     * the rest mark their owner slot -10. Every freed slot gets resetCounter -10, so a second call
     * takes the first branch and changes nothing more.
     */
    private final void resetEnemy(int index) {
        Actor actor;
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
        Actor block;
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
    private void killSprite(Actor actor) {
        actor.setSequence(actor.currentSequenceIndex + 1);
        actor.update();

        Dispatcher.dispatch(14);
    }

    /**
     * Updates ball platforms: those with sequence above 1 only refresh and carry the player; those
     * in sequence 0 or 1 also shuttle vertically between the two bounds2 limits for their index.
     * Inactive balls and those outside range are made non-collidable.
     */
    private final void updateBallSprites() {
        for (int index = 0; index < ballSprites.length; index++) {
            Actor ball;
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
            Actor actor;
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
                                Dispatcher.dispatch(12);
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
                                    Dispatcher.dispatch(12);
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
                                Dispatcher.dispatch(12);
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
    private boolean isBlockedAt(Actor actor, int blockLevel) {
        // The margin is 16 pixels per level, e.g. 4 gives 64; all comparisons are strict, so an
        // actor exactly on a widened edge counts as outside.
        int distance = blockLevel *= 16;
        return actor.posX > focusX - halfWidth - distance && actor.posX < focusX + halfWidth + distance && actor.posY > viewY - (screenHeight >> 1) - distance && actor.posY < viewY + (screenHeight >> 1) + distance;
    }
}
