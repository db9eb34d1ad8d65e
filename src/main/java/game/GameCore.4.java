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
package game;
import javax.microedition.lcdui.Graphics;

/**
 * Most state is static and shared by every instance; the actor arrays, physics and the view
 * position belong to the instance.
 */
public final class GameCore {
    public static Graphics graphics;
    private MainScreen canvas;
    public static int tickCount;
    public static int screenWidth;
    public static int screenHeight;
    public static int halfWidth;

    public boolean cameraLocked;
    public static int bonusCount;
    /**
     * A non-null value freezes the type 99 follower in place.
     */
    public static String[] messages;
    public static int zoneIndex;

    /**
     * Passed to runScript when the boss's baseWait is used up at anim 13 or 18.
     */
    private static int itemB;
    public static byte cameraMode;
    public static Actor player;
    /**
     * Phase 14, like an active allies[1], turns off boss contact damage.
     */
    public static int phase;
    /**
     * animId 10 blocks every enemy chase and attack start; 22 blocks slot 0's charge in the type
     * 90 pair.
     */
    public static int animId;

    public static int animFrames;

    /**
     * The player's single shot: anim 0 is in flight and is moved and collided, anim 1 only
     * animates, and clearing active removes it.
     */
    public static Actor bonusItem;
    private byte animPhase = 0;
    public static int hintIndex;

    /**
     * updateBullet raises shotCooldown on each frame the swept move returns nonzero and drops the
     * shot once it passes maxShots; shotRange is the argument it passes to isBlockedAt for the
     * shot.
     */
    public static byte maxShots;
    public static byte shotCooldown;
    public static byte shotRange;

    /**
     * Set to 1 when the type 90 partner is knocked out, and passed to performAction when the shot
     * hits an enemy at anim offset 6 or 7.
     */
    public static int activeIndex;
    public static int cycleIndex;
    /**
     * Enemy slots. Slot 0 is the boss body that type 90 and boss code carry, reanimate and damage;
     * slots from index 1 are reused for minions, and the first inactive one is taken.
     */
    private Actor[] blockSlots;
    /**
     * Boss bullet column. Index 0 marks the column's bottom and entries from index 1 are stacked
     * defaultBlockType apart, so the array length limits how tall the column can be.
     */
    private Actor[] bullets;
    /**
     * Passed to isInRange to choose which enemy slots are processed at all.
     */
    private static byte enemyMask;
    /**
     * Only the value 91 turns on the per-frame baseWait countdown and the script run from boss
     * anim 13.
     */
    private static byte bossType;

    /**
     * baseWait is the boss's remaining budget. It is reloaded from slot 0's maxHealth through
     * baseDelay and drops by one for each projectile hit on slot 0; for bossType 91 it also drops
     * once per frame. Zero or less ends the fight.
     */
    private static int baseDelay;
    private static int baseWait;
    /**
     * Serves as the pixel spacing between bullets, the delay reloaded between minion spawns and
     * the counter value after a type 92 attack; it must stay positive or the column loops never
     * end.
     */
    private static short defaultBlockType;
    /**
     * Boss arena values: 0 is the left walk limit, 1 the y target of the sweep, 2 the right x
     * target, 3 the floor y for the column, and 4 and 5 the x thresholds that set column height
     * during the sweep.
     */
    private static int[] bounds;

    /**
     * Index 0 is the launch and homing speed, 1 the countdown minions start with, 2 the speed when
     * homing back on slot 0, and 3 the countdown restored after a reflection.
     */
    private static int[] attackParams;

    private Actor[] blocks;
    private Physics physics;
    /**
     * The shot survives only within these limits plus half a screen.
     */
    private int maxX;
    private int maxY;
    /**
     * View centre. Adding or subtracting halfWidth and screenHeight / 2 gives the screen edges
     * used by the type 99 follower and the type 12 trigger.
     */
    public int viewX;
    public int viewY;
    /**
     * Riders and the entries they link to; linkIndex is 1-based, so 0 means no link.
     */
    private Actor[] hazards;
    /**
     * Only entries whose type has bit 2 set can be hit by the shot, and a hit clears type so it
     * counts once.
     */
    private Actor[] coins;
    /**
     * An active allies[1] turns off boss contact damage and the type 90 charge.
     */
    private Actor[] allies;
    /**
     * altNpcs[1] is placed where the type 90 partner is knocked out.
     */
    private Actor[] altNpcs;

    /**
     * Zeroes the player's acceleration and velocity on both axes and leaves position untouched.
     */
    private final void resetPlayerMotion() {
        player.accelX = 0;
        player.velX = 0;
        player.accelY = 0;
        player.velY = 0;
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
            if (hazards[i].linkIndex > 0) {
                Actor rider = hazards[i];

                // The linked entry decides whether the rider currently stands on something
                Actor blockEntry = hazards[rider.linkIndex - 1];
                standing = blockEntry.counter != 0 ? 1 : 0;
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
                        if (blockEntry.overlaps(blocks[blockIndex])) {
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
                    rider.countdown = blockEntry.counter;
                    if (rider.countdown == -99) {
                        rider.countdown = 0;
                    }
                }
                // The counter is cleared after every read, so standing lasts only for frames in
                // which it is set again.
                blockEntry.counter = 0;

                // Acts only on a change: standing 1 expects the rider to still show baseAnim, and
                // standing 0 expects baseAnim + 2, the same test used inside advanceFlaggedSprite.
                if (rider.anim == rider.baseAnim + (1 - standing) * 2) {
                    this.advanceFlaggedSprite(hazards, i, standing, 8);
                    blockEntry.setAnim(blockEntry.baseAnim + standing * 2);
                    Dispatcher.dispatch(10);
                }
            }
        }
    }

    // Steps the actor's animation when its type carries the flag and it shows the expected frame
    private boolean advanceFlaggedSprite(Actor[] array, int i, int direction, int flag) {
        Actor actor = array[i];
        boolean triggered = false;

        if ((actor.type & flag) != 0) {
            // A negative direction skips the frame test and always steps; every step also clears
            // the player's shot.
            if (direction < 0) {
                actor.setAnim(++actor.anim);
                actor.animate();
                bonusItem.active = false;
                triggered = true;
            } else if (actor.anim == actor.baseAnim + (1 - direction) * 2) {
                actor.setAnim(++actor.anim);
                actor.animate();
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
            if (bonusItem.anim == 0) {
                bonusItem.animate();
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
                int savedHalf = bonusItem.width;
                // Example: width 2 becomes (2 + 1) * 3 = 9 for the hazard test. A hazard hit drops
                // the shot, and the original width is restored before coins are tested.
                bonusItem.width = (savedHalf + 1) * 3;
                for (int i = 0; i < hazards.length; i++) {
                    if (bonusItem.overlaps(hazards[i])) {
                        bonusItem.active = false;
                    }
                }

                bonusItem.width = savedHalf;
                for (int i = 0; i < coins.length; i++) {
                    Actor actor = coins[i];
                    // Setting type to 0 afterwards clears bit 2, so the same coin can't be
                    // triggered twice.
                    if ((actor.type & 2) != 0 && bonusItem.overlaps(actor)) {
                        physics.triggerObjects(actor, true);
                        bonusItem.active = false;

                        actor.setAnim(actor.baseAnim + 1);
                        actor.animate();
                        actor.type = 0;
                    }
                }
                // Returning here keeps the anim 1 branch from running on the same frame as a
                // flight update.
                return;
            }
            if (bonusItem.anim == 1) {
                bonusItem.animate();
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
            if (bonusItem.anim == 0) {
                bonusItem.setAnim(1);
                bonusItem.animate();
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
        Actor enemy;
        for (int i = 0; i < blockSlots.length; i++) {
            enemy = blockSlots[i];

            if (enemy.active && this.isInRange(enemy, enemyMask)) {

                enemy.onScreen = true;

                enemy.animate();

                // inView records isBlockedAt with argument 1; types 2, 9 and 92 start an attack
                // only while it is true.
                if (isBlockedAt(enemy, 1)) {
                    enemy.inView = true;
                } else {
                    enemy.inView = false;
                }
                switch (enemy.anim - enemy.baseAnim) {
                    case 0:
                        switch (enemy.type) {
                            case 1:
                                // Charges only when the player is inside the enemy's height band
                                // above its feet, animId isn't 10, and the player is on the side
                                // it faces: facing 1 pairs with the player to the right, any other
                                // facing with the player to the left.
                                if (player.posY > enemy.posY - enemy.height && player.posY <= enemy.posY && animId != 10) {
                                    if (enemy.facing == 1 && player.posX > enemy.posX || enemy.facing != 1
                                            && player.posX < enemy.posX) {

                                        int direction = (player.posX < enemy.posX) ? -1 : 1;
                                        byte newState = (byte) (direction == -1 ? 3 : 1);
                                        enemy.facing = newState;
                                        // Speed becomes an 8.8 velocity. Speed 2 gives abs(60) *
                                        // 16 = 960, shifted to 245760, / 100 = 2457, then / 16 =
                                        // 153 per frame, negated when the player is to the left.
                                        // Facing becomes 3 for left and 1 for right.
                                        enemy.velX =
                                                (((Math.abs(enemy.speed * 30) * 16) << 8) / 100 * direction) / 16;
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
                                if (enemy.counter < -1) {
                                    enemy.counter++;
                                } else if (enemy.counter == -1) {
                                    if (player.posY > enemy.posY - enemy.height && player.posY <= enemy.posY && enemy.inView
                                            && animId != 10) {
                                        startAttack(enemy, i, 2);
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
                                if (enemy.overlaps(player)) {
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
                                        player.posX > enemy.rangeMin && player.posX < enemy.rangeMax) {

                                    int direction = (player.posX < enemy.posX) ? -1 : 1;
                                    byte newState = (byte) (direction == -1 ? 3 : 1);
                                    enemy.facing = newState;
                                    enemy.velX =
                                            ((Math.abs(enemy.speed * 30 * 16) << 8) / 100 * direction) / 22;
                                }

                                reverseAtEdge(enemy);
                                updateBonus(enemy, i);
                                if (enemy.overlaps(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            case 9:
                                if (enemy.counter < -1) {
                                    enemy.counter++;
                                } else if (enemy.counter == -1) {
                                    if (enemy.inView && animId != 10) {
                                        startAttack(enemy, i, 9);
                                    }
                                } else {
                                    updateAttack(enemy, i);
                                }

                                reverseAtEdge(enemy);
                                updateBonus(enemy, i);
                                if (enemy.overlaps(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            case 10:
                                // Vertical patrol between the range limits
                                if ((enemy.posY < enemy.rangeMin && enemy.velY < 0)
                                        || (enemy.posY > enemy.rangeMax && enemy.velY > 0)) {
                                    // Reverses only when past a limit and still heading outward,
                                    // so an enemy beyond the limit isn't flipped back and forth
                                    // every frame.
                                    enemy.velY *= -1;
                                }
                                enemy.move();
                                updateBonus(enemy, i);
                                if (enemy.overlaps(player)) {
                                    this.startIdle();
                                }
                                updateEnemies(enemy, i);
                                continue;
                            // Type 13 bounces and then falls through to type 12's logic.
                            case 13:
                                bounceOff(enemy);
                            case 12:
                                if (enemy.counter < -1) {
                                    enemy.counter++;
                                } else if (enemy.counter == -1) {
                                    // Type 12 fires only when the player is level with it and its
                                    // x lies within halfWidth of viewX, that is, on screen
                                    // horizontally.
                                    if (player.posY > enemy.posY - enemy.height && player.posY <= enemy.posY
                                            && (viewX + halfWidth > enemy.posX && viewX - halfWidth < enemy.posX)
                                            && animId != 10) {
                                        startAttack(enemy, i, 12);
                                    }
                                } else {
                                    updateAttack(enemy, i);
                                }

                                updateBonus(enemy, i);
                                handleContact(enemy, i);
                                updateEnemies(enemy, i);
                                continue;
                            case 14:
                                // Uses touches rather than overlaps and has no movement or attack
                                // of its own.
                                if (enemy.touches(player)) {
                                    this.startIdle();
                                }
                                continue;
                            case 90:
                                // Type 90 works as a pair. Slot 0 charges like type 1, but only
                                // while slot 1 is stopped, animId isn't 22 and allies[1] is
                                // inactive. Other slots act as the rolling partner whose x slot 0
                                // copies.
                                if (i == 0) {
                                    if (blockSlots[1].velX == 0) {
                                        if (animId != 22 && !allies[1].active
                                                && (enemy.facing == 1 && player.posX > enemy.posX || enemy.facing != 1
                                                && player.posX < enemy.posX)) {

                                            int direction = (player.posX < enemy.posX) ? -1 : 1;
                                            byte newState = (byte) (direction == -1 ? 3 : 1);
                                            enemy.facing = newState;
                                            enemy.velX =
                                                    (((Math.abs(enemy.speed * 30) * 16) << 8) / 100 * direction) / 22;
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
                                    if (baseWait > 0 || enemy.facing != 1) {
                                        enemy.velX *= -1;
                                        enemy.setAnim(enemy.baseAnim + 6);
                                        enemy.animate();
                                        blockSlots[0].setAnim(blockSlots[0].baseAnim + 6);
                                        blockSlots[0].animate();
                                    } else if (enemy.velX != 0) {
                                        // Knockout: the partner stops and is replaced by
                                        // altNpcs[1] at the same spot, with the fixed-point copy
                                        // rebuilt from the pixel position; posX 40, for example,
                                        // gives x 10240.
                                        enemy.speed = 0;
                                        enemy.stepSpeed = 0;
                                        enemy.velX = 0;
                                        enemy.velY = 0;
                                        enemy.active = false;

                                        Actor freedAlly = altNpcs[1];
                                        freedAlly.posX = enemy.posX;
                                        freedAlly.posY = enemy.posY;
                                        freedAlly.x = freedAlly.posX << 8;
                                        freedAlly.y = freedAlly.posY << 8;
                                        freedAlly.active = true;
                                        freedAlly.setAnim(4);
                                        freedAlly.animate();

                                        activeIndex = 1;

                                        // Slot 0 switches to its alternate animation set and gets
                                        // its hit budget: baseDelay and baseWait are loaded from
                                        // maxHealth, and linkIndex keeps a byte copy, which wraps
                                        // for values above 127.
                                        blockSlots[0].baseAnim = blockSlots[0].altBaseAnim;
                                        blockSlots[0].setAnim(blockSlots[0].baseAnim + 4);
                                        blockSlots[0].animate();

                                        blockSlots[0].refresh();

                                        baseDelay = blockSlots[0].maxHealth;
                                        baseWait = baseDelay;
                                        blockSlots[0].linkIndex = (byte) baseWait;
                                    }
                                }

                                if (enemy.velX != 0) {
                                    // While the partner rolls, slot 0 is carried along at the same
                                    // x, with posX derived from the fixed-point value.
                                    blockSlots[0].x = enemy.x;
                                    blockSlots[0].posX = blockSlots[0].x >> 8;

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
                                if (enemy.angle >= 0) {
                                    if (enemy.counter == -1) {
                                        if (enemy.inView && animId != 10) {
                                            startAttack(enemy, i, 92);
                                        }
                                    } else if (enemy.counter < -1) {
                                        enemy.counter += 1;
                                    } else {
                                        updateAttack(enemy, i);
                                        enemy.counter = (byte) defaultBlockType;
                                    }
                                }
                                reverseAtEdge(enemy);
                                updateBonus(enemy, i);
                                if (enemy.overlaps(player)) {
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
                                if (enemy.posX < viewX - halfWidth) {
                                    // Example with viewX 500 and halfWidth 120: below 380 it jumps
                                    // to 390; it then moves 10 per frame below 530, 7 below 560, 3
                                    // below 620 and 1 below 636, and stops at 636 or beyond.
                                    enemy.posX = viewX - halfWidth + 10;
                                } else if (enemy.posX < viewX + (halfWidth >> 2)) {
                                    enemy.posX += 10;
                                } else if (enemy.posX < viewX + (halfWidth >> 1)) {
                                    enemy.posX += 7;
                                } else if (enemy.posX < viewX + halfWidth) {
                                    enemy.posX += 3;
                                } else {
                                    if (enemy.posX < viewX + (halfWidth + 16)) {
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
                                enemy.x = enemy.posX << 8;
                                enemy.y = enemy.posY << 8;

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
                        if (enemy.counter < -1) {
                            enemy.counter++;
                        } else if (enemy.counter == -1) {
                            startAttack(enemy, i, enemy.type);
                        } else {
                            updateAttack(enemy, i);
                        }

                        updateBonus(enemy, i);
                        handleContact(enemy, i);
                        updateEnemies(enemy, i);
                        break;
                    // Offset 1 only moves actors whose angle is negative.
                    case 1:
                        if (enemy.angle < 0) {
                            enemy.move();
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
                            if (bonusItem.active && bonusItem.touches(blockSlots[i])) {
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
            final Actor enemy = blockSlots[i];

            if (enemy.active) {

                // A negative angle leaves an actor without behaviour. When it has acceleration,
                // the fixed-point position is rebuilt from the pixel position before move, so
                // direct changes to posX or posY take effect.
                if (enemy.angle < 0) {
                    enemy.animate();
                    if (enemy.accelX != 0) {
                        enemy.x = enemy.posX << 8;
                    }
                    if (enemy.accelY != 0) {
                        enemy.y = enemy.posY << 8;
                    }
                    enemy.move();
                } else {

                    if (idleState == false) {
                        if (enemy.touches(player)) {
                            this.startAnimation(19, 6);
                        }
                    }
                    switch ((int) enemy.type) {
                        case 91:
                        case 95:
                            enemy.inView = true;
                            enemy.animate();
                            if (enemy.accelX != 0) {
                                enemy.x = enemy.posX << 8;
                            }
                            if (enemy.accelY != 0) {
                                enemy.y = enemy.posY << 8;
                            }
                            enemy.move();

                            // For bossType 91, baseWait is also a frame countdown that runs until
                            // the boss reaches anim 16.
                            if (bossType == 91 && enemy.anim < 16) {
                                baseWait--;
                            }

                            // The boss ends the player's shot on touch and takes no damage from
                            // it.
                            if (enemy.touches(bonusItem)) {
                                resetBullet();
                            }

                            switch ((int) enemy.anim) {
                                case 1:
                                    // anim 1 walks left at speed until posX passes bounds[0], then
                                    // stops and moves to anim 2.
                                    enemy.velX = -enemy.speed;
                                    if (enemy.posX < bounds[0]) {
                                        enemy.setAnim(2);
                                        enemy.velX = 0;
                                    }
                                    break;

                                case 4:
                                case 5: {
                                    // Sets the follow-up animation base per boss type; type 95
                                    // also primes the spawn cycle with a 7-frame countdown and a
                                    // spawn count of zero.
                                    if (enemy.type == 91) {
                                        enemy.altBaseAnim = 8;
                                    } else if (enemy.type == 95) {
                                        enemy.altBaseAnim = 6;
                                        enemy.countdown = 7;
                                        enemy.counter = 0;
                                    }

                                    // Builds a column of bullets below the boss
                                    Actor bullet = bullets[0];
                                    // The first frame puts bullet 0 at the floor, bounds[3]. Later
                                    // frames fill bullets from index 1, starting just below the
                                    // boss and then every defaultBlockType pixels until the floor.
                                    if (!bullet.active) {
                                        bullet.active = true;
                                        bullet.setAnim(0);
                                        bullet.animate();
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
                                                bullet.setAnim(0);
                                                bullet.animate();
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
                                        Actor foundSlot = null;
                                        for (int j = 1; j < blockSlots.length; j++) {
                                            Actor block1 = blockSlots[j];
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
                                            foundSlot.x = foundSlot.posX << 8;
                                            foundSlot.y = foundSlot.posY << 8;
                                            foundSlot.facing = 1;
                                            foundSlot.setAnim(0);
                                            foundSlot.animate();
                                            foundSlot.active = true;

                                            foundSlot.countdown = (short) attackParams[1];

                                            enemy.counter++;
                                            enemy.countdown = defaultBlockType;

                                            // Launch diagonally at 45 degrees (7071 / 10000 is about sin 45)
                                            foundSlot.velX = (attackParams[0] * 7071) / 10000;
                                            // Example: attackParams[0] of 300 gives 300 * 7071 /
                                            // 10000 = 212 on both axes.
                                            foundSlot.velY = (attackParams[0] * 7071) / 10000;

                                            foundSlot.angle = 45;
                                        }
                                    }
                                    break;

                                case 9: {
                                    if (enemy.velX == 0) {

                                        // anim 9 starts, when still, a move to (bounds[2],
                                        // bounds[1]). The speed argument is the x distance in 8.8
                                        // fixed point over stepSpeed: distance 100 and stepSpeed
                                        // 50 give 25600 / 50 = 512. stepSpeed must not be zero.
                                        int speed = ((bounds[2] - enemy.posX) << 8) / enemy.stepSpeed;
                                        enemy.moveTo(
                                                bounds[2], bounds[1], (short) speed);
                                    } else {
                                        // Passing bounds[2] ends the sweep: the boss stops,
                                        // switches to anim 10 and the whole column is cleared.
                                        if (enemy.posX > bounds[2]) {

                                            enemy.setAnim(10);
                                            enemy.velX = 0;
                                            enemy.velY = 0;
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

                                            Actor bullet0 = bullets[0];
                                            bullet0.posX = enemy.posX;
                                            bullet0.posY = v;

                                            int y = enemy.posY + defaultBlockType;
                                            // Every bullet from index 1 follows the boss's x and
                                            // is shown only while its y is below v, so the column
                                            // shortens and grows as the boss sweeps. Unlike the
                                            // build step, all entries are repositioned each frame.
                                            for (int j = 1; j < bullets.length; j++) {
                                                Actor bullet = bullets[j];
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
                                    enemy.accelX = 0;
                                    enemy.accelY = 0;
                                    enemy.velX = 0;
                                    enemy.velY = 0;

                                    Actor bullet0 = bullets[0];
                                    if (bullet0.anim == 1) {
                                        for (int j = 0; j < bullets.length; j++) {
                                            bullets[j].setAnim(2);
                                            bullets[j].animate();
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
                                        if (enemy.counter < 3) {
                                            enemy.setAnim(6);
                                            enemy.countdown = 7;
                                        } else {
                                            boolean shouldFind = false;
                                            for (int j = 1; j < blockSlots.length; j++) {
                                                Actor block1 = blockSlots[j];
                                                shouldFind |= block1.active;
                                            }

                                            if (!shouldFind) {
                                                enemy.setAnim(8);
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
                                        enemy.angle = -1;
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
                                        Actor block1 = blockSlots[j];
                                        if (block1.active && block1.anim < 3) {
                                            block1.velX = 0;
                                            block1.velY = 0;
                                            block1.setAnim(3);
                                            block1.animate();
                                        }
                                    }
                                    break;

                                case 13:
                                    // anim 13: for bossType 91 with baseWait used up, switches to
                                    // anim 16, which also halts the per-frame baseWait countdown,
                                    // and runs the same script.
                                    if (bossType == 91 && baseWait <= 0) {

                                        enemy.setAnim(16);
                                        enemy.animate();
                                        enemy.angle = -1;
                                        runScript(itemB, (short) 0, (short) 0);
                                    }
                                    break;

                                case 12:
                                    // anim 12 starts a move to (bounds[2], bounds[3]) at speed 5
                                    // while not moving vertically. The countdown is
                                    // post-decremented, so a value of 0 triggers the snap to the
                                    // exact fixed-point target and the switch to anim 13.
                                    if (enemy.velY == 0) {
                                        enemy.moveTo(bounds[2], bounds[3], (short) 5);
                                    } else {
                                        if (enemy.countdown-- == 0) {
                                            enemy.velX = 0;
                                            enemy.velY = 0;

                                            enemy.x = bounds[2] << 8;
                                            enemy.y = bounds[3] << 8;

                                            enemy.setAnim(13);
                                        }
                                    }
                                    break;
                            }
                            break;
                        case 96:
                            // Type 96 minions: anim 0 homes on the player and can be reflected by
                            // the shot; anim 2 homes on slot 0 and damages it on touch. Either
                            // state leaves play once isBlockedAt fails.
                            enemy.animate();
                            switch ((int) enemy.anim) {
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
                                                this.steerTowards(enemy, player, 5,
                                                        attackParams[0]);
                                            } else {
                                                this.steerTowards(enemy, player, 10,
                                                        attackParams[0]);
                                            }
                                        }
                                        enemy.move();

                                        // A shot reflects the projectile back
                                        if (bonusItem.active && bonusItem.overlaps(enemy)) {
                                            enemy.velX *= -1;
                                            enemy.velY *= -1;
                                            enemy.facing = 3;
                                            enemy.setAnim(1);
                                            // Example: angle 270 becomes 450 and wraps to 90; 180
                                            // becomes 360 and stays, since only values above 360
                                            // wrap.
                                            enemy.angle += 180;
                                            if (enemy.angle > 360) {
                                                enemy.angle -= 360;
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
                                            this.steerTowards(enemy, blockSlots[0], 10,
                                                    attackParams[2]);
                                        }
                                        enemy.move();
                                        // A hit moves the minion to anim 3 and dispatches event
                                        // 11. Unless slot 0 is inactive or already at anim 17, the
                                        // boss loses one baseWait: at zero or less it goes to anim
                                        // 17, and otherwise, unless it is at anim 6, to anim 15
                                        // with altBaseAnim 7.
                                        if (enemy.touches(blockSlots[0])) {
                                            enemy.setAnim(3);
                                            Dispatcher.dispatch(11);

                                            Actor spiderBody = blockSlots[0];

                                            if (spiderBody.anim != 17 && spiderBody.active) {
                                                baseWait--;
                                                if (baseWait <= 0) {
                                                    spiderBody.setAnim(17);
                                                    spiderBody.animate();
                                                } else if (spiderBody.anim != 6) {
                                                    spiderBody.setAnim(15);
                                                    spiderBody.animate();
                                                    spiderBody.altBaseAnim = 7;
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
            final Actor bullet = bullets[i];

            if (bullet.active) {

                bullet.animate();

                if (idleState == false && bullet.touches(player)) {
                    this.startAnimation(19, 6);
                }
            }
        }
    }
}
