/*
 * Models one battle unit as a sprite on an isometric grid, with health, action power, movement
 * range and per-turn status counters, stored in a tagged binary layout. The constructor reads
 * fixed stats, tagged sections and base sprite data, and save2 writes the same layout back. Each
 * turn, resetTurnState counts down effects and clears per-turn targets, while update plays
 * animations and settles a finished attack on pendingTarget, either as a hit through strikeWith or
 * notifyAction, or as a counter through startAttack. For movement, collectCandidates fills the
 * static highlights list, searchPath floods or routes over it, and moveTo or findPath fill path
 * for tryAutoEnd to walk frame by frame. highlights, path, pathIndex, targetX and targetY are
 * static, so each new search replaces the previous one for every unit.
 */
package b;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class Unit extends Battle {

	/**
	 * Battle the unit belongs to; its flags (visible, soundOn, checkMode, hasActed, cardSuit)
	 * steer targeting and damage, and it removes the unit's sprite on death or exit.
	 */
	public Battle owner;

	/** Team of the unit */
	public byte kind2;
	/** Unit class */
	public byte type;
	/** Base movement range */
	public byte speed;

	// ── Resources ──────────────────────────────────────────────────────────

	/** Current action power */
	public short power;
	/** Maximum action power */
	public short maxPower;
	/** Current health (HP) */
	public short health;
	/** Maximum health */
	public short maxHealth;

	/**
	 * isReady returns false while this is 3; save2 writes it in both section 1 and section 3.
	 */
	public byte mode;
	public byte altMode;
	public int experience;

	/** One bit per turn, set when the unit was hit; bit 0 is the current turn */
	public byte actionBits;
	/**
	 * Set when a walk ends in tryAutoEnd or when strikeWith applies an effect; resetTurnState
	 * clears it only once buffTurns is back at -1.
	 */
	public boolean acted;
	/**
	 * Set when an attack animation ends in update; it blocks recoverPower and, unless targetLocked
	 * or owner.checkMode is set, makes isControllable false.
	 */
	public boolean moved;
	/** Set by recoverPower until the next turn */
	public boolean justRecovered;
	/** Attack animation is running */
	public boolean attacking;
	/**
	 * Set on the receiver of an attack; while set, drawFrame paints overlay under the unit and
	 * shadow over it.
	 */
	public boolean dualAction;
	/**
	 * Result of canReach or attachTo in attackTarget; when set, update turns the end of the attack
	 * into a counter strike instead of damage.
	 */
	public boolean blocked;
	/** Unit is dying this turn */
	public boolean dying;

	/** Index of the loaded effect */
	public byte weaponSlot;
	/** Turns left on the effect; -1 when none */
	public short buffTurns = -1;
	/** Turns left before a passive unit expires */
	public byte rage;
	/** Maximum of rage */
	public byte maxRage;

	/** Frames left to show the last damage */
	public short damageTimer;
	/** Damage taken by the last hit */
	public short lastDamage;
	public byte flags;

	public byte actionCost = 3;
	/** Script index restored once an animation ends */
	public int phase = 1;
	/** The battle frame in which update() last ran */
	public int updatedFrame = -1;

	/**
	 * Both are set per type in the constructor; shortRange is passed to getEffectiveDefense when
	 * this unit strikes or picks a card, and longRange to getAdjustedAttack when a cost is
	 * compared with power.
	 */
	public byte shortRange;
	public byte longRange;
	public boolean targetLocked;
	/** Movement doubled by an effect */
	public boolean boosted;
	/** Turns left on the effect that halves movement */
	public byte stunTurns;
	/**
	 * Set by pickAttackTarget; when set on the receiving unit, strikeWith adds the base damage a
	 * second time.
	 */
	public boolean noTarget;
	/** Unit without action power; it cannot act */
	public boolean passive;
	/** Can still act this turn */
	public boolean canAct = true;
	/** Movement range */
	public byte moveRange;

	/** Damage dealt back to an attacker in counterAttack */
	public byte baseDamage;

	/**
	 * Action sprite the unit uses: chosen by chooseTarget, selectWeapon or rollHit, moved across
	 * the screen during an attack, and queried for cost and damage.
	 */
	public Battle target;
	public Battle shadow;
	public Battle overlay;

	/** Sprite of the loaded effect */
	public Battle weaponSprite;
	/** Second layer of the effect sprite, when the effect has one */
	public Battle weaponGlow;
	/** Receiver of the current action: a unit or a group */
	public Object pendingTarget;
	public Unit partnerUnit;
	/** Reachable cells from the last search */
	public static Vector highlights = new Vector();
	/** Route found by searchPath, start first; each element is a Node */
	public static Vector path = new Vector();
	/**
	 * Index into path of the node being walked to; targetX and targetY hold that node's screen
	 * position.
	 */
	public static byte pathIndex;
	public static int targetX;

	public static int targetY;
	public byte lastMenu;
	public byte retargetDelay;
	/**
	 * When set, drawFrame paints status bars instead of the rising damage number.
	 */
	public static boolean showHealthBars;


	/**
	 * Reads kind2, type, speed, power and health, and copies the last two into maxPower and
	 * maxHealth. It then reads a count of tagged sections: tag 0 is baseDamage, 1 mode, 2 altMode,
	 * and 3 the full saved turn state with position. A tag without a case consumes no payload.
	 * save2 writes a count of 4, so all four sections are read before the base sprite data.
	 */
	public Unit(DataInputStream in) throws IOException {
		kind2 = in.readByte();
		type = in.readByte();
		speed = in.readByte();
		power = in.readShort();
		maxPower = power;
		health = in.readShort();
		maxHealth = health;
		// Position stays 0,0 unless section 3 is present, so a saved position of exactly (0,0) is
		// treated as no saved position.
		int savedX = 0, savedY = 0;
		int count = in.readShort();
		while (--count >= 0) {
			switch (in.readByte()) {
				case 0:
					baseDamage = in.readByte();
					break;
				case 1:
					mode = in.readByte();
					break;
				case 2:
					altMode = in.readByte();
					break;
				case 3:
					power = in.readShort();
					health = in.readShort();
					canAct = in.readBoolean();
					moved = in.readBoolean();
					acted = in.readBoolean();
					justRecovered = in.readBoolean();
					buffTurns = in.readShort();
					weaponSlot = in.readByte();
					mode = in.readByte();
					rage = in.readByte();
					baseDamage = in.readByte();
					lastDamage = in.readShort();
					experience = in.readInt();
					boosted = in.readBoolean();
					targetLocked = in.readBoolean();
					stunTurns = in.readByte();
					savedX = in.readInt();
					savedY = in.readInt();
					break;
			}
		}
		// posX and posY are assigned after this call, so the saved position overrides any position
		// the base data sets.
		super.readFromStream(in);
		if (savedX != 0 || savedY != 0) {
			posX = savedX;
			posY = savedY;
			// Effect sprites are not stored, so a running buff or stun rebuilds its sprite from
			// the saved weaponSlot.
			if (buffTurns > -1 || stunTurns > 0) {
				Battle.getUnit(weaponSlot).setupUnit();
				loadWeapon(weaponSlot);
			}
		}
		visible = true;
		active = true;
		super.markEnabled();
		super.setScript(0);
		// kind is the layer that existsAt checks at the unit's cell: 4 for kind2 0, 8 for any
		// other value.
		if (kind2 == 0) {
			kind = 4;
		} else {
			kind = 8;
		}
		// A unit stored with zero power is passive: it never gets canAct and moves only one cell.
		if (maxPower == 0) {
			passive = true;
		} else {
			passive = false;
		}
		if (passive) {
			canAct = false;
			moveRange = 1;
		}
		// Types without a case keep both ranges at 0.
		switch (type) {
			case 0:
				shortRange = 5;
				break;
			case 1:
				longRange = 10;
				break;
			case 2:
				shortRange = 16;
				break;
			case 3:
				longRange = 2;
				break;
			case 4:
				shortRange = 8;
				break;
			case 5:
				longRange = 16;
				break;
			case 6:
			case 13:
			case 14:
				longRange = 20;
				break;
			case 8:
				shortRange = 4;
				break;
		}
	}

	/**
	 * Current power grows only when it was full, so a full bar stays full: 30/30 plus 5 gives
	 * 35/35, while 20/30 plus 5 gives 20/35. Passive units are skipped, so their maxPower stays 0.
	 */
	public void adjustPower(short amount) {
		if (!passive) {
			if (power == maxPower) {
				power += amount;
			}
			maxPower += amount;
		}
	}

	/**
	 * Adds a fifth of maxHealth, rounded down, and keeps full health full; for example 52/52
	 * becomes 62/62, while 40/52 becomes 40/62.
	 */
	public void scaleHealth() {
		addMaxHealth(maxHealth / 5);
	}

	private void addMaxHealth(int amount) {
		if (health == maxHealth) {
			health += amount;
		}
		maxHealth += amount;
	}

	public void resetTurnState() {
		canAct = true;
		// A damage number still showing is cut short and the resting script restored.
		if (damageTimer > 0) {
			damageTimer = 0;
			super.setScript(phase);
		}
		// buffTurns counts down to -1. On reaching -1 the effect is over: acted is cleared, and
		// the effect sprites are dropped unless a stun still runs. For example, 1 becomes 0 and
		// the effect stays; the next call makes it -1 and ends it.
		if (buffTurns > -1) {
			buffTurns--;
		}
		if (buffTurns == -1) {
			acted = false;
			if (stunTurns == 0) {
				weaponSprite = null;
				weaponGlow = null;
			}
		}
		moved = false;
		// A passive unit's rage counts down. At 0 an active unit starts dying: it finishes at once
		// when existsAt finds nothing on its cell and layer; otherwise death script 8 plays and
		// update finishes the death once dying is seen.
		if (passive) {
			if (rage > 0) {
				rage--;
				if (rage == 0 && active) {
					dying = true;
					if (!existsAt(cellX, cellY, kind)) {
						finishDeath();
					} else {
						super.setScript(8);
					}
				}
			}
			canAct = false;
		}
		if (stunTurns > 0) {
			stunTurns--;
		}
		// Shifts the hit history so bit 0 is free for this turn; hasAllActions reads the lowest
		// three bits.
		actionBits <<= 1;
		justRecovered = false;
		attacking = false;
		dualAction = false;
		boosted = false;
		targetLocked = false;
		noTarget = false;
		target = null;
		pendingTarget = null;
		shadow = null;
		overlay = null;
	}

	/**
	 * Draws the unit in layers from bottom to top: effect glow, overlay, the unit itself, bars or
	 * damage number, effect sprite, marker and shadow. Returns whether the unit is active.
	 */
	public boolean drawFrame(int offsetX, int offsetY) {
		if (active) {
			if ((buffTurns > -1 || stunTurns > 0) && weaponGlow != null) {
				weaponGlow.drawFrame(offsetX, offsetY);
			}
			if (dualAction && overlay != null) {
				overlay.drawFrame(offsetX, offsetY);
			}
			super.drawFrame(offsetX, offsetY);
			if (showHealthBars) {
				paintStatusBars(offsetX, offsetY);
			} else if (damageTimer > 0) {
				// The number rises as damageTimer counts down from 20, drawn 20 - timer pixels
				// above the base; a timer of 15 draws it 5 pixels up.
				drawString(2, "-" + lastDamage,
						posX + offsetX,
						posY + offsetY + frames[0][2] - (20 - damageTimer),
						33);
			}
			if (buffTurns > -1 || stunTurns > 0) {
				// Relies on loadWeapon having created weaponSprite whenever a buff or stun is
				// running.
				weaponSprite.drawFrame(offsetX, offsetY);
			}
			if (attacking) {
				target.shiftBy(offsetX, offsetY);
			}
			// The marker appears on a living unit whenever needsRedraw is false; its variant is 0
			// for kind2 0 and 1 otherwise.
			if (!needsRedraw() && health > 0) {
				marker.setFrameVariant(kind2 == 0 ? 0 : 1, 0);
				marker.drawFrame(
						posX + offsetX,
						posY + offsetY + frames[0][2] / 2);
			}
			if (dualAction) {
				shadow.drawFrame(offsetX, offsetY);
			}
		}
		return active;
	}

	/**
	 * Draws 20-pixel bars around the unit's x: red health at the base, then blue power and green
	 * rage on the same row 8 pixels above. drawBar skips a bar whose maximum is 0, so a passive
	 * unit shows no power bar.
	 */
	private void paintStatusBars(int offsetX, int offsetY) {
		offsetX = posX + offsetX - 10;
		offsetY = posY + offsetY + frames[0][2] - 4;
		drawBar(offsetX, offsetY, 20, 4, 0xff0000, health, maxHealth);
		drawBar(offsetX, offsetY - 8, 20, 4, 0xff, power, maxPower);
		drawBar(offsetX, offsetY - 8, 20, 4, 0xff00, rage, maxRage);
	}

	/**
	 * With flag set, the block is drawn at the top left; otherwise it sits near the bottom right
	 * with the name anchored at the right screen edge.
	 */
	public void paintInfo(boolean flag) {
		int startX = 5;
		int startY = 2;
		if (!flag) {
			startX = screenWidth - 10 - 40;
			startY = DemoScreen.height - 4 - 4 - 3 - getFontHeight(2)
					- 8 - 6;
			drawString(2, getName(),
					screenWidth - 5,
					startY,
					24);
		} else {
			drawString(2, getName(),
					5, 2,
					20);
		}
		startY += getFontHeight(2) + 2;
		drawBar(startX, startY, 40, 4, 0xff0000, health, maxHealth);
		startY += 7;
		drawBar(startX, startY, 40, 4, 0xff, power, maxPower);
		drawBar(startX, startY, 40, 4, 0xff00, rage, maxRage);
	}

	/**
	 * The fill is value * width / maxValue inside a frame width + 3 wide: health 30 of 120 with
	 * width 40 fills 10 pixels. A zero maximum draws nothing, which also avoids dividing by zero.
	 */
	public static void drawBar(int posX, int posY, int width,
			int height, int color, int value, int maxValue) {
		if (maxValue == 0) {
			return;
		}
		value = value * width / maxValue;
		GMIDlet.graphics.setColor(color);
		GMIDlet.graphics.drawRect(posX, posY, width + 3, height);
		GMIDlet.graphics.fillRect(posX + 2, posY + 2, value, height - 3);
	}

	/**
	 * Draws the wrapped type description, health number and bar, then a power bar, a rage bar or
	 * an empty row, and returns the y just below the block.
	 */
	public int paintDetails(int posX, int posY) {
		int margin = (screenWidth - 8) / 2;
		String[] desc = Battle.wrapText(
				LoadScreen.getText(1, type), margin, 2);
		// A one-line description is drawn one line lower, so both branches advance posY by one
		// font-2 line.
		if (desc.length == 1) {
			posY += getFontHeight(2);
			drawString(2, desc[0],
					posX, posY, 3);
		} else {
			drawString(2, desc[0],
					posX, posY, 17);
			posY += getFontHeight(2);
			drawString(2, desc[1],
					posX, posY, 17);
		}
		posY += getFontHeight(2) + 3;
		drawString(0, "" + health,
				posX, posY, 17);
		posY += getFontHeight(0);
		drawBar(posX - 20, posY, 40, 4, 0xff0000, health, maxHealth);
		posY += 7;
		if (maxPower > 0) {
			drawBar(posX - 20, posY, 40, 4, 0xff, power, maxPower);
			posY += 7;
			drawString(0, "" + power,
					posX, posY, 17);
		} else if (rage > 0) {
			drawBar(posX - 20, posY, 40, 4, 0xff00, rage, maxRage);
			posY += 7;
			drawString(0,
					LoadScreen.getText(2, 5) + ": " + rage,
					posX, posY, 17);
		} else {
			// The empty row keeps the returned height the same in all three branches.
			posY += 7;
		}
		return posY + getFontHeight(0) + 5;
	}

	/**
	 * Equals the height paintDetails advances: two font-2 lines, 3, two font-0 lines, two 7-pixel
	 * bar rows (8 + 6) and 5.
	 */
	public static int getInfoWidth() {
		return getFontHeight(2) * 2 + 3
				+ getFontHeight(0) * 2 + 8 + 6 + 5;
	}

	/**
	 * Projects each cell isometrically, 20 pixels across and 10 down per step; col 2, row 3 draws
	 * image 6 at originX + 20 and originY + 60.
	 */
	public static void paintHighlights(int offsetX, int offsetY) {
		for (int i = 0; i < highlights.size(); i++) {
			Node current = (Node) highlights.elementAt(i);
			short col = current.col;
			short row = current.row;
			GMIDlet.drawImageById(6,
					originX + 20 * (row - col) + offsetX,
					originY + 10 * (row + col) + 10 + offsetY,
					3);
		}
	}

	/**
	 * Recording the frame lets step skip a second update in the same frame.
	 */
	public void update() {
		updatedFrame = frameCount;
		super.step();
		// When the action sprite finishes moving, its cost is paid from power. A second completed
		// action, with moved already set, clears targetLocked and owner.checkMode. An unblocked
		// attack is delivered to the receiver; a blocked one makes the receiver counter with half
		// the effect's strength.
		if (attacking && target.checkMoveDone()) {
			power -= target.getAdjustedAttack(longRange);
			attacking = false;
			if (moved) {
				targetLocked = false;
				owner.checkMode = false;
			}
			moved = true;
			if (!blocked) {
				if (pendingTarget instanceof Unit) {
					((Unit) pendingTarget).strikeWith(target, this);
				} else {
					((Battle) pendingTarget).notifyAction(target, this);
				}
			} else {
				dualAction = true;
				shadow = target.secondary;
				Unit striker;
				if (pendingTarget instanceof Unit) {
					striker = (Unit) pendingTarget;
				} else {
					striker = ((Battle) pendingTarget)
							.findPile(target);
				}
				striker.startAttack(this, shadow,
						target.getEffectiveDefense(type) / 2);
			}
			if (target.getEffectiveDefense(type) > 0) {
				owner.visible = false;
				owner.soundOn = false;
			}
		}
		if (buffTurns > -1 || stunTurns > 0) {
			weaponSprite.step();
			if (weaponGlow != null) {
				weaponGlow.step();
			}
			// A stun effect follows the unit, while a buff effect stays where it was loaded.
			if (stunTurns > 0) {
				weaponSprite.posX = posX;
				weaponSprite.posY = posY;
				if (weaponGlow != null) {
					weaponGlow.posX = posX;
					weaponGlow.posY = posY;
				}
			}
		}
		if (damageTimer > 0) {
			damageTimer--;
		}
		// A death flagged by applyDamage or resetTurnState completes here. Otherwise a finished
		// script (-1) returns to the resting phase that queuePhase saved.
		if (dying) {
			finishDeath();
		} else if (currentScriptId == -1) {
			super.setScript(phase);
		}
	}

	// Units on screen are stepped by the sprite list each frame; the acting unit, which the battle
	// has already updated in this frame (states 14 and 18), is not updated again.
	public void step() {
		if (updatedFrame != frameCount) {
			update();
		}
	}

	/**
	 * Updates only when existsAt finds nothing on the unit's own cell and layer.
	 */
	public void actIfFree() {
		if (!existsAt(cellX, cellY, kind)) {
			update();
		}
	}

	/**
	 * removeSprite receives the dying flag before it is cleared; the turn reset then also clears
	 * all targets of the dead unit.
	 */
	public void finishDeath() {
		active = false;
		owner.removeSprite(this, dying);
		dying = false;
		resetTurnState();
		finishTurn();
	}

	/**
	 * Removal is queued only when no rage is left.
	 */
	public void finishTurn() {
		if (rage == 0) {
			Battle.queueRemove(spriteIndex);
		}
	}

	/**
	 * Deals baseDamage to the attacker through its applyDamage, which plays its hit or death
	 * animation. This unit turns along the line from the attacker and plays action script 6. If
	 * the unit could already act, targetLocked is cleared.
	 */
	public void counterAttack(Unit attacker) {
		if (canAct) {
			targetLocked = false;
		}
		canAct = true;
		attacker.applyDamage((short) baseDamage);
		super.setDirection(posX - attacker.posX,
				posY - attacker.posY, 0);
		queuePhase(6);
	}

	/**
	 * Requires target to be set. The receiver is resolved first, then the card kind applies its
	 * side effect, then action script 6 starts. Finally the receiver is prepared: a Unit gets
	 * dualAction, shadow and overlay, and blocked records whether it can answer; a group gets the
	 * sprite placed at this unit and attachTo decides blocked.
	 */
	public void attackTarget(Battle taker) {
		pendingTarget = pickAttackTarget(taker);
		if (taker != null) {
			super.setDirection(posX - taker.posX,
					posY - taker.posY, 0);
		}
		targetUnit = this;
		owner.hasActed |= target.isInactive();
		attacking = true;
		// Kinds 12 and 13 cast pendingTarget to Unit, so for them pickAttackTarget must have
		// returned a unit.
		switch (target.kind) {
			case 8:
				owner.visible = true;
				break;
			case 10:
				((Battle) pendingTarget).markRefresh();
				break;
			case 11:
				owner.cardSuit = (byte) target.cardGroup;
				break;
			case 12:
				((Unit) pendingTarget).boosted = true;
				break;
			case 13:
				((Unit) pendingTarget).stunTurns = target.cardGroup;
				((Unit) pendingTarget).loadWeapon(target.kind);
				break;
			case 14:
				owner.hasMoved = true;
				break;
			case 19:
				((Battle) pendingTarget).active = true;
				break;
			case 21:
				((Battle) pendingTarget).soundOn = true;
				break;
		}
		queuePhase(6);
		if (pendingTarget instanceof Unit) {
			((Unit) pendingTarget).dualAction = true;
			((Unit) pendingTarget).shadow = target.initSelected(posX,
					posY, ((Unit) pendingTarget).posX,
					((Unit) pendingTarget).posY);
			((Unit) pendingTarget).overlay = target.getExtraChild();
			blocked = ((Unit) pendingTarget).canReach(target);
		} else {
			target.setPosition(posX, posY);
			blocked = ((Battle) pendingTarget).attachTo(target);
		}
	}

	/**
	 * Begins a counter strike on attacker with the given sprite and strength. The later update of
	 * this unit delivers it through strikeWith on the attacker.
	 */
	private void startAttack(Unit attacker,
			Battle weapon, int power) {
		attacking = true;
		dualAction = false;
		shadow = null;
		pendingTarget = attacker;
		queuePhase(6);
		target.applyPreset(posX, posY,
				attacker.posX, attacker.posY, weapon, power);
	}

	/**
	 * Decides whether this unit answers an incoming action. It refuses when it cannot be
	 * controlled, when soundOn is set on its owner or the taker, when it is its own receiver, or
	 * when findMatches has nothing affordable. Units with kind2 other than 0 roll through rollHit;
	 * kind2 0 hands the choice to the player through pickerUnit and state 16 and returns true.
	 */
	public boolean canReach(Battle taker) {
		if (!isControllable() || owner.soundOn || taker.soundOn) {
			return false;
		}
		if (pendingTarget == this) {
			return false;
		}
		Battle[] units = owner.findMatches(taker, power, longRange);
		if (units == null) {
			return false;
		}
		if (kind2 != 0) {
			return rollHit(units, taker.isAttacking());
		}
		pickerUnit = this;
		Battle.current.changeState(16);
		return true;
	}

	public void selectWeapon(byte index) {
		shadow = null;
		dualAction = false;
		target = matchBuffer[index];
	}

	/**
	 * Chance of answering is 50% minus spent power rounded down to tens: maxPower 80 with power 45
	 * has spent 35, so 30 is taken off and the chance is 20%. From 50 spent the chance is 0. When
	 * the taker is attacking, the chance is a fixed 70%. On success, the first match is used and
	 * the shadow's script is stopped.
	 */
	private boolean rollHit(Battle[] unitRef, boolean isAttack) {
		int threshold = 50 - (maxPower - power) / 10 * 10;
		if (isAttack) {
			if (randomBelow(100) < 70) {
				target = unitRef[0];
				if (shadow != null) {
					shadow.currentScriptId = -1;
				}
				pickerUnit = this;
				return true;
			}
		} else if (randomBelow(100) < threshold) {
			target = unitRef[0];
			if (shadow != null) {
				shadow.currentScriptId = -1;
			}
			pickerUnit = this;
			return true;
		}
		return false;
	}

	/**
	 * In 70% of calls, picks the active valid card with the highest defence; only values above 0
	 * count, so target may become null. Otherwise it picks a random index. If that card is
	 * inactive or fails canTarget, it scans the other cards cyclically with the stricter
	 * isValidTarget; if none passes, target keeps its old value.
	 */
	public void chooseTarget() {
		if (randomBelow(100) < 70) {
			Battle chosen = null;
			byte bestDefense = 0;
			for (int i = 0; i < owner.leftCount; i++) {
				Battle candidate = owner.leftCards[i];
				if (candidate.active && isValidTarget(candidate)
						&& candidate.getEffectiveDefense(shortRange)
								> bestDefense) {
					chosen = candidate;
					bestDefense = candidate
							.getEffectiveDefense(shortRange);
				}
			}
			target = chosen;
		} else {
			byte idx = (byte) randomBelow(owner.leftCount);
			Battle chosen = owner.leftCards[idx];
			if (!chosen.active || !canTarget(chosen)) {
				int remaining = owner.leftCount;
				while (--remaining > 0) {
					if (++idx >= owner.leftCount) {
						idx = 0;
					}
					if (owner.leftCards[idx].active
							&& isValidTarget(owner.leftCards[idx])) {
						target = owner.leftCards[idx];
						break;
					}
				}
			} else {
				target = owner.leftCards[idx];
			}
		}
	}

	/**
	 * Prefers the valid card with the highest defence, above 0, whose cardValue is at least
	 * minLevel. If none exists, 80% of calls fall back to a random index with a cyclic scan from
	 * it, and the rest leave target unchanged.
	 */
	public void chooseStrongestTarget(int minLevel) {
		byte bestDefense = 0;
		int bestIndex = -1;
		for (int i = 0; i < owner.leftCount; i++) {
			Battle candidate = owner.leftCards[i];
			if (isValidTarget(candidate)
					&& candidate.getEffectiveDefense(type)
							> bestDefense
					&& candidate.cardValue >= minLevel) {
				bestDefense = owner.leftCards[i]
						.getEffectiveDefense(type);
				bestIndex = i;
			}
		}
		if (bestIndex != -1) {
			target = owner.leftCards[bestIndex];
		} else if (randomBelow(100) < 80) {
			byte idx = (byte) randomBelow(owner.leftCount);
			Battle chosen = owner.leftCards[idx];
			if (chosen.active || !canTarget(chosen)) {
				int remaining = owner.leftCount;
				while (--remaining > 0) {
					idx++;
					if (idx >= owner.leftCount) {
						idx = 0;
					}
					if (!owner.leftCards[idx].active
							&& isValidTarget(owner.leftCards[idx])) {
						target = owner.leftCards[idx];
						break;
					}
				}
			} else {
				target = owner.leftCards[idx];
			}
		}
	}

	/**
	 * Beyond canTarget, rejects cards whose effect is already in force. These are the flags
	 * attackTarget sets: firstTeam.active for kind 19, owner.visible for 8, firstTeam.soundOn for
	 * 21 and owner.cardSuit for 11.
	 */
	private boolean isValidTarget(Battle candidate) {
		if (!canTarget(candidate)
				|| firstTeam.active && candidate.kind == 19
				|| owner.visible && candidate.kind == 8
				|| firstTeam.soundOn && candidate.kind == 21
				|| owner.cardSuit > 0 && candidate.kind == 11) {
			return false;
		}
		return true;
	}

	// The cheat that lets a side lose all its units.
	public void runAi() {
		applyDamage(health);
	}

	// The unit leaves the battle through an exit cell.
	public void deactivate() {
		active = false;
		owner.removeSprite(this, false);
	}

	public String getStatus() {
		return health + "/" + maxHealth;
	}

	// A unit without power strikes a neighbouring enemy instead of casting.
	public boolean isHealer() {
		return passive;
	}

	public boolean isIdle() {
		if (!attacking && !blocked) {
			return true;
		}
		return false;
	}

	/**
	 * Called each frame while walking. Inside a box of less than 3 pixels around the current node
	 * it moves to the next node. After the last node it stops, restores the resting script, marks
	 * acted and returns true; a second completed walk also clears targetLocked.
	 */
	public boolean tryAutoEnd() {
		if (posX > targetX - 3 && posX < targetX + 3
				&& posY > targetY - 3 && posY < targetY + 3) {
			pathIndex++;
			if (pathIndex < path.size()) {
				targetX = screenX(
						((Node) path.elementAt(pathIndex)).col,
						((Node) path.elementAt(pathIndex)).row);
				targetY = screenY(
						((Node) path.elementAt(pathIndex)).col,
						((Node) path.elementAt(pathIndex)).row);
				moveCursorStep();
				return false;
			}
			clamp(0, 0);
			super.setScript(currentScriptId % 2);
			if (acted) {
				targetLocked = false;
			}
			acted = true;
			return true;
		}
		moveCursorStep();
		return false;
	}

	/**
	 * Divides the remaining offset by distance / 3, so the unit moves about 3 pixels per frame.
	 * For an offset of (30,40), isqrt(2500) is 50, then 16, giving a step of (1,2). Under 3 pixels
	 * the step is zero.
	 */
	private void moveCursorStep() {
		int deltaX = targetX - posX;
		int deltaY = targetY - posY;
		int dist;
		if ((dist = isqrt(deltaX * deltaX + deltaY * deltaY)
				/ 3) == 0) {
			dy = 0;
			dx = 0;
		} else {
			dx = deltaX / dist;
			dy = deltaY / dist;
		}
		super.setDirection(-dx, -dy, 2);
	}

	/**
	 * Builds the floor square root bit by bit from bit 15, keeping each bit whose square stays at
	 * or below value: 50 gives 4, then 6, then 7. An exact square returns early, and a negative
	 * value returns -1.
	 */
	public static int isqrt(int value) {
		if (value < 0) {
			return -1;
		}
		if (value == 0) {
			return 0;
		}
		int mask;
		if (value <= 2) {
			mask = 2;
		} else {
			mask = 1 << 15;
		}
		int result = 0;
		while (mask != 0) {
			int sq;
			if ((sq = (result + mask) * (result + mask)) <= value) {
				result += mask;
			}
			if (sq == value) {
				return result;
			}
			mask >>= 1;
		}
		return result;
	}

	/**
	 * Speed is doubled when boosted, loses half when stunned and gains 1 when owner.canIncrease is
	 * set; speed 5, boosted and stunned, gives 5 + 5 - 2 = 8.
	 */
	public int effectiveRange() {
		return speed
				+ (boosted ? speed : 0)
				- (stunTurns > 0 ? speed / 2 : 0)
				+ (owner.canIncrease ? 1 : 0);
	}

	public String getName() {
		return LoadScreen.getText(1, type);
	}

	public String targetName() {
		if (target != null) {
			return LoadScreen.getText(0, target.kind * 2);
		}
		return "";
	}

	/**
	 * Returns the layer of the units an action affects. Normally this is the other side's kind (8
	 * for kind2 0, 4 otherwise); with target.soundOn it is the unit's own kind, matching
	 * pickAttackTarget's choice of its own group.
	 */
	private byte attackRadius() {
		if (target.soundOn) {
			return (byte) (kind2 == 0 ? 4 : 8);
		}
		return (byte) (kind2 != 0 ? 4 : 8);
	}

	/**
	 * Uses the owner group when target.soundOn is set, otherwise the opposing team. It returns
	 * this unit for a card with baseDefense when owner.soundOn or shouldTrigger holds, otherwise
	 * the group's sprite for taker, or the whole group when taker is null.
	 */
	private Object pickAttackTarget(Battle taker) {
		Battle group;
		if (target.soundOn) {
			group = owner;
		} else if (kind2 == 0) {
			group = secondTeam;
		} else {
			group = firstTeam;
		}
		boolean flag = owner.shouldTrigger();
		if (owner.active && !flag) {
			noTarget = true;
		} else {
			noTarget = false;
		}
		if (target.baseDefense > 0
				&& (owner.soundOn || flag)) {
			return this;
		}
		if (taker != null) {
			return group.findFirstSprite(taker);
		}
		return group;
	}

	/**
	 * Not ready with mode 3, or once it has acted while either targetLocked is off or an effect is
	 * running.
	 */
	public boolean isReady() {
		if (acted && (!targetLocked || buffTurns != -1)
				|| mode == 3) {
			return false;
		}
		return true;
	}

	private boolean hasEnemyInRange() {
		for (int i = 0; i < owner.leftCount; i++) {
			if (owner.leftCards[i].getAdjustedAttack(longRange)
					<= power) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true when canAct is off, or when the unit is both passive and targetLocked.
	 */
	public boolean canStillAct() {
		if (canAct && (!targetLocked || !passive)) {
			return false;
		}
		return true;
	}

	/**
	 * False only after moving, with neither targetLocked nor owner.checkMode set.
	 */
	private boolean isControllable() {
		if (moved && !targetLocked && !owner.checkMode) {
			return false;
		}
		return true;
	}

	public boolean hasAnyTarget() {
		if (isControllable() && owner.leftCount > 0
				&& hasEnemyInRange()) {
			return true;
		}
		return false;
	}

	/**
	 * A card is allowed when the unit is controllable, the card's cost fits in power, and the card
	 * is not inactive while owner.hasActed is set.
	 */
	public boolean canTarget(Battle candidate) {
		if (moved && !targetLocked && !owner.checkMode
				|| (candidate.getAdjustedAttack(longRange) > power
						|| candidate.isInactive() && owner.hasActed)) {
			return false;
		}
		return true;
	}

	/**
	 * False for a unit that just stood by, is dead, or is neither ready, nor has a target, nor can
	 * still act.
	 */
	public boolean needsRedraw() {
		if (!isReady() && !hasAnyTarget() && !canStillAct()
				|| justRecovered || health <= 0) {
			return false;
		}
		return true;
	}

	public boolean inAttackRange(Battle candidate) {
		if (isControllable() && owner.findMatches(
				candidate, power, longRange) != null) {
			return true;
		}
		return false;
	}

	/**
	 * True when the unit was hit in each of the last three turns, bits 0 to 2.
	 */
	public boolean hasAllActions() {
		if ((actionBits & 7) == 7) {
			return true;
		}
		return false;
	}

	public void unblock() {
		blocked = false;
	}

	public static boolean isHighlighted(Battle candidate) {
		for (int i = 0; i < highlights.size(); i++) {
			if (((Node) highlights.elementAt(i))
					.matches(candidate.cellX, candidate.cellY)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plays animBase plus the direction parity (currentScriptId mod 2) and saves that parity in
	 * phase for later restores. For example, script 7 becomes 1 and plays animBase + 1. With no
	 * script running, phase becomes 1. Callers use 6 for action, 4 for hit and 0 for death.
	 */
	private void queuePhase(int animBase) {
		if (currentScriptId != -1) {
			if (currentScriptId > 1) {
				currentScriptId %= 2;
			}
			phase = currentScriptId;
			super.setScript(currentScriptId + animBase);
		} else {
			phase = 1;
			super.setScript(animBase);
		}
	}

	/**
	 * Clears the static affected list, marks a hit in this turn's bit and shows a positive amount
	 * for 20 frames. Health is clamped at 0 and starts death, which update completes.
	 */
	private void applyDamage(short damage) {
		affected.removeAllElements();
		lastDamage = damage;
		health -= damage;
		actionBits |= 1;
		if (damage > 0) {
			damageTimer = 20;
		}
		if (health <= 0) {
			health = 0;
			dying = true;
			queuePhase(0);
		} else {
			queuePhase(4);
		}
	}

	/**
	 * Card kind 18 does nothing while owner.hasMoved is set, which attackTarget sets for kind 14;
	 * it only marks the current battle as selected.
	 */
	public void strikeWith(Battle taker, Unit striker) {
		if (taker.kind == 0x12 && owner.hasMoved) {
			Battle.current.setSelected(true);
			return;
		}
		
		// Damage starts from the card's defence against the striker's shortRange, and bonuses are
		// added to that base: half with hasType4, the full base with visible or noTarget, and half
		// with cardSuit. A base of 20 with all of them gives 60.
		short damage = (short) taker
				.getEffectiveDefense(striker.shortRange);
		lastDamage = damage;
		
		if (striker.owner.hasType4) {
			lastDamage += damage / 2;
		}
		
		if (striker.owner.visible || noTarget) {
			lastDamage += damage;
		}
		
		if (striker.owner.cardSuit > 0) {
			lastDamage += (short) (damage / 2);
		}
		
		blocked = false;
		dualAction = false;
		
		// An attacking card leaves a buff for cardGroup turns and loads the striker's card sprite;
		// a type-two card only has its attack state cleared.
		if (taker.isAttacking()) {
			buffTurns = (short) taker.cardGroup;
			acted = true;
			loadWeapon(striker.target.kind);
		} else if (taker.isTypeTwo()) {
			taker.clearAttackState();
		}
		shadow = null;
		applyDamage(lastDamage);
	}

	/**
	 * Builds the effect sprite from cellRow[kind] with script 2 at the unit, plus a glow layer
	 * with script 5 when that entry has extraFlag. weaponSlot is kept so the constructor can
	 * rebuild both from a save.
	 */
	private void loadWeapon(byte kind) {
		weaponSlot = kind;
		weaponSprite = new Battle(
				((Battle) cellRow[kind]).primary);
		weaponSprite.setScript(2);
		weaponSprite.posX = posX;
		weaponSprite.posY = posY;
		weaponSprite.active = true;
		if (((Battle) cellRow[kind]).extraFlag) {
			weaponGlow = new Battle(weaponSprite);
			weaponGlow.setScript(5);
		}
	}

	public boolean hasPendingAction() {
		if (buffTurns <= -1 && stunTurns <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Restores 14% of max power in 8.8 fixed point, capped at the maximum. For example, max 100
	 * gives (25600/100*14)>>8 = 14. Nothing is restored if the unit moved or already stood by.
	 */
	public void recoverPower() {
		if (!moved && !justRecovered) {
			power += (maxPower << 8) / 100 * 14 >> 8;
			if (power > maxPower) {
				power = maxPower;
			}
		}
		// Set even when nothing is restored, so a second call gives nothing until resetTurnState
		// clears it.
		justRecovered = true;
	}

	/**
	 * Collects the cells within moveRange, then gathers into affected every unit found on them at
	 * layer offset, and returns how many there are.
	 */
	public int countAffected(int offset) {
		affected.removeAllElements();
		collectCandidates(moveRange, 2);
		highlightCandidates(offset);
		return affected.size();
	}

	/**
	 * The card's cardValue is the radius. Cells without a line of open cells back to the unit are
	 * dropped; because the pass runs backwards over highlights, cells removed earlier no longer
	 * count as open for later checks.
	 */
	public int countReachable() {
		byte distance = attackRadius();
		byte range = target.cardValue;
		affected.removeAllElements();
		collectCandidates(range, 2);
		for (int i = highlights.size() - 1; i >= 0; i--) {
			if (!canReachNode(this,
					(Node) highlights.elementAt(i))) {
				highlights.removeElementAt(i);
			}
		}
		highlightCandidates(distance);
		return affected.size();
	}

	/**
	 * Steps a Bresenham line in screen pixels from the unit to the cell centre, swapping axes for
	 * steep lines and ends so x increases. Every ninth pixel, starting with the first, the cell
	 * under the point must be in highlights.
	 */
	private static boolean canReachNode(Battle unit, Node node) {
		int startX = unit.posX;
		int startY = unit.posY;
		int endX = screenX(node.col, node.row);
		int endY = screenY(node.col, node.row);
		boolean swapped = Math.abs(endY - startY)
				> Math.abs(endX - startX);
		if (swapped) {
			int temp = startX;
			startX = startY;
			startY = temp;
			temp = endX;
			endX = endY;
			endY = temp;
		}
		if (startX > endX) {
			int temp = startX;
			startX = endX;
			endX = temp;
			temp = startY;
			startY = endY;
			endY = temp;
		}
		int dx = endX - startX;
		int dy = Math.abs(endY - startY);
		int err = -(dx + 1) / 2;
		int y = startY;
		int step;
		if (startY < endY) {
			step = 1;
		} else {
			step = -1;
		}
		for (int x = startX; x <= endX; x++) {
			if ((x - startX) % 9 == 0) {
				if (swapped) {
					if (!isNodeHighlighted(y, x)) {
						return false;
					}
				} else if (!isNodeHighlighted(x, y)) {
					return false;
				}
			}
			if ((err += dy) >= 0) {
				y += step;
				err -= dx;
			}
		}
		return true;
	}

	private static boolean isNodeHighlighted(int x, int y) {
		short col = toCellX(x, y);
		short row = toCellY(x, y);
		for (int i = 0; i < highlights.size(); i++) {
			if (((Node) highlights.elementAt(i))
					.matches(col, row)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scans a grid of (2·range+1) columns by (2·range+2) rows in screen space. It keeps points
	 * within manhattan distance range of column range, row range+1, inside the world, below y 60
	 * and free on layer height. Height 14 also needs tile flag bit 0 clear. Range 2 scans 5 × 6
	 * points.
	 */
	public void collectCandidates(int range, int height) {
		highlights.removeAllElements();
		boolean fullScan = height == 14;
		if (fullScan) {
			current.paintRect(posX, posY,
					Math.abs(centerX - range * 20) + 40,
					Math.abs(centerY - range * 10) + 20);
		} else {
			current.centerOn(Math.abs(centerX - range * 20) + 20,
					Math.abs(centerY - range * 10) + 10);
		}
		int size = range * 2;
		int startX = posX - size * 20;
		int startY = posY;
		int x = startX;
		int y = startY;
		for (int row = 0; row <= size + 1; row++) {
			for (int col = 0; col <= size; col++) {
				if (manhattan(range, range + 1, col, row) <= range
						&& x > 0 && x < worldView.totalWidth
						&& y > 60 && y < worldView.totalHeight) {
					short cellCol = toCellX(x, y);
					short cellRow = toCellY(x, y);
					if (fullScan) {
						if ((worldView.getTileFlags(x, y) & 1) == 0
								&& !existsAt(cellCol, cellRow, height)) {
							highlights.addElement(new Node(
									cellCol, cellRow, 0, null));
						}
					} else if (!existsAt(cellCol, cellRow, height)) {
						highlights.addElement(new Node(
								cellCol, cellRow, 0, null));
					}
				}
				// A column step moves 20 right and 10 up; each new row restarts 20 right and 10
				// down from the start point.
				x += 20;
				y -= 10;
			}
			x = startX + Math.abs(row) * 20;
			y = startY + Math.abs(row) * 10;
		}
		if (fullScan) {
			Battle.current.centerOn(40, 40);
		}
		// A -1,-1 goal is never reached, so the search floods every cell reachable within range
		// steps and replaces highlights with the cells it visited.
		searchPath((short) -1, (short) -1, range);
	}

	/**
	 * The argument is passed to findAt as the layer; countReachable passes a unit kind, 4 or 8.
	 * Found units are added to affected in reverse order of highlights.
	 */
	public static void highlightCandidates(int range) {
		for (int i = highlights.size() - 1; i >= 0; i--) {
			Battle unit;
			if ((unit = findAt(
					((Node) highlights.elementAt(i)).col,
					((Node) highlights.elementAt(i)).row,
					range)) != null) {
				affected.addElement(unit);
			}
		}
	}

	public static int manhattan(int x1, int y1, int x2, int y2) {
		x1 = Math.abs(x1 - x2);
		y1 = Math.abs(y1 - y2);
		return x1 + y1;
	}

	/**
	 * path[0] is the start cell, so walking begins at path[1]; with one node or none, nothing
	 * moves.
	 */
	public void moveTo(int posX, int posY) {
		searchPath(toCellX(posX, posY), toCellY(posX, posY),
				effectiveRange());
		if (path.size() > 1) {
			pathIndex = 1;
			targetX = screenX(
					((Node) path.elementAt(pathIndex)).col,
					((Node) path.elementAt(pathIndex)).row);
			targetY = screenY(
					((Node) path.elementAt(pathIndex)).col,
					((Node) path.elementAt(pathIndex)).row);
			moveCursorStep();
		}
	}

	/**
	 * Returns the route length: 0 when the cell is unreachable, 1 when the unit already stands
	 * there.
	 */
	public int findPath(short col, short row) {
		searchPath(col, row, effectiveRange());
		if (path.size() > 1) {
			pathIndex = 1;
			targetX = screenX(
					((Node) path.elementAt(pathIndex)).col,
					((Node) path.elementAt(pathIndex)).row);
			targetY = screenY(
					((Node) path.elementAt(pathIndex)).col,
					((Node) path.elementAt(pathIndex)).row);
			moveCursorStep();
		}
		return path.size();
	}

	/**
	 * Expands from the unit's cell to the four orthogonal neighbours (|dc| != |dr| excludes the
	 * centre and diagonals). Only cells in highlights are used, and nextNode refuses any beyond
	 * maxSteps. Cells already open or visited, by Node.equals, are skipped.
	 */
	private int searchPath(short destinationCol,
			short destinationRow, int maxSteps) {
		short startCol = toCellX(posX, posY);
		short startRow = toCellY(posX, posY);
		Vector frontier = new Vector();
		Vector visited = new Vector();
		path.removeAllElements();
		Node goal = new Node(destinationCol,
				destinationRow, 0, null);
		frontier.addElement(
				new Node(startCol, startRow, 0, null));
		while (frontier.size() > 0) {
			Node current = (Node) frontier.firstElement();
			frontier.removeElementAt(0);
			if (!current.equals(goal)) {
				for (int dc = -1; dc < 2; dc++) {
					for (int dr = -1; dr < 2; dr++) {
						if (dc != 0 || dr != 0) {
							if (Math.abs(dc) != Math.abs(dr)) {
								Node next = nextNode(
										current.col + dc,
										current.row + dr,
										current, maxSteps);
								if (next != null) {
									int openIndex;
									if ((openIndex = frontier.indexOf(
											next)) >= 0) {
										frontier.elementAt(
												openIndex);
									} else {
										int closedIndex;
										if ((closedIndex = visited
												.indexOf(next)) >= 0) {
											visited.elementAt(
													closedIndex);
										} else {
											frontier
													.removeElement(null);
											visited
													.removeElement(null);
											insertSorted(frontier,
													next);
										}
									}
								}
							}
						}
					}
				}
				visited.addElement(current);
			} else {
				// Walks the parent chain, inserting at the front so path runs from start to goal;
				// if the frontier empties first, path stays empty.
				for (; current != null; current = current.parent) {
					path.insertElementAt(current, 0);
				}
				break;
			}
		}
		if (destinationCol == -1 && destinationRow == -1) {
			highlights = visited;
		}
		return path.size();
	}

	/**
	 * Inserts before the first node with a larger end, so nodes with equal ends keep first-in,
	 * first-out order.
	 */
	private static void insertSorted(Vector list, Node node) {
		for (int i = 0; i < list.size(); i++) {
			if (((Node) list.elementAt(i)).end > node.end) {
				list.insertElementAt(node, i);
				return;
			}
		}
		list.addElement(node);
	}

	private static Node nextNode(int col, int row,
			Node parent, int maxSteps) {
		for (int i = 0; i < highlights.size(); i++) {
			if (((Node) highlights.elementAt(i))
					.matches(col, row)) {
				if ((parent.depth + 1) > maxSteps) {
					return null;
				}
				return new Node(col, row, 1, parent);
			}
		}
		return null;
	}

	/**
	 * Draws a framed panel with a title and name, the unit centred at half screen width, and a
	 * line stating its effective range.
	 */
	public void paintHeader(int posY) {
		fillFrame(2, 3, screenWidth - 4, posY);
		drawString(2,
				LoadScreen.getText(2, 20),
				centerX, 8, 17);
		int nameY = 8 + (getFontHeight(2) + 8);
		drawString(0, getName(),
				centerX, nameY,
				3);
		int lineHeight = getFontHeight(0);
		posY = 3 + posY - lineHeight * 2;
		drawFrame(DemoScreen.width / 2 - this.posX,
				posY - lineHeight - this.posY);
		drawString(0,
				LoadScreen.getText(2, 18) + ": "
						+ effectiveRange() + " "
						+ LoadScreen.getText(2, 27),
				DemoScreen.width / 2, posY,
				17);
	}

	/**
	 * Writes the layout the constructor reads: stats, then a count of 4 and sections 0 to 3.
	 * maxPower and maxHealth go in the stat slots so the maxima come back right, while section 3
	 * restores the current values. The spriteIndex byte and zero short follow the sections, where
	 * the constructor hands the stream to readFromStream.
	 */
	public void save2(DataOutputStream out) {
		try {
			out.writeByte(kind2);
			out.writeByte(type);
			out.write(speed);
			out.writeShort(maxPower);
			out.writeShort(maxHealth);
			out.writeShort(4);
			out.writeByte(0);
			out.writeByte(baseDamage);
			out.writeByte(1);
			out.writeByte(mode);
			out.writeByte(2);
			out.writeByte(altMode);
			out.writeByte(3);
			out.writeShort(power);
			out.writeShort(health);
			out.writeBoolean(canAct);
			out.writeBoolean(moved);
			out.writeBoolean(acted);
			out.writeBoolean(justRecovered);
			out.writeShort(buffTurns);
			out.writeByte(weaponSlot);
			out.writeByte(mode);
			out.writeByte(rage);
			out.writeByte(baseDamage);
			out.writeShort(lastDamage);
			out.writeInt(experience);
			out.writeBoolean(boosted);
			out.writeBoolean(targetLocked);
			out.writeByte(stunTurns);
			out.writeInt(posX);
			out.writeInt(posY);
			out.writeByte(spriteIndex);
			out.writeShort(0);
		} catch (Throwable j) {
			throw rethrow$(j);
		}
	}

	/**
	 * The cast to T has no effect at run time, so the Throwable is thrown unchanged, checked
	 * IOException included, without save2 having to declare it.
	 */
	private static <T extends Throwable> RuntimeException
			rethrow$(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
