/*
 * Models one battle unit on an isometric tile grid. It rebuilds itself from a tagged binary
 * record, and save writes that same layout back. Each turn, beginTurn resets the per-turn flags
 * and counts down buffs, effects and the lifetime of summoned units. A skill starts with
 * setTarget, which records a pending action; tick finishes it once the animation ends, and then
 * either applies performSkill and applyDamage to the receiver or lets the receiver counter through
 * approach. Movement goes through the static vectors reachableTiles and pathTiles and the static
 * goal fields, so a new path replaces whatever path any other instance was following.
 */
package app.battle;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class Unit2 extends Actor
{
	/**
	 * Team that owns the unit; its hasMark, hasBonus, cooldown, skipped and specialUsed flags feed
	 * most of the checks below.
	 */
	public PlayerState team;

	/**
	 * Side 0 gets collision mask 4 and marker frame 0; any other side gets mask 8 and frame 1.
	 */
	public byte side;
	/**
	 * Indexes the name text, the icon image "h"+kind and the skill bitmasks chosen in the stream
	 * constructor.
	 */
	public byte kind;

	/**
	 * Base value of getMoveRange.
	 */
	private byte defense;
	/**
	 * Spent by skills through getExpAgainst(usableSkillsB) and refilled by heal.
	 */
	public short currentGauge;
	public short maxGauge;
	public short hp;
	public short maxHp;
	public byte status;
	public byte rank;
   private int timer;
	public byte flags;

	private boolean moved;
	private boolean acted;
	private boolean waiting;
	private boolean hasPendingAction;
	private boolean hasTarget;
	public boolean pendingAuto, dying;
	/**
	 * -1 means no lasting effect; any other value counts down once per beginTurn.
	 */
	private short buffTurns = -1;
	private byte skillIndex;
	public short flashTimer;
	private short lastDamage;

	public byte moveCost;
	public byte range = 3;
	/**
	 * Animation restored by tick when the current one reports facing -1.
	 */
	private int defaultAnim = 1;

	/**
	 * Five-bit masks: each set bit from 0 to 4 draws one skill icon in drawInfoPanel.
	 */
	public byte usableSkillsA;
	public byte usableSkillsB;
	public boolean canMove;
	private boolean hasBonus;
	private byte effectTurns;
	private boolean firstStrike;
	public boolean noGauge;
	private boolean readyToAct = true;
	public byte turnsLeft;
	private byte armor;
	private byte cooldown;
	private byte cooldownMax;
	public Unit currentSkill;
   private Actor moveSprite, attackSprite, pathSprite, secondarySprite;
   private Object target;
	public Unit2 unitRef;
	public MapNode cursor;
   private Image icon;
	/**
	 * Filled by computeReachable, and then replaced with the closed list of the breadth search in
	 * findPath.
	 */
	public static Vector reachableTiles = new Vector();
	public static Vector pathTiles = new Vector();
	/**
	 * Index in pathTiles of the node that goalX and goalY point at.
	 */
	private static byte pathStep;
	private static int goalX, goalY;
	public boolean dyingShowing;
   public static Actor deathEffect;

	public Unit2(Actor bb)
	{
		copyFrom(bb);
	}

	/**
	 * Reads side, kind and defense, then the gauge and hp (max and current set equal), then a
	 * count of tagged records: tag 0 armor, 1 status, 2 rank, 3 the full turn state with position.
	 * Afterwards the rest of the stream goes to loadBase.
	 */
	public Unit2(DataInputStream ds) throws IOException
	{
		this.side = ds.readByte();
		this.kind = ds.readByte();
		this.defense = ds.readByte();
      maxGauge = currentGauge = ds.readShort();
      maxHp = hp = ds.readShort();

		// Both values stay 0 unless a tag 3 record is present, so a saved position of exactly (0,
		// 0) is treated as no position.
		int ox = 0, oy = 0;

      int i = ds.readShort();

		while (--i >= 0)
		{
			byte type = ds.readByte();

			switch (type) {

				case 0:

					armor = ds.readByte();

					break;

				case 1:

					status = ds.readByte();

					break;

				case 2:

					rank = ds.readByte();

					break;

				case 3:

					currentGauge = ds.readShort();
					hp = ds.readShort();
					readyToAct = ds.readBoolean();
					acted = ds.readBoolean();
					moved = ds.readBoolean();
					waiting = ds.readBoolean();
					buffTurns = ds.readShort();
					skillIndex = ds.readByte();
					status = ds.readByte();
					cooldown = ds.readByte();
					armor = ds.readByte();
					lastDamage = ds.readShort();
					timer = ds.readInt();
					hasBonus = ds.readBoolean();
					canMove = ds.readBoolean();
					effectTurns = ds.readByte();
					ox = ds.readInt();
					oy = ds.readInt();

					break;
			}
		}

		loadBase(ds);

		if (ox != 0 || oy != 0)
		{
			this.x = ox;
			this.y = oy;

			// Rebuilds the effect sprites when a saved buff or effect was still running, using the
			// skillIndex kept by createEffect.
			if (buffTurns > -1 || effectTurns > 0)
			{
			   Unit.get(skillIndex).loadSprites();
            createEffect(skillIndex);
			}
		}

		enabled = true;
		visible = Game.hardMode;

		initState();

		collisionMask = side == 0 ? (byte)4 : (byte)8;
		// Gauge-less units start the turn unable to act and get one turn of movement range.
		noGauge = maxGauge == 0;

		if (noGauge)
		{
			readyToAct = false;

			turnsLeft = 1;
		}

      // Kinds map to fixed skill bits, e.g. kind 1 sets 0xA (bits 1 and 3) and kinds 6, 13 and 14
      // set 20 (bits 2 and 4). Kinds not listed get no bits.
      switch (kind) {

         case 0:

            usableSkillsA = 5;

            break;

         case 1:

            usableSkillsB = 0xA;

            break;

         case 2:

            usableSkillsA = 0x10;

            break;

         case 3:

            usableSkillsB = 2;

            break;

         case 4:

            usableSkillsA = 8;

            break;

         case 5:

            usableSkillsB = 0x10;

            break;

         case 6:
         case 13:
         case 14:

            usableSkillsB = 20;

            break;

         case 8:

            usableSkillsA = 4;

            break;
      }

      icon = Game.midlet.loadImage("h"+kind);
	}

	/**
	 * Summons the current skill's unit at (ox, oy). A second action in the same turn uses up
	 * canMove and clears team.skipped.
	 */
	public final void performAction(int ox, int oy)
	{
      if (acted)
      {
         canMove = false;

         team.skipped = false;
      }

		acted = true;
		hasPendingAction = false;
		currentGauge -= currentSkill.getExpAgainst(usableSkillsB);

		spawnUnit(team, ox, oy, currentSkill);

		team.specialUsed |= currentSkill.isTargetable();
	}

	/**
	 * Builds a gauge-less unit from the card's fields and adds it to the team. Kind comes from
	 * cooldown, hp from duration, armor from power, move range from charge, and lifetime from
	 * range + 1.
	 */
	public static final void spawnUnit(PlayerState side, int ox, int oy, Unit monster)
	{
		Unit2 m;

		(m = new Unit2(monster.idleSprite)).team = side;
		m.side = side.mode;
		m.maxGauge = 0;
		m.currentGauge = 0;
		m.collisionMask = side.mode == 0 ? (byte)4 : (byte)8;
		m.kind = monster.cooldown;
		m.hp = m.maxHp = monster.duration;
		m.armor = monster.power;
		// Lifetime in turns: beginTurn decrements it while the unit is visible, so range 2 gives
		// 3, and the unit is marked dying at its third beginTurn.
		m.cooldown = m.cooldownMax = (byte)(monster.range + 1);
		m.defense = monster.agility;
		m.lastDamage = (short)monster.getPower((byte)0);
		m.turnsLeft = monster.charge;
		m.noGauge = true;
		m.x = ox;
		m.y = oy;
		m.enabled = true;
		m.visible = true;
		m.setAnim(0);
		m.waiting = true;

		side.addCard(m);

		m.icon = Game.midlet.loadImage("h" + m.kind);

		Game.instance.moveCameraBy(40, 40);
	}

	/**
	 * Raises the maximum. The current value follows only when it was full: 40/40 with +10 becomes
	 * 50/50, but 30/40 with +10 becomes 30/50.
	 */
	public final void adjustGauge(short delta)
	{
      if (noGauge)
         return;

      if (currentGauge == maxGauge)
		   currentGauge += delta;

      maxGauge += delta;
	}

	public final void regenerate()
	{
		// Adds a fifth of maxHp through adjustHp, e.g. maxHp 50 gives +10 to the maximum, and to
		// hp only if hp was full.
		adjustHp(maxHp / 5);
	}

	public final void adjustHp(int delta)
	{
      if (hp == maxHp)
        hp += delta;

      maxHp += delta;
	}

	/**
	 * Resets per-turn state before the unit can act again; the death check of summoned units also
	 * happens here.
	 */
	public final void beginTurn()
	{
		readyToAct = true;

		if (flashTimer > 0)
		{
			flashTimer = 0;

			setAnim(defaultAnim);
		}

		if (buffTurns > -1)
			buffTurns--;

		// When the buff has run out, the unit may move again. The effect sprites are dropped only
		// when no effectTurns remain either.
		if (buffTurns == -1)
		{
			moved = false;

			if (effectTurns == 0)
				pathSprite = secondarySprite = null;
		}

		acted = false;

		if (noGauge)
		{
			// Only visible units age, so die() (which hides the unit before calling beginTurn)
			// never triggers this branch a second time.
			if (visible && cooldown > 0 && --cooldown == 0)
			{
				dying = true;

            // If the cell is free the unit dies now; otherwise animation 8 plays and tick calls
            // die once no death effect is showing.
            if (!isBlockedAt(cellX, cellY, collisionMask))
               die();
            else
               setAnim(8);
			}

			readyToAct = false;
		}

		if (effectTurns > 0)
			--effectTurns;

		// Shifts the hit history. applyDamage then sets bit 0, so isReady holds when damage landed
		// this turn and in each of the two previous turns.
		flags <<= 1;
		waiting = false;
		hasPendingAction = false;
		hasTarget = false;
		hasBonus = false;
		canMove = false;
		firstStrike = false;
      currentSkill = null;
		target = null;
		moveSprite = attackSprite = null;
	}

	/**
	 * Draws back to front: secondary effect, overlay, body, bars or the floating damage number,
	 * effect sprite, pending skill, turn marker, then the impact sprite.
	 */
	public final boolean paint(int fx, int fy)
	{
		if (visible)
		{
			if ((buffTurns > -1 || effectTurns > 0) && secondarySprite != null)
				secondarySprite.paint(fx, fy);

			if (hasTarget && attackSprite != null)
				attackSprite.paint(fx, fy);

			super.paint(fx, fy);

			if (Game.quitRequested)
				drawStatusBars(fx, fy);
			else if (flashTimer > 0)
				GMIDlet.drawNumber(GMIDlet.images[29], lastDamage, x + fx, y + fy + skipFlags[0][2] - (20 - flashTimer), 0, 11, true);

			if (buffTurns > -1 || effectTurns > 0)
				pathSprite.paint(fx, fy);

			if (hasPendingAction)
				currentSkill.setIdleOffset(fx, fy);

			// marker for units that have nothing left to do this turn
			if (!isDisabled() && hp > 0)
			{
            Game.selectMarker.setFrame(side == 0 ? 0 : 1, 0);
            Game.selectMarker.paint(fx + x, fy + y + skipFlags[0][2] / 2);
			}

			if (hasTarget)
				moveSprite.paint(fx, fy);
		}

		// Drawn even when the unit itself is hidden, so the death animation outlives the body.
		if (dyingShowing)
			deathEffect.paint(fx, fy);

		return visible;
	}

	/**
	 * The hp bar sits 9 px above the other two bars. Units built from a stream keep cooldownMax 0,
	 * and spawned units have maxGauge 0, so drawGauge's zero check leaves only one of the lower
	 * two bars drawn.
	 */
	private void drawStatusBars(int offx, int offy)
	{
		int y = this.y + offy + skipFlags[0][2] - 9;
		int x = this.x + offx - 17;

		drawGauge(19, x, y - 9, hp, maxHp);
		drawGauge(21, x, y, currentGauge, maxGauge);
		drawGauge(23, x, y, cooldown, cooldownMax);
	}

	/**
	 * With mine false the panel mirrors to the bottom-right: anchor 24 instead of 20, and dir -1
	 * flips every horizontal offset.
	 */
	public final void drawInfoPanel(boolean mine)
	{
      int anchor = 20, x = 2, y = 3, dir = 1, offset = 0, tempX;

		if (!mine)
		{
			x = Game.screenWidth - 2;
			y = Game.screenHeight - 3 - 37;
			anchor = 24;
			dir = -1;
			offset = 95;
      }

      BitmapFont.drawString(2, getName(), x + 37 * dir, y - 4, anchor);

		drawBar(13, x + 25 * dir, y + 8, anchor, hp, maxHp);
		drawBar(15, x + 25 * dir, y + 13, anchor, currentGauge, maxGauge);
		drawBar(17, x + 25 * dir, y + 13, anchor, cooldown, cooldownMax);

      // For an enemy, x = screenWidth - 2 and offset 95, so the icons start at screenWidth - 64
      // and step 15 px to the left.
      tempX = x + 33 - offset;

		for (int i = 0; i < 5; i++)
		{
			if ((usableSkillsA & 1 << i) != 0)
			{
				GMIDlet.drawImageAt(26, tempX, y + 24, 20);
				GMIDlet.drawFrame(25, tempX + 2, y + 24, 5, 1, i, 0);

				tempX += 15 * dir;
			}
		}

		for (int i = 0; i < 5; i++)
		{
			if ((usableSkillsB & 1 << i) != 0)
			{
				GMIDlet.drawImageAt(26, tempX, y + 24, 20);
				GMIDlet.drawFrame(25, tempX + 2, y + 24, 5, 1, i, 0);

				tempX += 15 * dir;
			}
		}

		// Status icons sit in a separate row at a fixed column, 18 px apart.
		tempX = mine ? 100 : Game.screenWidth - 100 - 18;

		if (team.rollPending)
		{
			GMIDlet.drawFrame(28, tempX, y + 8, 5, 1, 0, 0);

			tempX += 18 * dir;
		}

		if (team.hasMark)
		{
			GMIDlet.drawFrame(28, tempX, y + 8, 5, 1, 1, 0);

			tempX += 18 * dir;
		}

		if (canMove)
		{
			GMIDlet.drawFrame(28, tempX, y + 8, 5, 1, 2, 0);

			tempX += 18 * dir;
		}

		if (team.hasBonus)
		{
			GMIDlet.drawFrame(28, tempX, y + 8, 5, 1, 3, 0);

			tempX += 18 * dir;
		}

		if (team.cooldown > 0)
			GMIDlet.drawFrame(28, tempX, y + 8, 5, 1, 4, 0);

		GMIDlet.drawImageAt(27, x, y, anchor);
      GMIDlet.drawImage(icon, x + 19 * dir, y + 17, 3);
	}

	/**
	 * Scales the fill image to the value ratio by clipping, e.g. value 30 of 60 with a 40 px fill
	 * shows 20 px. A zero maximum draws nothing.
	 */
	public final static void drawBar(int index, int x, int y, int anchor, int value, int maxValue)
	{
		if (maxValue == 0)
			return;

		int width = value * GMIDlet.getImageWidth(index + 1) / maxValue;
		int shift = 9;
		int s = 1;

		GMIDlet.drawImageAt(index, x, y, anchor);

		if (index == 48)
			shift = 14;

		// right-anchored bars fill towards the left
		if ((anchor & 8) != 0)
		{
			s = -1;

			GMIDlet.graphics.setClip(x - shift - width, y + 6, width, 3);
		}
		else
		{
			GMIDlet.graphics.setClip(x + shift, y + 6, width, 3);
		}

		GMIDlet.drawImageAt(index + 1, x + shift * s, y + 6, anchor);
		GMIDlet.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Same as drawBar, but with a 1 px fill, a fixed top-left anchor and a fixed 6 px inset.
	 */
	private static void drawGauge(int index, int x, int y, int value, int maxValue)
	{
		if (maxValue == 0)
			return;

		int width = value * GMIDlet.getImageWidth(index + 1) / maxValue;

		GMIDlet.drawImageAt(index, x, y, 20);
		GMIDlet.graphics.setClip(x + 6, y + 4, width, 1);
		GMIDlet.drawImageAt(index + 1, x + 6, y + 4, 20);
		GMIDlet.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
	}

	/**
	 * Returns the y below the block. Both branches advance 20 + h, so the total is always 83 + 2h,
	 * which matches getDetailsHeight.
	 */
	public final int drawDetails(int left, int top)
	{
      top += 25;

		GMIDlet.drawImage(icon, left, top, 3);

		top += 25;

		int h = BitmapFont.getAscent(0);

		BitmapFont.drawString(0, MainScreen.getText(2, 4) + ": " + hp, left, top, 17);

		top += h;
		drawBar(13, left - 36, top, 20, hp, maxHp);
		top += 8;

		if (maxGauge > 0)
		{
			drawBar(15, left - 36, top, 20, currentGauge, maxGauge);

			top += 20;

			BitmapFont.drawString(0, MainScreen.getText(2, 0) + ": " + currentGauge, left, top, 17);

			top += h;
		}
      else
      {
         top += 20 + h;
      }

      top += 5;

		return top;
	}

	public static final int getDetailsHeight()
	{
		return 78 + BitmapFont.getAscent(0) * 2 + 5;
	}

	/**
	 * Projects grid (x, y) to the screen at 20 px per step horizontally and 10 px vertically,
	 * offset by Game.dialogTicks and Game.dialogOffset.
	 */
	public final void drawTargetTiles(int fx, int fy)
	{
		for (int i = 0; i < reachableTiles.size(); i++)
		{
			PathNode n = (PathNode)reachableTiles.elementAt(i);
			short x = n.x;
			short y = n.y;

			GMIDlet.drawImageAt(6, Game.dialogTicks + 20 * (y - x) + fx, Game.dialogOffset + 10 * (y + x) + 10 + fy, 3);
		}
	}

	public final void tick()
	{
		super.tick();

		// Runs once the pending skill animation reports completion: the cost is paid and the
		// action is counted.
		if (hasPendingAction && currentSkill.advanceAnimation())
		{
			currentGauge -= currentSkill.getExpAgainst(usableSkillsB);
			hasPendingAction = false;

      if (acted)
      {
         canMove = false;

         team.skipped = false;
      }

			acted = true;

			// Without a counter the skill is applied directly. Otherwise the receiver (or a card
			// the target team picks) plays its counter skill back at this unit with half of that
			// skill's power.
			if (!pendingAuto)
			{
				if (target instanceof Unit2)
					((Unit2)target).performSkill(currentSkill, this);
				else
					((PlayerState)target).performSkillOn(currentSkill, this);
			}
			else
			{
				Unit2 u;

				hasTarget = true;
				moveSprite = currentSkill.impactSprite;

				if (target instanceof Unit2)
					u = (Unit2)target;
				else
					u = ((PlayerState)target).pickCardFor(currentSkill);

            u.approach(this, moveSprite, currentSkill.getPower(kind) / 2);
         }

         // A damaging skill uses up the team's bonus and mark.
         if (currentSkill.getPower(kind) > 0)
         {
            team.hasBonus = false;
            team.hasMark = false;
         }
		}

		if (buffTurns > -1 || effectTurns > 0)
		{
			pathSprite.tick();

			if (secondarySprite != null)
				secondarySprite.tick();

			// Keeps the effect sprites on the unit while it moves.
			if (effectTurns > 0)
			{
            secondarySprite.x = pathSprite.x = super.x;
            secondarySprite.y = pathSprite.y = super.y;
			}
         }

		if (flashTimer > 0)
			--flashTimer;

		if (dyingShowing)
		{
			deathEffect.tick();

			// facing -1 is treated as the end of the death animation. At animation 6 a dying unit
			// is hidden.
			if (deathEffect.facing == -1)
				dyingShowing = false;
			else if (deathEffect.getAnim() == 6)
				visible = !dying;
		}
		else
		{
			if (dying)
			{
				die();

				return;
			}

			if (super.facing == -1)
				setAnim(defaultAnim);
		}
   }

	public final void tryAutoAct()
	{
		if (!isBlockedAt(cellX, cellY, collisionMask))
			tick();
	}

	/**
	 * Hides the unit before beginTurn, so beginTurn's lifetime branch, which requires visibility,
	 * cannot set dying again.
	 */
	public final void die()
	{
		visible = false;

		team.clearDeath(this, dying);

		dying = false;

		beginTurn();

		releaseResources();
	}

	public final void releaseResources()
	{
      // The sprite is released only when cooldown is 0, which is the case for units that never had
      // a lifetime and for summons whose lifetime ran out.
      if (cooldown == 0)
         releaseSprite(spriteId);

		icon = null;
	}

	/**
	 * Deals this unit's armor as damage. A second attack in the same turn uses up canMove.
	 */
	public final void attackUnit(Unit2 u)
	{
    if (readyToAct)
       canMove = false;

		readyToAct = true;

		u.applyDamage((short)armor);

		turnToward(x - u.x, y - u.y, 0);
		setState(6);
	}

	/**
	 * Starts a skill. pickHandler may turn the skill back on the user, and the switch applies the
	 * immediate team or unit status for each sortKey.
	 */
	public final void setTarget(Actor u)
	{
      target = pickHandler(u);

		if (u != null)
			turnToward(x - u.x, y - u.y, 0);

      PlayerState.hoverCard = this;
      team.specialUsed |= currentSkill.isTargetable();
      hasPendingAction = true;

      switch (currentSkill.sortKey) {

            case 16:

               ((PlayerState)target).rollPending = true;

               break;

            case 17:

               team.hasBonus = true;

               break;

            // Effect turns on the target halve its move range in getMoveRange, and createEffect
            // attaches the visuals.
            case 20:

               ((PlayerState)target).hasMark = true;

               break;

            case 21:

               ((PlayerState)target).markAllCards();

               break;

            case 22:

               team.cooldown = (short)currentSkill.range;

               break;

            case 23:

               ((Unit2)target).hasBonus = true;

               break;

            case 24:

               ((Unit2)target).effectTurns = currentSkill.range;
               ((Unit2)target).createEffect(currentSkill.sortKey);

               break;

            // Checked by performSkill for sortKey 30, which ends the battle through showResult.
            case 25:

               team.busy = true;

               break;
      }

      setState(6);

      // Unit targets get the impact and overlay sprites and are asked whether they counter;
      // pendingAuto records the answer for tick.
      if (target instanceof Unit2)
      {
         ((Unit2)target).hasTarget = true;
         ((Unit2)target).moveSprite = currentSkill.playActive(x, y, ((Unit2)target).x, ((Unit2)target).y);
         ((Unit2)target).attackSprite = currentSkill.getOverlaySprite();

         pendingAuto = ((Unit2)target).tryStartSkill(currentSkill);
      }
      else
      {
         currentSkill.positionIdle(x, y);

         pendingAuto = ((PlayerState)target).playItem(currentSkill);
      }
   }

	/**
	 * Counter step: the receiver aims its own currentSkill at attacker u and becomes pending, so
	 * its own tick resolves the counter.
	 */
	public final void approach(Unit2 u, Actor move, int power)
	{
		hasPendingAction = true;
		hasTarget = false;
		moveSprite = null;

		target = u;

    setState(6);
    currentSkill.updateActive(x, y, u.x, u.y, move, power);
	}

	/**
	 * Refuses to counter when the unit is busy, its team is marked, the skill targets allies or
	 * the unit is its own target. On side 0 the player chooses in state 16; AI units roll in
	 * chooseTarget.
	 */
	public final boolean tryStartSkill(Unit r)
	{
      if (!isFree() || team.hasMark || r.targetsAllies || target == this)
         return false;

		Unit f[];

		if ((f = team.findMatchingSecondary(r, currentGauge, usableSkillsB)) == null)
        return false;

		if (side == 0)
		{
         PlayerState.pendingTarget = this;

			Game.instance.switchState(16);

			return true;
      }

		return chooseTarget(f, r.isLasting());
	}

	/**
	 * Picks one of the matches offered in state 16. The impact sprite is cleared so the unit no
	 * longer shows the incoming hit.
	 */
	public final void selectSkill(byte index)
	{
		moveSprite = null;
    hasTarget = false;
		currentSkill = PlayerState.lastMatches[index];
	}
	
	private boolean chooseTarget(Unit f[], boolean match)
	{
      // the lower the gauge, the less likely a counter
      int chance = 50 - ((maxGauge - currentGauge) / 10) * 10;

      // Lasting skills are countered 70% of the time. Otherwise, with maxGauge 100 and
      // currentGauge 75, 25/10 = 2 gives a chance of 30. Missing 50 or more drops the chance to 0
      // or below.
      if (match)
      {
         if (Game.randomInt(100) < 70)
         {
            currentSkill = f[0];

            if (moveSprite != null)
               moveSprite.facing = -1;

            PlayerState.pendingTarget = this;

            return true;
         }
      }
      else if (Game.randomInt(100) < chance)
      {
         currentSkill = f[0];

         if (moveSprite != null)
            moveSprite.facing = -1;

         PlayerState.pendingTarget = this;

         return true;
		}

		return false;
	}

  /**
   * With a 70% roll, takes the strongest card (by getPower(usableSkillsA)) whose acted flag is set
   * and which isValidTarget accepts. Because max starts at 0, this leaves null when none has
   * positive power.
   */
  public final void pickAiSkill()
  {
      byte k;

      if (Game.randomInt(100) < 70)
      {
         Unit f = null;
         byte max = 0;

         for (int i = 0; i < team.primaryCount; i++)
         {
            Unit u;

            if ((u = team.primarySlots[i]).acted && isValidTarget(u) && u.getPower(usableSkillsA) > max)
            {
               f = u;
               max = u.getPower(usableSkillsA);
            }
          }

          currentSkill = f;

          return;
      }
      else
      {
          k = (byte)Game.randomInt(team.primaryCount);

          Unit s;

          if ((s = team.primarySlots[k]).acted && canTarget(s))
          {
              currentSkill = team.primarySlots[k];

              return;
          }
      }

      // Tries the other primaryCount - 1 slots in a cycle after k. currentSkill is left unchanged
      // if none fits.
      for (int ii = team.primaryCount; --ii > 0;)
      {
          if (++k >= team.primaryCount)
            k = 0;

          if (team.primarySlots[k].acted && isValidTarget(team.primarySlots[k]))
          {
              currentSkill = team.primarySlots[k];
              break;
          }
      }
  }

  /**
   * Prefers the card with the highest getPower(kind) whose charge is at least action. Failing
   * that, an 80% roll takes a random slot, and here the fallback scan requires the card's acted
   * flag to be clear. On the other 20% currentSkill is unchanged.
   */
  public final void chooseBestTarget(int action)
  {
      byte best = 0;
      int index = -1;

      for (int i = 0; i < team.primaryCount; i++)
      {
          Unit card = team.primarySlots[i];

          if (!isValidTarget(card))
            continue;

          if (card.getPower(kind) > best && card.charge >= action)
          {
              best = team.primarySlots[i].getPower(kind);
              index = i;
          }
      }
      
      if (index != -1)
      {
          currentSkill = team.primarySlots[index];

          return;
      }

      if (Game.randomInt(100) < 80)
      {
        byte m = (byte)Game.randomInt(team.primaryCount);
        Unit c;

        if ((c = team.primarySlots[m]).acted || !canTarget(c))
        {
          for (int ii = team.primaryCount; --ii > 0;)
          {
            if (++m >= team.primaryCount)
              m = 0;

            if (!team.primarySlots[m].acted && isValidTarget(team.primarySlots[m]))
            {
              currentSkill = team.primarySlots[m];

                break;
            }
          }
        }
        else
        {
            currentSkill = team.primarySlots[m];
        }
      }
  }

    /**
     * Adds to canTarget a rule against reapplying a status that is already active: 16 and 20 on
     * the player team, 17 and 22 on this team.
     */
    private boolean isValidTarget(Unit card)
    {
        if (canTarget(card) && (!Game.playerTeam.rollPending || card.sortKey != 16) && (!team.hasBonus || card.sortKey != 17) && (!Game.playerTeam.hasMark || card.sortKey != 20) && (team.cooldown <= 0 || card.sortKey != 22))
        {
            return true;
        }

        return false;
    }

    public final boolean isIdle()
    {
        if (!hasPendingAction && !pendingAuto)
            return true;

        return false;
    }

	/**
	 * A goal counts as reached within 2 px on each axis. The last node stops the unit, uses up
	 * canMove on a second move and returns true.
	 */
	public final boolean advancePath()
	{
		if (x > goalX - 3 && x < goalX + 3 && y > goalY - 3 && y < goalY + 3)
		{
			if (++pathStep < pathTiles.size())
			{
        goalX = screenX(((PathNode)pathTiles.elementAt(pathStep)).x, ((PathNode)pathTiles.elementAt(pathStep)).y);
				goalY = screenY(((PathNode)pathTiles.elementAt(pathStep)).x, ((PathNode)pathTiles.elementAt(pathStep)).y);

				steerTowardTarget();
			}
			else
			{
				setVelocity(0, 0);
				setAnim(super.facing % 2);

                if (moved)
                    canMove = false;

				moved = true;

				return true;
			}
		}
		else
		{
			steerTowardTarget();
		}

		return false;
	}

	/**
	 * Moves about 3 px per tick: dx 30, dy 40 gives a distance of 50 and d = 16, so velocity (1,
	 * 2) after integer division. Closer than 3 px it stops.
	 */
	private void steerTowardTarget()
	{
    int dx = goalX - x, dy = goalY - y, d = intSqrt(dx * dx + dy * dy) / 3;

		if (d == 0)
			velY = velX = 0;
		else
		{
			velX = dx / d;
			velY = dy / d;
		}

		turnToward(-velX, -velY, 2);
  }

	/**
	 * Builds the floor square root bit by bit from 2^15 down. For n = 10, bit 2 gives 4 <= 10 and
	 * bit 1 gives 9 <= 10, so the result is 3. A negative n returns -1.
	 */
	public static final int intSqrt(int n)
	{
       int result = 0;
       int bit = 1 << 15;

       if (n < 0)
          return -1;
       else if (n == 0)
          return 0;
       else if (n <= 2)
          bit = 2;

       while (bit != 0)
       {
          int sq = (result + bit) * (result + bit);

          if (sq <= n)
             result += bit;

          if (sq == n)
             return result;

          bit >>= 1;
       }

       return result;
   }

	public final int getMoveRange()
	{
		// Defense 4 with a bonus and an active effect gives 4 + 4 - 2 = 6, before the two team
		// terms are added.
		return defense + (hasBonus ? defense : 0) - (effectTurns > 0 ? defense / 2 : 0) + (team.hasType7 ? 1 : 0) + team.getBoardBonus(kind, 2);
	}

	public final String getName()
	{
		return MainScreen.getText(1, kind);
	}
	
	public final String getSkillName()
	{
		if (currentSkill != null)
			return MainScreen.getText(0, currentSkill.sortKey * 2);

		return "";
	}
	
	/**
	 * Returns the collision mask of the side the skill hits: the unit's own side for ally skills,
	 * the other side otherwise.
	 */
	private byte getDirection()
	{
		if (currentSkill.targetsAllies)
			return side == 0 ? (byte)4 : (byte)8;
		else
			return side == 0 ? (byte)8 : (byte)4;	
	}

	/**
	 * Chooses the team to act on. rollTrigger is drawn on every call. A damaging skill returns
	 * this unit when the team is marked or the trigger fired. With no actor, the whole team is the
	 * target.
	 */
	private Object pickHandler(Actor u)
	{
		PlayerState s;
		boolean t;

		if (currentSkill.targetsAllies)
			s = team;
		else if (side == 0)
			s = Game.enemyTeam;
		else
			s = Game.playerTeam;

		t = team.rollTrigger();
		// firstStrike adds the full base power again when performSkill runs on this unit.
		firstStrike = team.rollPending && !t;

		if (currentSkill.power > 0 && (team.hasMark || t))
			return this;

		return u != null ? s.findCard(u) : s;
	}

	public final boolean canAct()
	{
		// False with status 3, or after moving without canMove, or while a buff is running.
		return !((moved && (!canMove || buffTurns != -1)) || status == 3);
	}

	public final boolean hasTargetInRange()
	{
		for (int i = 0; i < team.primaryCount; i++)
			if (team.primarySlots[i].getExpAgainst(usableSkillsB) <= currentGauge)
				return true;

		return false;
	}

	public final boolean hasActed()
	{
		return !(readyToAct && (!canMove || !noGauge));
	}
	
	private boolean isFree()
	{
		// False only when the unit has acted, has no extra move and its team is not skipped.
		return !(acted && !canMove && !team.skipped);
	}
	
	public final boolean canAttackAny()
	{
		return isFree() && team.primaryCount > 0 && hasTargetInRange();
	}
	
	public final boolean canTarget(Unit u)
	{
    // Also requires the card to be affordable from currentGauge, and a targetable card only while
    // the team has not used its special.
    return !((acted && !canMove && !team.skipped) || u.getExpAgainst(usableSkillsB) > currentGauge || (u.isTargetable() && team.specialUsed));
	}

	public final boolean isDisabled()
	{
      // True while the unit is alive, not waiting and still able to do something. In hard mode,
      // enemy units also need to be within 6 of the player team.
      return (canAct() || canAttackAny() || hasActed()) && !waiting && hp > 0 && (!Game.hardMode || side == 0 || Game.playerTeam.isInRange(this, 6));
	}
	
	public final boolean canReach(Unit r)
	{
		return isFree() && team.findMatchingSecondary(r, currentGauge, usableSkillsB) != null;
	}
	
	public final boolean isReady()
	{
		return (flags & 0x7) == 0x7;
	}

	public final void clearPending()
	{
		pendingAuto = false;
	}
   
  public static final boolean isBlocked(Actor s)
  {
      for (int i = 0; i < reachableTiles.size(); i++)
      {
        PathNode p;

        if ((p = (PathNode)reachableTiles.elementAt(i)).isAt(s.cellX, s.cellY))
          return true;
      }

      return false;
  }

	/**
	 * Keeps facing 0 or 1, folding higher values mod 2, and adds the state offset: facing 3 with
	 * state 4 gives animation 5. After facing -1 it uses the state alone and resets defaultAnim to
	 * 1.
	 */
	private void setState(int state)
  {
    if (super.facing != -1)
    {
      if (super.facing > 1)
        super.facing %= 2;

      defaultAnim = super.facing;

      setAnim(super.facing + state);
    }
    else
    {
      defaultAnim = 1;

      setAnim(state);
    }
  }

	/**
	 * Records the hit in flags bit 0. Only positive damage flashes. At 0 hp, hp is clamped, the
	 * death effect starts and state 0 is shown instead of the hit state 4.
	 */
	private void applyDamage(short value)
	{
		PlayerState.registry.removeAllElements();

		lastDamage = value;
		hp -= value;
		flags |= 1;

		if (value > 0)
			flashTimer = 20;

		if (hp <= 0)
		{
			hp = 0;

			startDying();

			dying = true;

			setState(0);

			return;
		}

		setState(4);
	}

	public final void performSkill(Unit b, Unit2 subject)
	{
      if (b.sortKey == 30 && team.busy)
      {
         Game.instance.showResult(true);

         return;
      }

		// Damage is the base v plus v/2 for hasType4, plus v for a team bonus or firstStrike, plus
		// v/2 for a team cooldown: with v = 10 and all four, 30.
		short v = (short)b.getPower(subject.usableSkillsA);

		lastDamage = v;

		if (subject.team.hasType4)
			lastDamage += v / 2;

		if (subject.team.hasBonus || firstStrike)
			lastDamage += v;

		if (subject.team.cooldown > 0)
			lastDamage += v / 2;

		pendingAuto = false;
		hasTarget = false;

		// A lasting skill sets buffTurns and moved, which blocks movement through canAct until the
		// buff ends.
		if (b.isLasting())
		{
			buffTurns = (short)b.range;
			moved = true;
		   createEffect(subject.currentSkill.sortKey);
        }
		else if (b.isEnemy())
		{
			b.reset();
    }

    moveSprite = null;

    applyDamage(lastDamage);
   }
	
	/**
	 * Stores type in skillIndex so that save and the stream constructor can rebuild the same
	 * sprites.
	 */
	private void createEffect(byte type)
	{
    skillIndex = type;
    pathSprite = new Actor(Unit.catalog[type].idleSprite);
    pathSprite.setAnim(2);
    pathSprite.x = super.x;
    pathSprite.y = super.y;
    pathSprite.visible = true;

    if (Unit.catalog[type].hasOverlay)
    {
      secondarySprite = new Actor(pathSprite);
      secondarySprite.setAnim(5);
    }
  }

  public final boolean isEffectActive()
  {
    if (buffTurns > -1 || effectTurns > 0)
      return true;

    return false;
  }

  public final void heal()
  {
    if (!acted)
    {
      // Adds 14% of maxGauge in 8.8 fixed point: 50 gives 12800 / 100 = 128, * 14 = 1792, >> 8 =
      // 7.
      currentGauge += (maxGauge << 8) / 100 * 14 >> 8;

      if (currentGauge > maxGauge)
         currentGauge = maxGauge;
    }

    // A waiting unit drops out of isDisabled for the rest of the turn.
    waiting = true;
  }
	
	/**
	 * Counts the side-masked actors within turnsLeft steps and leaves them in
	 * PlayerState.registry.
	 */
	public final int collectMoveTargets(int side)
	{
		PlayerState.registry.removeAllElements();

		computeReachable(turnsLeft, 2);
    collectReachableUnits(side);

    return PlayerState.registry.size();
  }
	
  public final int collectTargets()
  {
      byte range2 = getDirection(), range = currentSkill.charge;

      PlayerState.registry.removeAllElements();

      computeReachable(range, 2);

      // Walks backwards so that removing an element does not skip the next one. Each check looks
      // at the vector as already thinned.
      for (int i = reachableTiles.size() - 1; i >= 0; i--)
      {
          if (!isLineClear(this, (PathNode)reachableTiles.elementAt(i)))
          {
              reachableTiles.removeElementAt(i);
          }
      }

      collectReachableUnits(range2);

      return PlayerState.registry.size();
  }
	
  // Bresenham walk from the unit to the tile, sampling every 9 pixels
  private static boolean isLineClear(Actor from, PathNode pt)
  {
      int sx = from.x, sy = from.y, dx = Actor.screenX(pt.x, pt.y), dy = Actor.screenY(pt.x, pt.y);
      // Steep lines swap their axes and endpoints are ordered left to right, so the loop always
      // steps along x.
      boolean steep = Math.abs(dy - sy) > Math.abs(dx - sx);

      if (steep)
      {
          int d = sx; sx = sy; sy = d;

          d = dx; dx = dy; dy = d;
      }

      if (sx > dx)
      {
          int d = sx; sx = dx; dx = d;
          d = sy; sy = dy; dy = d;
      }

      int deltax = dx - sx, deltay = Math.abs(dy - sy), error = -(deltax + 1) / 2, y = sy, ystep;

      if (sy < dy)
          ystep = 1;
      else
          ystep = -1;

      for (int x = sx; x <= dx; x++)
      {
          if ((x - sx) % 9 == 0)
          {
              if (steep)
              {
                // A sample passes only if its tile is in reachableTiles; any sample outside fails
                // the line.
                if (!isTileBlocked(y, x))
                    return false;
              }
              else
              {
                if (!isTileBlocked(x, y))
                    return false;
              }
          }

          error = error + deltay;
              
          if (error >= 0)
          {
              y = y + ystep; error = error - deltax;
          }
       }

       return true;
   }

    /**
     * Returns true when the pixel's tile is in reachableTiles.
     */
    private static final boolean isTileBlocked(int x, int y)
    {
        short t = nodeX(x, y), u = nodeY(x, y);

        for (int i = 0; i < reachableTiles.size(); i++)
        {
            PathNode p;

            if ((p = (PathNode)reachableTiles.elementAt(i)).isAt(t, u))
                return true;
        }

        return false;
    }

    public final void computeReachable(int range, int side)
    {
        reachableTiles.removeAllElements();

        // Side 14 selects corner mode: room sprites are drawn and tiles with corner flag bit 0 set
        // are excluded.
        boolean corner = side == 14;

        if (corner)
        {
            Game.instance.drawRoomSprites(super.x, super.y, Math.abs(Game.halfScreenWidth - range * 20) + 40, Math.abs(Game.halfScreenHeight - range * 10) + 20);
        }
        else
        {
            Game.instance.moveCameraBy(Math.abs(Game.halfScreenWidth - range * 20) + 20, Math.abs(Game.halfScreenHeight - range * 10) + 10);
        }

        // Scans a diamond of grid offsets around the unit. Each step along a row moves +20/-10 px,
        // and each new row starts +20/+10 further. Tiles within Manhattan range of the centre
        // (range, range + 1), inside the map and below y 60 are kept.
        int dis = range * 2;
        final int tempX = super.x - dis * 20, tempY = super.y;
        int screenX = tempX, screenY = tempY;
  
        for (int y = 0; y <= dis + 1; y++)
        {
            for (int x = 0; x <= dis; x++)
            {
                if (manhattanDistance(range, range + 1, x, y) <= range && screenX > 0 && screenX < Game.map.pixelWidth && screenY > 60 && screenY < Game.map.pixelHeight)
                {
                    int s;
                        short u = nodeX(screenX, screenY), v = nodeY(screenX, screenY);

                        if (corner)
                        {
                            if (((s = Game.map.getCornerFlags(screenX, screenY)) & 1) == 0 && !isBlockedAt(u, v, side))
                                reachableTiles.addElement(new PathNode(u, v, 0, null));
                        }
                        else if (!isBlockedAt(u, v, side))
                        {
                            reachableTiles.addElement(new PathNode(u, v, 0, null));
                        }
                }

                screenX += 20;
                screenY -= 10;
            }

            screenX = tempX + Math.abs(y) * 20; 
            screenY = tempY + Math.abs(y) * 10;
        }

        if (corner)
        {
            Game.instance.moveCameraBy(40, 40);
        }

        // Replaces the candidates with the tiles the breadth search can actually reach within
        // range steps.
        findPath((short)-1, (short)-1, range);
    }

    /**
     * Appends to the registry without clearing it; callers clear it first.
     */
    public static final void collectReachableUnits(int side)
    {
        for (int i = reachableTiles.size() - 1; i >= 0; i--)
        {
            PathNode v;
            Actor s;

            if ((s = spriteAt((v = (PathNode)reachableTiles.elementAt(i)).x, v.y, side)) != null)
                PlayerState.registry.addElement(s);
        }
    }

    public static final int manhattanDistance(int x, int y, int sx, int sy)
    {
        return Math.abs(x - sx) + Math.abs(y - sy);
    }

    /**
     * Takes pixel coordinates. Step 0 is the start tile, so walking begins at step 1.
     */
    public final void setPathTo(int x, int y)
    {
        findPath(nodeX(x, y), nodeY(x, y), getMoveRange());

        if (pathTiles.size() > 1)
        {
            pathStep = 1;
          goalX = screenX(((PathNode)pathTiles.elementAt(pathStep)).x, ((PathNode)pathTiles.elementAt(pathStep)).y);
            goalY = screenY(((PathNode)pathTiles.elementAt(pathStep)).x, ((PathNode)pathTiles.elementAt(pathStep)).y);

            steerTowardTarget();
        }
    }

    /**
     * Returns the path length including the start tile, or 0 when the goal cannot be reached.
     */
    public final int findPathTo(short x, short y)
    {
      findPath(x, y, getMoveRange());

      if (pathTiles.size() > 1)
      {
          pathStep = 1;
        goalX = screenX(((PathNode)pathTiles.elementAt(pathStep)).x, ((PathNode)pathTiles.elementAt(pathStep)).y);
          goalY = screenY(((PathNode)pathTiles.elementAt(pathStep)).x, ((PathNode)pathTiles.elementAt(pathStep)).y);

          steerTowardTarget();
      }
      
      return pathTiles.size();
    }

    // breadth search over the reachable tiles; a goal of (-1, -1) only collects what can be reached
    public final int findPath(short tgx, short tgy, int power)
    {
        short initX = nodeX(super.x, super.y), initY = nodeY(super.x, super.y);
        Vector open = new Vector(), closed = new Vector();

        pathTiles.removeAllElements();

        PathNode goal = new PathNode(tgx, tgy, 0, null);

        open.addElement(new PathNode(initX, initY, 0, null));

        // Expands the four orthogonal neighbours. Nodes already in open or closed (found by
        // equals) are skipped. Reaching the goal walks the parent chain to fill pathTiles in
        // start-to-goal order.
        while (open.size() > 0)
        {
            PathNode current = (PathNode)open.firstElement();

            open.removeElementAt(0);

            if (!current.equals(goal))
            {
                for (int x = -1; x < 2; x++)
                {
                    for (int y = -1; y < 2; y++)
                    {
                        if (x == 0 && y == 0 || Math.abs(x) == Math.abs(y))
                            continue;

                        PathNode next;

                        if ((next = neighborNode(current.x + x, current.y + y, current, power)) == null)
                           continue;

                        int e;

                        if ((e = open.indexOf(next)) >= 0)
                        {
                            open.elementAt(e);
                        }
                        else if ((e = closed.indexOf(next)) >= 0)
                        {
                            closed.elementAt(e);
                        }
                        else
                        {
                           open.removeElement(null);
                           closed.removeElement(null);
                           insertSorted(open, next);
                        }
                   }
               }

               closed.addElement(current);
            }
            else
            {
                for (PathNode pt = current; pt != null; pt = pt.parent)
                    pathTiles.insertElementAt(pt, 0);

                break;
            }
        }

        if (tgx == -1 && tgy == -1)
            reachableTiles = closed;

        return pathTiles.size();
    }

    private static final void insertSorted(Vector value, PathNode node)
    {
        for (int i = 0; i < value.size(); i++)
        {
            PathNode d;

            // Strictly greater, so equal priorities keep their arrival order and the search stays
            // breadth-first.
            if ((d = (PathNode)value.elementAt(i)).priority > node.priority)
            {
                value.insertElementAt(node, i);

                return;
            }
        }

        value.addElement(node);
   }

    private static PathNode neighborNode(int x, int y, PathNode src, int power)
    {
        for (int i = 0; i < reachableTiles.size(); i++)
        {
            PathNode t;

            if ((t = (PathNode)reachableTiles.elementAt(i)).isAt(x, y))
            {
                // Refuses a step that would push the parent's cost past power.
                if (src.cost + 1 > power)
                   return null;

                return new PathNode(x, y, 1, src);
            }
        }

        return null;
    }

    /**
     * tick advances this effect and clears dyingShowing when its animation reports facing -1.
     */
    public final void startDying()
    {
        dyingShowing = true;

        deathEffect.setAnim(0);

        deathEffect.visible = true;
        deathEffect.x = super.x;
        deathEffect.y = super.y;
    }

   public final void drawInfo(int width)
   {
      Game.drawPanel(4, 5, Game.screenWidth - 8, width);

      BitmapFont.drawString(2, MainScreen.getText(2, 20), Game.halfScreenWidth, 15, 17);

      int y = 15 + (BitmapFont.getAscent(2) + 15);

      BitmapFont.drawString(3, getName(), Game.halfScreenWidth, y, 3);

      int th = BitmapFont.getAscent(0);

      // Offsets the paint so the unit lands at the canvas centre.
      paint(MainCanvas.width / 2 - x, MainCanvas.height / 2 - super.y);

      y = MainCanvas.height / 2 + th;

      BitmapFont.drawString(0, MainScreen.getText(2, 18) + ": " + getMoveRange() + " " + MainScreen.getText(2, 27), MainCanvas.width / 2, y, 17);

     y += th;

     BitmapFont.drawString(1, MainScreen.getText(2, 26) + ":", Game.halfScreenWidth, y, 17);

     y += th;

     // Only set bits print a description: bits 2, 0 and 4 of A and bits 1 and 3 of B use text keys
     // 21 to 25.
     if ((usableSkillsA & 4) != 0)
        y = drawSkillList(14, y, th, 21, 2);
    if ((usableSkillsA & 1) != 0)
        y = drawSkillList(14, y, th, 22, 0);
    if ((usableSkillsA & 0x10) != 0)
        y = drawSkillList(14, y, th, 25, 4);
    if ((usableSkillsB & 2) != 0)
        y = drawSkillList(14, y, th, 23, 1);
    if ((usableSkillsB & 8) != 0)
        drawSkillList(14, y, th, 24, 3);
   }

   /**
    * Wraps the text to the width beside the icon and returns the y below the last line plus a 4 px
    * gap.
    */
   private int drawSkillList(int margin, int y, int th, int key, int menuKey)
   {
      int w = Game.screenWidth - margin * 2 - 15 - 3;
      String l[] = Menu.wrapText(MainScreen.getText(2, key), w, 0);

      GMIDlet.drawImageAt(26, margin, y, 20);
      GMIDlet.drawFrame(25, margin + 2, y, 5, 1, menuKey, 0);

      for (int i = 0; i < l.length; i++)
      {
         BitmapFont.drawString(0, l[i], margin + 15 + 3, y, 20);

         y += th;
      }

      return y + 4;
   }

	/**
	 * Writes the header and then four tagged records in the order the constructor reads them. The
	 * spriteId byte and the zero short come where the constructor passes the stream to loadBase.
	 */
	public final void save(DataOutputStream os) throws IOException
	{
		os.writeByte(side);
		os.writeByte(kind);
		os.write(defense);
		os.writeShort(maxGauge);
		os.writeShort(maxHp);

		int cc = 4;

		os.writeShort(cc);
		os.writeByte(0);
		os.writeByte(armor);
		os.writeByte(1);
		os.writeByte(status);
		os.writeByte(2);
		os.writeByte(rank);
		os.writeByte(3);
		os.writeShort(currentGauge);
		os.writeShort(hp);
		os.writeBoolean(readyToAct);
		os.writeBoolean(acted);
		os.writeBoolean(moved);
		os.writeBoolean(waiting);
		os.writeShort(buffTurns);
		os.writeByte(skillIndex);
		os.writeByte(status);
		os.writeByte(cooldown);
		os.writeByte(armor);
		os.writeShort(lastDamage);
		os.writeInt(timer);
		os.writeBoolean(hasBonus);
		os.writeBoolean(canMove);
		os.writeByte(effectTurns);
		os.writeInt(super.x);
		os.writeInt(super.y);
		os.writeByte(spriteId);
		os.writeShort(0);
	}
}
