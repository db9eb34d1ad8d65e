/*
 * Runs one scrolling level: it moves enemies, pickups and the camera each frame and applies hits
 * from the shared bullet and contacts with the shared hero. Each instance is one object with a
 * pixel position, an 8.8 fixed-point copy, velocities, animation frames and patrol limits; static
 * fields hold game-wide state such as score, counters, the hero, the bullet and item state rows. A
 * level instance owns the sprites, enemies2 (pickups) and allies arrays and a view. On that
 * instance frameBase and cameraY act as the camera centre and boundsX and targetY as its target.
 * Bullet overlaps go through resolveHit to applyEvent, which can call landOn to award points. Hero
 * contacts go through checkSide and the death check.
 */
package app.ui;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.PlayerListener;

/**
 * Many fields serve two roles: on sprite instances frameBase is the first animation frame and
 * boundsX a point value, while on the level instance the same fields drive the camera.
 */
public class Form implements Runnable, PlayerListener {

    /**
     * Flipped on and off by the "44*" cheat string.
     */
    public static boolean paused;

    // Start index passed to enterStage per screen
    public static int[] startFrames = {
        1, 1, 3, 3, 5, 5, 7, 7, 8, 10, 10, 11,
        12, 25, 14, 15, 16, 17, 19, 23, 21, 22,
        22, 24, 24, 25, 26, 27, 28, 29, 30, 31,
        32, 33, 34
    };
    /**
     * Inactive forms are skipped by the actor and pickup updates and by resolveOverlap.
     */
    public boolean active;
    public static int bodyHeight;
    public static int halfWidth;
    public boolean dirty;
    public static int score;
    public static int stateTimer;
    public static int phase;
    /**
     * Counts pickups taken in updateEnemies; the "52*" cheat restores it from collectedInit.
     */
    public static int collected;
    public static int collectedInit;
    /**
     * Raised by one in landOn each time a form pays out its points; "52*" resets it to levelInit.
     */
    public static int stage;
    public static int levelInit;
    public static boolean stageLocked;
    public static String[] labels;
    public static int scrollOffset;
    public static int selection;
    public static int pendingSound;
    /**
     * One row per object: column 0 is the run state (7 when started, idle when <= 0), columns 3
     * and 4 hold phase and subPhase, column 6 is read as a count and an optional column 7 selects
     * a type.
     */
    public static short[][] itemStates;
    public static boolean busy;
    public static boolean messageShown;
    public static short fireCooldown;
    public static short fireSlot;
    public int kind;
    public static int mainSlot;
    public static boolean playerAlive;
    public boolean deathSequence;
    public static byte mode;
    /**
     * Shared by every update method; position, velocity and intersection tests against it decide
     * stomps, deaths and pickups.
     */
    public static Form hero;
    public static int bossState;
    public static int blockCode;
    public byte waitCounter;
    public int facing; // 1 or 3
    /**
     * Single shared projectile; hiding it with setVisible(false) is how a hit consumes it.
     */
    public static Form bullet;
    /**
     * Used as the hit type in resolveHit. The "66*" cheat cycles it -1, 0, 1, 2, 3, then back to
     * -1.
     */
    public static int form_phaseIndex;
    public static int form_phaseStep;
    public Form[] sprites;
    /**
     * Activation margin for updateActors, in 16-pixel units.
     */
    public static byte reach;
    public static int[] anchors;
    public Form view;
    /**
     * Whole-pixel position; code that moves a form directly also rewrites fixedX/fixedY as pos <<
     * 8 so the two stay equal.
     */
    public int posX;
    public int posY;
    public int minX;
    public int minY;
    public int gravity;
    public int startX;
    /**
     * On sprites, the patrol bounds; actionState 10 uses them as vertical bounds. On the level
     * instance, they are camera clamp values in updateCamera.
     */
    public int rightLimit;
    public int leftLimit;
    public int maxY;
    /**
     * On sprites, the points paid on defeat or pickup; a negative value keeps a hit form moving.
     * On the level instance, the camera's x target.
     */
    public int boundsX;
    public int targetY;
    public int cameraStep;
    /**
     * On sprites, the first animation frame, so currentFrame - frameBase is the form's state
     * offset; on the level instance, the camera centre x.
     */
    public int frameBase;
    public int cameraY;
    /**
     * Behaviour id for sprites; on the level instance, a value >= 0 selects the tile offset update
     * in updateCamera.
     */
    public int actionState;
    public int frameSize;
    public int currentFrame;
    public int linkIndex;
    public int offset;
    public int fixedX; // posX in 8.8 fixed point
    public int fixedY; // posY in 8.8 fixed point
    public int velX;
    public int velY;
    public int halfWidth2;
    public int halfHeight;
    public int tileX;
    public int tileScale;
    public Form[] enemies2;
    public Form[] allies;
    public static int soundId;
    public static int soundX;
    public static int soundMode;
    public static int itemSlot;
    public static int keyState;
    public static byte[] byteBuffer;
    public static char[][] charTable;
    public static byte[][] byteTables;
    public static String labelText;
    public short labelX;
    public short startY;
    /**
     * Receives a form index from resolveOverlap and applyEvent; applyEvent sets it back to -1 on
     * every call.
     */
    public byte pendingValue;
    public short collisionState;
    public Resource resource;
    public static long timestamp;
    public byte[] data;
    public Graphics graphics;

    /**
     * Drops the message labels and resets scroll, selection and pending sound to their empty
     * values, also clearing playerAlive; pickState calls it when a type-5 item starts while labels
     * are shown.
     */
    private static void clearMessages() {
        labels = null;
        scrollOffset = 0;
        selection = -1;
        pendingSound = -1;
        playerAlive = false;
    }

    // Handles cheat code strings
    public void handleCheat(String s) {
        // Each "66*" steps form_phaseIndex by one and wraps 4 back to -1, so five entries return
        // it to where it started.
        if (s.equals("66*")) {
            form_phaseIndex++;
            if (form_phaseIndex > 3) {
                form_phaseIndex = -1;
            }
            // Keeps form_phaseStep one below the index, e.g. index 2 gives step 1 and index -1
            // gives step -2.
            form_phaseStep = form_phaseIndex - 1;
            if (form_phaseStep > 2) {
                form_phaseStep = 0;
                return;
            }
            return;
        }
        if (s.equals("44*")) {
            if (!paused) {
                paused = true;

            } else {
                paused = false;

            }
            return;
        }
        if (s.equals("74*")) {
            return;
        }
        // Ends the scene through endScene(true).
        if (s.equals("51*")) {
            endScene(true);
            return;
        }
        // Restarts the current screen through the startFrames table, e.g. screenIndex 13 enters
        // stage 25, with the second argument false.
        if (s.equals("53*")) {
            active = true;
            mode = -1;
            enterStage(startFrames[MainCanvas.screenIndex], false);
            itemSlot = 0;
            return;
        }
        // Restores the pickup count and stage to their initial values and sets phase 1 with a
        // state timer of 3.
        if (s.equals("52*")) {
            collected = collectedInit;
            stage = levelInit;
            phase = 1;
            stateTimer = 3;
        }
    }

    /**
     * Unlike the "53*" cheat, this passes screenIndex straight to enterStage, with no startFrames
     * lookup, and passes true; checkSide calls it in mode 8.
     */
    private void openScreen() {
        enterStage(MainCanvas.screenIndex, true);
    }

    /**
     * Stops the hero by zeroing both velocities and the minX/minY fields.
     */
    private static void clearHero() {
        hero.minX = 0;
        hero.velX = 0;
        hero.minY = 0;
        hero.velY = 0;
    }

    // Advances forms[index] one frame if its action state matches the flags;
    // with dir >= 0 only when it shows the frame selected by dir
    private static boolean trigger(Form[] forms, int index, int dir, int flags) {
        Form form = forms[index];
        // flags is a bit mask, so one call can match several action states.
        if ((form.actionState & flags) != 0) {
            if (dir < 0) {
                form.setFrame(++form.currentFrame);
                form.update();
                // Hiding the bullet after the frame step makes one shot trigger at most one form.
                bullet.setVisible(false);
                return true;
            }
            // Shift binds looser than minus, so this is frameBase + ((1 - dir) << 1): dir 1 needs
            // frameBase, dir 0 needs frameBase + 2.
            if (form.currentFrame == form.frameBase + (1 - dir << 1)) {
                form.setFrame(++form.currentFrame);
                form.update();
                bullet.setVisible(false);
                return true;
            }
        }
        return false;
    }

    // -----------------------------------------------------------------------
    // Advance bullet to its next frame
    // -----------------------------------------------------------------------
    public static void advanceHero() {
        // Only a visible bullet still on frame 0 moves to frame 1, so repeated calls in one hit do
        // nothing more.
        if (bullet.active && bullet.currentFrame == 0) {
            bullet.setFrame(1);
            bullet.update();
        }
    }

    // -----------------------------------------------------------------------
    // Update all active sprites in range
    // -----------------------------------------------------------------------
    private void updateActors() {
        for (int i = 0; i < sprites.length; i++) {
            Form form = sprites[i];
            // Forms that are inactive or more than reach * 16 pixels beyond the camera's
            // half-width are frozen, and their on-screen flag deathSequence is cleared.
            if (!form.active || !inRange(form, reach)) {
                form.deathSequence = false;
                continue;
            }
            form.update();
            // deathSequence marks forms within one 16-pixel margin of the visible view.
            if (inBounds(form, 1)) {
                form.deathSequence = true;
            } else {
                form.deathSequence = false;
            }
            // Offset 0 is the live state and dispatches on actionState; every inner case ends in
            // continue, so it never falls into the hit-state cases below.
            switch (form.currentFrame - form.frameBase) {
                case 0:
                    switch (form.actionState) {
                        case 1: {
                            // Turn toward hero when hero is in vertical reach and ahead

                            if (hero.posY > form.posY - form.halfHeight && hero.posY <= form.posY && blockCode != 10
                                    && (form.facing == 1 && hero.posX > form.posX || form.facing != 1 && hero.posX < form.posX)) {
                                int dir = hero.posX < form.posX ? -1 : 1;
                                form.facing = (dir == -1) ? 3 : 1;
                                // Speed scales with gravity, e.g. gravity 10: 300 << 12 = 1228800,
                                // / 100 = 12288, / 16 = 768.
                                form.velX = ((Math.abs(form.gravity * 30) << 4 << 8) / 100 * dir) / 16;
                            }
                            // After any turn toward the hero the form still moves, reverses at
                            // walls and checks bullet and hero contact.
                            bounceOff(form);
                            resolveHit(form, i);
                            checkSide(form, i);
                            continue;
                        }
                        case 7: {
                            stepSlide(form);
                            resolveHit(form, i);
                            if (form.intersects(hero)) {
                                checkDeath();
                            }
                            continue;
                        }
                        case 8: {
                            // Chase hero when hero is inside the patrol range

                            if (hero.posY > form.posY - form.halfHeight && hero.posY <= form.posY + hero.halfHeight && blockCode != 10
                                    && hero.posX > form.leftLimit && hero.posX < form.rightLimit) {
                                int dir = hero.posX < form.posX ? -1 : 1;
                                form.facing = (dir == -1) ? 3 : 1;
                                // Same formula as the turn above but divided by 22, so gravity 10
                                // gives 558, slower than the 768 of actionState 1.
                                form.velX = ((Math.abs(form.gravity * 30 << 4) << 8) / 100 * dir) / 22;
                            }
                            stepSlide(form);
                            resolveHit(form, i);
                            if (form.intersects(hero)) {
                                checkDeath();
                            }
                            continue;
                        }
                        case 10: {
                            // Bounce vertically between leftLimit and rightLimit
                            if (form.posY < form.leftLimit && form.velY < 0 || form.posY > form.rightLimit && form.velY > 0) {
                                // Reversing only when still heading outward stops the velocity
                                // flipping every frame while the form is past a limit.
                                form.velY = -form.velY;
                            }
                            // Moves by its velocity, so the bounce only works if velY was set
                            // nonzero earlier.
                            form.advance();
                            resolveHit(form, i);
                            if (form.intersects(hero)) {
                                checkDeath();
                            }
                            continue;
                        }
                        case 14: {
                            // A stationary hazard: no movement and no bullet check, only the
                            // collides test against the hero.
                            if (form.collides(hero)) {
                                checkDeath();
                            }
                            continue;
                        }
                        case 99: {
                            // The follower holds still while message labels are shown.
                            if (labels == null) {

                                // Move toward the right side of the view
                                if (form.posX < frameBase - halfWidth) {
                                    // Example with frameBase 500 and halfWidth 120: x below 380
                                    // snaps to 390, below 530 gains 10, below 560 gains 7, below
                                    // 620 gains 3, below 636 gains 1, and further right it stops.
                                    form.posX = frameBase - halfWidth + 10;
                                } else if (form.posX < frameBase + (halfWidth >> 2)) {
                                    form.posX += 10;
                                } else if (form.posX < frameBase + (halfWidth >> 1)) {
                                    form.posX += 7;
                                } else if (form.posX < frameBase + halfWidth) {
                                    form.posX += 3;
                                } else if (form.posX < frameBase + (halfWidth + 16)) {
                                    form.posX += 1;
                                }

                                // Drift toward a band below the top of the view
                                if (form.posY < cameraY - (bodyHeight >> 1)) {
                                    // With top = cameraY - bodyHeight / 2 the form sinks 8 while
                                    // above top and 2 within 48 below it, rises 4 beyond 96 and 2
                                    // beyond 64, and so rests 48 to 64 below the top.
                                    form.posY += 8;
                                } else if (form.posY < cameraY - (bodyHeight >> 1) + 48) {
                                    form.posY += 2;
                                } else if (form.posY > cameraY - (bodyHeight >> 1) + 96) {
                                    form.posY -= 4;
                                } else if (form.posY > cameraY - (bodyHeight >> 1) + 64) {
                                    form.posY -= 2;
                                }
                                // Direct moves bypass velocity, so the fixed-point copy is
                                // rewritten to match; the label sits 16 pixels left of the form.
                                form.fixedX = form.posX << 8;
                                form.fixedY = form.posY << 8;
                                form.labelX = (short) (form.posX - 16);
                                form.startY = (short) form.posY;
                            }
                        }
                        continue;
                        default:
                            bounceOff(form);
                            resolveHit(form, i);
                            checkSide(form, i);
                            continue;
                    }
                case 1:
                    // A form hit into offset 1 keeps drifting only when its boundsX is negative.
                    if (form.boundsX < 0) {
                        form.advance();
                    }
                    break;
                case 2:
                    // Offset 2 forms still take stomps and bullets, but checkSide skips the death
                    // check for them.
                    checkSide(form, i);
                    resolveHit(form, i);
                    break;
                case 6:
                case 7:
                    resolveHit(form, i);
                    checkSide(form, i);
                    break;
                case 8:
                    resolveHit(form, i);
                    checkSide(form, i);
                    break;
                default:
                    break;
            }
        }
    }

    // Turns around at the patrol limits, then moves
    private static void stepSlide(Form form) {
        // Turns only when past a limit and still facing outward; facing 3 moves toward smaller x,
        // facing 1 toward larger.
        if (form.posX < form.leftLimit && form.facing == 3 || form.posX > form.rightLimit && form.facing == 1) {
            boolean left1 = form.facing == 1;
            form.facing = left1 ? 3 : 1;
            int dir = left1 ? -1 : 1;
            // Gravity 10 gives (40960 / 10) / 22 = 186 per step.
            form.velX = ((form.gravity << 4 << 8) / 10 * dir) / 22;
        }
        form.advance();
    }

    // Turns around on a side-wall hit and records the turning point as a limit, then moves
    private void bounceOff(Form form) {

        // Bits 4 and 8 of the checkGround result are taken as a side contact.
        if ((view.checkGround(form) & 12) != 0) {
            boolean left = form.facing == 1;
            form.facing = left ? 3 : 1;
            int dir = left ? -1 : 1;
            form.velX = ((form.gravity << 4 << 8) / 10 * dir) / 22;
            // The turning x becomes the new limit on that side, which later bounds the chase range
            // of actionState 8 and stepSlide turns.
            if (left) {
                form.rightLimit = form.posX;
            } else {
                form.leftLimit = form.posX;
            }
        }
        form.advance();
    }

    // -----------------------------------------------------------------------
    // Check form overlap with hero
    // -----------------------------------------------------------------------
    private void checkSide(Form form, int index) {
        if (!form.intersects(hero)) {
            return;
        }
        // In bossState 1 any hero contact either opens the screen in mode 8 or, once, moves
        // allies[1] from frame 0 to frame 2 and clears bossState.
        if (bossState == 1) {
            if (mode == 8) {
                openScreen();
            } else if (allies != null && allies.length > 1 && allies[1].active && allies[1].currentFrame == 0) {
                allies[1].setFrame(2);
                bossState = 0;
            }
        }

        // Hero lands on top of form
        if (form.getHitType(hero) == 4) {
            // Puts the hero one pixel above the form's top edge and resyncs its fixed-point y
            // before applying the bounce.
            hero.posY = form.posY - form.halfHeight - 1;
            hero.fixedY = hero.posY << 8;
            hero.velY = -2252; // bounce impulse
            itemSlot = 0;
            keyState = 0;

            // A stomp is applied as hit type 0, the same path a type-0 bullet hit takes.
            applyEvent(form, 0, index);
            return;
        }

        // Any non-stomp contact kills the hero except with forms at offset 2.
        if (form.currentFrame - form.frameBase != 2) {
            checkDeath();
        }
    }

    // Applies the hit of the given type to form; index is stored in the spawned form
    private boolean applyEvent(Form form, int type, int index) {
        boolean applied = false;
        switch (type) {
            case 0:
                // waitCounter counts remaining hits, e.g. 1: the first hit leaves 0 and shows
                // frameBase + 4; the second leaves -1, defeats the form at frameBase + 1 and pays
                // out through landOn.
                if (--form.waitCounter < 0) {
                    form.setFrame(form.frameBase + 1);
                    form.update();
                    landOn(form);
                    applied = true;
                } else {
                    form.setFrame(form.frameBase + 4);
                    form.update();
                    applied = true;
                }
                break;
            // Only sliders, chasers and vertical bouncers (actionState 7, 8, 10) fall to type 1;
            // others only change frame and report not applied.
            case 1:
                switch (form.actionState) {
                    case 7:
                    case 8:
                    case 10:
                        form.setFrame(form.frameBase + 1);
                        form.update();
                        landOn(form);
                        applied = true;
                        break;
                    default:
                        form.setFrame(form.frameBase + 2);
                        break;
                }
                break;
            case 2:
                switch (form.actionState) {
                    case 1:
                    case 2:
                        form.setFrame(form.frameBase + 3);
                        landOn(form);
                        // Spawn ally at slot 2 on the form's position
                        if (allies.length > 2) {
                            Form ally = allies[2];
                            ally.posX = form.posX;
                            ally.posY = form.posY;
                            ally.pendingValue = (byte) index;
                            ally.setVisible(true);
                        }
                        applied = true;
                        break;
                    case 5:
                    case 6:
                    case 10:
                    case 12:
                    case 13:
                    case 15:
                    case 16:
                    case 7:
                    case 8:
                        // For these states a type-2 hit only steps the bullet's frame and counts
                        // as not applied.
                        advanceHero();
                        applied = false;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                form.setFrame(form.frameBase + 4);
                landOn(form);
                applied = true;
                break;
            case 13:
                form.setFrame(form.frameBase + 1);
                form.update();
                landOn(form);
                applied = true;
                break;
            default:
                break;
        }
        // Runs for every type, including the default taken when form_phaseIndex is -1.
        form.pendingValue = -1;
        return applied;
    }

    // Resets camera limits, plays sound 11, adds the form's points and runs a pending screen call
    private void landOn(Form form) {
        // Leaves the level camera clamped to the range from gravity to startX, because minX now
        // equals gravity and the minX > gravity branch in updateCamera is skipped.
        leftLimit = startX;
        minX = gravity;
        rightLimit = gravity;
        playSound2(11);
        // Zeroing boundsX makes each form pay its points and raise stage only once.
        if (form.boundsX > 0) {
            score += form.boundsX;
            stage++;
            form.boundsX = 0;
        }

        // A pending screen call needs all three values non-negative; soundMode 0 passes 3, any
        // other mode 4, and resetting soundId makes the call run once.
        if (soundId >= 0 && soundX >= 0 && soundMode >= 0) {
            if (soundMode == 0) {
                setScreen(1, soundId, soundX, 3);
            } else {
                setScreen(1, soundId, soundX, 4);
            }
            soundId = -1;
            soundId = -1;
        }
    }

    // Applies the bullet's hit to form when they overlap
    private void resolveHit(Form form, int startIdx) {
        if (!bullet.active || !bullet.intersects(form)) {
            return;
        }
        // The hit type is whatever form_phaseIndex is currently set to.
        applyEvent(form, form_phaseIndex, startIdx);
        // Type 2 leaves the bullet visible so it can go on to hit further forms; every other type
        // uses it up.
        if (form_phaseIndex != 2) {
            bullet.setVisible(false);
        }
    }

    // Advances form one frame and plays sound 14
    private static void jumpHero(Form form) {
        form.setFrame(form.currentFrame + 1);
        form.update();
        playSound2(14);
    }

    // -----------------------------------------------------------------------
    // Pickup update — collects items touched by the hero
    // -----------------------------------------------------------------------
    private void updateEnemies() {
        // Nothing can be collected while the hero is in actionState 10.
        if (hero.actionState == 10) {
            return;
        }
        for (int i = 0; i < enemies2.length; i++) {
            Form form = enemies2[i];
            // Pickups update only within 16 pixels beyond the camera's half-width.
            if (!form.active || !inRange(form, 1)) {
                form.deathSequence = false;
                continue;
            }
            form.update();
            form.deathSequence = true;
            if ((form.currentFrame & 1) == 0) { // even frame = not yet collected
                switch (form.actionState) {
                    // Type 1 pickups add points but do not raise the collected count.
                    case 1:
                        if (hero.intersects(form)) {
                            form.setFrame(enemies2[i].currentFrame + 1);
                            form.update();
                            score += form.boundsX;
                            playSound2(12);
                        }
                        break;
                    case 3:
                        if (hero.collides(form)) {
                            // Only collectable once all earlier ones are gone
                            boolean anyActive = false;
                            // Only lower indices are scanned, so type-3 pickups must be taken in
                            // array order.
                            for (int j = 0; j < i; j++) {
                                anyActive |= enemies2[j].active;
                            }
                            if (anyActive) {
                                // Skips to the next pickup, leaving this one on its even frame for
                                // a later try.
                                continue;
                            }
                            form.setFrame(enemies2[i].currentFrame + 1);
                            form.update();
                            score += form.boundsX;
                            collected++;
                            playSound2(12);
                            // Taking the last pickup in the array unlocks the next screen, clears
                            // stageLocked and marks the form dirty.
                            if (i == enemies2.length - 1) {
                                GameScreen.unlockLevel(MainCanvas.screenIndex + 1);
                                stageLocked = false;
                                dirty = true;
                                itemSlot = 0;
                            }
                        }
                        break;
                    default:
                        if (hero.intersects(form)) {
                            form.setFrame(enemies2[i].currentFrame + 1);
                            form.update();
                            score += form.boundsX;
                            collected++;
                            playSound2(12);
                        }
                        break;
                }
            }
        }
    }

    // -----------------------------------------------------------------------
    // Camera follow — smoothly track target position
    // -----------------------------------------------------------------------
    private void updateCamera() {
        boolean changed = false;

        // Scroll frameBase toward boundsX
        int dx = boundsX - frameBase;
        if (dx != 0) {
            int adx = Math.abs(dx);
            // Within cameraStep the camera snaps to its target; otherwise it steps, doubled beyond
            // halfWidth, e.g. step 4 and halfWidth 120: dx 200 moves 8, dx 3 snaps.
            if (adx < cameraStep) {
                frameBase = boundsX;
            } else {
                int step = (adx > halfWidth) ? cameraStep * 2 : cameraStep;
                frameBase += (dx > 0) ? step : -step;
            }
            changed = true;
        }

        // Scroll cameraY toward targetY
        int dy = targetY - cameraY;
        if (dy != 0) {
            int ady = Math.abs(dy);
            if (ady < cameraStep) {
                cameraY = targetY;
            } else {
                // The vertical threshold for the doubled step is a third of bodyHeight.
                int step = (ady > bodyHeight / 3) ? cameraStep * 2 : cameraStep;
                cameraY += (dy > 0) ? step : -step;
            }
            changed = true;
        }

        // Apply camera X clamp
        if (minX > gravity) {
            if (frameBase < minX) {
                if (frameBase >= rightLimit) {
                    rightLimit = frameBase + 1;
                } else {
                    frameBase = rightLimit;
                }
            } else {
                // Once minX is reached, rightLimit is pinned there and frameBase is clamped
                // between minX and leftLimit, or set to leftLimit when minX exceeds it.
                rightLimit = minX;
                if (minX <= leftLimit) {
                    if (frameBase < minX) {
                        frameBase = minX;
                    } else if (frameBase > leftLimit) {
                        frameBase = leftLimit;
                    } else {
                        frameBase = frameBase;
                    }
                } else {
                    frameBase = leftLimit;
                }
            }
        } else {
            // Without a locked start, frameBase is clamped between minX and leftLimit.
            if (frameBase < minX) {
                frameBase = minX;
            } else if (frameBase > leftLimit) {
                frameBase = leftLimit;
            } else {
                frameBase = frameBase;
            }
        }

        // Apply camera Y clamp
        if (cameraY < minY) {
            cameraY = minY;
        } else if (cameraY > maxY) {
            cameraY = maxY;
        } else {
            cameraY = cameraY;
        }
        // Update render offsets
        if (actionState >= 0) {
            // tileScale is an 8.8 factor on scroll distance, e.g. tileScale 128, frameBase -
            // gravity 400 gives 200; with velX 0 and halfWidth 120 that is 80, and frameSize 64
            // reduces it to 16. Java's remainder keeps negative values negative.
            tileX = ((tileScale * (frameBase - gravity)) >> 8) + velX;
            tileX -= halfWidth;
            tileX -= tileX / frameSize * frameSize; // modulo clip
            if (anchors != null && mode == 1) {
                linkIndex = anchors[1] - cameraY - (currentFrame >> 1);
            }
        } else if (changed) {
            // The view cursor takes the top-left corner and moves only on frames where the camera
            // changed.
            view.moveCursor(frameBase - halfWidth, cameraY - (bodyHeight >> 1));
        }
    }

    // Check form is within camera viewport (with margin)
    private boolean inBounds(Form form, int margin) {
        // Margins are given in 16-pixel units.
        margin <<= 4;
        return form.posX > frameBase - halfWidth - margin
                && form.posX < frameBase + halfWidth + margin
                && form.posY > cameraY - (bodyHeight >> 1) - margin
                && form.posY < cameraY + (bodyHeight >> 1) + margin;
    }

    // Check form is within horizontal activation range
    private boolean inRange(Form form, int margin) {
        margin <<= 4;
        // Tests horizontal distance only, e.g. margin 2 accepts forms within halfWidth + 32 of the
        // camera x.
        return Math.abs(form.posX - frameBase) - margin < halfWidth;
    }

    // -----------------------------------------------------------------------
    // Pushes form out of the other active forms
    // Returns: 1=pushed below or stopped, 2=placed on top, 4=pushed left, 8=pushed right
    // -----------------------------------------------------------------------
    private static int resolveOverlap(Form[] others, Form form, int index, boolean vertical) {
        // Holds only the code of the last contact handled; codes are not combined.
        int result = 0;
        for (int i = 0; i < others.length; i++) {
            Form other = others[i];
            if (!other.active || i == index) {
                continue;
            }
            if (form.intersects(other)) {
                // Moving upward — put below other
                if (vertical && form.velY < 0 && form.posY > other.posY) {
                    // Applies only when the form's top is above the other's midline; velY 1 starts
                    // it falling.
                    if (form.posY - form.halfHeight < other.posY - (other.halfHeight >> 1) && form.velY < 0) {
                        form.posY = other.posY - (other.halfHeight >> 1) + form.halfHeight;
                        form.velY = 1;
                        form.fixedY = form.posY << 8;
                        result = 1;
                    }
                } else if (form.velY + 1 > form.fixedY - (other.fixedY - ((other.halfHeight - 1) << 8))) {
                    // Put on top of other
                    form.posY = other.posY - other.halfHeight;
                    form.fixedY = form.posY << 8;
                    form.velY = other.velY;
                    result = 2;
                    // Holding key bit 1 on landing turns the landing into a jump.
                    if (vertical && (keyState & 1) != 0) {
                        form.velY = -3003; // bounce upward
                        form.collisionState = -1;
                    }
                    other.pendingValue = (byte) index;
                    form.targetY = 0;
                } else {
                    // Side collision
                    if (other.fixedX > form.fixedX) {
                        form.posX = other.posX - other.halfWidth2 - form.halfWidth2;
                        form.fixedX = form.posX << 8;
                        result = 4;
                    } else if (other.fixedX < form.fixedX) {
                        form.posX = other.posX + other.halfWidth2 + form.halfWidth2;
                        form.fixedX = form.posX << 8;
                        result = 8;
                    } else if (form.velX < 0) {
                        form.posX = other.posX - other.halfWidth2 - form.halfWidth2;
                        form.fixedX = form.posX << 8;
                        result = 4;
                    } else if (form.velX > 0) {
                        form.posX = other.posX + other.halfWidth2 + form.halfWidth2;
                        form.fixedX = form.posX << 8;
                        result = 8;
                    }
                    form.velX = 0;
                    other.targetY = 0;
                }
            } else if (vertical) {

                // Test overlap with other moved down 1px
                other.posY++;
                // An overlap once other is one pixel lower means form touches it from below, so
                // this step's x move is undone; the shift is reversed right after the test,
                // leaving other where it was.
                if (form.intersects(other)) {
                    form.fixedX -= form.velX;
                    form.posX = form.fixedX >> 8;
                    form.velX = 0;
                    other.targetY = 0;
                    result = 1;
                }

                // Restore position
                other.posY--;
            }
        }
        return result;
    }

    // Maps a key code to its action bit mask
    private static int frameSizeFor(int code) {
        // Negative codes and '0' to '9' (0x30 to 0x39) share masks, e.g. -1 and 0x32 both give
        // 0x21; 0x31 gives 0x5, combining the low bits of 0x21 and 0x204. Unlisted codes give 0.
        switch (code) {
            case -7:
            case 0x00: return 0x100;
            case -5:
            case 0x35: return 0x10;
            case -4:
            case 0x36: return 0x408;
            case -3:
            case 0x34: return 0x204;
            case -2:
            case 0x38: return 0x42;
            case -1:
            case 0x32: return 0x21;
            case 0x30: return 0x800;
            case 0x31: return 0x5;
            case 0x33: return 0x9;
            case 0x37: return 0x6;
            case 0x39: return 0xA;
            default: return 0x0;
        }
    }

    // Starts the item state at objectIndex unless it is already running
    public static short pickState(int objectIndex, short phase, short subPhase) {
        // A negative index does nothing and returns -1.
        if (objectIndex >= 0) {
            messageShown = false;
            fireCooldown = 0;
            fireSlot = -1;
            // The main slot also plays MainCanvas.outScreen.
            if (objectIndex == mainSlot) {
                playSound2(MainCanvas.outScreen);
            }
            short[] state = itemStates[objectIndex];
            if (state == null) {
                state = itemStates[objectIndex] = new short[7];
            }
            if (state[0] <= 0) {
                // The count is read before the row is reset.
                short prevCount = itemStates[objectIndex][6];
                itemStates[objectIndex][0] = 7;
                itemStates[objectIndex][2] = 0;
                itemStates[objectIndex][1] = 0;
                itemStates[objectIndex][3] = phase;
                itemStates[objectIndex][4] = subPhase;
                if (itemStates[objectIndex].length > 7) {
                    switch (itemStates[objectIndex][7]) {
                        case 5:
                            // A type-5 item started while labels are shown clears them and returns
                            // -1, even though its row was already set to run.
                            if (labels != null) {
                                busy = false;
                                itemSlot = 0;
                                clearMessages();
                                return -1;
                            }
                            break;
                        // Types 99 and 100 leave the bullet as it is; every other type hides it.
                        case 99:
                        case 100:
                            break;
                        default:
                            bullet.setVisible(false);
                            break;
                    }
                }
                // Counts above 1 return 0; lower counts return unchanged, e.g. 3 gives 0 and 1
                // gives 1.
                return (prevCount > 1) ? (short)0 : prevCount;
            }
        }
        return -1;
    }
}
