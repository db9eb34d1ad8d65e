/*
 * Runs scripted cut-scene sequences and resolves sprite contacts for the game world. Each script
 * is a short array in animData: slot 0 is the read cursor (0 means stopped, commands start at 7),
 * slot 1 is the delay countdown, slot 2 counts finished passes, slots 3 and 4 hold caller
 * parameters, slot 5 is the pass limit and slot 6 a mode value. runScript rewinds a script, and
 * stepScript is then called once per frame to count down its delay and run commands. Commands move
 * the camera bounds, player, blocks and sprites, and change playerState, which the shared static
 * fields carry between calls.
 */
package game;

public final class Game {
    public static int globalCounter;
    public static int globalState;
    public static int screenWidthHalf;
    public boolean enabled;
    public static int timerValue;
    public static int scoreValue;
    public static int tickCount;
    public static int eventCount;
    public static int originX;
    public static int originY;
    public static String[] dialogLines;
    public static int zoneIndex;
    public static int bonusScore;
    public int pendingDialogId = -1;
    /**
     * Script table indexed by script number. runScript writes slots 0 to 4, stepScript walks the
     * command stream from slot 7.
     */
    public static short[][] animData;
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
    /**
     * stepScript does nothing for the script whose index equals this value.
     */
    public int lastAction = -1;
    public static int flagIndex;
    /**
     * Script whose end calls leave(true). When runScript restarts this script, it first dispatches
     * GameScreen.startMode.
     */
    private static int actionPhaseIdx;
    /**
     * Script whose end calls leave(false). Both this and actionPhaseIdx are cleared to -1 when
     * either script ends.
     */
    private static int triggeredActionIdx;
    private static boolean controlsEnabled;
    private boolean triggerCameraRumble;
    private boolean cameraLocked;
    private boolean fadingOut;
    /**
     * Scroll mode. Command 10 stores the current value in savedScrollCam before forcing 4, then
     * restores it. A second save overwrites the first.
     */
    public static byte scrollCam;
    public static byte savedScrollCam;
    public static Enemy player;
    public static int playerState;
    private static int playerMoveMode;
    public static int animId;
    public static Enemy bonusItem;
    public static int speedId;
    public static int speedRange;
    private Enemy[] blockSlots;
    private static final int[] lookupTable;
    private static int contentGameSpeed;
    private static int minGameSpeed;
    private int bgCameraMinX;
    private int defaultCameraMinX;
    private int defaultCameraMaxX;
    private int cameraAnchorX;
    private int bgCameraRightX;
    /**
     * Camera target in pixels, set by command 0 from tile coordinates times 16.
     */
    private int cameraX;
    private int cameraY;
    /**
     * Frames left for a scripted camera effect. Values from the script that are zero or below
     * become Integer.MAX_VALUE, so the effect has no time limit.
     */
    private int camScriptTimer;
    public int worldOffsetX;
    private Enemy[] hazards;
    private Enemy[] coins;
    private Enemy[] scripts;
    private Enemy[] allies;
    private Enemy[] enemySpriteStore2;
    private Enemy[] altNpcs;
    private static int cameraMinY;
    private static int cameraMaxY;
    private static int cameraFollowMode;
    /**
     * Only bit 0x100 is tested here, to let a pending combo jump happen. Several commands reset it
     * to 0.
     */
    private static int controlTimer;
    private static int cycleIndex;

    /**
     * Tests whether obj is horizontally close to the view centre, with range given in 16-pixel
     * tiles. The absolute distance minus the margin must be below half the screen width. For
     * example, with range 2 (32 px), obj at x 500, worldOffsetX 300 and a half width of 120, 200 -
     * 32 = 168 is not below 120, so the result is false.
     */
    private boolean isInRange(Enemy obj, int range) {
        range = 16 * ((int) range);

        int distance = obj.posX - this.worldOffsetX;
        if (distance < 0) {
            distance = 0 - distance;
        }

        if ((distance - range) < screenWidthHalf) {
            return true;
        }

        return false;
    }

    // Pushes enemy out of every other active sprite it overlaps; returns the side of the last contact.
    private int resolveCollisions(Enemy[] obj, Enemy enemy, int objIdx, boolean flag) {
        int res = 0;

        for (int i = 0; i < obj.length; i++) {
            Enemy incoming = obj[i];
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
     * Maps a tile state to a bitmask, with each negative code sharing the mask of one positive
     * code. Any unlisted state gives 0, so callers see no bits set.
     */
    public final int getCollisionMask(int tileState) {
        switch (tileState) {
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
                Dispatcher.dispatch(GameScreen.startMode);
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
                            if (dialogLines != null) {
                                hudFaded = false;
                                controlTimer = 0;
                                showDialog();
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
                if (dialogLines != null) {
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
                    dialogLines = null;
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
                        if (playerState < 10) {
                            playerState += 10;
                        }
                        final short camX = script[script[0]++];
                        final short camY = script[script[0]++];

                        // Tile coordinates become pixels. For example, tile 5 becomes 80.
                        cameraX = camX * 16;
                        cameraY = camY * 16;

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
                                if (playerState < 10) {
                                    playerState += 10;
                                }
                                triggerCameraRumble = false;
                                break;
                            case 2:
                                if (playerState < 10) {
                                    playerState += 10;
                                }
                                triggerCameraRumble = false;
                                controlsEnabled = false;
                                break;
                            case 3:
                                // State 66 is a fixed state rather than an offset. Commands 3 and
                                // 41 reset it to 0.
                                playerState = 66;
                                triggerCameraRumble = false;
                                break;
                            default:
                                if (playerState < 10) {
                                    playerState += 10;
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
                        if (playerState == 66) {
                            playerState = 0;
                            break;
                        }
                        if (playerState >= 10 && playerState != 13) {
                            playerState -= 10;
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
                        showDialog();
                        break;
                    }
                    case 6: {
                        flagIndex = script[script[0]++];
                        break;
                    }
                    case 7: {
                        // Right camera bound in pixels, pulled in by half the screen width.
                        this.bgCameraRightX = script[script[0]++] * 16 - screenWidthHalf;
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
                        this.bgCameraRightX = p + range * 16;
                        this.bgCameraMinX = p - range * 16;
                        break;
                    }
                    case 9: {
                        final short minX = script[script[0]++];
                        final short maxX = script[script[0]++];
                        // The tile bounds are inset by half a screen. If the area is narrower than
                        // the screen the bounds cross, and both are set to their midpoint. For
                        // example, tiles 0 to 10 with a half width of 120 give 120 and 40, so both
                        // become 80.
                        this.bgCameraMinX = minX * 16 + screenWidthHalf;
                        this.bgCameraRightX = maxX * 16 - screenWidthHalf;
                        if (this.bgCameraRightX <= this.bgCameraMinX) {
                            this.bgCameraMinX = this.bgCameraRightX = (this.bgCameraMinX + this.bgCameraRightX) >> 1;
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
                        if (scripts[sprIdx].timerLimit == scripts[sprIdx].resetCounter) {
                            scripts[sprIdx].timerLimit = limit;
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
                        if (this.scripts[actIdx].currentSequenceIndex == 0 && this.scripts[actIdx].active) {
                            this.scripts[actIdx].setSequence(2);
                            this.scripts[actIdx].update();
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
                        final Enemy spr = this.enemySpriteStore2[0];
                        if (playeridx == 0) {
                            spr.posX = this.blockSlots[1].posX;
                            spr.posY = this.blockSlots[1].posY;
                            this.blockSlots[1].active = false;
                        } else {
                            spr.posX = this.altNpcs[1].posX;
                            spr.posY = this.altNpcs[1].posY;
                            this.altNpcs[1].active = false;
                        }
                        Dispatcher.dispatch(9);
                        if (playerState < 10) {
                            playerState += 10;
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
                        this.bgCameraRightX = this.defaultCameraMaxX;
                        this.bgCameraMinX = this.defaultCameraMinX;
                        this.cameraAnchorX = this.defaultCameraMinX;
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
                        speedId = script[script[0]++];
                        // speedRange is speedId - 1, and values above 2 wrap to 0. For example,
                        // speedId 4 gives 0 and speedId 2 gives 1. Values below 1 go negative and
                        // are kept.
                        speedRange = speedId - 1;
                        if (speedRange > 2) {
                            speedRange = 0;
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

                        if (playerState == 66) {
                            playerState = 0;
                        }
                        break;
                    }
                    case 46: {
                        int num5;
                        if ((num5 = script[script[0]++]) < 0) {
                            // A negative level number means the level after GameScreen.gameLevel.
                            num5 = GameScreen.gameLevel + 1;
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
                        this.enemySpriteStore2[spriteID].aiState = value;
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
                        final Enemy spr = this.enemySpriteStore2[spriteID];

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

                        final Enemy spr = this.enemySpriteStore2[spriteID];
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
                        final Enemy spr = this.enemySpriteStore2[spriteID];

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
                        final int prevAction = playerState;
                        playerState = script[script[0]++];

                        // Leaving state 1 for a different state sets ally 1 to sequence 2, if that
                        // ally exists.
                        if (prevAction == 1 && prevAction != playerState && this.allies != null && this.allies.length > 1) {
                            this.allies[1].setSequence(2);
                        }

                        break;
                    }
                    case 65: { // move block
                        final short blockID = script[script[0]++];
                        final short dirPath = script[script[0]++];
                        final Enemy block = this.blockSlots[blockID];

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
                        final short a1 = script[script[0]++];
                        final short a2 = script[script[0]++];
                        this.advanceFlaggedSprite(this.hazards, a1, a2, mode);
                        Dispatcher.dispatch(10);
                        break;
                    }
                    case 102: {
                        final int mode = script[0] > 8 ? 4 : 3;
                        final short a1 = script[script[0]++];
                        final short a2 = script[script[0]++];

                        // The dispatch, and the second hazard step when a2 is not negative, happen
                        // only if the coin step returns true.
                        if (this.advanceFlaggedSprite(this.coins, a1, -1, mode)) {
                            if (a2 >= 0) {
                                this.advanceFlaggedSprite(this.hazards, a2, -1, 4);
                            }
                            Dispatcher.dispatch(10);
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
