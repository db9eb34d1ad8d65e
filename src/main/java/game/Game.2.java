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
package game;
import javax.microedition.lcdui.Graphics;

public final class Game {

    public static Graphics images;
    private LevelSelectScreen canvas;
    public static int tickCount;

    public static int screenWidth;
    public static int screenHeight;
    public static int levelNumber;
    public static int baseZ;
    public static int bonusCount;
    public static int zoneIndex;
    public int selectedIndex = -1;

    public static int cursorIndex;
    public static byte cameraMode;
    public static Actor player;
    public static int phase;

    public static Actor bonusItem;
    /**
     * Tipus d'acció que s'aplica quan el bonus toca un actor.
     */
    public static int activeIndex;
    /**
     * Velocitat dels projectils de tipus 2.
     */
    public static int freezeTimer;


    /**
     * Velocitats i intervals dels projectils de tipus 5, 6, 15 i 16.
     */
    public static int[] attackTimings;

    /**
     * Velocitats base dels projectils disparats.
     */
    public static int bulletVelocity, spitVelocity;

    /**
     * Used by the type-90 action: while slot 1 is visible it switches both slots to sequence 1
     * instead of damaging, and slot 0 is the actor that is defeated once baseWait reaches zero.
     */
    private Actor[] blockSlots;

    /**
     * Ranures de projectils d'enemics o bosses.
     */
    private Actor[] bullets;

    /**
     * Taula de sinus precalculada, escalada per 10000, en passos de 10 graus.
     */
    private static final int[] sinTable;
    /**
     * Action code passed to performAction when the player lands on an actor whose type is above
     * 89.
     */
    private static byte bossType;
    /**
     * Counted down by each type-90 action and clamped at zero; slot 0 can only be defeated while
     * it is zero.
     */
    private static int baseWait;
    /**
     * Index 0 gives the speed and index 1 the timer of type-94 shots.
     */
    private static int[] attackParams;
    private Actor[] blocks;
    private TileMap physics;
    /**
     * collectReward resets cameraMinX and leftLimit to cameraOriginX and maxX to previousMinX.
     */
    private int cameraMinX;
    private int cameraOriginX;
    private int previousMinX;
    private int leftLimit;
    private int maxX;
    private Actor[] hazards;
    public static int checkpointCount;
    private Actor[] allSprites;
    private Actor[] allies;
    /**
     * A saved state made of these three values is replayed by collectReward only when all three
     * are non-negative.
     */
    private static int lastIndexA;
    private static int lastIndexB;
    private static int lastIndexC;
    /**
     * Zeroed together with cameraY each time the player bounces off an actor.
     */
    private static int inputFlags;
    private static int cameraY;

    // Gira l'actor cap al centre del blanc i recalcula la velocitat segons l'angle
    private void turnToward(Actor actor, Actor target, int turnRate, int speed) {
        // The aim point is the target's vertical middle: half its pixel height is shifted into
        // fixed point and subtracted from its y.
        int dx = target.x - actor.x;
        int dy = (target.y - ((target.height >> 1) << 8)) - actor.y;
        // Forcing dx to 1 keeps the slope division below from dividing by zero when the target is
        // straight above or below.
        if (dx == 0) {
            dx = 1;
        }
        // A negative product means that velocity component points away from the target, so each
        // such axis adds 20 degrees to the turn.
        final int sx = actor.vx * dx;
        final int sy = actor.vy * dy;
        turnRate += ((sx < 0) ? 20 : 0);
        turnRate += ((sy < 0) ? 20 : 0);
        int x1 = 0;
        // Compares the target's slope, scaled by vx, with vy scaled the same way, to decide which
        // side of the current heading the target is on; the test flips when the target is to the
        // left.
        final long result = ((dy << 8) / dx) * actor.vx;
        final long result2 = actor.vy << 8;
        if (dx > 0) {
            if (result > result2) {
                actor.angle += turnRate;
            } else {
                actor.angle -= turnRate;
            }
        } else if (result < result2) {
            actor.angle += turnRate;
        } else {
            actor.angle -= turnRate;
        }
        // Keeps the angle within 0..360, so (450 - angle) / 10 stays within 9..45 and angle / 10
        // within 0..36.
        if (actor.angle > 360) {
            actor.angle -= 360;
        } else if (actor.angle < 0) {
            actor.angle += 360;
        }
        // Since 450 - angle is 90 - angle plus a full turn, the second lookup gives the cosine, so
        // vx = speed·sin(angle) and vy = -speed·cos(angle): angle 0 moves up and 90 moves right.
        actor.vx = ((sinTable[actor.angle / 10] * speed / 10000));
        actor.vy = ((-1 * sinTable[(450 - actor.angle) / 10] * speed / 10000));
    }

    private final void chaseTarget(Actor c, int delta) {
        Actor e;
        // Only acts when the owner has a linked bullet that is active but still hidden.
        if (c.linkIndex < 0 || (e = bullets[c.linkIndex]).visible || !e.active) {
            return;
        }
        // -99 on the bullet keeps it hidden without changing the owner.
        if (e.linkIndex == -99) {
            return;
        }
        // -10 on the bullet is copied to the owner and the bullet stays hidden.
        if (e.linkIndex == -10) {
            c.linkIndex = -10;
            return;
        }
        // Reveals a bullet that spawnChild created hidden and active.
        e.visible = true;
    }

    private final void releaseSlot(Actor c, int delta) {
        // Frees the linked slot and leaves the -10 marker on the owner.
        if (c.linkIndex > -1) {
            resetEnemy(c.linkIndex);
            c.linkIndex = -10;
        }
    }

    
    private final void spawnChild(Actor a, int ai, int ext) {
    // Takes the first slot that is neither visible nor active; if none is free, ret stays -1 and
    // nothing is spawned.
    int ret = -1;
    for (int j = 0; j < this.bullets.length; j++) {
        Actor e = this.bullets[j];
        if (!e.visible && !e.active) { ret = j; break; }
    }

    if (ret > -1) {
        switch (ext) {
            case 2: {
                // Two-way link: the owner stores the slot and the bullet stores the owner index
                // ai, which performAction and chaseTarget use later.
                a.linkIndex = (byte) ret;
                Actor b;
                (b = this.bullets[ret]).linkIndex = (byte) ai;
                b.type = ext; b.pixelX = a.pixelX; b.pixelY = a.pixelY - ((a.height * 2) / 3);
                b.x = b.pixelX << 8; b.y = b.pixelY << 8; b.vx = 0; b.vy = 0;
                int dir;
                if (player.pixelX < a.pixelX) { 
                    dir = -1; a.direction = 3; 
                    // The owner turns to face the player and walks that way at ((speed·16) << 8) /
                    // 10 / 22; for speed 10 that is 4096 / 22 = 186 per tick.
                    a.vx = (((a.speed * 16) << 8) / 10) * -1 / (2 * 11); 
                } else { 
                    dir = 1; a.direction = 1; 
                    a.vx = (((a.speed * 16) << 8) / 10) * 1 / (2 * 11); 
                }
                // Horizontal only, towards the player at the freezeTimer speed.
                b.vx = freezeTimer * (dir);
                b.direction = dir > 0 ? 3 : 1;
                // Unlike the other kinds, this shot is visible at once, so chaseTarget does not
                // need to reveal it.
                b.setSequence(4); b.update(); b.visible = true; b.active = true;
                break;
            }

            case 9: {
                a.linkIndex = (byte) ret;
                Actor b;
                (b = this.bullets[ret]).linkIndex = (byte) ai;
                b.type = ext; b.pixelX = a.pixelX; b.pixelY = a.pixelY;
                b.x = b.pixelX << 8; b.y = b.pixelY << 8; b.vx = 0; b.vy = 0;
                a.setSequence(a.baseSequence + 8); a.update();
                // Falls straight down from the owner's position.
                b.vy = bulletVelocity;
                // Hidden but active, so it waits for chaseTarget to reveal it.
                b.setSequence(2); b.update(); b.visible = false; b.active = true;
                break;
            }

            case 94: {
                a.linkIndex = (byte) ret;
                Actor b;
                (b = this.bullets[ret]).linkIndex = (byte) ai;
                b.type = ext;
                // The shot starts 40 px left of and 70 px above the owner.
                int n = attackParams[0];
                short jumpInt = (short) attackParams[1];
                b.pixelX = a.pixelX - 40;
                // Entries 33 and 12 are the 330 and 120 degree steps of the table, scaled by n and
                // divided by 10000.
                b.vx = n * sinTable[33] / 10000;
                b.vy = n * sinTable[12] / 10000;
                b.angle = 330;
                b.pixelY = a.pixelY - 70;
                // The owner shows sequence 3 for 8 ticks, and the shot's own timer comes from
                // attackParams[1].
                a.setSequence(3); a.update(); a.timer = 8;
                b.y = b.pixelY << 8; b.x = b.pixelX << 8;
                b.setSequence(8); b.update(); b.visible = false; b.active = true;
                b.timer = jumpInt;
                break;
            }

            case 12:
            case 13:
            {
                a.linkIndex = (byte) ret;
                Actor b;
                (b = this.bullets[ret]).linkIndex = (byte) ai;
                // Spit leaves from a third of the owner's height above its feet.
                b.type = ext; b.pixelX = a.pixelX; b.pixelY = a.pixelY - a.height / 3;
                b.x = b.pixelX << 8; b.y = b.pixelY << 8; b.vx = 0; b.vy = 0;
                int dir;
                if (player.pixelX < a.pixelX) { 
                    dir = -1; a.direction = 3; 
                    a.vx = (((a.speed * 16) << 8) / 10) * -1 / (2 * 11); 
                } else { 
                    dir = 1; a.direction = 1; 
                    a.vx = (((a.speed * 16) << 8) / 10) * 1 / (2 * 11); 
                }
                a.setSequence(a.baseSequence + 8); a.update();
                // Horizontal only, towards the player; note the facing mapping is the reverse of
                // kind 2.
                b.vx = spitVelocity * (dir);
                b.direction = dir > 0 ? 1 : 3;
                b.setSequence(0); b.update(); b.visible = false; b.active = true;
                break;
            }

            case 5:
            case 6:
            case 15:
            case 16:
            {
                a.linkIndex = (byte) ret;
                Actor b;
                (b = this.bullets[ret]).linkIndex = (byte) ai;
                b.type = ext;
                int speed = 0; short jumpInt = 0;
                // Timings are chosen by the owner's type, not by ext; any other owner type leaves
                // speed and timer at 0.
                switch (a.type) {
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
                if (player.x < a.x) {
                    b.pixelX = a.pixelX - a.width - 10;
                    // 7071 / 10000 is about 1/√2, so each axis gets about 0.707 of the speed and
                    // the diagonal keeps the full speed; speed 1000 gives 707 per axis.
                    b.vx = -1 * (speed * 7071 / 10000); b.angle = 315; a.direction = 3;
                    a.vx = -1 * (((a.speed * 16) << 8) / 10) / (2 * 11);
                } else {
                    b.pixelX = a.pixelX + a.width + 10;
                    b.vx = 1 * (speed * 7071 / 10000); b.angle = 45; a.direction = 1;
                    a.vx = 1 * (((a.speed * 16) << 8) / 10) / (2 * 11);
                }
                b.x = b.pixelX << 8;
                // The start height is half the owner's height in both branches; only the vertical
                // sign and the angle differ.
                if (player.y < a.y) {
                    b.pixelY = a.pixelY - (a.height >> 1);
                    b.vy = -1 * (speed * 7071 / 10000); a.setSequence(a.baseSequence + 7);
                } else {
                    b.pixelY = a.pixelY - (a.height >> 1);
                    // A downward shot moves the angle to 135 if it faced right (45) or to 225 if
                    // it faced left (315).
                    b.vy = 1  * (speed * 7071 / 10000); b.angle = b.angle < 180 ? 135 : 225; a.setSequence(a.baseSequence + 7);
                }
                a.update();
                b.y = b.pixelY << 8; b.setSequence(6); b.update(); b.visible = false; b.active = true;
                b.timer = jumpInt;
                break;
            }

            case 92: { // Tret en una de tres direccions
                a.linkIndex = (byte) ret;
                Actor b;
                (b = this.bullets[ret]).linkIndex = (byte) ai;
                b.type = ext;
                b.pixelX = a.pixelX + (a.direction == 1 ? 48 : -48); b.pixelY = a.pixelY + 8;
                b.x = b.pixelX << 8; b.y = b.pixelY << 8; b.vx = 0; b.vy = 0;
                a.setSequence(a.baseSequence + 8); a.update();
                int sel;
                // The clock modulo 3 picks down-right, straight down or down-left; the diagonals
                // scale each axis by 0.8.
                switch (sel = (int) (System.currentTimeMillis() % 3)) {
                    case 0: 
                        b.vx = ((bulletVelocity * 8000) / 10000);
                        b.vy = ((bulletVelocity * 8000) / 10000); 
                        break;
                    case 1: b.vy = bulletVelocity; break;
                    case 2: 
                        b.vx = ((-1 * bulletVelocity * 8000) / 10000); 
                        b.vy = ((bulletVelocity * 8000) / 10000); 
                        break;
                    default: b.vy = bulletVelocity; break;
                }
                // -1 marks this shot as having no countdown, unlike the 5/6/15/16 and 94 kinds.
                b.timer = -1;
                b.setSequence(2); b.update(); b.visible = false; b.active = true;
                break;
            }
        }
    }
}

    private final void reverseAtEdge(Actor a) {
        // Direction 3 moves left and 1 moves right; the actor turns only when past the bound on
        // the side it is heading to, so it cannot flip back and forth while still outside.
        if (((a.pixelX < a.leftBound) && (a.direction == 3)) || ((a.pixelX > a.rightBound) && (a.direction == 1))) {
            final boolean dir = (a.direction == 1);
            a.direction = ((dir) ? 3 : 1);
            a.vx = ((((a.speed * 16) << 8) / 10) * ((dir) ? -1 : 1)) / (2 * 11);
        }
        a.move();
    }

    // Gira l'actor quan xoca lateralment amb el mapa
    private final void bounceOff(Actor a) {
        // Bits 2 and 3 of the collision flags mark a sideways hit against the map.
        if ((physics.collide(a, 65536) & ((1 << 2) | (1 << 3))) != 0) {
            final boolean dir = (a.direction == 1);
            a.direction = ((dir) ? 3 : 1);
            a.vx = ((((a.speed * 16) << 8) / 10) * ((dir) ? -1 : 1)) / (2 * 11);
            // The wall position becomes the new patrol bound on that side, so reverseAtEdge later
            // turns there without touching the map.
            if (dir) {
                a.rightBound = a.pixelX;
            } else {
                a.leftBound = a.pixelX;
            }
        }
        a.move();
    }

    private final boolean checkCollision(Actor a) {
        // On a side hit the actor is not moved this tick and true is returned; otherwise it moves
        // and false is returned.
        if ((physics.collide(a, 65536) & ((1 << 2) | (1 << 3))) != 0) {
            return true;
        }
        a.move();
        return false;
    }

    private final void tryAttack(Actor a, int o_i) {

        // No attack happens while allies[1] is shown.
        if (allies[1].visible) {
            return;
        }
        // Comprovem que el player es trobi a prop
        if (player.isNear(a)) {
            // Segons el tipus d'enemic farem una cosa o altra
            switch (a.type) {
                case 90:
                    // Side 4 means the player came down on top of the actor, so it is bounced
                    // instead of hurt.
                    if (a.hitSide(player, 0) == 4) {

                        // Ajustem la posició i la velocitat vertical          
                        player.pixelY = a.pixelY - a.height - 1;
                        player.y = player.pixelY << 8;
                        // -2252 in fixed point is about 8.8 px per tick upward, the same bounce
                        // used in handleContact.
                        player.vy = -2252;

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

    private final void handleContact(Actor a, int o_i) {

        boolean hit = a.collides(player);

        if (hit) {
            // In phase 1, contact either cancels the attack in camera mode 8 or returns phase to 0
            // by switching allies[1] from sequence 0 to 2.
            if (phase == 1) {
                if (cameraMode == 8) {
                    cancelAttack();
                } else if (allies != null && allies.length > 1) {
                    if (allies[1].visible && allies[1].sequence == 0) {
                        allies[1].setSequence(2);
                        phase = 0;
                    }
                }
            }
            // El player cau per sobre de l'actor
            if (a.hitSide(player, 0) == 4) {
                // Col·locar la posició i velocitat vertical del player
                player.pixelY = a.pixelY - a.height - 1;
                player.y = player.pixelY << 8;
                player.vy = -2252;

                // After placing the player one pixel above the actor, the stomp applies bossType
                // for types above 89 and action 0 for the rest.
                inputFlags = 0;
                cameraY = 0;
                // Els tipus per sobre de 89 fan servir l'acció del boss
                performAction(a, a.type > 89 ? bossType : 0, o_i);

            } else
            {
                // Sequence offset 2 is the state set by action 1 for unlisted types, and contact
                // then does not start the idle state.
                if (a.sequence - a.baseSequence != 2) {
                    startIdle();
                }
            }
        }
    }

    private boolean performAction(Actor a, int type, int o_i) {

        boolean jump = false;

        switch (type) {
            case 0:
                // The actor dies only once hitPoints drops below zero, so hitPoints 1 takes two
                // stomps: 1 to 0 plays sequence +4, 0 to -1 plays sequence +1 and pays the reward.
                a.hitPoints--;

                if (a.hitPoints < 0) {
                    a.setSequence(a.baseSequence + 1);
                    a.update();
                    collectReward(a, o_i);
                } else {
                    a.setSequence(a.baseSequence + 4);
                    a.update();
                }

                jump = true;

                break;
            // Types 7 to 10 are defeated outright; other types only switch to sequence offset 2,
            // without update().
            case 1:
                switch (a.type) {
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        a.setSequence(a.baseSequence + 1);
                        a.update();

                        collectReward(a, o_i);

                        jump = true;
                        break;
                    default:

                        a.setSequence(a.baseSequence + 2);

                        break;
                }
                break;
            case 2:
                switch (a.type) {
                    case 1:
                    case 2:
                        a.setSequence(a.baseSequence + 3);
                        collectReward(a, o_i);

                        // Places allies[2] at the defeated actor, linked to its index, when the
                        // array has that slot.
                        if (allies.length > 2) {
                            final Actor c;
                            (c = allies[2]).pixelX = a.pixelX;
                            c.pixelY = a.pixelY;
                            c.linkIndex = (byte) o_i;
                            c.visible = true;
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
                a.setSequence(a.baseSequence + 4);
                collectReward(a, o_i);
                jump = true;
                break;
            case 13:
                a.setSequence(a.baseSequence + 1);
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
                if (blockSlots[1].visible) {
                    if (blockSlots[1].sequence == 0) {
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

                        a.setSequence(a.baseSequence + 1);
                        a.update();

                        cursorIndex = -1;

                        collectReward(a, o_i);

                        break;
                    }

                    a.setSequence(a.baseSequence + 4);
                    a.update();
                }

                break;
        }

        // Allibera el projectil associat
        if (a.linkIndex > -1) {
            // Every action ends by freeing the actor's linked bullet and clearing the link,
            // whatever the case did.
            resetEnemy(a.linkIndex);
        }
        a.linkIndex = -1;

        // True when the action counts as a bounce, such as a kill, a type-0 hit or a type-90 hit
        // with baseWait already at zero.
        return jump;
    }

    private final void collectReward(Actor a, int o_i) {
        // Each reward restores the camera limits from previousMinX and cameraOriginX.
        maxX = previousMinX;
        cameraMinX = cameraOriginX;
        leftLimit = cameraOriginX;

        MyAPI.playSound(11);

        // Here angle holds the points the actor is worth; zeroing it after adding to levelNumber
        // and counting baseZ pays each actor only once.
        if (a.angle > 0) {

            levelNumber += a.angle;

            baseZ++;

            a.angle = 0;

            // Mostra la recompensa a la posició de l'actor
            if (checkpointCount >= 0) {
                final Actor b;
                (b = allSprites[checkpointCount + o_i]).pixelX = a.pixelX;
                // The reward sprite is picked by checkpointCount + o_i; types 7 to 9 use the
                // actor's height, types 90 to 92 and 95 keep the sprite's own y, and the rest show
                // 16 px higher.
                switch (a.type) {
                    case 7:
                    case 8:
                    case 9:
                        b.pixelY = a.pixelY;
                        break;
                    case 90:
                    case 91:
                    case 92:
                    case 95:
                        break;
                    default:
                        b.pixelY = a.pixelY - 16;
                        break;
                }
                b.visible = true;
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

    private final void updateBonus(Actor p, int o_i) {

        // Comprovar si el bonus és visible i col·lisiona amb l'actor
        if (bonusItem.visible && bonusItem.collides(p)) {

            // activeIndex is passed to performAction as the action code.
            performAction(p, activeIndex, o_i);

            // Only activeIndex 2 leaves the bonus visible after it is used.
            if (activeIndex != 2) {
                bonusItem.visible = false;
            }

        }
    }

    private final void updateEnemies(Actor p, int o_i) {
        Actor b;
        // Only visible blocks marked attackable are checked against p.
        for (int i = 0; i < blocks.length; i++) {
            final boolean bounce;

            // Mirem que puguin ser atacats
            if (!(b = blocks[i]).visible || !b.attackable) {
                continue;
            }

            // Only even sequences count, so a block that has reacted and moved to an odd sequence
            // is ignored until reset.
            if (b.collides(p) && ((b.sequence & 1) == 0)) {

                // Side 4 for b relative to p, the same test used for stomps, defeats p through
                // action 13, which pays its reward.
                if (p.hitSide(b, 0) == 4) {
                    performAction(p, 13, o_i);

                    // Moving the block to the next, odd sequence stops it from defeating another
                    // actor.
                    b.setSequence(b.sequence + 1);
                    b.update();

                } else
                {

                    // A breakable block is removed by killSprite and p is not pushed back.
                    if (b.breakable != 0) {
                        killSprite(b);
                        continue;
                    }

                    // Rebota en direcció contrària al bloc
                    bounce = (p.pixelX < b.pixelX);

                    p.direction = ((bounce) ? 3 : 1);
                    // The push back uses (speed << 8) / 10 without the 16/22 factor used
                    // elsewhere; speed 10 gives 256 per tick.
                    p.vx = ((p.speed << 8) / 10) * ((bounce) ? -1 : 1);

                    // The block's position becomes the new patrol bound on the side p was heading
                    // to.
                    if (bounce) {
                        p.rightBound = p.pixelX;
                    } else {
                        p.leftBound = p.pixelX;
                    }
                }
            }

        }
    }

    private final void flipIfBlocked(Actor a) {
        int flags = 0;
        // Same flip as bounceOff, tested against the hazards array instead of the map, and the
        // actor is not moved here.
        if ((resolveCollisions(hazards, a, -1, false) & ((1 << 2) | (1 << 3))) != 0) {
            final boolean dir = (a.direction == 1);
            a.direction = ((dir) ? 3 : 1);
            a.vx = ((((a.speed * 16) << 8) / 10) * ((dir) ? -1 : 1)) / (2 * 11);
            if (dir) {
                a.rightBound = a.pixelX;
            } else {
                a.leftBound = a.pixelX;
            }
        }
    }
}
