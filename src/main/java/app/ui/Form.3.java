/*
 * Runs one frame of a side-scrolling game on a MIDP canvas through step(), which a game loop calls
 * over and over while it returns true. The frame goes in a fixed order: one-time setup on
 * activation, layout rows, key handling for an open text box, then the rules of the current phase,
 * and finally a repaint. In phases 1 and 8 the order is hero movement, shot, movable blocks,
 * switch platforms, other objects, camera and animation; phase 3 is a descent with parallax
 * scrolling. Instances are the game objects (hero, shot, blocks, platforms, allies and the stage
 * itself), and static fields such as keys, hero and heroState carry state across all of them.
 * Positions are kept twice, as whole pixels and as 24.8 fixed point (pixel << 8), and the two are
 * resynced after every move.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * One instance runs the loop and holds the stage's camera and object arrays; the others are the
 * objects those arrays hold. Fields such as collisionState, actionState and targetY therefore mean
 * different things for the hero, a block and a platform.
 */
public class Form implements Runnable, PlayerListener {
	/**
	 * In phase 8 this stops a landing in flight state 1 from ending the level; in phase 3 it skips
	 * world.collideFlying.
	 */
	public static boolean noCollision;
	public static Graphics out;
	public BaseCanvas screen;
	public boolean finished;
	/**
	 * Goes up once per step; the one-time activation in step waits until it is above 1.
	 */
	public static int frameCount;
	public static int lookAhead;
	public static int bodyHeight;
	public static int halfWidth;
	public boolean active;
	public boolean running;
	/**
	 * Shown counter that climbs toward score each frame by (score - displayValue + 20) / 10 + 1,
	 * clamped to score; from 0 toward 100 the first step is 13.
	 */
	public static int displayValue;
	public static int score;
	public static int frameTotal;
	/**
	 * Non-null while a text box is open; textTop is the first line shown and textPageSize the
	 * number of lines per page.
	 */
	public static String[] labels;
	public static int textPageSize;
	public static int textTop;
	public static int scratch;
	/**
	 * -1 means the open text box waits for nothing; other values pick a close condition in step.
	 */
	public int waitEvent;
	public static short[][] layoutTable;
	public static boolean busy;
	public static short optionCount;
	public static short optionRow;
	public static int stopIndex;
	public static boolean settling;
	public static boolean resumeOnClose;
	public boolean deathSequence;
	public boolean warpIn;
	/**
	 * 1 and 8 share the ground rules, 3 uses the descent rules, and any other value only repaints.
	 */
	public static byte phase;
	public static short limitValue;
	public static Form hero;
	/**
	 * Chooses the hero's rule set: 1 flight, 10 to 12 frozen or warping, 13 input ignored, 33 fire
	 * only, 66 nothing, and anything else ground movement. Closing a dialog subtracts 10 from
	 * values 10 to 65 except 13, so 11 becomes 1 and 33 becomes 23.
	 */
	public static int heroState;
	public static int freezeTimer;
	/**
	 * The hero state whose animation was last set; 10 is a timed sequence that ends in resetStage.
	 */
	public static int heroAction;
	public static int actionTimer;
	/**
	 * Bits returned by world.moveVertical: 2 is ground contact, 4 and 8 side contact, and exactly
	 * 16 sends the hero to rescueHero. On a platform a positive value is the one-based index of
	 * its linked switch platform.
	 */
	public byte contactFlags;
	public int facing;
	public static Form bullet;
	public byte bulletHit;
	public static int bulletSpeed;
	public static byte bulletLimit;
	public static byte bulletAge;
	public static byte bulletRange;
	/**
	 * -1 means no shot. At 1 (weaponLevel + 1 == 2), fire while no shot is live launches the hero
	 * into flight instead.
	 */
	public static int weaponLevel;
	public Form[] portals;
	public Form[] blocks;
	public Form world;
	public int posX;
	public int posY;
	public int leftLimit;
	public int originY;
	public int layer;
	public int minScrollX;
	public int maxX;
	public int maxY;
	public int boundsX;
	public int targetY;
	public int cameraStep;
	public int frameBase;
	public int baseY;
	public int actionState;
	public int tick;
	public int currentFrame;
	public int counter;
	public int pickupFlag;
	public int fixedX;
	public int fixedY;
	/**
	 * Velocities share the 24.8 units of fixedX and fixedY, so 1843 moves about 7.2 pixels per
	 * frame.
	 */
	public int velX;
	public int velY;
	public int extentX;
	public int halfHeight;
	public int scrollOffset;
	public int parallax;
	public Form[] platforms;
	public Form[] targets;
	public Form[] allies;
	public Form[] effects;
	public Form[] doors;
	public static byte countdown;
	public static int pressedKey;
	public static int eventTimer;
	/**
	 * Held-key bits as step reads them: 1 up, 2 down, 4 left, 8 right, 0x10 fire, 0x20, 0x40 and
	 * 0x80 text paging, and 0x100 a select that is cleared every frame.
	 */
	public static int keys;
	public static int lastKeys;
	/**
	 * Milliseconds left of the 70 ms frame budget; zero or less means the frame ran over.
	 */
	public static long sleepUntil;
	public long frameStart;
	public static Image[] images;
	public static char[] charBuffer;
	public static byte[] byteBuffer;
	public static byte[][] byteTables;
	public static boolean[] flagTable;
	public static String labelText;
	/**
	 * Value a switch platform gets while pressed; step reads it and resets it to 0 every frame.
	 * For an ally in state 3 it is an index into portals.
	 */
	public byte linkValue;
	public static Form[] instances;
	/**
	 * Countdown on the hero and on hidden blocks; on a platform, a negative value -(i + 1) records
	 * that block i holds it down.
	 */
	public short collisionState;
	public Vector entries;
	public static final Form shared;
	public static boolean yieldPending;
	public static final String[] texts;
	public static long clockTime;
	public static int repaintCount;
	public byte[] data;
	public Graphics graphics;

	// Runs one frame of game logic, repaints, then sleeps so that a frame
	// takes about 70 ms; returns whether the loop keeps running.
	public boolean step() {
		// Runs once, on the first step after frameCount passes 1; setting active stops a repeat.
		// The screen is cleared and painted before moveTo so the jump starts from a drawn frame.
		if (!active && frameCount > 1) {
			active = true;
			((MainCanvas) screen).setCurrent((Form) null);
			((Canvas) screen).serviceRepaints();
			paint(MainCanvas.out);
			if (stopIndex >= 0) {
				moveTo(stopIndex, (short) 0, (short) 0);
			}
		}
		// Taken before any logic so that the sleep at the end subtracts the time this frame used.
		frameStart = System.currentTimeMillis();
		frameCount++;
		if (!finished) {
			// Layout rows are redone every frame unless a text box is open and not busy.
			if (labels == null || busy) {
				for (int i = 0; i < layoutTable.length; i++) {
					layoutRow(i);
				}
			}
			// Snapshot of the keys before the text box may clear them; the fire bit here later
			// picks how world.interact is called.
			lastKeys = keys;
			textBox: {
				if (labels != null) {
					// text box: scroll, pick an option or close on key input
					boolean done = false;
					if (keys != 0) {
						// 0x20 goes back a page, clamped at 0: with textTop 3 and pages of 4 it
						// goes to -1 and then 0. 0x40 only goes forward, while 0x80 also closes on
						// the last page.
						if ((keys & 0x20) != 0) {
							if ((textTop -= textPageSize) < 0) {
								textTop = 0;
							}
						} else if ((keys & 0x40) != 0) {
							if (textTop + textPageSize < labels.length) {
								textTop += textPageSize;
							}
						} else if ((keys & 0x80) != 0) {
							if (textTop + textPageSize < labels.length) {
								textTop += textPageSize;
							} else {
								done = true;
							}
						} else if ((keys & 0x110) != 0) {
							if ((keys & 0x100) != 0 && optionCount > 0) {
								layoutRow(optionRow);
								done = true;
							} else if (textTop + textPageSize < labels.length) {
								textTop += textPageSize;
								keys = 0;
								lastKeys = 0;
							} else {
								done = true;
							}
						}
						// Text is laid out again only after a key changed the page.
						layoutText();
					}
					if (waitEvent >= 0) {
						switch (waitEvent) {
							case 1:
							case 4:
							case 5:
							case 6:
							case 7:
							case 8:
							case 9:
								// These events close the box once the hero's actionState equals
								// the awaited value.
								if (waitEvent == hero.actionState) {
									done = true;
									waitEvent = -1;
								}
								break;
							case 2:
							case 3:
								// Events 2 and 3 close the box as soon as the hero jumps
								// (actionState 2 or 3), even while busy, and hide the shot.
								if (hero.actionState != 3 && hero.actionState != 2) {
									break;
								}
								waitEvent = -1;
								closeDialog();
								deathSequence = true;
								if (heroState >= 10 && heroState != 13 && heroState < 66) {
									heroState -= 10;
								}
								busy = false;
								bullet.setVisible(false);
								break;
							case 100:
								// Timed close: the check is made before decrementing, so
								// eventTimer 2 closes on the third frame.
								if (eventTimer-- == 0) {
									done = true;
									waitEvent = -1;
									eventTimer = -1;
									break;
								}
								if (done) {
									waitEvent = -1;
									eventTimer = -1;
								}
								break;
							case 101:
								// Fire closes and resumes; keys is left at 0x10 alone so the same
								// press still reaches the fire handling further down. Select only
								// stops the wait, other keys are swallowed, and leaving the block
								// skips the general close below.
								if ((keys & 0x10) != 0) {
									waitEvent = -1;
									closeDialog();
									if (resumeOnClose) {
										deathSequence = true;
										if (heroState >= 10 && heroState != 13 && heroState < 66) {
											heroState -= 10;
										}
									}
									keys = 16;
									busy = false;
									break textBox;
								}
								if ((keys & 0x100) != 0) {
									waitEvent = -1;
									break textBox;
								}
								keys = 0;
								break textBox;
							default:
								break;
						}
					}
					// The general close clears fire so the key that closed the box does not shoot
					// in the same frame.
					if (done && !busy) {
						closeDialog();
						if (resumeOnClose) {
							deathSequence = true;
							if (heroState >= 10 && heroState != 13 && heroState < 66) {
								heroState -= 10;
							}
						}
						if (bullet != null) {
							bullet.setVisible(false);
						}
						busy = false;
						keys &= ~0x10;
					}
				}
			}
			// Select counts for one frame only, so it is cleared from both key sets whether or not
			// a text box used it.
			keys &= ~0x100;
			lastKeys &= ~0x100;
			switch (phase) {
				case 1:
				case 8: {
					if (displayValue < score && (displayValue += (score - displayValue + 20) / 10 + 1) > score) {
						displayValue = score;
					}
					// Counts down toward -1; a value already below -1 is snapped to -1, which also
					// turns actionState 7 into 4.
					if (hero.collisionState != -1) {
						hero.collisionState--;
						if (hero.collisionState < -1) {
							hero.collisionState = -1;
							if (hero.actionState == 7) {
								hero.actionState = 4;
							}
						}
					}
					switch (heroState) {
						case 1: {
							// Flight gravity adds 56 per frame, but a speed above 443 upward is
							// cut by 300 a frame, so a launch at -3003 slows fast. The cap of 336
							// is applied before the keys, so a down press keeps 672 for this
							// frame's move.
							frameTotal++;
							if (hero.velY < -443) {
								hero.velY += 300;
							} else {
								hero.velY += 56;
							}
							if (hero.velY > 336) {
								hero.velY = 336;
							}
							if (keys != 0) {
								if ((keys & 1) != 0) {
									hero.velY = -443;
								}
								if ((keys & 2) != 0) {
									hero.velY = 672;
								}
								// The first press from rest gives 614, a second press in the same
								// direction doubles it to 1228, and the opposite key stops. keys
								// is cleared, so left wins when left and right are both held.
								if ((keys & 4) != 0) {
									if (hero.velX > 0) {
										hero.velX = 0;
									} else if (hero.velX == 0) {
										hero.velX = -614;
										hero.facing = 3;
									} else if (hero.velX < 0) {
										hero.velX = -1228;
										hero.facing = 3;
									}
									keys = 0;
									hero.collisionState = -1;
								}
								if ((keys & 8) != 0) {
									if (hero.velX < 0) {
										hero.velX = 0;
									} else if (hero.velX == 0) {
										hero.velX = 614;
										hero.facing = 1;
									} else if (hero.velX > 0) {
										hero.velX = 1228;
										hero.facing = 1;
									}
									keys = 0;
									hero.collisionState = -1;
								}
								// Fire leaves flight except in phase 8; the break skips this
								// frame's flight move.
								if ((keys & 0x10) != 0 && phase != 8) {
									heroState = 0;
									keys = 0;
									if (allies != null && allies.length > 1) {
										allies[1].setFrame(2);
									}
									break;
								}
							}
							Form ally;
							// While allies[1] is not finished it is shown on the hero and the hero
							// takes animation 16.
							if (allies != null && allies.length > 1 && !(ally = allies[1]).finished) {
								hero.actionState = 16;
								ally.posX = hero.posX;
								ally.posY = hero.posY;
								ally.setFrame(1);
								ally.setVisible(true);
							}
							hero.advance();
							// Keeps the hero halfHeight + 2 pixels below the top edge; velY 1
							// makes it start falling.
							if (hero.posY < hero.halfHeight + 2) {
								hero.posY = hero.halfHeight + 2;
								hero.fixedY = hero.posY << 8;
								hero.velY = 1;
							}
							// A solid hit undoes this frame's move by taking the velocity back off
							// the fixed position, then the hero drops to ground state. In phase 8
							// this ends the level unless noCollision is set.
							if (world.hitsSolid(hero)) {
								hero.fixedX -= hero.velX;
								hero.fixedY -= hero.velY;
								hero.posX = hero.fixedX >> 8;
								hero.posY = hero.fixedY >> 8;
								hero.velX = 0;
								hero.velY = -1;
								heroState = 0;
								if (phase == 8) {
									if (noCollision) {
										if (allies != null && allies.length > 1) {
											allies[1].setFrame(2);
										}
										break;
									}
									finishLevel();
									break;
								}
								if (allies != null && allies.length > 1) {
									allies[1].setFrame(2);
								}
							}
							break;
						}
						case 10:
						case 11:
						case 12:
							// While settling, the hero is dropped straight down each frame until
							// moveVertical reports ground contact.
							if (settling) {
								hero.velX = 0;
								contactFlags = world.moveVertical(hero, 0);
								if ((contactFlags & 2) != 0) {
									settling = false;
								} else {
									hero.actionState = 4;
								}
							}
							keys = 0;
							lastKeys = 0;
							// A warp takes two countdowns: while warpIn holds, the hero is pinned
							// to effects[0], and at zero the count restarts at 10 with effect
							// frame 5. The second countdown hides the effect, shows door frame 4
							// and hands control back in heroState 0.
							if (countdown > 0) {
								if (warpIn) {
									if (--countdown == 0) {
										countdown = 10;
										warpIn = false;
										hero.velX = 0;
										hero.velY = 0;
										effects[0].setFrame(5);
										effects[0].update();
									}
									hero.posX = effects[0].posX;
									hero.posY = effects[0].posY;
									hero.fixedX = hero.posX << 8;
									hero.fixedY = hero.posY << 8;
								} else if (--countdown == 0) {
									effects[0].setVisible(false);
									doors[0].setVisible(true);
									doors[0].setFrame(4);
									doors[0].update();
									warpIn = false;
									deathSequence = true;
									heroState = 0;
									keys = 0;
									hero.setFrame(0);
									hero.update();
									heroAction = 0;
									hero.actionState = 0;
								}
							}
							// The hero only moves once freezeTimer has run below zero.
							if (--freezeTimer < 0) {
								hero.advance();
							}
							break;
						case 13:
							keys = 0;
							lastKeys = 0;
							break;
						case 33:
							// In state 33 only fire works: it either spawns a shot as on the
							// ground, or with weaponLevel 1 launches the hero into flight at
							// -3003.
							if ((keys & 0x10) != 0) {
								if (!bullet.finished && weaponLevel > -1) {
									if (heroAction != 9 && heroAction != 9 && hero.actionState != 7 && hero.actionState != 8) {
										bullet.setFrame(0);
										bullet.update();
										bullet.setVisible(true);
										// The shot starts extentX in front of the hero and three
										// quarters of halfHeight above posY; halfHeight 16 gives
										// 12 pixels. allies[0] is shown for 5 frames, counted down
										// in the allies loop.
										int offset = hero.facing == 1 ? hero.extentX : -hero.extentX;
										bullet.posX = hero.posX + offset;
										bullet.fixedX = bullet.posX << 8;
										bullet.posY = hero.posY - (3 * hero.halfHeight >> 2);
										bullet.fixedY = bullet.posY << 8;
										if (hero.facing == 1) {
											bullet.velX = bulletSpeed;
										} else {
											bullet.velX = -bulletSpeed;
										}
										bullet.velY = bulletSpeed;
										bulletAge = 0;
										allies[0].setVisible(true);
										allies[0].setFrame(0);
										allies[0].collisionState = 5;
										hero.pickupFlag = 1;
										playSound(8);
									}
									break;
								}
								if (bullet.finished && bullet.currentFrame == 0 && weaponLevel + 1 == 2) {
									hero.velY = -3003;
									bullet.setVisible(false);
									heroState = 1;
									hero.actionState = 2;
								}
							}
							break;
						case 66:
							break;
						default: {
							frameTotal++;
							if (keys != 0) {
								if ((keys & 1) != 0) {
									// Jump only from standing with ground contact; -3003 is about
									// 11.7 pixels per frame upward. In actionState 8 up pushes 460
									// in the facing direction instead.
									if (hero.velY == 0 && (contactFlags & 2) != 0) {
										hero.velY = -3003;
										hero.collisionState = -1;
									} else if (hero.actionState == 8) {
										hero.velX = (hero.facing == 1 ? 1 : -1) * 460;
									}
								} else if ((keys & 2) != 0) {
									// Down in mid-air stops a rise (velY 1) or turns a fall into
									// 3899, the speed the block code checks to break a block
									// landed on. Next to a wall it sets collisionState 0 instead.
									if ((contactFlags & 4) == 0 && (contactFlags & 8) == 0) {
										if (hero.velY < 0) {
											hero.velY = 1;
										} else if (hero.velY > 0) {
											hero.velY = 3899;
										}
									} else {
										hero.collisionState = 0;
									}
									if ((keys & 4) == 0 && (keys & 8) == 0) {
										hero.velX = 0;
									}
								}
								if ((keys & 4) != 0) {
									if (hero.facing == 1) {
										// Turning around drops actionState 7 or 8 to 4; leaving 8
										// also sets velY 1 so the hero starts falling.
										if (hero.actionState == 7) {
											hero.actionState = 4;
										} else if (hero.actionState == 8) {
											hero.velY = 1;
											hero.actionState = 4;
										}
									}
									hero.velX = -1843;
									hero.facing = 3;
									hero.collisionState = -1;
								}
								if ((keys & 8) != 0) {
									if (hero.facing == 3) {
										if (hero.actionState == 7) {
											hero.actionState = 4;
										} else if (hero.actionState == 8) {
											hero.velY = 1;
											hero.actionState = 4;
										}
									}
									hero.velX = 1843;
									hero.facing = 1;
									hero.collisionState = -1;
								}
								// Fire spawns a shot as above or, with weaponLevel 1 and no live
								// shot, a smaller launch into flight at -2252.
								if ((keys & 0x10) != 0) {
									if (!bullet.finished && weaponLevel > -1) {
										if (heroAction != 9 && heroAction != 9 && hero.actionState != 7
												&& hero.actionState != 8) {
											bullet.setFrame(0);
											bullet.update();
											bullet.setVisible(true);
											int offset = hero.facing == 1 ? hero.extentX : -hero.extentX;
											bullet.posX = hero.posX + offset;
											bullet.fixedX = bullet.posX << 8;
											bullet.posY = hero.posY - (3 * hero.halfHeight >> 2);
											bullet.fixedY = bullet.posY << 8;
											if (hero.facing == 1) {
												bullet.velX = bulletSpeed;
											} else {
												bullet.velX = -bulletSpeed;
											}
											bullet.velY = bulletSpeed;
											bulletAge = 0;
											allies[0].setVisible(true);
											allies[0].setFrame(0);
											allies[0].collisionState = 5;
											hero.pickupFlag = 1;
											playSound(8);
										}
									} else if (bullet.finished && bullet.currentFrame == 0 && weaponLevel + 1 == 2) {
										hero.velY = -2252;
										bullet.setVisible(false);
										heroState = 1;
									}
									keys &= ~0x10;
								}
							} else {
								// With no key held the hero stops sideways at once.
								hero.velX = 0;
							}
							// Bit 0x8000 is added to the keys passed in; exactly 16 returned ends
							// the hero update through rescueHero.
							contactFlags = world.moveVertical(hero, keys | 0x8000);
							if (contactFlags == 16) {
								rescueHero();
								break;
							}
							// Animation comes from the velocity: on the ground 1 moving, 9 pushing
							// into a side, else 0 (27 kept); rising 3 or 2 (8 and 28 kept);
							// falling 5 moving, 6 at 3600 or more, else 4 (7 kept).
							if (hero.velY == 0) {
								if (hero.velX != 0) {
									hero.actionState = 1;
								} else if ((contactFlags & 0xC) != 0 && (keys & 0xC) != 0) {
									if (hero.actionState != 7) {
										hero.actionState = 9;
									}
								} else if (hero.actionState != 0 && hero.actionState != 27 && hero.actionState != 27) {
									hero.actionState = 0;
								}
							} else if (hero.velY < 0) {
								if (hero.actionState != 8 && hero.actionState != 28) {
									if (hero.velX != 0) {
										hero.actionState = 3;
									} else {
										hero.actionState = 2;
									}
								}
							} else if (hero.actionState != 7) {
								if (hero.velX != 0) {
									hero.actionState = 5;
								} else if (hero.velY >= 3600) {
									hero.actionState = 6;
								} else {
									hero.actionState = 4;
								}
							}
							hero.advance();
							// The 4-pixel drop for state 27 lasts only through the platform check,
							// since posY is rebuilt from fixedY afterwards.
							if (hero.actionState == 27) {
								hero.posY += 4;
							}
							int resolveOverlap2;
							// -99 as the own index lets resolveOverlap tell the hero apart from a
							// block; a non-zero result means a platform stopped the hero, and bits
							// 0xC mean a side.
							if ((resolveOverlap2 = resolveOverlap(platforms, hero, -99, true)) != 0) {
								if (hero.velX == 0) {
									if ((resolveOverlap2 & 0xC) != 0) {
										hero.actionState = 9;
									} else if (heroAction != 0 && hero.actionState != 5) {
										hero.actionState = 0;
									} else {
										hero.actionState = 0;
									}
								} else {
									hero.actionState = 1;
								}
							}
							hero.posY = hero.fixedY >> 8;
							break;
						}
					}
					// hero's shot
					if (bullet.finished) {
						// Frame 0 is a flying shot and frame 1 only animates. After a world hit
						// the shot lives bulletLimit more frames; without one it is hidden once
						// outside inBounds with margin bulletRange or outside the stage box.
						if (bullet.currentFrame == 0) {
							bullet.update();
							bulletHit = world.collideShot(bullet, 7, 7, 0);
							if (bulletHit != 0 ? ++bulletAge > bulletLimit
									: !inBounds(bullet, bulletRange) || bullet.posX < 0 || bullet.posX > maxX + halfWidth
									|| bullet.posY < 0 || bullet.posY > maxY + (bodyHeight >> 1)) {
								bullet.setVisible(false);
							}
							// Platforms are tested with a wider shot, (extentX + 1) * 3, so 2
							// becomes 9; the width is restored before the targets are tested.
							int savedExtent = bullet.extentX;
							bullet.extentX = (savedExtent + 1) * 3;
							for (int i = 0; i < platforms.length; i++) {
								if (bullet.overlaps(platforms[i])) {
									bullet.setVisible(false);
								}
							}
							bullet.extentX = savedExtent;
							for (int i = 0; i < targets.length; i++) {
								Form target;
								// Only targets with actionState bit 2 can be shot; a hit moves the
								// target to frameBase + 1 and clears its state, so it cannot be
								// hit again.
								if (((target = targets[i]).actionState & 2) != 0 && bullet.overlaps(target)) {
									world.interact(target, true);
									bullet.setVisible(false);
									target.setFrame(target.frameBase + 1);
									target.update();
									target.actionState = 0;
								}
							}
						} else if (bullet.currentFrame == 1) {
							bullet.update();
						}
					}
					// movable blocks
					for (int i = 0; i < blocks.length; i++) {
						Form block;
						// Only finished blocks near the view (inBounds margin 1) are run; the rest
						// have their per-frame push state reset in the else branch.
						if ((block = blocks[i]).finished && inBounds(block, 1)) {
							block.update();
							block.deathSequence = true;
							// Blocks move only on even frames; an odd frame still checks the hero
							// and the shot.
							if ((block.currentFrame & 1) == 0) {
								world.applyPhysics(block);
								if (block.advance() != 0) {
									if (block.posY - (bodyHeight >> 1) > maxY) {
										block.despawn();
										continue;
									}
									// A block passes its own index to skip itself among blocks,
									// and -(i + 1) among platforms so a pressed platform can
									// record it; i = 2 gives -3, decoded back to 2 below.
									resolveOverlap(blocks, block, i, false);
									resolveOverlap(platforms, block, -1 * (i + 1), false);
								}
								if (block.overlaps(hero)) {
									if (heroState == 1) {
										if (allies != null && allies.length > 1 && allies[1].finished && allies[1].currentFrame == 0) {
											allies[1].setFrame(2);
											heroState = 0;
										}
									} else if (block.velY != 0) {
										// Gaps are compared in 24.8 units with this frame's
										// velocity plus one: a gap smaller than that means the
										// edge was crossed this frame. If the hero was already
										// below the block's top and the block's bottom just
										// reached the hero's head, the hero is crushed; otherwise
										// the hero is pushed out to the nearer side.
										if (hero.velY + 1 <= hero.fixedY - (block.fixedY - (block.halfHeight - 1 << 8))) {
											if (block.velY + 1 > block.fixedY - (hero.fixedY - (hero.halfHeight - 1 << 8))) {
												block.setFrame(block.currentFrame + 1);
												block.update();
												rescueHero();
											} else {
												if (hero.posX < block.posX) {
													hero.posX = block.posX + 1 - block.extentX - hero.extentX;
												} else {
													hero.posX = block.posX - 1 + block.extentX + hero.extentX;
												}
												hero.actionState = 9;
												hero.fixedX = hero.posX << 8;
											}
										}
									} else if (hero.velY + 1 > hero.fixedY - (block.fixedY - (block.halfHeight - 1 << 8))) {
										if (hero.velX == 0) {
											if (heroAction != 4 && heroAction != 5) {
												hero.actionState = 0;
											} else {
												hero.actionState = 0;
											}
										} else {
											hero.actionState = 1;
										}
										if (hero.velY == 3899) {
											breakBlock(block);
										}
										hero.posY = block.posY - block.halfHeight;
										hero.fixedY = hero.posY << 8;
										if (hero.velY < block.velY) {
											hero.velY = hero.velY;
										} else {
											hero.velY = block.velY;
										}
										contactFlags |= 2;
									} else if (hero.velX != 0) {
										// the hero pushes the block
										hero.actionState = 9;
										if (hero.velX > 0) {
											if (block.actionState != 4 && block.actionState != 8) {
												// The push equals the overlap in 24.8 units: hero
												// right edge 110 and block left edge 108 give 2 << 8
												// = 512. Blocks in state 4 or 8 move only 256 (one
												// pixel), and the hero is set against them.
												block.velX = hero.posX + hero.extentX - (block.posX - block.extentX) << 8;
											} else {
												block.velX = 256;
												hero.posX = block.posX + 1 - hero.extentX - block.extentX;
												hero.fixedX = hero.posX << 8;
												hero.actionState = 9;
											}
											block.facing = 1;
										} else if (hero.velX < 0) {
											if (block.actionState != 4 && block.actionState != 8) {
												block.velX = hero.posX - hero.extentX - (block.posX + block.extentX) << 8;
											} else {
												block.velX = -256;
												hero.posX = block.posX - 1 + hero.extentX + block.extentX;
												hero.fixedX = hero.posX << 8;
												hero.actionState = 9;
											}
											block.facing = 3;
										}
										byte blockFlags;
										// The pushed block also falls; 16 from moveVertical breaks
										// it instead of moving it.
										if ((blockFlags = world.moveVertical(block, 0)) == 16) {
											breakBlock(block);
											continue;
										}
										block.fixedX += block.velX;
										block.posX = block.fixedX >> 8;
										// If a wall, another block or a platform side stops the
										// block, the hero is set back against it. Blocks earlier
										// in the array pushed this frame (targetY not 0) are set
										// right beside the hero again and their push cleared.
										if ((blockFlags & 0xC) != 0 || resolveOverlap(blocks, block, i, true) != 0
												|| (resolveOverlap(platforms, block, -1 * (i + 1), false) & 0xC) != 0) {
											if (hero.velX > 0) {
												hero.posX = block.posX - block.extentX - hero.extentX;
												for (int n = 0; n < i; n++) {
													if (blocks[n].targetY != 0) {
														blocks[n].posX = hero.posX + hero.extentX + blocks[n].extentX;
														blocks[n].fixedX = blocks[n].posX << 8;
														blocks[n].targetY = 0;
													}
												}
											} else if (hero.velX < 0) {
												hero.posX = blocks[i].posX + blocks[i].extentX + hero.extentX;
												for (int n = 0; n < i; n++) {
													if (blocks[n].targetY != 0) {
														blocks[n].posX = hero.posX - hero.extentX - blocks[n].extentX;
														blocks[n].fixedX = blocks[n].posX << 8;
														blocks[n].targetY = 0;
													}
												}
											}
											hero.fixedX = hero.posX << 8;
										}
										// targetY keeps this frame's push for the later blocks'
										// check; velX is cleared so a push never carries into the
										// next frame.
										block.targetY = block.velX;
										block.velX = 0;
									}
								}
								if (bullet.finished && bullet.hits(block)) {
									bullet.setVisible(false);
									breakBlock(block);
								}
							}
						} else {
							block.deathSequence = false;
							block.targetY = 0;
							// A hidden block stores its state as -(state + 1), undone by -a - 1,
							// so -3 becomes 2. With a timer it checks for blockers when the count
							// reaches 1 and retries a frame later at 2; without one it returns as
							// soon as the hero is off it.
							if (!block.finished && block.actionState < 0) {
								// a hidden block comes back once nothing stands in its place
								if (block.collisionState > 0) {
									if (--block.collisionState == 1) {
										boolean blocked = block.overlaps(hero);
										for (int n = 0; n < blocks.length; n++) {
											if (blocks[n].finished && n != i) {
												blocked |= blocks[n].overlaps(block);
											}
										}
										if (blocked) {
											block.collisionState = 2;
										} else {
											block.collisionState = -1;
											block.actionState = -block.actionState - 1;
											block.finished = true;
										}
									}
								} else if (!block.overlaps(hero)) {
									block.actionState = -block.actionState - 1;
									block.finished = true;
								}
							}
						}
					}
					// platforms linked to switches
					for (int i = 0; i < platforms.length; i++) {
						if (platforms[i].contactFlags > 0) {
							Form platform = platforms[i];
							Form linked;
							int pressed;
							// The switch counts as pressed while its linkValue is set, or while
							// the block recorded in collisionState still touches it with
							// halfHeight raised by 3. A linkValue of -99 is stored as 0 rather
							// than as a block index.
							if ((pressed = (linked = platforms[platform.contactFlags - 1]).linkValue != 0 ? 1 : 0) == 0) {
								if (platform.collisionState < 0) {
									int blockIndex = -(platform.collisionState + 1);
									int savedHeight = linked.halfHeight;
									linked.halfHeight += 3;
									if (linked.overlaps(blocks[blockIndex])) {
										pressed = 1;
									} else {
										platform.collisionState = 0;
									}
									linked.halfHeight = savedHeight;
								}
							} else {
								platform.collisionState = (short) linked.linkValue;
								if (platform.collisionState == -99) {
									platform.collisionState = 0;
								}
							}
							linked.linkValue = 0;
							// Tiles are switched only on a change: a press needs the platform at
							// frameBase, a release at frameBase + 2. With frameBase 4, a press
							// switches the tiles and shows the switch at frame 6.
							if (platform.currentFrame == platform.frameBase + (1 - pressed << 1)) {
								switchTile(platforms, i, pressed, 8);
								linked.setFrame(linked.frameBase + (pressed << 1));
								playSound(10);
							}
						}
					}
					updateObjects();
					updateEffects();
					// The fire bit comes from lastKeys, the snapshot taken before the text box
					// could clear keys.
					if (heroState != 13) {
						if ((lastKeys & 0x10) != 0) {
							world.interact(hero, true);
						} else {
							world.interact(hero, false);
						}
					}
					if (this.deathSequence) {
						this.cameraStep = 9;
						// If the hero is outside the view (16-pixel margins, top margin halfHeight
						// + 1), it is pulled back inside the stage with 8-pixel margins. Falling
						// past maxY plus half a screen less 4 resets the stage.
						if (hero.posX < this.frameBase - halfWidth + 16 || hero.posX > this.frameBase + halfWidth - 16
								|| hero.posY < this.baseY - (bodyHeight >> 1) + hero.halfHeight + 1
								|| hero.posY > this.baseY + (bodyHeight >> 1) - 16) {
							if (hero.posX < this.minScrollX - halfWidth + 8) {
								hero.posX = this.minScrollX - halfWidth + 8;
							} else if (hero.posX > this.maxX + halfWidth - 8) {
								hero.posX = this.maxX + halfWidth - 8;
							} else {
								hero.posX = hero.posX;
							}
							if (hero.posY + (hero.velY >> 8) < hero.halfHeight + 1) {
								hero.posY = hero.halfHeight + 1;
								hero.velY = 1;
							} else if (hero.posY > this.maxY + (bodyHeight >> 1) - 4) {
								this.resetStage();
							}
							hero.fixedY = hero.posY << 8;
							hero.fixedX = hero.posX << 8;
							this.cameraStep = 28;
						}
						// The camera looks a quarter of lookAhead ahead. Vertically it aims a
						// quarter screen up (plus 8) when standing, an eighth below when falling,
						// keeps the highest point when rising, and looks further down when down is
						// held while standing.
						int offset = hero.facing == 1 ? lookAhead >> 2 : -(lookAhead >> 2);
						this.boundsX = hero.posX + offset;
						if (heroState == 1) {
							this.targetY = hero.posY;
						} else if (hero.velY == 0) {
							this.targetY = hero.posY - (bodyHeight >> 2) + 8;
						} else if (hero.velY > 0) {
							this.targetY = hero.posY + (bodyHeight >> 3);
						} else if (hero.velY < 0) {
							this.targetY = Math.min(hero.posY, this.targetY);
						}
						if ((keys & 2) != 0 && hero.velY == 0) {
							this.targetY = hero.posY + (bodyHeight >> 3) + 16;
						}
					}
					this.updateCamera();
					// Timed sequence: a negative actionTimer only re-sets the frame while counting
					// up to 0, then after 31 more frames the stage resets.
					if (heroAction == 10) {
						hero.update();
						hero.fixedX = hero.posX << 8;
						hero.fixedY = hero.posY << 8;
						if (actionTimer < 0) {
							hero.setFrame(hero.actionState);
							actionTimer++;
						} else if (++actionTimer > 30) {
							heroAction = 0;
							this.resetStage();
						}
					} else if (hero.actionState != heroAction) {
						// On a change of animation the previous action can alter the new one: 2
						// followed by 0 gives 4, and 3 followed by 1 gives 5. Leaving 8 stops
						// sideways motion and drops the up key; actionTimer restarts at 0.
						switch (heroAction) {
							case 1:
								if (hero.actionState == 0) {
									hero.actionState = 0;
								}
								break;
							case 2:
								if (hero.actionState == 0) {
									hero.actionState = 4;
								}
								break;
							case 3:
								if (hero.actionState == 1) {
									hero.actionState = 5;
								}
								break;
							case 8:
								hero.velX = 0;
								keys &= ~1;
								break;
							case 99:
								hero.actionState = 0;
								break;
							default:
								break;
						}
						hero.setFrame(hero.actionState);
						hero.update();
						hero.syncFrame();
						heroAction = hero.actionState;
						actionTimer = 0;
					} else {
						actionTimer++;
						hero.update();
					}
					for (int i = 0; i < this.allies.length; ++i) {
						if (this.allies[i].finished) {
							switch (this.allies[i].actionState) {
								// The muzzle ally sits a third of the hero's width in front and
								// two thirds of its height up; when its count of 5 runs out,
								// pickupFlag is set to -1.
								case 0: {
									int width = hero.boundRight() - hero.boundLeft();
									int height = Math.abs(hero.boundTop() - hero.boundBottom());
									Form ally = this.allies[i];
									int direction = hero.facing == 1 ? 1 : -1;
									ally.posX = hero.posX + direction * (width / 3);
									this.allies[i].posY = hero.posY - (height << 1) / 3;
									this.allies[i].facing = hero.facing;
									if (--this.allies[i].collisionState < 0) {
										hero.pickupFlag = -1;
									}
									break;
								}
								// States 1 and 2 follow the hero; state 1 is hidden once its count
								// runs out.
								case 1: {
									this.allies[i].posX = hero.posX;
									this.allies[i].posY = hero.posY;
									if (--this.allies[i].collisionState < 0) {
										this.allies[i].setVisible(false);
									}
									break;
								}
								case 2: {
									this.allies[i].posX = hero.posX;
									this.allies[i].posY = hero.posY;
									break;
								}
								// State 3 takes the position and finished flag of the portal
								// picked by linkValue.
								case 3: {
									Form ally;
									(ally = this.allies[i]).posX = this.portals[ally.linkValue].posX;
									ally.posY = this.portals[ally.linkValue].posY;
									ally.finished = this.portals[ally.linkValue].finished;
									break;
								}
								default:
									break;
							}
						}
						this.allies[i].update();
					}
					break;
				}
				case 3:
					if (displayValue < score && (displayValue += (score - displayValue + 20) / 10 + 1) > score) {
						displayValue = score;
					}
					switch (heroState) {
						case 10:
						case 11:
						case 12:
							if (labels != null) {
								hero.velX = 0;
								hero.velY = 0;
							}
							keys = 0;
							lastKeys = 0;
							if (--freezeTimer < 0) {
								hero.advance();
							}
							break;
						case 13:
							keys = 0;
							lastKeys = 0;
							break;
						default: {
							frameTotal++;
							// In the descent the hero always sinks at 1024 (4 pixels per frame);
							// up slows this to 512, down speeds it to 2048, and sideways is 1843.
							hero.velY = 1024;
							hero.velX = 0;
							hero.actionState = 6;
							if (keys != 0) {
								if ((keys & 1) != 0) {
									hero.velY = 512;
									hero.actionState = 6;
								}
								if ((keys & 4) != 0) {
									hero.velX = -1843;
									hero.facing = 3;
									hero.collisionState = -1;
									hero.actionState = 5;
								}
								if ((keys & 8) != 0) {
									hero.velX = 1843;
									hero.facing = 1;
									hero.collisionState = -1;
									hero.actionState = 5;
								}
								if ((keys & 2) != 0) {
									hero.velY = 2048;
									hero.actionState = 6;
								}
							}
							if (!noCollision) {
								// A side hit of 4 or 8 only changes the animation; 16 goes to
								// rescueHero.
								switch (world.collideFlying(hero)) {
									case 4:
									case 8:
										hero.actionState = 6;
										break;
									case 16:
										rescueHero();
										break;
									default:
										break;
								}
							}
							hero.advance();
							break;
						}
					}
					updateObjects();
					updateEffects();
					if (heroState != 13) {
						if ((lastKeys & 0x10) != 0) {
							world.interact(hero, true);
						} else {
							world.interact(hero, false);
						}
					}
					if (deathSequence) {
						cameraStep = 9;
						// As in phase 1 but with inBounds(hero, -1) and leftLimit as the left
						// bound; only the horizontal position is pulled back.
						if (!inBounds(hero, -1)) {
							if (hero.posX < leftLimit - halfWidth + 8) {
								hero.posX = leftLimit - halfWidth + 8;
							} else if (hero.posX > maxX + halfWidth - 8) {
								hero.posX = maxX + halfWidth - 8;
							} else {
								hero.posX = hero.posX;
							}
							hero.fixedX = hero.posX << 8;
							cameraStep = 28;
						}
						// Looks a sixteenth of lookAhead ahead. A sink slower than 1024 aims a
						// quarter screen below, faster aims an eighth above, and exactly 1024 aims
						// an eighth below.
						int offset = hero.facing == 1 ? lookAhead >> 4 : -(lookAhead >> 4);
						boundsX = hero.posX + offset;
						targetY = hero.posY
								+ (hero.velY < 1024 ? bodyHeight >> 2 : hero.velY > 1024 ? -(bodyHeight >> 3) : bodyHeight >> 3);
					}
					updateCamera();
					if (actionState >= 0) {
						// Parallax offset: with parallax 128 and baseY - originY 200 the shift is
						// 100; with extentX 0 and bodyHeight 160 this gives 20, and after wrapping
						// by currentFrame 64 it stays 20. Java's remainder keeps the sign, so a
						// negative offset stays negative.
						scrollOffset = (parallax * (baseY - originY) >> 8) + this.extentX;
						scrollOffset -= bodyHeight >> 1;
						scrollOffset -= scrollOffset / this.currentFrame * this.currentFrame;
					}
					// Same timed sequence as in phase 1, but here a change of animation is not
					// altered by the previous action.
					if (heroAction == 10) {
						hero.update();
						hero.fixedX = hero.posX << 8;
						hero.fixedY = hero.posY << 8;
						if (actionTimer < 0) {
							hero.setFrame(hero.actionState);
							actionTimer++;
							break;
						}
						if (++actionTimer > 30) {
							heroAction = 0;
							resetStage();
						}
						break;
					}
					if (hero.actionState != heroAction) {
						hero.setFrame(hero.actionState);
						hero.update();
						hero.syncFrame();
						heroAction = hero.actionState;
						actionTimer = 0;
						break;
					}
					actionTimer++;
					hero.update();
					break;
				default:
					break;
			}
			((Canvas) screen).repaint();
			((Canvas) screen).serviceRepaints();
		}
		// Waits on this object's monitor for the rest of the 70 ms; a logic time of 25 ms gives
		// 45. A frame that ran over only yields. running is not changed here, so only other code
		// can stop the loop.
		if ((sleepUntil = this.frameStart + 70L - System.currentTimeMillis()) > 0L) {
			synchronized (this) {
				try {
					this.wait(sleepUntil);
				}
				catch (InterruptedException ex) {}
			}
		}
		else {
			Thread.yield();
		}
		return running;
	}
}
