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
package game;

public final class Game
{
	/**
	 * When false, a collision while in phase 1 with cameraMode 8 calls startIdle, and
	 * updateIdleState applies clampHorizontal. When true, both of these are skipped.
	 */
	public static boolean debugMode = false;

	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Used as half the view width around focusX, both for the 16 px margin test and for the 8 px
	 * overshoot allowed at the level limits.
	 */
	public static int halfWidth;

	/** lazy repaint trigger */
	private boolean redrawPending = false;

	/** shown score, rolls up towards levelNumber */
	public static int baseX;
	public static int levelNumber;
	/**
	 * Decremented on a fall out of the level and in phase 14. When it drops below zero, itemC's
	 * script runs if itemC is 0 or more, and otherwise the level restarts.
	 */
	public static int livesLeft;
	/** frames spent in a controllable state */
	public static int baseY2;
	public static int bonusCount;
	public static int coinCount;
	public static String[] messages;

	public static int zoneIndex;
	public static int lastSelected;

	public int boxTop;

	public int countdown = -1;

	public static int backColor;

	public int lastAction = -1;

	public static int cursorIndex;

	private static int itemB;
	private static int itemC;
	private static boolean loaded;
	private boolean autoPlay;
	private boolean dying;

	public static byte cameraMode;

	public static Sprite player;

	/** player state machine */
	public static int phase;
	/**
	 * In phases 10 to 12, player.moveStep only runs once this countdown has gone below zero.
	 */
	private static int idleTimer;
	/**
	 * The player sequence that was last applied. The value 10 marks the death animation, which
	 * ends in respawn.
	 */
	public static int animId;
	/**
	 * Counts the frames since animId was applied. A negative value holds the death sequence and
	 * counts up toward zero first, and phase 14 waits for it to reach zero.
	 */
	public static int animFrames;
	/**
	 * Result flags from the last physics.stepVertical call. A jump needs bit 0x2, and bits 0x4 and
	 * 0x8 change how the down key behaves.
	 */
	private byte animStep = 0;

	public static Sprite bonusItem;

	/**
	 * Speed given to a thrown bonusItem, used for both its horizontal and its vertical velocity.
	 */
	public static int bulletVelocity;
	public static byte shotCooldown;
	public static int cycleIndex;
	public static int weaponType;
	public static int freezeTimer;
	public static int stageTimer;
	public static int activeIndex;

	private Sprite[] platformSlots;
	private Sprite[] projectiles;

	/**
	 * When this is 92, leaving phase 14 goes to phase 3 with animId 15 instead of phase 0.
	 */
	private static byte bossType;
	/**
	 * Reduced by one for each rock that hits a gate whose sequence is still below 12. Once it
	 * reaches zero, the next rock that finishes runs itemB's script.
	 */
	private static int rocksRemaining;

	/** flag to skip update if level just loaded/changed */
	private boolean changed;
	/**
	 * Index 0 is the left X limit, index 1 is the Y line that rocks land on, and index 2 is the
	 * right X limit.
	 */
	private static int[] bounds;
	/**
	 * Index 2 sets how many frames a landed rock waits, and index 3 sets how far the platform and
	 * gates sink per frame.
	 */
	private static int[] attackParams;
	private Sprite[] rocks;
	private TileMap physics;
	private int cameraMinX;
	private int baseY;
	private int leftLimit;
	private int maxX;
	private int maxY;
	private int cameraX;
	private int cameraY2;
	private int cameraStep;
	public int focusX;
	public int viewY;
	private int backdropIndex;
	private int hudHeight;
	private int hudOffsetY;
	private int scrollBase;
	private int iconY;
	private int scrollFactor;
	private Sprite[] hazards;
	public static int checkpointCount;
	private Sprite[] allies;
	private Sprite[] actors;
	private Sprite[] altNpcs;
	/**
	 * Drives the two 10-frame stages that follow a death in phases 10 to 12, with dying selecting
	 * the first stage.
	 */
	private static byte deathTimer;
	/** key flags */
	private static int inputFlags;
	/**
	 * Only its INTERACT_BUFFERED bit is read here, and it is passed to physics.triggerObjects.
	 */
	private static int keyPresses;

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
		for (int index = 0; index < rocks.length; index++) {
			Sprite rock;
			// The sequence has run past lastSequence. After 7 such frames, counted in moveSteps,
			// the rock resets and goes inactive.
			if ((rock = rocks[index]).currentSequenceIndex == rock.lastSequence + 1) {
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
					for (int other = 0; other < rocks.length; other++)
					{
						anyActive |= rocks[other].active;
					}
					if (!anyActive) {
						for (int other = 0; other < rocks.length; other++) {
							rocks[other].resetCounter = -5;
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
						// Gates below sequence 12 step forward and count against rocksRemaining. A
						// gate at 12 or beyond still steps forward, but gets jumpSequence 11 and
						// is not counted.
						if ((gate = altNpcs[gateIndex]).currentSequenceIndex < 12) {
							gate.setSequence(gate.currentSequenceIndex + 1);
							gate.update();
							rocksRemaining--;
						} else {
							gate.setSequence(gate.currentSequenceIndex + 1);
							gate.update();
							gate.jumpSequence = 11;
						}
					}
				}
			} else if (rock.timerLimit > -1) {
				// while the hit gate is still open, the platform and gates sink
				if (altNpcs[rock.timerLimit - 1].currentSequenceIndex < 12) {
					// Both fixedY and startY are rewritten together with posY, so the next
					// fixed-point move does not pull the platform back to its old height.
					platformSlots[0].posY += attackParams[3];
					platformSlots[0].fixedY = platformSlots[0].posY << 8;

					platformSlots[0].startY = (short) platformSlots[0].posY;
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
					for (int other = 0; other < rocks.length; other++) {
						anyActive |= rocks[other].active;
					}
					if (!anyActive) {
						for (int other = 0; other < rocks.length; other++) {
							rocks[other].resetCounter = -5;
						}
					}

					// Once every counted gate hit is used up, itemB's script runs, the platform
					// switches to sequence 4, and every active projectile is reset.
					if (rocksRemaining == 0) {
						runScript(itemB, (short) 0, (short) 0);
						platformSlots[0].setSequence(4);
						platformSlots[0].update();
						for (int other = 0; other < projectiles.length; other++) {
							if (projectiles[other].active)
							{
								resetEnemy(other);
							}
						}
					}
				}
			}
		}

		Sprite platform;
		(platform = platformSlots[0]).collidable = true;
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
		physics.triggerObjects(player, (keyPresses & INTERACT_BUFFERED) != 0);

		if (autoPlay) {
			// The camera eases with step 9 normally, and with step 28 once the player has left the
			// margin box, so it catches up faster.
			cameraStep = 9;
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
						startLevel(GameCanvas.gameLevel, false);
						return;
					}
					// With lives left, the player is restarted where it is: motion, input bits,
					// phase and animation are cleared, and the thrown item is hidden.
					player.reinitialize();
					resetPlayerMotion();
					inputFlags = 0;
					keyPresses = 0;
					phase = 0;
					player.setSequence(0);
					player.resetCounter = 0;
					animId = 0;
					bonusItem.active = false;
				}
				player.fixedY = player.posY << 8;
				player.fixedX = player.posX << 8;
				cameraStep = 28;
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

		updateHazards();

		// Phase 13 clears all input and skips object triggers.
		if (phase != 13
		)
			physics.triggerObjects(player, (keyPresses & INTERACT_BUFFERED) != 0);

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
			player.refresh();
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
				// platformSlots[fixedHeightOffset].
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
					(ally = allies[index]).posX = platformSlots[ally.fixedHeightOffset].posX;
					ally.posY = platformSlots[ally.fixedHeightOffset].posY;
					ally.active = platformSlots[ally.fixedHeightOffset].active;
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

		updateHazards();

		if (phase != 13
		)
			physics.triggerObjects(player, (keyPresses & INTERACT_BUFFERED) != 0);

		if (autoPlay) {
			cameraStep = 9;
			// Clamping only applies when isBlockedAt reports no block. The limits run from
			// cameraMinX to maxX, with 8 px past the half view.
			if (!isBlockedAt(player, -1)) {
				player.posX = player.posX < cameraMinX - halfWidth + 8 ? cameraMinX
						- halfWidth + 8
						: player.posX > maxX + halfWidth - 8 ? maxX + halfWidth - 8
						: player.posX;
				player.fixedX = player.posX << 8;
				cameraStep = 28;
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
				player.refresh();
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
			startLevel(GameCanvas.gameLevel, true);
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
		keyPresses &= ~0x100;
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
			if (physics.collides(player)) {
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
			keyPresses = 0;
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
			keyPresses = 0;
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
						startLevel(GameCanvas.gameLevel, false);
					}
				}
			}
			inputFlags = 0;
			keyPresses = 0;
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
			keyPresses = 0;
			if (--idleTimer < 0) {
				player.moveStep();
			}
			return;
		case 13:
			inputFlags = 0;
			keyPresses = 0;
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


}
